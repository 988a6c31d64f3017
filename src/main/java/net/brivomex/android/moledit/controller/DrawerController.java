/*
 * Carries out export, screenshot and save actions for the molecule in MasterViewController's
 * MolView. handleExport writes the molecule with a format translator and passes the text to a
 * share chooser. takeScreenshot asks the GL view for a bitmap, which comes back through
 * processBitmap, is cached, and is written to the MediaStore once write-storage permission is
 * held. saveMolecule writes a .dat file under the app's saves directory and asks before
 * overwriting.
 */
package net.brivomex.android.moledit.controller;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.brivomex.android.moledit.R;
import net.brivomex.android.moledit.activity.MainActivity;
import net.brivomex.android.moledit.view.MolViewGL;
import net.brivomex.applet.model.Model;
import net.brivomex.applet.translator.GaussianFormat;
import net.brivomex.applet.translator.MOLFormat;
import net.brivomex.applet.translator.PDBFormat;
import net.brivomex.applet.translator.Translator;
import net.brivomex.applet.translator.XYZFormat;

public class DrawerController implements MolViewGL.BitmapProcessor {
    public enum Export {
        XYZ,
        MOL,
        PDB,
        GAUSSIAN
    }

    /**
     * Holds the last screenshot. It stays set when permission is missing, so processCachedBitmap
     * can be called again later to save it without a new capture.
     */
    private Bitmap cachedBitmap;

    private MasterViewController mvc;
    public DrawerController(MasterViewController mvc) {
        this.mvc = mvc;
    }

    public void handleExport(Export exportType) {
        Model molModel = mvc.getMolView().getModel();

        Translator translator;
        // XYZ and Gaussian output are given writeHeader=true, while MOL and PDB use their
        // translators' defaults.
        switch (exportType) {
            case XYZ:
                translator = new XYZFormat();
                translator.setOptions("writeHeader=true");
                break;
            case MOL:
                translator = new MOLFormat();
                break;
            case PDB:
                translator = new PDBFormat();
                break;
            case GAUSSIAN:
                translator = new GaussianFormat();
                translator.setOptions("writeHeader=true");
                break;
            default:
                System.out.println("Unknown file format");
                return;
        }

        String exportStr;
        try {
            String moleculeName;
            if (molModel.getMoleculeName().length() > 0)
                moleculeName = molModel.getMoleculeName();
            else
                moleculeName = "undefined";

            StringWriter stringWriter = new StringWriter();
            // Writes the molecule and its unit cell into memory. An IOException prints the stack
            // trace and abandons the export with no message to the user.
            translator.save(stringWriter, molModel.getMolecule(), molModel.getUnitCell());

            exportStr = stringWriter.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Exported molecule");
        intent.putExtra(Intent.EXTRA_TEXT, exportStr);

        ((MainActivity) mvc.getContext()).startActivityForResult(Intent.createChooser(intent, "Send email..."), MainActivity.EMAIL_CODE);
    }

    public void takeScreenshot() {
        mvc.getMolView().getMolView().requestScreenshot(this);
    }

    /**
     * Callback from the GL view's screenshot request. The bitmap is cached first so that a refused
     * permission does not lose it.
     */
    public void processBitmap(Bitmap bitmap) {
        this.cachedBitmap = bitmap;
        processCachedBitmap();
    }

    public void processCachedBitmap() {
        if (cachedBitmap == null) {
            System.out.println("ERROR: null bitmap!");
            return;
        }

        // Without permission, a request is started and this call ends. The save happens only if
        // processCachedBitmap is called again after the grant.
        if (!requestPermissionWriteExternalStorage())
            return;

        // The file name is the local time in yyyyMMdd_HHmmss form plus .png, so two captures in
        // the same second get the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        String filename = timeStamp + ".png";
        String desc = "Molecule";

        String url = MediaStore.Images.Media.insertImage(mvc.getContext().getContentResolver(), cachedBitmap, filename, desc);
        // insertImage returns null when the insert fails, and only a success shows the toast. The
        // toast is posted through runOnUiThread so it shows whichever thread delivered the bitmap.
        if (url != null) {
            ((MainActivity) mvc.getContext()).runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(mvc.getContext(), "Image saved", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Returns true only if the permission is already held. Otherwise it asks for it with
     * STORAGE_PERMISSION_CODE and returns false at once, before the user answers.
     */
    private boolean requestPermissionWriteExternalStorage() {
        if (ContextCompat.checkSelfPermission(mvc.getMainActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            System.out.println("Doing permissions thing");

            ActivityCompat.requestPermissions(mvc.getMainActivity(), new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.STORAGE_PERMISSION_CODE);
            return false;
        }
        return true;
    }

    public void saveMolecule(final String moleculeName) {
        if (moleculeName.length() == 0) {
            mvc.getLookupViewController().showErrorMessage("Error", "Filename unspecified");
            return;
        }

        // Saves live in the app's private files directory under saves, named after the molecule
        // with a .dat suffix; for example, "water" becomes saves/water.dat.
        File savedDir = new File(mvc.getContext().getFilesDir(), "/saves/");
        File file = new File(savedDir, moleculeName + ".dat");

        final String filename = file.getAbsolutePath();
        // An existing file is overwritten only after the user confirms. Cancel leaves both the
        // file and the model's name unchanged.
        if (file.exists()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mvc.getContext());
            builder.setTitle("Molecule exists");
            builder.setMessage("Molecule already exists. Overwrite?");
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mvc.getMolView().getModel().setMoleculeName(moleculeName);
                    mvc.getMolViewController().saveToFile(filename);
                    mvc.getMolView().drawView();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.create().show();

        } else {
            mvc.getMolView().getModel().setMoleculeName(moleculeName);
            mvc.getMolViewController().saveToFile(filename);
            mvc.getMolView().drawView();
        }
    }
}
