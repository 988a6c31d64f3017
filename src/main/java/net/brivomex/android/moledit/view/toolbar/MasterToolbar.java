/*
 * Switches the editor between its main modes. onFinishInflate looks up five mode buttons, stores
 * them in a list in a fixed order, and wires each one to the matching enter call on
 * MasterViewController. update() clears the highlight on every button and then highlights the
 * button whose list index equals the current mode's ordinal. The controller is fetched from the
 * context on each call, so the context must be a MainActivity.
 */
package net.brivomex.android.moledit.view.toolbar;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.brivomex.android.moledit.R;
import net.brivomex.android.moledit.activity.MainActivity;
import net.brivomex.android.moledit.controller.MasterViewController;
import net.brivomex.android.moledit.view.buttons.ViewTextButton;

public class MasterToolbar extends Toolbar {
	private Context context;
	/**
	 * Indexed by Mode ordinal. It is filled only in onFinishInflate, so its order must not change.
	 */
	private ArrayList<ViewTextButton> buttons;

	public MasterToolbar(Context context) {
		super(context);
		initView(context);
	}

	public MasterToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * The list is created here, so it exists before onFinishInflate adds to it.
	 */
	private void initView(Context context) {
		this.context = context;
		buttons = new ArrayList<ViewTextButton>();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Build button
		ViewTextButton build_button = (ViewTextButton) findViewById(R.id.build_button);
		// Buttons must be added in the same order as the MasterViewController.Mode constants
		// (build, adjust, calculate, lookup, BrivoMex), because update() indexes this list by
		// ordinal.
		buttons.add(build_button);
		build_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				getMasterViewController().enterBuildMode();
			}
		});
		
		// Adjust button
		ViewTextButton adjust_button = (ViewTextButton) findViewById(R.id.adjust_button);
		buttons.add(adjust_button);
		adjust_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				getMasterViewController().enterAdjustMode();
			}
		});
		
		// Calculate button
		ViewTextButton calculate_button = (ViewTextButton) findViewById(R.id.calculate_button);
		buttons.add(calculate_button);
		calculate_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				getMasterViewController().enterCalculateMode();
			}
		});
		
		// Lookup button
		ViewTextButton lookup_button = (ViewTextButton) findViewById(R.id.lookup_button);
		buttons.add(lookup_button);
		lookup_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				getMasterViewController().enterLookupMode();
			}
		});
		
		// BrivoMex button
		ViewTextButton brivomex_button = (ViewTextButton) findViewById(R.id.brivomex_button);
		buttons.add(brivomex_button);
		brivomex_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				getMasterViewController().enterBrivoMexMode();
			}
		});
	}

	/**
	 * Must run after onFinishInflate; an empty list makes buttons.get throw
	 * IndexOutOfBoundsException. For example, a mode with ordinal 2 highlights only the calculate
	 * button.
	 */
	public void update() {
		MasterViewController.Mode mode = getMasterViewController().getMode();

		for (ViewTextButton btn : buttons) {
			btn.setState(false);
		}

		buttons.get(mode.ordinal()).setState(true);
	}

	private MasterViewController getMasterViewController() {
		return ((MainActivity) context).getMasterViewController();
	}
}
