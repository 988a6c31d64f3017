/*
 * Base popup menu for the editor's menus: it fetches the shared MasterViewController from the
 * hosting MainActivity through initView, which subclasses extend, then stores the anchor view.
 */
package net.brivomex.android.moledit.popup;

import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;

import net.brivomex.android.moledit.activity.MainActivity;
import net.brivomex.android.moledit.controller.MasterViewController;

public class AbstractPopup extends PopupMenu
{
    protected MasterViewController mvc;
    protected View anchor;

    public AbstractPopup(Context context, View anchor)
    {
        super(context, anchor);
        // initView runs before anchor is assigned, so code that runs directly inside initView sees
        // anchor as null; listeners that fire later see it set.
        initView(context);
        this.anchor = anchor;
    }

    protected void initView(Context context)
    {
        mvc = (((MainActivity) context)).getMasterViewController();
    }
}
