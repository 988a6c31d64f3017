/*
 * Expandable-list adapter holding exactly one group: setContents stores a header title and its
 * child strings. Group queries read headerTitles, and child queries look up the list for that
 * title in a map. Header and row views are inflated from layouts only when the list passes no view
 * to recycle. setContents must run before the list queries the adapter, because both collections
 * are null until then.
 */
package net.brivomex.android.moledit.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import net.brivomex.android.moledit.R;

public class ExpandableListHeader extends BaseExpandableListAdapter {
    /**
     * Maps each header title to its child strings; titles are the keys, so equal titles would
     * share one entry.
     */
    private HashMap<String, ArrayList<String>> childData;
    protected ArrayList<String> headerTitles;
    protected Context context;

    public ExpandableListHeader(Context context) {
        this.context = context;
    }

    /**
     * Replaces any earlier contents, leaving one group. The array is copied into a new ArrayList,
     * so later writes to the caller's array do not reach the adapter.
     */
    public void setContents(String header, String[] data){
        headerTitles =  new ArrayList<>();
        headerTitles.add(header);
        childData = new HashMap<>();
        childData.put(header, new ArrayList<>(Arrays.asList(data)));

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The group position picks a title, and the title picks the child list. Positions outside
        // either list throw IndexOutOfBoundsException.
        return childData.get(headerTitles.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final String childText = (String) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; a non-null convertView is reused as is, and only its text
            // is replaced.
            convertView = inflater.inflate(R.layout.list_view_item, null);
        }
        final TextView txtListChild = (TextView) convertView
                .findViewById(R.id.lblListItem);
        txtListChild.setText(childText);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A title with no map entry gives zero children instead of failing; setContents always
        // adds an entry for its single title.
        ArrayList<String> contents =  childData.get(headerTitles.get(groupPosition));
        if(contents != null) {
            return contents.size();
        }
        else{
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return headerTitles.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return headerTitles.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_view_header, null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);
        lblListHeader.setText(headerTitle);
        return lblListHeader;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions that shift when contents change, so they are not stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Lets child rows be selected and clicked.
        return true;
    }
}
