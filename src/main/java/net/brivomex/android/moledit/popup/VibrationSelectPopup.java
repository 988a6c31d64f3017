/*
 * List popup of vibrational modes taken from mechanics results cached by the calculate controller,
 * leaving out the translational and rotational degrees of freedom. Frequency row ntransrot +
 * position backs list row position, so labels number only the remaining modes, starting from 1.
 * Building the adapter measures every label to set the popup width and row height before initView
 * sizes the window. Tapping a row starts an animation of that mode and closes the popup.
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

import net.brivomex.android.moledit.R;
import net.brivomex.android.moledit.activity.MainActivity;
import net.brivomex.android.moledit.controller.MasterViewController;
import net.brivomex.applet.util.MechanicsUtil;
import net.brivomex.mechanics.main.Mechanics;

public class VibrationSelectPopup extends ListPopupWindow
{
    private static final int LIST_DISPLAY_SIZE = 8;

    private MasterViewController mvc;
    private int textPadding = 20;
    private int maxTextViewWidth = 0;
    private int unitHeight = 0;
    private int numUnits = 0;
    private Mechanics.MechanicsResults results;
    /**
     * Count of leading frequency rows skipped as translation and rotation; every row lookup adds
     * it to the list position.
     */
    private int ntransrot;

    public VibrationSelectPopup(Context context, View anchorView)
    {
        super(context);
        // Unlike the orbital picker, this popup takes its anchor in the constructor.
        setAnchorView(anchorView);
        initView(context);
    }

    protected void initView(final Context context)
    {
        mvc = (((MainActivity) context)).getMasterViewController();
        // Reads results stored through setCachedVibrations, for example by the comprehensive
        // mechanics cleanup; the list expects them to be present.
        results = mvc.getCalculateViewController().getCacheVibrations();
        ntransrot = mvc.getMolView().getModel().getMolecule().getTranslationalRotationalDOF();
        setAdapter(new VibrationAdapter());
        setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // List position p maps to frequency row ntransrot + p. With 6 translational and
                // rotational modes, position 0 reads row 6 and goes to the animation as mode 1.
                double frequency = results.frequencies.get(ntransrot + position, 0);
                mvc.getMolViewController().animateVibrationalMode(
                        MechanicsUtil.generateVibrationalModeString(results, ntransrot + position),
                        position + 1, frequency, 1.0, 50);
                dismiss();
            }
        });
        // Relies on obtainVars having run inside the adapter constructor above; more than eight
        // modes cap the height at eight rows and the list scrolls.
        setWidth(maxTextViewWidth + textPadding);
        if (numUnits > LIST_DISPLAY_SIZE)
            setHeight(unitHeight * LIST_DISPLAY_SIZE);
    }

    private class VibrationAdapter extends BaseAdapter implements ListAdapter
    {
        public VibrationAdapter()
        {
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
            TextView unit = convertView == null || !(convertView instanceof TextView) ? new TextView(mvc.getContext())
                    : (TextView)convertView;
            formatTextView(unit, position);

            return unit;
        }

        private void formatTextView(TextView view, int position)
        {
            view.setText(getDescription(position));
            view.setTextSize(20f);
            view.setPadding(textPadding, 10, textPadding, 10);
            view.setTextColor(ContextCompat.getColor(mvc.getContext(), R.color.black));
        }

        private String getDescription(int position)
        {
            // Example label: position 0 with a frequency of 1715.26 reads "(1)  1715.3 cm-1".
            return String.format("(%d)  %.1f cm-1", position + 1, results.frequencies.get(position + ntransrot, 0));
        }

        private void obtainVars()
        {
            // Rows after the translational and rotational ones become entries; for example, 12
            // frequency rows with ntransrot 6 give 6 entries. Each label is formatted and measured
            // at its natural size to track the widest width and the last height.
            numUnits = results.frequencies.numRows - ntransrot;
            for (int i = 0; i < numUnits; i++)
            {
                TextView testView = new TextView(mvc.getContext());
                formatTextView(testView, i);

                testView.measure(0, 0);
                maxTextViewWidth = testView.getMeasuredWidth() > maxTextViewWidth ?
                        testView.getMeasuredWidth() : maxTextViewWidth;
                unitHeight = testView.getMeasuredHeight();
            }
        }
    }
}
