/*
 * Wires the right-hand drawer's entries (save, save as, save image, settings, help, export and
 * open) to the app's controllers once the layout has been inflated. Saves are stored as
 * "<name>.dat" in a "saves" directory under the app's private files directory. Save, open and
 * delete all build that same path from SAVE_PATH, and the open list is filled from that
 * directory's file names with their extensions stripped. Every handler reaches the controllers
 * through the MainActivity that must be the view's context, and most of them close the drawer when
 * done.
 */
package net.brivomex.android.moledit.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;

import net.brivomex.android.moledit.R;
import net.brivomex.android.moledit.activity.MainActivity;
import net.brivomex.android.moledit.activity.SettingsActivity;
import net.brivomex.android.moledit.controller.DrawerController;
import net.brivomex.android.moledit.controller.MasterViewController;
import net.brivomex.android.moledit.fragments.SaveAsDialog;

public class RightDrawer extends LinearLayout {
    /**
     * Has slashes on both sides so it can be appended to the files directory path; characters 1 to
     * 5 give the bare folder name "saves".
     */
    public static final String SAVE_PATH = "/saves/";

    public RightDrawer(Context context) {
        super(context);
    }

    public RightDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RightDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Finds child views by id, so it can only work after inflation. Each call replaces the
     * listeners and rebuilds both adapters, which re-reads the saves folder.
     */
    public void updateButtons() {
        TextView save = (TextView) findViewById(R.id.drawer_save);
        final TextView saveas = (TextView) findViewById(R.id.drawer_saveas);
        TextView saveimage = (TextView) findViewById(R.id.drawer_saveimage);
        TextView settings = (TextView) findViewById(R.id.drawer_settings);
        TextView help = (TextView) findViewById(R.id.drawer_help);
        ExpandableListView export = (ExpandableListView) findViewById(R.id.drawer_export);
        ExpandableListView open = (ExpandableListView) findViewById(R.id.drawer_open);


        save.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = getMasterViewController().getMolView().getModel().getMoleculeName();
                // An unnamed molecule falls through to save-as. The early return avoids a second
                // drawer toggle, because the save-as handler already toggles it.
                if(name.length() > 0) {
                    // For example, the name "benzene" gives <filesDir>/saves/benzene.dat.
                    File file = new File(getContext().getFilesDir(), SAVE_PATH + name + ".dat");
                    getMasterViewController().getMolViewController().saveToFile(file.getAbsolutePath());
                }else {
                    saveas.callOnClick();
                    return;
                }

                ((MainActivity) getContext()).toggleDrawer();
            }
        });

        saveas.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new SaveAsDialog().show(((MainActivity) getContext()).getFragmentManager(), "SaveAs");

                ((MainActivity) getContext()).toggleDrawer();
            }
        });

        saveimage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getMasterViewController().getDrawerController().takeScreenshot();
                ((MainActivity) getContext()).toggleDrawer();
            }
        });

        settings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings opens a separate activity and leaves the drawer as it is.
                Intent intent = new Intent(getContext(), SettingsActivity.class);
                getContext().startActivity(intent);
            }
        });

        help.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads the bundled quick-help page into the web view with navigation hidden, then
                // brings that view forward.
                getMasterViewController().getWebViewController().getBrivoMexWebView().loadRequest("file:///android_asset/quick_help.html");
                getMasterViewController().getWebViewController().setShowNavigation(false);
                getMasterViewController().getWebViewController().getBrivoMexWebView().showView();
                ((MainActivity) getContext()).toggleDrawer();
            }
        });

        // A single group header whose children come from the export_menu string array.
        ExpandableListHeader export_adapter = new ExpandableListHeader(getContext());
        export_adapter.setContents(getResources().getString(R.string.export),
                getResources().getStringArray(R.array.export_menu));

        export.setAdapter(export_adapter);
        export.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the click, so the group stays collapsed while the
                // molecule has no atoms. Returning false lets the list expand it as usual.
                if (getMasterViewController().getMolView().getModel().getMolecule().getAtoms().size() == 0) {
                    getMasterViewController().getLookupViewController().showErrorMessage("Error", "There is no molecular structure to export.");
                    return true;
                }
                return false;
            }
        });
        export.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The child position indexes Export.values(), so export_menu must list its items
                // in the enum's declaration order. A child past the end of the enum throws
                // ArrayIndexOutOfBoundsException.
                getMasterViewController().getDrawerController().handleExport(DrawerController.Export.values()[childPosition]);
                ((MainActivity) getContext()).toggleDrawer();
                return true;
            }
        });

        ExpandableListHeader open_adapter = new ExpandableListDeleatable(getContext()){
            @Override
            protected void delete(final String selected){
                // The dialog cannot be dismissed by tapping outside it, so the user must choose
                // Discard or Cancel.
                new AlertDialog.Builder(RightDrawer.this.getContext())
                        .setMessage("Discard file?")
                        .setPositiveButton("Discard", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Rebuilds the same path used by save and open from the displayed
                                // name.
                                File file = new File(RightDrawer.this.getContext().getFilesDir(), SAVE_PATH + selected + ".dat");
                                if(file.delete()) {
                                    Toast.makeText(RightDrawer.this.getContext(), "Deleted", Toast.LENGTH_SHORT).show();
                                }else{
                                    Toast.makeText(RightDrawer.this.getContext(), "Error deleting save", Toast.LENGTH_SHORT).show();
                                }

                                ((MainActivity) RightDrawer.this.getContext()).toggleDrawer();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setCancelable(false)
                        .create().show();
            }
        };
        // The folder must exist before listing. Otherwise the filter below matches nothing and
        // indexing [0] throws.
        touchSavesFolder();
        // Lists the files inside the "saves" folder
        String[] path = getContext().getFilesDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String filename) {
                // Matches only the entry named exactly "saves"; [0] takes that folder and list()
                // returns its file names.
                return filename.equals(SAVE_PATH.substring(1,6));
            }
        })[0].list();

        // Strip the file extensions
        for(int i = 0; i < path.length; i++){
            // Cuts each name at its last dot, so "benzene.dat" becomes "benzene" and "a.b.dat"
            // becomes "a.b".
            path[i] = path[i].substring(0,path[i].lastIndexOf("."));
        }

        open_adapter.setContents(getResources().getString(R.string.open), path);

        open.setAdapter(open_adapter);
        open.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Reads the name from the clicked row's label, which holds the stripped file name,
                // and adds ".dat" back.
                String name = ((TextView) v.findViewById(R.id.lblListItem)).getText().toString();
                File file = new File(getContext().getFilesDir(), SAVE_PATH + name + ".dat");

                getMasterViewController().getMolViewController().loadFromFile(file.getAbsolutePath());
                getMasterViewController().getMolViewController().find();
                ((MainActivity) getContext()).toggleDrawer();

                // After loading, calculate mode is entered again so it covers the new molecule; in
                // any other mode only the toolbar buttons are refreshed.
                if(getMasterViewController().getMode() == MasterViewController.Mode.CALCULATE){
                    getMasterViewController().enterCalculateMode();
                } else {
                    getMasterViewController().getToolBar().updateButtons();
                }

                return true;
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs here because the child views found by id exist only once inflation has finished.
        updateButtons();
    }

    /**
     * INTERNAL
     */
    private MasterViewController getMasterViewController() {
        return ((MainActivity) getContext()).getMasterViewController();
    }

    private void touchSavesFolder(){
        File file = new File(getContext().getFilesDir().getAbsolutePath() + SAVE_PATH);

        if (!file.exists()) {
            // mkdirs also creates missing parent directories; its boolean result is not checked.
            file.mkdirs();
        }
    }
}
