/*
 * Robolectric tests that drive MainActivity's server mode through its buttons, its login dialog
 * and the WebViewController bridge, then check the saved preferences, the url and form the web
 * view was asked to post, the pages it was asked to load and what reached the molecule model. Each
 * test first calls start, which writes the preferences, builds the activity and idles the main
 * looper. Every click and bridge call is followed by idle, so the work they post has run before
 * the asserts. PostRecorder keeps the last posted url and form, while plain page loads are read
 * back from the stock shadow's last loaded url. One test runs a job server as a separate process
 * on a free local port.
 */
package net.brivomex.android.moledit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

import net.brivomex.android.PaidStore;
import net.brivomex.android.moledit.activity.MainActivity;
import net.brivomex.android.moledit.controller.MasterViewController;
import net.brivomex.android.moledit.controller.WebViewController;
import net.brivomex.android.moledit.fragments.LoginDialog;
import net.brivomex.applet.model.Model;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Server mode against the job server at the url setting. The web view loads nothing here: its
 * pages are read from what the app asked it to load, and the bridge is called as the pages call it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerModeTest.PostRecorder.class)
public class ServerModeTest {
    /**
     * Base of the url setting in most tests, which only compare the urls the app builds from it,
     * such as SERVER + "/choose_engine.cgi".
     */
    private static final String SERVER = "http://127.0.0.1:8124/cgi-bin";
    /**
     * Water in XYZ layout: atom count, an empty comment line, then one symbol and x y z per line;
     * O (8) and two H (1 each) give the 10 electrons and the H2O stoichiometry the submit test
     * expects.
     */
    private static final String WATER = "3\n\nO 0 0 0.12\nH 0 0.76 -0.48\nH 0 -0.76 -0.48\n";

    /** Records the form the web view is asked to post (the stock shadow drops it). */
    @Implements(WebView.class)
    public static class PostRecorder extends ShadowWebView {
        /**
         * Empty until something is posted, so the deep-link test can assert that no post happened.
         */
        String url = "";
        String form = "";

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // Each post overwrites the last, so the asserts see only the latest url and form.
            this.url = url;
            form = new String(postData);
        }
    }

    /**
     * A fresh folder per test; the wavefunction test uses it as the job server's job directory.
     */
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    /**
     * Set by start; mvc stays null if a test fails before that, which stopAnimation checks.
     */
    private MainActivity activity;
    private MasterViewController mvc;
    private WebViewController bridge;

    private void start(String url, Intent intent) {
        SharedPreferences.Editor prefs = prefs().edit().putBoolean("displayHelp", false);
        // With a null url, none of url, username or password is written, which the demo-access and
        // login-dialog tests rely on.
        if (url != null)
            prefs.putString("url", url).putString("username", "demouser").putString("password", "demopass");
        // commit writes synchronously, so the activity built next already sees these values.
        prefs.commit();
        // setup() takes the activity through create, start and resume; the intent carries a deep
        // link or is null.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        mvc = activity.getMasterViewController();
        bridge = mvc.getWebViewController();
        idle();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        // The paused main looper runs posted tasks only when idled; without this the asserts would
        // see the state from before that work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private PostRecorder web() {
        // Shadow.extract returns the PostRecorder that @Config installs for the bridge's web view.
        return Shadow.extract(bridge.getBrivoMexWebView());
    }

    private Model model() {
        return mvc.getMolView().getModel();
    }

    private String status() {
        return mvc.getInfoView().getText().toString();
    }

    @After
    public void stopAnimation() {
        // Cancels any animation a test started so it does not keep running after the test.
        if (mvc != null)
            mvc.getMolViewController().cancelAnimation();
    }

    @Test
    public void serverModeWithoutUrlUsesDemoAccessAndSaysSo() {
        start(null, null);
        // The app itself supplies the demo login url and username demouser, since start wrote
        // neither.
        click(R.id.brivomex_button);
        assertEquals(MasterViewController.Mode.BRIVOMEX, mvc.getMode());
        assertEquals("https://demoserver.example/cgi-bin/app/login.cgi", prefs().getString("url", ""));
        assertEquals("Accessing BrivoMex demo server with limitations",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("https://demoserver.example/cgi-bin/app/login.cgi", web().url);
        assertTrue(web().form.contains("username=demouser"));
    }

    @Test
    public void loginDialogStoresTheUserAndLoginPostsToLoginCgi() {
        start(null, null);
        // Written after start, so the login goes to this url rather than the demo one.
        prefs().edit().putString("url", SERVER + "/login.cgi").commit();
        bridge.promptLogin();
        idle();
        // The latest shown dialog is the support-library login dialog; its fields are filled
        // before the positive button is pressed.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText("demouser");
        ((EditText) dialog.findViewById(R.id.password)).setText("demopass");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Pressing the positive button saves the typed user and password, then posts both to the
        // url setting.
        assertEquals("demouser", prefs().getString("username", ""));
        assertEquals("demopass", prefs().getString("password", ""));
        assertEquals(SERVER + "/login.cgi", web().url);
        assertTrue(web().form.contains("username=demouser") && web().form.contains("password=demopass"));
    }

    @Test
    @Config(shadows = PaidStore.class, instrumentedPackages = "net.brivomex.stubs.billing")
    public void submitPostsTheMoleculeAndThePageReadsItThroughTheBridge() throws Exception {
        start(SERVER + "/login.cgi", null);
        // Loaded before entering server mode so the submit carries water.
        mvc.getMolViewController().loadFromString("water.xyz", WATER);
        click(R.id.brivomex_button);
        click(R.id.submit_button);
        assertEquals(SERVER + "/choose_engine.cgi", web().url);
        for (String field : new String[] {"stoichiometry=H2O", "charge=0", "scan=false"})
            assertTrue(web().form, ("&" + web().form + "&").contains("&" + field + "&"));
        assertNotNull(activity.getFragmentManager().findFragmentByTag("WebView"));

        // Read as a page would read them through the bridge: natom 3 and nelec 8 + 1 + 1 = 10.
        JSONObject properties = new JSONObject(bridge.getProperties());
        assertEquals(3, properties.getInt("natom"));
        assertEquals(10, properties.getInt("nelec"));
        assertEquals("H2O", properties.getString("stoichiometry"));
        String xyz = new JSONObject(bridge.getGeometry("XYZFormat", "")).getString("geometry");
        // Splits at each newline followed by an O or H symbol and a space; the test expects three
        // pieces for the returned water geometry.
        assertEquals(3, xyz.split("\n[OH] ").length);
    }

    @Test
    public void jobManagerAndResultsOpenTheirPages() throws Exception {
        start(SERVER + "/login.cgi", null);
        click(R.id.brivomex_button);
        click(R.id.jobmanager_button);
        // The job manager page is loaded, not posted, so its url comes from the stock shadow
        // rather than PostRecorder.
        assertEquals(SERVER + "/jobmgr.cgi", shadowOf(bridge.getBrivoMexWebView()).getLastLoadedUrl());
        assertNotNull(activity.getFragmentManager().findFragmentByTag("WebView"));

        // Gives the results button job 7 to open.
        bridge.setGeometry(job(7));
        idle();
        click(R.id.results_button);
        // Results first asks the page a question by loading a script url that tests typeof
        // isViewingJob.
        assertTrue(shadowOf(bridge.getBrivoMexWebView()).getLastLoadedUrl().contains("typeof isViewingJob"));
        // Answering false makes the app post jobNumber=7 to view_job.cgi.
        bridge.returnValue("false");
        idle();
        assertEquals(SERVER + "/view_job.cgi", web().url);
        assertEquals("jobNumber=7", web().form);
    }

    /** The web view finishes a page, which answers in turn each question the app asks it. */
    private void finishPage(String... answers) {
        WebView view = bridge.getBrivoMexWebView();
        // The url loaded before the page finishes; a different url after onPageFinished or an
        // answer means the app asked the page another question.
        String asked = shadowOf(view).getLastLoadedUrl();
        shadowOf(view).getWebViewClient().onPageFinished(view, asked);
        for (String answer : answers) {
            // Answers are given only while each step led to a new load, so leftover answers are
            // dropped once the app stops asking.
            if (asked.equals(shadowOf(view).getLastLoadedUrl()))
                return;
            asked = shadowOf(view).getLastLoadedUrl();
            bridge.returnValue(answer);
            idle();
        }
    }

    @Test
    public void loginJudgesThePagesUpToTheJobManagerAndNoLaterOne() throws Exception {
        start(SERVER + "/login.cgi", null);
        click(R.id.brivomex_button);
        // Answers go out in order; false then true ends in the invalid username/password toast.
        finishPage("false", "true");
        assertEquals("Invalid BrivoMex username/password", ShadowToast.getTextOfLatestToast());
        // With two falses the third answer is judged as a url check; invalid_url gives the invalid
        // login url toast.
        finishPage("false", "false", "invalid_url");
        assertEquals("Invalid login URL", ShadowToast.getTextOfLatestToast());
        finishPage("false", "false", "valid_url");
        // The toast count after a valid_url answer is the baseline for the job manager check.
        int toasts = ShadowToast.shownToastCount();
        // a job page opened from the Job Manager
        click(R.id.jobmanager_button);
        finishPage("false", "false", "invalid_url");
        // The same invalid_url answer on a page opened after the job manager adds no toast.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /**
     * A job in the JSON form setGeometry takes: water's XYZ, two connection lines, a z-matrix and
     * the job number.
     */
    private static String job(int number) throws Exception {
        return new JSONObject().put("xyz", WATER).put("connections", "1 2 1\n1 3 1\n")
                .put("zmatrix", "1 0 0 0\n2 1 0 0\n3 1 2 0\n").put("jobNumber", number).toString();
    }

    @Test
    public void setGeometryAndSetModelToBuilderLoadTheJob() throws Exception {
        start(SERVER + "/login.cgi", null);
        click(R.id.brivomex_button);
        bridge.setGeometry(job(5));
        // setModelToBuilder moves the job into the model, named from jobNumber ("Job #5"), with
        // the two connection lines as two bonds; having a job also enables results.
        bridge.setModelToBuilder();
        idle();
        assertEquals("Job #5", model().getMoleculeName());
        assertEquals(3, model().getMolecule().getAtoms().size());
        assertEquals(2, model().getMolecule().getBonds().size());
        assertTrue(activity.findViewById(R.id.results_button).isEnabled());
    }

    @Test
    public void dipolePartialChargesAndVibrationalModeReachTheModel() {
        start(SERVER + "/login.cgi", null);
        mvc.getMolViewController().loadFromString("water.xyz", WATER);
        bridge.setDipoleMoment("0:0:1.8");
        idle();
        assertNotNull(model().getDipoleMoment());
        // Three colon-separated entries, one per atom, give three charged atoms.
        bridge.setPartialCharge("1,O,-0.8:2,H,0.4:3,H,0.4");
        idle();
        assertEquals(3, model().getPartialCharge().getAtoms().size());
        // Arguments are the vectors, mode 2, scale 0.5 and 1650.0 cm-1; atom 2's y of 0.2 times
        // the scale 0.5 gives the 0.1 checked below.
        bridge.setVibrationalMode("1,0,0,0.1:2,0,0.2,0:3,0,-0.2,0", 2, 0.5, 1650.0);
        idle();
        assertEquals(0.1, model().getVibrationalMode().getVectors().get(1).y, 1e-9);
        // Setting a vibrational mode clears the partial charges set just before.
        assertNull(model().getPartialCharge());
    }

    @Test
    public void animateVibrationalModeTakesFrequencyScaleAndFrameDelayInTheirPlaces() throws Exception {
        start(SERVER + "/login.cgi", null);
        mvc.getMolViewController().loadFromString("water.xyz", WATER);
        click(R.id.brivomex_button);
        // The final 1000 is the frame delay in ms, so the 200 ms wait below still falls on frame
        // 0.
        bridge.animateVibrationalMode("1,0,0,0.1:2,0,0.2,0:3,0,-0.2,0", 2, 0.5, 1650.0, 1000);
        Thread.sleep(200);
        idle();
        // The status line names the mode number and frequency passed in.
        assertEquals("Vibrational Mode 2 - 1650.0 cm-1", status());
        // a second a frame: still on frame 0, where the atoms stand half a scaled vector out
        assertEquals(0.76 + 0.5 * 0.2 * 0.5, model().getMolecule().getAtoms().get(1).vert_world.y, 1e-9);
    }

    @Test
    public void animateGeometrySequencePlaysTheFramesAndPlayPauseToggles() throws Exception {
        start(SERVER + "/login.cgi", null);
        mvc.getMolViewController().loadFromString("water.xyz", WATER);
        click(R.id.brivomex_button);
        String frame = "O 0 0 %s\nH 0 0.76 -0.48\nH 0 -0.76 -0.48";
        // Three frames parted by blank lines; only O's z differs (0.5, 0.6, 0.7), so z identifies
        // the frame shown.
        bridge.animateGeometrySequence(String.format(frame, "0.5") + "\n\n" + String.format(frame, "0.6")
                + "\n\n" + String.format(frame, "0.7"), 0, 2);
        Thread.sleep(100);
        idle();
        assertEquals("Frame 1/3", status());
        assertEquals(0.5, model().getMolecule().getAtoms().get(0).vert_world.z, 1e-9);
        assertTrue(mvc.getMolViewController().isAnimationPlaying());
        // Each click toggles between playing and paused.
        click(R.id.play_pause_button);
        assertFalse(mvc.getMolViewController().isAnimationPlaying());
        click(R.id.play_pause_button);
        assertTrue(mvc.getMolViewController().isAnimationPlaying());
    }

    @Test
    public void setWavefunctionDownloadsTheOrbitalAndShowsItsGrid() throws Exception {
        File jobs = temporary.getRoot();
        // Job folder "1" with its geometry is what setWavefunction(1, ...) asks the server for.
        Files.write(temporary.newFolder("1").toPath().resolve("geometry.xyz"), WATER.getBytes());
        int port;
        // Binding port 0 picks a free port; the socket is closed again so the server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // the app's classes and EJML, as the stand-in's single-file launch needs them
        String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> entry.endsWith(File.separator + "classes") || entry.contains("ejml"))
                .collect(Collectors.joining(File.pathSeparator));
        // Runs the server in a separate JVM as a single source file, given the port and job
        // directory; stderr is merged so its first line can be read.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                classPath, "stubs/jobserver/JobServer.java",
                Integer.toString(port), jobs.getPath()).redirectErrorStream(true).start();
        try {
            // Blocks until the server prints its first line, which must announce the port before
            // the app sends any request.
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            assertTrue(line, line.startsWith("listening on 127.0.0.1:" + port));
            start("http://127.0.0.1:" + port + "/cgi-bin/login.cgi", null);
            mvc.getMolViewController().loadFromString("water.xyz", WATER);
            bridge.setWavefunction(1, "mo", 3);
            // Polls up to 600 × 50 ms = 30 s, idling each time so the download's posted result can
            // reach the model.
            for (int i = 0; i < 600 && model().getWavefunction() == null; i++) {
                Thread.sleep(50);
                idle();
            }
            float[] grid = model().getWavefunction().getGridData().flat_samples[0];
            float largest = 0;
            for (float value : grid)
                largest = Math.max(largest, Math.abs(value));
            // A largest absolute sample above 0.05 shows the first grid is not all zeros.
            assertTrue(largest > 0.05);
        } finally {
            // Ends the server process even when an assert fails.
            server.destroy();
        }
    }

    @Test
    public void deepLinkSetsTheServerUrlAndAsksForALoginThere() {
        String other = "http://localhost:8125/cgi-bin/login.cgi";
        // The deep link names another server, while start already saved credentials for SERVER.
        start(SERVER + "/login.cgi", new Intent(Intent.ACTION_VIEW, Uri.parse("brivomex://login?url=" + other)));
        // The link replaces the url setting.
        assertEquals(other, prefs().getString("url", ""));
        // The login dialog is shown under the tag "login".
        assertTrue(activity.getFragmentManager().findFragmentByTag("login") instanceof LoginDialog);
        // the password saved for the first server is not sent to the linked one
        assertEquals("", web().url);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The dialog message ends with the linked server's url.
        assertTrue(message.getText().toString().endsWith(" for " + other));
    }
}
