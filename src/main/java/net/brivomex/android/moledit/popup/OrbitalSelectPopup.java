/*
 * Scrollable list popup of molecular orbital labels supplied by the calculate controller. Building
 * the adapter measures every label to fix the popup width and row height, so setAdapter must run
 * before setWidth and setHeight in initView. Occupied rows are white and unoccupied rows gray, and
 * show scrolls the list so the first unoccupied orbital sits near the middle. Tapping a row
 * displays that orbital and closes the popup.
 */
package net.brivomex.android.moledit.popup;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import net.brivomex.android.moledit.R;
import net.brivomex.android.moledit.activity.MainActivity;
import net.brivomex.android.moledit.controller.MasterViewController;

public class OrbitalSelectPopup extends ListPopupWindow
{
    /**
     * Rows visible at once; a longer list gets a fixed height of this many rows and scrolls.
     */
    private static final int LIST_DISPLAY_SIZE = 8;

    private MasterViewController mvc;
    private int textPadding = 20;
    private int maxTextViewWidth = 0;
    private int unitHeight = 0;
    private int numUnits = 0;

    public OrbitalSelectPopup(Context context)
    {
        super(context);
        initView(context);
    }

    protected void initView(final Context context)
    {
        mvc = (((MainActivity) context)).getMasterViewController();
        setAdapter(new OrbitalAdapter());
        setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                mvc.getCalculateViewController().displayHuckelMO(position);
                dismiss();
            }
        });
        // Width is the widest measured label plus extra padding. Height is capped only above eight
        // rows; for example, 12 orbitals with a unitHeight of 60 give a height of 480.
        setWidth(maxTextViewWidth + textPadding);
        if (numUnits > LIST_DISPLAY_SIZE)
            setHeight(unitHeight * LIST_DISPLAY_SIZE);
    }

    @Override
    public void show()
    {
        super.show();
        // Centers the first unoccupied orbital: a LUMO index of 10 starts the list at 6, while an
        // index of 4 or less is used as is, so 3 stays 3.
        int scrollTo = getLUMOIndex() > LIST_DISPLAY_SIZE / 2 ?
                getLUMOIndex() - LIST_DISPLAY_SIZE / 2 : getLUMOIndex();
        // Selection is set only when the list scrolls; a shorter list already shows every row.
        if (numUnits > LIST_DISPLAY_SIZE)
            getListView().setSelection(scrollTo);
    }

    private class OrbitalAdapter extends BaseAdapter implements ListAdapter
    {
        ArrayList<String> mos;

        public OrbitalAdapter()
        {
            mos = mvc.getCalculateViewController().getMOs();
            obtainVars();
        }

        @Override
        public int getCount()
        {
            return numUnits;
        }

        @Override
        public Object getItem(int position)
        {
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses the recycled view when it is a TextView and restyles it fully each time,
            // since a recycled row may carry the other background color.
            TextView unit = convertView == null || !(convertView instanceof TextView) ? new TextView(mvc.getContext())
                    : (TextView)convertView;
            unit.setText(mos.get(position));
            unit.setTextSize(20f);
            unit.setPadding(textPadding, 10, textPadding, 10);
            unit.setTextColor(ContextCompat.getColor(mvc.getContext(), R.color.black));
            if (mvc.getCalculateViewController().isUnoccupied(position))
                unit.setBackgroundColor(ContextCompat.getColor(mvc.getContext(), R.color.gray));
            else
                unit.setBackgroundColor(ContextCompat.getColor(mvc.getContext(), R.color.white));
            unit.setWidth(maxTextViewWidth);

            return unit;
        }

        private void obtainVars()
        {
            numUnits = mos.size();
            for (int i = 0; i < mos.size(); i++)
            {
                TextView testView = new TextView(mvc.getContext());
                testView.setText(mos.get(i));
                testView.setTextSize(20f);
                testView.setPadding(textPadding, 10, textPadding, 10);

                // Measuring with zero (unspecified) specs gives each label its natural size. Width
                // keeps the maximum, while height keeps the last row measured, on the assumption
                // that all rows match.
                testView.measure(0, 0);
                maxTextViewWidth = testView.getMeasuredWidth() > maxTextViewWidth ?
                        testView.getMeasuredWidth() : maxTextViewWidth;
                unitHeight = testView.getMeasuredHeight();
            }
        }
    }

    /**
     * Returns the index of the first unoccupied orbital, or 0 when every orbital is occupied or
     * the list is empty.
     */
    private int getLUMOIndex()
    {
        for (int i = 0; i < mvc.getCalculateViewController().getMOs().size(); i++)
        {
            if (mvc.getCalculateViewController().isUnoccupied(i))
                return i;
        }
        return 0;
    }
}
