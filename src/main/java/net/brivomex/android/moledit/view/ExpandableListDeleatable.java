/*
 * Adapter that shows each child row of the single-header list as a text label with a red cancel
 * icon on its right edge. Group data and header views come from ExpandableListHeader; only the
 * child view is replaced. A tap released over the icon passes that row's displayed text to the
 * subclass's delete hook.
 */
package net.brivomex.android.moledit.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.brivomex.android.moledit.R;

public abstract class ExpandableListDeleatable extends ExpandableListHeader {
    public ExpandableListDeleatable(Context context) {
        super(context);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final String childText = (String) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_view_item, null);
        }
        final TextView txtListChild = (TextView) convertView
                .findViewById(R.id.lblListItem);

        txtListChild.setText(childText);
        // A new drawable is fetched for every row bind, and a SRC_IN colour filter paints every
        // opaque pixel of the icon red.
        final Drawable cancelIcon = ContextCompat.getDrawable(context,
                R.drawable.ic_action_cancel);
        cancelIcon.setColorFilter(context.getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);
        // setCompoundDrawables uses the bounds already on the drawable, so without this call the
        // icon would have empty bounds and not show.
        cancelIcon.setBounds(0, 0, cancelIcon.getIntrinsicWidth(),
                cancelIcon.getIntrinsicHeight());
        // Index 2 is the right-hand slot; the left, top and bottom drawables already on the label
        // are kept.
        txtListChild.setCompoundDrawables(txtListChild.getCompoundDrawables()[0],
                txtListChild.getCompoundDrawables()[1], cancelIcon,
                txtListChild.getCompoundDrawables()[3]);
        // Hit test: a touch counts only when its x lies within the icon's width left of the right
        // padding. For example, with width 1000, padding 16 and icon 48, only x > 936 hits.
        txtListChild.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // only do on TAP on Drawable only
                if ((txtListChild.getCompoundDrawables()[2] != null)
                        && (event.getX() > (txtListChild.getWidth()
                        - txtListChild.getPaddingRight() - cancelIcon
                        .getIntrinsicWidth()))) {
                    // Delete fires only on release, but every event inside the icon zone returns
                    // true so the DOWN is consumed and the matching UP arrives here.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        delete(txtListChild.getText().toString());
                    }
                    return true;
                }

                // Touches outside the icon zone are not consumed, so the list's normal row
                // handling still gets them.
                return false;
            }
        });
        txtListChild.setWidth(1000);
        return txtListChild;
    }

    /**
     * Receives only the row's text, not its positions, so two rows with equal text give the same
     * argument.
     */
    protected abstract void delete(String s);

}
