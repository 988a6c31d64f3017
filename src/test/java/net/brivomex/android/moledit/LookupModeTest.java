/*
 * Robolectric tests of lookup mode that talk to a server run in a separate process built from
 * stubs/cactus. startCactus picks a free port, starts the server through Maven, waits for its
 * "listening on" line and sets cactus.url; stopCactus ends the process and clears the property.
 * Each test builds a fresh MainActivity with the help prompt off and enters lookup mode by its
 * button. It then imports molecules by name through the import dialog and polls until the Loading
 * dialog closes, because the answers arrive on another thread. The RequestedPages shadow records
 * what the web view was last asked to load, and the database test compares that record with the
 * request it expects.
 */
package net.brivomex.android.moledit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.Map;
import java.util.TreeMap;

import net.brivomex.android.PaidStore;
import net.brivomex.android.moledit.activity.MainActivity;
import net.brivomex.android.moledit.controller.MasterViewController;
import net.brivomex.applet.translator.MOLFormat;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Lookup mode against the Cactus stand-in (stubs/cactus), started here as a process of its own on
 * a free port; cactus.url points the app at it before the resolver first reads BASE_URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PaidStore.class, LookupModeTest.RequestedPages.class}, instrumentedPackages = "net.brivomex.stubs.billing")
public class LookupModeTest {
    // Started once before all tests of the class and shared by them; stopped after the last one.
    private static Process cactus;

    @BeforeClass
    public static void startCactus() throws Exception {
        int port;
        // Binding port 0 lets the system choose a free port; the socket is closed again so the
        // server process can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Maven compiles and runs the server quietly in batch mode with the port as its only
        // argument; merging stderr into stdout lets a single reader see everything the process
        // prints.
        cactus = new ProcessBuilder("mvn", "-q", "-B", "-f", "stubs/cactus/pom.xml", "compile", "exec:java",
                "-Dexec.args=" + port).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(cactus.getInputStream()));
        String line;
        // Earlier output is echoed to the test log; if the process ends before its ready line,
        // readLine returns null and the assertion below fails.
        while ((line = output.readLine()) != null && !line.contains("listening on"))
            System.out.println(line);
        assertNotNull("the Cactus stand-in did not start", line);
        // Keeps reading the rest of the output on a background thread, so the server never stalls
        // writing to a full pipe.
        new Thread(() -> output.lines().count()).start();
        // Points the app's resolver at the chosen local port.
        System.setProperty("cactus.url", "http://127.0.0.1:" + port + "/chemical/structure/");
    }

    @AfterClass
    public static void stopCactus() throws InterruptedException {
        // Through its handle, so that its output ends rather than being closed under the reader.
        cactus.toHandle().destroy();
        // Waits for the process to exit before the property is cleared.
        cactus.waitFor();
        System.clearProperty("cactus.url");
    }

    /** Records what the web view was asked to load: a URL, or a URL and its posted form. */
    @Implements(WebView.class)
    public static class RequestedPages extends ShadowWebView {
        /**
         * Holds only the latest request; each load or post overwrites it.
         */
        String request;

        @Implementation
        protected void loadUrl(String url) {
            // Calling super keeps the shadow's own record of loaded URLs working for other checks.
            super.loadUrl(url);
            request = url;
        }

        @Implementation
        protected void postUrl(String url, byte[] body) throws UnsupportedEncodingException {
            // A TreeMap prints the fields sorted by name, so the expected strings do not depend on
            // the order in which the app builds the form.
            Map<String, String> form = new TreeMap<>();
            for (String field : new String(body).split("&"))
                form.put(URLDecoder.decode(field.split("=")[0], "UTF-8"), URLDecoder.decode(field.split("=")[1], "UTF-8"));
            request = url + " " + form;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The help prompt is off so that no prompt dialog becomes the latest dialog the helpers read.
    private static MainActivity start() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("displayHelp", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static MainActivity startInLookupMode() {
        MainActivity activity = start();
        click(activity, R.id.lookup_button);
        return activity;
    }

    private static void click(MainActivity activity, int button) {
        activity.findViewById(button).performClick();
        idle();
    }

    /** Waits, as the user does, while the app shows its Loading dialog. */
    private static void awaitAnswer() throws InterruptedException {
        // Polls every 20 ms while the Loading dialog shows, and fails after 3000 polls, about a
        // minute.
        for (int wait = 0; loading(); wait++) {
            assertTrue("no answer from the Cactus stand-in", wait < 3000);
            Thread.sleep(20);
        }
    }

    // Drains the looper first, so that results posted from the worker thread have closed the
    // dialog before it is checked.
    private static boolean loading() {
        idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof ProgressDialog && dialog.isShowing())
                return true;
        return false;
    }

    private static void importByName(MainActivity activity, String name) throws InterruptedException {
        click(activity, R.id.import_button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // This is the support library's AlertDialog, so its custom container has the appcompat id
        // rather than the framework one used in DrawerTest.
        ViewGroup custom = dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(name);
        // The positive button starts the lookup, so the helper then waits for the answer.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitAnswer();
    }

    private static MasterViewController mvc(MainActivity activity) {
        return activity.getMasterViewController();
    }

    @Test
    public void lookupWithoutNetworkSaysSoAndStaysInBuildMode() {
        MainActivity activity = start();
        // No active network stands for being offline; the lookup is refused with a toast, and the
        // mode and info text stay on Build.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(activity, R.id.lookup_button);
        assertEquals("No network connection available", ShadowToast.getTextOfLatestToast());
        assertEquals(MasterViewController.Mode.BUILD, mvc(activity).getMode());
        assertTrue(mvc(activity).getInfoView().getText().toString().startsWith("Build"));
    }

    @Test
    public void importByNameLoadsTheMoleculeInLookupModeAndAnUnknownNameIsRefused() throws Exception {
        MainActivity activity = startInLookupMode();
        importByName(activity, "acetic acid");
        assertEquals(MasterViewController.Mode.LOOKUP, mvc(activity).getMode());
        assertTrue(mvc(activity).getInfoView().getText().toString().startsWith("Lookup"));
        // Acetic acid, CH3COOH, has eight atoms counting its hydrogens.
        assertEquals(8, mvc(activity).getMolView().getModel().getMolecule().getAtoms().size());

        // An unknown name only brings up an alert, and the previous eight-atom molecule stays
        // loaded.
        importByName(activity, "no such molecule");
        assertEquals("Cannot resolve molecule", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(8, mvc(activity).getMolView().getModel().getMolecule().getAtoms().size());
    }

    @Test
    public void infoShowsFormulaMassAndTheNamesTheResolverGave() throws Exception {
        MainActivity activity = startInLookupMode();
        importByName(activity, "ethanol");
        // The same molecule is looked up a second time under another name; the info lists ethanol
        // as IUPAC name and ethyl alcohol among the other names.
        importByName(activity, "ethyl alcohol");
        click(activity, R.id.info_button);
        // Info fetches its data as well, so the Loading dialog is awaited again.
        awaitAnswer();
        ShadowAlertDialog info = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Molecular data", info.getTitle());
        // The formula uses Unicode subscript digits, and the lines are separated by newlines with
        // tabs between labels and values.
        assertEquals("Stoichiometry:\tC\u2082H\u2086O\nIUPAC name:\tethanol\nOther names:\tethyl alcohol\n"
                + "Molar mass:\t46.07 g/mol\nInChIKey:\tLFQSCWFLJHTTHZ-UHFFFAOYSA-N", info.getMessage());
    }

    @Test
    public void databasesLoadTheirSearchesIntoTheWebViewAndShowIt() throws Exception {
        MainActivity activity = startInLookupMode();
        importByName(activity, "2-chloroethanol");
        // The expected structure text is the molecule written as MOL with flatten_molecule=true,
        // as the posted searches are expected to send it.
        StringWriter mol = new StringWriter();
        MOLFormat molFormat = new MOLFormat();
        molFormat.setOptions("flatten_molecule=true");
        molFormat.save(mol, mvc(activity).getMolView().getModel());
        // Paired by index with requests: the menu item at i must produce the request at i.
        int[] items = {R.id.nistformula, R.id.niststructure, R.id.pubchem, R.id.nmrshiftdb, R.id.sdbs, R.id.chemspider,
                R.id.sigmaaldrich};
        String[] requests = {
                "http://webbook.nist.gov/cgi/cbook.cgi?Formula=C2H5OCl&Units=SI",
                "http://webbook.nist.gov/cgi/cbook.cgi?InChI=1S%2FC2H5ClO%2Fc3-1-2-4%2Fh4H%2C1-2H2&Units=SI",
                "https://pubchem.ncbi.nlm.nih.gov/search/search.cgi {adv_schtp=ident, cmd=search, idsimi_sfile=" + mol
                        + ", in_tp=idsimi, mode=simplequery, q_type=str_file, simp_schtp=fs}",
                "https://nmrshiftdb.nmr.uni-koeln.de/portal/js_pane/P-Results {MolTxt=" + mol
                        + ", eventSubmit_doStructuresearch=Search by structure, type=identity search}",
                "http://sdbs.db.aist.go.jp/sdbs/cgi-bin/cre_result.cgi?formula=C2H5ClO&page_list=20&order_opt=1&cur_page=1",
                "http://www.chemspider.com/WebAPI.aspx {mode=search, molfile=" + mol + ", search_type=substructure}",
                "http://www.sigmaaldrich.com/catalog/search?interface=Molecular+Formula&mode=mode+matchall&focus=product&term=C2H5OCl"};
        // The bridge's web view is backed by the RequestedPages shadow declared in @Config, so its
        // recorded request can be read here.
        RequestedPages pages = Shadow.extract(mvc(activity).getWebViewController().getBrivoMexWebView());
        for (int i = 0; i < items.length; i++) {
            click(activity, R.id.databases_button);
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            // The popup's click listener is called directly with the menu item, just as a tap on
            // that item would.
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(items[i]));
            awaitAnswer();
            assertEquals(requests[i], pages.request);
            assertNotNull(activity.getFragmentManager().findFragmentByTag("WebView"));
            // Back closes the web view again, so the next round starts from the main screen.
            activity.onBackPressed();
            idle();
        }
        // After the seven searches, the most recent alert is the prompt to accept terms and
        // conditions.
        assertEquals("Please accept terms and conditions", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
