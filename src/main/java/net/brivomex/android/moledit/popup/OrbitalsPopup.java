/*
 * Popup menu for orbital-based displays. It either opens an orbital picker anchored at the same
 * view, or asks the calculate controller to display the electron density or electrostatic
 * potential property. It then rebuilds and redraws the molecule view.
 */
package net.brivomex.android.moledit.popup;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import net.brivomex.android.moledit.R;
import net.brivomex.cubegen.MOFileReader;

public class OrbitalsPopup extends AbstractPopup
{

    public OrbitalsPopup(Context context, View anchor)
    {
        super(context, anchor);
    }

    @Override
    protected void initView(final Context context)
    {
        super.initView(context);

        setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                switch(item.getItemId())
                {
                    case R.id.orbitals :
                        OrbitalSelectPopup orbitalSelect = new OrbitalSelectPopup(context);
                        // anchor is read when the item is clicked, after the base constructor has
                        // stored it, so the picker shares the menu's anchor.
                        orbitalSelect.setAnchorView(anchor);
                        orbitalSelect.show();
                        break;
                    case R.id.electron_density :
                        mvc.getCalculateViewController().displayHuckelProperty(MOFileReader.FileType.DENSITY);
                        break;
                    case R.id.electrostatic :
                        mvc.getCalculateViewController().displayHuckelProperty(MOFileReader.FileType.ESP);
                        break;
                    default :
                        return false;
                }
                mvc.getMolView().rebuildView();
                mvc.getMolView().drawView();
                return true;
            }
        });

        inflate(R.menu.orbitals);
    }
}
