/*
 * Popup menu that opens a search of the current model in one of several online chemistry databases
 * through the lookup controller, then shows the app's web view. A flag set on the first click
 * makes every later click on the same popup return true and do nothing, so each instance launches
 * at most one search.
 */
package net.brivomex.android.moledit.popup;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import net.brivomex.android.moledit.R;
import net.brivomex.android.moledit.controller.LookupViewController;
import net.brivomex.android.moledit.controller.WebViewController;

public class DatabasesPopup extends AbstractPopup
{
    /**
     * Never reset in this class, so another search needs a new popup instance.
     */
    private boolean alreadyClicked = false;

    public DatabasesPopup(Context context, View anchor)
    {
        super(context, anchor);
    }

    @Override
    protected void initView(final Context context)
    {
        super.initView(context);

        final LookupViewController lookup = mvc.getLookupViewController();
        final WebViewController web = mvc.getWebViewController();

        setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                if (alreadyClicked)
                    return true;
                // Set before dispatch, so even an id that falls to the default case blocks later
                // clicks.
                alreadyClicked = true;
                switch(item.getItemId())
                {
                    case R.id.nistformula :
                        lookup.openNISTSearchByFormula(mvc.getMolView().getModel());
                        break;
                    case R.id.niststructure :
                        lookup.openNISTSearchByStructure(mvc.getMolView().getModel());
                        break;
                    case R.id.pubchem :
                        lookup.openPubchemSearch(mvc.getMolView().getModel());
                        break;
                    case R.id.nmrshiftdb :
                        lookup.openNMRShiftDBSearch(mvc.getMolView().getModel());
                        break;
                    case R.id.sdbs :
                        lookup.openSDBSSearch(mvc.getMolView().getModel());
                        break;
                    case R.id.chemspider :
                        lookup.openChemspiderSearch(mvc.getMolView().getModel());
                        break;
                    case R.id.sigmaaldrich :
                        lookup.openSigmaAldrichSearch(mvc.getMolView().getModel());
                        break;
                    default :
                        return false;
                }
                // Reached only after a matched search, because the default case returns first.
                web.getBrivoMexWebView().showView();
                return true;
            }
        });

        inflate(R.menu.databases);
    }
}
