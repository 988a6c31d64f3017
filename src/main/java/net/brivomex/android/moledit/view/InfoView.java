/*
 * Single-line, auto-resizing status label that shows a help hint for the current editing mode.
 * Each enter…Mode method funnels into setStatusTextToHelpForMode. Build mode also records the
 * active atom, which is shown in bold blue. Molecule-based status is handed to a StatusBarHelper
 * built on this view. A new view starts in build mode with "C" as the atom.
 */
package net.brivomex.android.moledit.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;

import net.brivomex.android.moledit.R;
import net.brivomex.android.moledit.view.buttons.AutoResizeTextView;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.mobile.moledit.view.StatusBarHelper;

import java.util.Locale;

public class InfoView extends AutoResizeTextView implements StatusBarHelper.StatusBarInterface {

    /**
     * Hints appended after the mode name.
     */
    public static final String lookupModeHelp = "(drag = rotate, swipe = translate, pinch = zoom)";
    public static final String calculateModeHelp = "(drag = rotate, swipe = translate, pinch = zoom)";
    public static final String buildModeHelp = "(tap/drag = add atom/bond)";
    public static final String adjustModeHelp = "(tap = select)";
    public static final String brivomexModeHelp = "(Submit or view jobs in BrivoMex)";

    /**
     * Set only by enterBuildMode and inserted into the build-mode HTML as given.
     */
    private String activeAtom;

    /**
     * Field initialisers run before the constructor bodies call initView, so the helper already
     * exists then.
     */
    private StatusBarHelper helper = new StatusBarHelper(this);

    public InfoView(Context context) {
        super(context);
        initView();
    }

    public InfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setTextColor(getResources().getColor(R.color.black));
        // Keeping one line lets resizeTextWidth shrink the text to fit rather than wrap it.
        setMaxLines(1);
        enterBuildMode("C");
    }

    public void enterCalculateMode() {
        setStatusTextToHelpForMode("Calculate");
    }

    public void enterBuildMode(String s) {
        activeAtom = s;
        setStatusTextToHelpForMode("Build");
    }

    public void enterAdjustMode() {
        setStatusTextToHelpForMode("Adjust");
    }

    public void enterLookupMode() {
        setStatusTextToHelpForMode("Lookup");
    }

    public void enterBrivoMexMode() {
        setStatusTextToHelpForMode("BrivoMex");
    }

    @Override
    public void setStatusText(String mess) {
        // The message is parsed as HTML, so tags such as font colours render.
        setText(Html.fromHtml(mess));
        resizeTextWidth();
    }

    @Override
    public void setStatusTextToHelpForMode(String mode) {
        // this sets the status text to basic information about the current mode
        int action = -1;
        // Upper-casing with Locale.ROOT makes matching case-insensitive and avoids locale-specific
        // case rules. "Lookup" becomes "LOOKUP" and maps to 3. An unknown mode leaves action at
        // -1, so the text is unchanged but still resized.
        switch (mode.toUpperCase(Locale.ROOT)) {
            case "CALCULATE":
                action = 0;
                break;
            case "BUILD":
                action = 1;
                break;
            case "ADJUST":
                action = 2;
                break;
            case "LOOKUP":
                action = 3;
                break;
            case "BRIVOMEX":
                action = 4;
                break;
        }
        switch (action) {
            case 0:
                setText("Calculate " + calculateModeHelp);
                break;
            case 1:
                // Only build mode uses HTML, to colour and bold the active atom.
                setText(Html.fromHtml("Build - <font color='blue'><b>" + activeAtom
                        + "</b></font> " + buildModeHelp));
                break;
            case 2:
                setText("Adjust " + adjustModeHelp);
                break;
            case 3:
                setText("Lookup " + lookupModeHelp);
                break;
            case 4:
                setText("BrivoMex " + brivomexModeHelp);
                break;
        }
        // Resized after every change so the new single line fits the width.
        resizeTextWidth();
    }

    @Override
    public void updateStatusText(Molecule molecule, String mode) {
        // Builds the status from the molecule and mode in the helper, which writes back through
        // this view's StatusBarInterface methods.
        helper.updateStatusText(molecule, mode);
    }
}
