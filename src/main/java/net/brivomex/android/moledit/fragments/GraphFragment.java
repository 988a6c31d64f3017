/*
 * A fragment that plots one kind of spectrum or data series in a GraphView under a toolbar. The
 * caller supplies arguments: TYPE picks the plot kind, SPECTRUM holds the data string and
 * PEAKWIDTH the width, with XAXISLABEL added for UV-Vis and SYMBOL and RELATIVE_NMR added for NMR.
 * onCreate builds the GraphViewController for this fragment. onCreateView then inflates the
 * layout, wires the toolbar, hands the data to the controller method for the type, and
 * auto-scales. getGraphView returns null until onCreateView has run.
 */
package net.brivomex.android.moledit.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import net.brivomex.android.moledit.R;
import net.brivomex.android.moledit.controller.GraphViewController;
import net.brivomex.android.moledit.view.GraphView;

public class GraphFragment extends Fragment {

	/**
	 * TYPE through XAXISLABEL and RELATIVE_NMR are argument keys; NMR, UVVIS, SCAN, IR, RAMAN,
	 * GEOMETRY and DENSITY are the accepted TYPE values.
	 */
	public static final String TYPE = "Type";
	public static final String SYMBOL = "Symbol";
	public static final String SPECTRUM = "Spectrum";
	public static final String PEAKWIDTH = "PeakWidth";
	public static final String XAXISLABEL = "xAxisLabel";
	public static final String NMR = "NMR";
	public static final String RELATIVE_NMR = "RELATIVE_NMR";
	public static final String UVVIS = "UVVIS";
	public static final String SCAN = "SCAN";
	public static final String IR = "IR";
	public static final String RAMAN = "RAMAN";
	public static final String GEOMETRY = "GEOMETRY";
	public static final String DENSITY = "DENSITY";

	private GraphView plot;
	private GraphViewController graphViewController;

	public GraphFragment() {
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here so the controller exists before onCreateView feeds it data.
		this.graphViewController = new GraphViewController(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.graph_view, container, false);

		plot = (GraphView) view.findViewById(R.id.mySimpleXYPlot);
		Toolbar toolbar = (Toolbar) view.findViewById(R.id.top_toolbar);
		plot.setToolbar(toolbar);
		toolbar.setNavigationIcon(ContextCompat.getDrawable(this.getActivity(), R.drawable.ic_action_back));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back icon returns to the previous entry on the fragment back stack.
				getFragmentManager().popBackStack();
			}
		});

		toolbar.inflateMenu(R.menu.graph_menu);

		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

			@Override public boolean onMenuItemClick(MenuItem item) {
				// Reset auto-scales both axes and redraws. Other item ids return false, leaving
				// them unhandled here.
				if(item.getItemId() == R.id.reset) {
					plot.autoScale(true, true);
					plot.redraw();
				} else {
					return false;
				}

				return true;
			}
		});

		toolbar.setTitleTextColor(ContextCompat.getColor(getActivity(), R.color.white));

		String spectrum = getArguments().getString(SPECTRUM);
		// getDouble yields 0.0 when PEAKWIDTH is absent.
		double peakWidth = getArguments().getDouble(PEAKWIDTH);
		int type;
		// TYPE must be present, because switching on a null String throws NullPointerException.
		// For example, "UVVIS" maps to 2, which leads to setUVVisSpectrum; unrecognised strings
		// map to -1 and reach the RuntimeException below.
		switch (getArguments().getString(TYPE)) {
			case IR:
				type = 0;
				break;
			case RAMAN:
				type = 1;
				break;
			case UVVIS:
				type = 2;
				break;
			case NMR:
				type = 3;
				break;
			case SCAN:
				type = 4;
				break;
			case GEOMETRY:
				type = 5;
				break;
			case DENSITY:
				type = 6;
				break;
			default:
				type = -1;
				break;
		}

		switch (type) {
			case 0:
				this.graphViewController.setIRSpectrum(spectrum, peakWidth);
				break;
			case 1:
				graphViewController.setRamanSpectrum(spectrum, peakWidth);
				break;
			case 2:
				// The axis label is read only for UV-Vis.
				String xAxisLabel = getArguments().getString(XAXISLABEL);
				graphViewController.setUVVisSpectrum(spectrum, xAxisLabel, peakWidth);
				break;
			case 3:
				String symbol = getArguments().getString(SYMBOL);
				// getBoolean yields false when RELATIVE_NMR is absent.
				boolean isRelative = getArguments().getBoolean(RELATIVE_NMR);
				graphViewController.setNMRSpectrum(spectrum, symbol, peakWidth, isRelative);
				break;
			case 4:
				// The scan, geometry and density plots take only the data string and no peak
				// width.
				graphViewController.setCoordinateScan1D(spectrum);
				break;
			case 5:
				this.graphViewController.setGeometrySequenceEnergies(spectrum);
				break;
			case 6:
				this.graphViewController.setDensityOfStates(spectrum);
				break;
			default:
				throw new RuntimeException("Attempt to plot unknown spectrum type in GraphFragment");
		}

		// Make certain that the graph will be initially auto scaled to fix screen/display sizes
		plot.autoScale(true, true);

		return view;
	}

	public GraphView getGraphView() {
		return plot;
	}
}
