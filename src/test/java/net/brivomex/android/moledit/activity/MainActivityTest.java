package net.brivomex.android.moledit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import net.brivomex.android.PaidStore;
import net.brivomex.android.moledit.R;
import net.brivomex.android.moledit.controller.MasterViewController;
import net.brivomex.android.moledit.fragments.ConfirmDialog;
import net.brivomex.android.moledit.view.buttons.ViewTextButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static AlertDialog shownDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(int button) {
        shownDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsInBuildModeAndHelpPromptCancelSticks() {
        MainActivity activity = start();
        assertEquals(MasterViewController.Mode.BUILD, activity.getMasterViewController().getMode());
        assertTrue(activity.getMasterViewController().getInfoView().getText().toString().startsWith("Build - C"));
        String modes = "";
        for (int id : new int[] {R.id.build_button, R.id.adjust_button, R.id.calculate_button, R.id.lookup_button, R.id.brivomex_button})
            modes += ((ViewTextButton) activity.findViewById(id)).getText() + " ";
        assertEquals("Build Adjust Calculate Lookup BrivoMex ", modes);

        assertEquals("Would you like to view the help page?", ((TextView) shownDialog().findViewById(android.R.id.message)).getText());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("displayHelp", true));

        ShadowDialog.reset();
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void confirmDialogShowsItsTextAndCallsBackOnOk() throws Exception {
        ConfirmDialog.ConfigurableRunnable callback = new ConfirmDialog.ConfigurableRunnable() {
            public void run() {
            }
        };
        new ConfirmDialog().makeDialog(start(), "Rename", "New name:", true, "benzene", true, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("New name:", ((TextView) shownDialog().findViewById(android.R.id.message)).getText());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(callback.getState());
        assertEquals("benzene", callback.getText());
    }

    @Test
    public void premiumStaysClosedUnpaidAndTheOfferedPurchaseIsRefused() {
        MainActivity activity = start();
        assertFalse(activity.verifyPremiumAccess());
        shadowOf(Looper.getMainLooper()).idle();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Purchase not completed", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.verifyPremiumAccess());
    }

    @Test
    @Config(shadows = PaidStore.class, instrumentedPackages = "net.brivomex.stubs.billing")
    public void premiumOpensWhenOwned() {
        assertTrue(start().verifyPremiumAccess());
    }
}
