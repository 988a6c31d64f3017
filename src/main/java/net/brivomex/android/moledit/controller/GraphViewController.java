/*
 * Gives the inherited graph controller its view by returning the graph view of the GraphFragment
 * passed to the constructor.
 */
package net.brivomex.android.moledit.controller;

import net.brivomex.android.moledit.fragments.GraphFragment;

public class GraphViewController extends net.brivomex.mobile.moledit.controller.GraphViewController {
    private GraphFragment graphFragment;

    public GraphViewController(GraphFragment graphFragment) {
        this.graphFragment = graphFragment;
    }

    @Override
    public GraphViewInterface getGraphView() {
        return graphFragment.getGraphView();
    }
}
