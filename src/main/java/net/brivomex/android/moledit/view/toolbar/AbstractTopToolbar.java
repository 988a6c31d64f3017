/*
 * Base class for the mode toolbars. Each constructor fetches the master controller from the
 * hosting MainActivity and caches the molecule view, its controller and the info view, so
 * subclasses can wire their buttons in updateButtons. Because of this, the toolbar can only be
 * created with a MainActivity as its context. It also offers two ways to take a button away:
 * removal from the toolbar's two child rows, or hiding it in place.
 */
package net.brivomex.android.moledit.view.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import net.brivomex.android.moledit.activity.MainActivity;
import net.brivomex.android.moledit.controller.MasterViewController;
import net.brivomex.android.moledit.controller.MolViewController;
import net.brivomex.android.moledit.view.InfoView;
import net.brivomex.android.moledit.view.MolView;

/**
 * Abstract class storing the data and methods that is shared between the different
 * toolbars
 */

public abstract class AbstractTopToolbar extends RelativeLayout {

    /**
     * Shared controller and views, filled once by setupControllers and used by every subclass's
     * click listeners.
     */
    protected MasterViewController mvc;
    protected MolViewController molViewController;
    protected MolView molView;
    protected InfoView infoView;

    public AbstractTopToolbar(Context context) {
        super(context);
        setupControllers();
    }

    public AbstractTopToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupControllers();
    }

    public AbstractTopToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupControllers();
    }

    /**
     * Runs in the constructor body after the RelativeLayout constructor returns. The cast throws
     * ClassCastException if the context is not a MainActivity, for example in a layout preview
     * with a plain context.
     */
    private void setupControllers() {
        mvc = ((MainActivity) getContext()).getMasterViewController();
        molView = mvc.getMolView();
        molViewController = mvc.getMolViewController();
        infoView = mvc.getInfoView();
    }

    public abstract void updateButtons();

    @Override
    @Deprecated
    public void removeView(View view) {
        // Assumes the first two children are LinearLayout rows, upper then lower. The view is
        // removed from both rows because it may sit in either one.
        LinearLayout upperGroup = (LinearLayout) getChildAt(0);
        upperGroup.removeView(view);

        LinearLayout lowerGroup = (LinearLayout) getChildAt(1);
        lowerGroup.removeView(view);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden button gives up its space in the row.
     */
    public void hideView(View view) {
        view.setVisibility(View.GONE);
    }
}
