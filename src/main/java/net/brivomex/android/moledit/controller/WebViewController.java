package net.brivomex.android.moledit.controller;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import net.brivomex.android.moledit.R;
import net.brivomex.android.moledit.activity.MainActivity;
import net.brivomex.android.moledit.fragments.AsyncTaskProgressDialog;
import net.brivomex.android.moledit.fragments.GraphFragment;
import net.brivomex.android.moledit.fragments.LoginDialog;
import net.brivomex.android.moledit.view.MolView;
import net.brivomex.android.moledit.view.BrivoMexWebView;
import net.brivomex.android.moledit.view.toolbar.BrivoMexToolbar;
import net.brivomex.android.preferences.Preferences;
import net.brivomex.applet.model.Model;
import net.brivomex.cubegen.CalculationProgress;
import net.brivomex.cubegen.WavefunctionRepresentation;

public class WebViewController extends net.brivomex.mobile.moledit.controller.WebViewController {

    private static BrivoMexWebView webView;

    private Context context;
    private MasterViewController masterViewController;
    private MolView molView;
    private ProgressDialog waitDialog;
    private ValueCallback<String> resultCallback;
    private boolean repromptLogin = false;

    private boolean showNavigation;

    /**
     * Constructor
     * @param masterViewController master view controller
     */
    public WebViewController(MasterViewController masterViewController) {
        this.context = masterViewController.getContext();
        this.masterViewController = masterViewController;
        this.molView = masterViewController.getMolView();
        webView = new BrivoMexWebView(context);
        CookieManager.getInstance().setAcceptCookie(true);
        webView.clearCache(true);
        webView.addJavascriptInterface(this,"moledit");

    }
    /**
     * Return the webview interface
     * @return the webview interface
     */
    @Override
    public WebViewInterface getWebView() {
        return webView;
    }

    public BrivoMexWebView getBrivoMexWebView() {
        return webView;
    }

    /**
     * Controls whether to show the top navigation bar when a BrivoMex job is(n't) being viewed
     * @param showNavigation controls showing the navigation bar
     */
    public void setShowNavigation(boolean showNavigation) {
        this.showNavigation = showNavigation;
    }

    /**
     * Returns whether to always show the top navigation
     * @return whether to always show the top navigation
     */
    public boolean doesShowNavigation() {
        return showNavigation;
    }

    /**
     * Override the login function to check the loaded page after login
     * @param showErrors a flag indicating whether to show errors on login failure
     */
    @Override
    public void doLogin(boolean showErrors) {

        CookieManager.getInstance().removeAllCookie();
        // Clear the previous back list
        webView.clearPage();

        webView.setWebViewClient(new BrivoMexWebView.StandardWebViewClient() {
            @Override
            public void onReceivedError(WebView view, int i, String s, String s2) {
                if (showErrors)
                    postError("Error loading page");
            }

            @Override
            public void onPageFinished(WebView view, String s) {

                executeJavascript("typeof document == 'undefined' || document.title == ''", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {

                        if (value.equals("true"))
                            return;

                        executeJavascript("typeof document != 'undefined' && document.title == 'BrivoMex Login'", new ValueCallback<String>() {

                            @Override
                            public void onReceiveValue(String value) {
                                if (value.equals("true")) {
                                    if (repromptLogin) {
                                        promptLogin();
                                        repromptLogin = false;
                                    }
                                    if (showErrors)
                                        postError("Invalid BrivoMex username/password");
                                    return;
                                }

                                // Check BrivoMex version

                                executeJavascript("(typeof document != 'undefined' && document.title == 'BrivoMex Job Manager') ? (typeof android != 'undefined' ? 'valid_url' : 'wrong_version') : 'invalid_url'", new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                        if (s.equals("invalid_url")) {
                                            if (showErrors)
                                                postError("Invalid login URL");
                                            return;
                                        }

                                        if (s.equals("wrong_version")) {
                                            if (showErrors)
                                                postError("Invalid BrivoMex version (requires BrivoMex server v16+)");
                                            webView.clearPage();
                                            return;
                                        }
                                        // Logged in: the pages that follow are not judged as login pages.
                                        webView.setDefaultWebViewClient(new BrivoMexWebView.StandardWebViewClient());
                                    }
                                });

                            }
                        });
                    }
                });
            }
        });

        super.doLogin(showErrors);

    }

    /**
     * Post an error on the UI thread
     * @param error error message
     */
    private void postError(final String error) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    public boolean checkLogin() {
        if (baseWebMOURL == null)
            return false;

        boolean success = false;
        String cookie = CookieManager.getInstance().getCookie(baseWebMOURL);
        if (cookie != null && cookie.length() > 0) {
            success = true;
        }
        return success;
    }

    /**
     * Show the job results unless a job is already being viewed
     */
    public void results() {
        executeJavascript("typeof isViewingJob != 'undefined'", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                if (!s.equals("true"))
                    WebViewController.super.results(jobNumber);
            }
        });
    }

    /**
     * Show the wait dialog
     */
    private void showWaitDialog() {
        waitDialog = new ProgressDialog(context);
        waitDialog.setTitle("Loading");
        waitDialog.setMessage("Loading job...");
        waitDialog.show();
    }

    /**
     * Hide the wait dialog
     */
    private void hideWaitDialog() {
        if (waitDialog != null)
            waitDialog.dismiss();
    }

    /**
     * Process the given URL from an intent and mediate a login
     * @param uri BrivoMex URL
     */
    public void processForURL(Uri uri) {
        String query = uri.getQuery();
        int index = query.indexOf("url=");
        if (index != -1) {
            String url = query.substring(index + "url=".length());
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            // A saved password goes only to the server it was saved for.
            if (!url.equals(prefs.getString("url", "")))
                editor.remove("password");
            editor.putString("url",url);
            editor.commit();
            Preferences.getInstance().readPreferences();
            promptLogin();
        }
    }

    /**
     * Prompt the user for their username/password
     */
    public void promptLogin() {

        Fragment prev =  ((Activity) context).getFragmentManager().findFragmentByTag("login");
        if (prev != null) {
            ((Activity) context).getFragmentManager().beginTransaction().remove(prev).commit();
        }

        // Show dialog
        LoginDialog newFragment = new LoginDialog();
        newFragment.show(((Activity) context).getFragmentManager(), "login");
    }

    /**
     * Callback for the login dialog
     */
    public void loginCallback() {
        repromptLogin = true;
        doLogin(true);
    }

    /**
     * Execute javascript in the webview
     * @param code the javascript code
     * @param waiting an optional callback that gets notified when the request completes
     */
    public void executeJavascript(String code, ValueCallback<String> waiting) {
        this.resultCallback = waiting;
        webView.loadRequest("javascript:moledit.returnValue("+code+")");
    }

    /**
     * Interface for Javascript bindings
     */

    /**
     * Return the callback value
     * @param result callback value
     */
    @JavascriptInterface
    public void returnValue(final String result) {
        final ValueCallback<String> callback = resultCallback;
        if (callback != null) {
            masterViewController.getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onReceiveValue(result);
                }
            });
        }
    }

    /**
     * Get the properties as JSON
     * @return properties JSON object
     */
    @JavascriptInterface
    public String getProperties() {
        return doGetProperties().toString();
    }

    /**
     * Get the geometry from the applet
     * @param option option that controls the geometry format
     * @param indices frames to select if there are geometry optimization frames
     * @return a string describing the geometry
     */
    @JavascriptInterface
    public String getGeometry(String option, String indices) {
        return doGetGeometry(option,indices).toString();
    }

    /**
     * Set the forcefield for optimization
     * @param forcefield name of force field
     */
    @JavascriptInterface
    public void setForceField(String forcefield) {
        doSetForceField(forcefield);
    }

    /**
     * Set the Android model from the translator applet
     */
    @JavascriptInterface
    public void setModelFromBuilder() {
        translatorApplet.setModel(molView.getModel());
    }

    /**
     * Set the translator applet model from the Android applet
     */
    @JavascriptInterface
    public void setModelToBuilder() {
        molView.setModel(translatorApplet.getModel());

        molView.getModel().getMolecule().setIndicateSelection(true);
        molView.getModel().setMoleculeName("Job #"+Integer.toString(jobNumber));
        masterViewController.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                masterViewController.getMolViewController().find();
                hideWaitDialog();
            }
        });
    }

    /**
     * Set the model geometry
     * @param coords the coordinates in a string format
     */
    @JavascriptInterface
    public void setGeometry(String coords) {

        doSetGeometry(coords);
        if (jobNumber > 0) {
            masterViewController.getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Enable the results button
                    if (masterViewController.getToolBar() instanceof BrivoMexToolbar) {
                        BrivoMexToolbar toolbar = (BrivoMexToolbar)masterViewController.getToolBar();
                        toolbar.setResultsEnabled(true);
                        toolbar.updateButtons();
                    }
                }
            });


        }
    }

    /**
     * Start a new job
     */
    @JavascriptInterface
    public void newJob() {
        masterViewController.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                molView.reset();
                masterViewController.enterBuildMode();
                webView.closeView();
            }
        });
    }

    /**
     * Logout and close the webview
     */
    @JavascriptInterface
    public void logout() {
        webView.closeView();
    }

    /**
     * Close the WebView and display a wait dialog
     */
    @JavascriptInterface
    public void closeAndWait () {
        masterViewController.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.closeView();
                showWaitDialog();
            }
        });
    }

    /**
     * Clear the model properties and cancel any ongoing animation
     */
    private void clearProperties() {
        masterViewController.getMolViewController().cancelAnimation();
        molView.getModel().clearProperties();
    }

    /**
     * Redraw the model view and close the WebView
     */
    private void redrawAndClose() {
        masterViewController.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                molView.rebuildView();
                molView.drawView();
                webView.closeView();

            }
        });
    }

    /**
     * Set the dipole moment
     * @param value center coordinates
     */
    @JavascriptInterface
    public void setDipoleMoment(String value)
    {
        clearProperties();
        molView.getModel().setDipoleMoment(value);
        redrawAndClose();
    }

    /**
     * Set the partial charges
     * @param chargeType name of charge type
     */
    @JavascriptInterface
    public void setPartialCharge(String chargeType) {
        clearProperties();
        molView.getModel().setPartialCharge(chargeType);
        redrawAndClose();
    }

    /**
     * Set a vibrational mode
     * @param vectors vector string of vibrational mode
     * @param currentIndex current vibrational mode index
     * @param scaleFactor scale factor of the vibrational mode
     * @param frequency frequency of the vibrational mode
     */
    @JavascriptInterface
    public void setVibrationalMode(String vectors, int currentIndex, double scaleFactor, double frequency)
    {
        clearProperties();
        molView.getModel().setVibrationalMode(vectors,scaleFactor);
        redrawAndClose();
    }

    /**
     * Set the force
     * @param forces forcefield string
     * @param frequency forcefield frequency
     */
    @JavascriptInterface
    public void setForce(String forces, double frequency)
    {
        clearProperties();
        molView.getModel().setVibrationalMode(forces,frequency);
        redrawAndClose();
    }

    /**
     * Animate a vibrational mode
     * @param vectors vector string of vibrational mode
     * @param currentIndex current vibrational mode index
     * @param scaleFactor scale factor of the vibrational mode
     * @param frequency frequency of the vibrational mode
     * @param millisBetweenFrames delay between animation frames in milliseconds
     */
    @JavascriptInterface
    public void animateVibrationalMode(String vectors, int currentIndex, double scaleFactor, double frequency, int millisBetweenFrames)
    {
        clearProperties();
        masterViewController.getMolViewController().animateVibrationalMode(vectors,currentIndex,frequency,scaleFactor, 1000 / millisBetweenFrames);
        redrawAndClose();
        masterViewController.getToolBar().updateButtons();
    }

    /**
     * Animate a geometry sequence
     * @param sequence geometry sequence vector
     * @param startFrame start frame of the sequence
     * @param endFrame end frame of the sequence
     */
    @JavascriptInterface
    public void animateGeometrySequence(String sequence, int startFrame, int endFrame)
    {
        clearProperties();
        masterViewController.getMolViewController().animateGeometrySequence(sequence,startFrame,endFrame);
        redrawAndClose();
        masterViewController.getToolBar().updateButtons();
    }

    /**
     * Set an IR spectrum
     * @param spectrum Spectrum values
     * @param peakWidth width of peaks in spectrum in wavenumbers
     */
    @JavascriptInterface
    public void setIRSpectrum(String spectrum, double peakWidth)
    {
        Bundle data = new Bundle();
        data.putString("Type","IR");
        data.putString("Spectrum",spectrum);
        data.putDouble("PeakWidth",peakWidth);
        launchGraphViewFragment(data);
    }

    /**
     * Set an Raman spectrum
     * @param spectrum Spectrum values
     * @param peakWidth width of peaks in spectrum in wavenumbers
     */
    @JavascriptInterface
    public void setRamanSpectrum(String spectrum, double peakWidth)
    {
        Bundle data = new Bundle();
        data.putString("Type","RAMAN");
        data.putString("Spectrum",spectrum);
        data.putDouble("PeakWidth",peakWidth);
        launchGraphViewFragment(data);
    }

    /**
     * Set an UVVis spectrum
     * @param spectrum Spectrum values
     * @param peakWidth width of peaks in spectrum in nanometers
     */
    @JavascriptInterface
    public void setUVVisSpectrum(String spectrum, String xLabel, double peakWidth)
    {
        Bundle data = new Bundle();
        data.putString("Type","UVVIS");
        data.putString("Spectrum",spectrum);
        data.putString("xAxisLabel",xLabel);
        data.putDouble("PeakWidth",peakWidth);
        launchGraphViewFragment(data);
    }

    /**
     * Set an NMR spectrum
     * @param spectrum Spectrum values
     * @param symbol symbol of atom whether its H or C
     * @param peakWidth width of peaks in spectrum in PPM
     */
    @JavascriptInterface
    public void setNMRSpectrum(String spectrum, String symbol, double peakWidth)
    {
        setNMRSpectrum(spectrum,symbol,peakWidth,false);
    }

    /**
     * Set an NMR spectrum
     * @param spectrum Spectrum values
     * @param symbol symbol of atom whether its H or C
     * @param peakWidth width of peaks in spectrum in PPM
     * @param relativeNMR whether the spectrum has relative shifts
     */
    @JavascriptInterface
    public void setNMRSpectrum(String spectrum, String symbol, double peakWidth, boolean relativeNMR)
    {
        Bundle data = new Bundle();
        data.putString("Type","NMR");
        data.putString("Spectrum",spectrum);
        data.putString("Symbol", symbol);
        data.putDouble("PeakWidth",peakWidth);
        data.putBoolean("RELATIVE_NMR",relativeNMR);
        launchGraphViewFragment(data);
    }

    /**
     * Set a 1D coordinate scan
     * @param scan Scan values
     */
    @JavascriptInterface
    public void setCoordinateScan1D(String scan)
    {
        Bundle data = new Bundle();
        data.putString("Type","SCAN");
        data.putString("Spectrum",scan);
        launchGraphViewFragment(data);
    }

    /**
     * Set the geometry sequence graph (e.g. for optimizations or IRC)
     * @param sequence geometry sequence values
     */
    @JavascriptInterface
    public void setGeometrySequenceEnergies(String sequence)
    {
        Bundle data = new Bundle();
        data.putString("Type","GEOMETRY");
        data.putString("Spectrum",sequence);
        launchGraphViewFragment(data);
    }

    /**
     * Shows the density of states
     *
     * @param spectrum Spectrum values
     */
    @JavascriptInterface
    public void setDensityOfStates(String spectrum) {
        Bundle data = new Bundle();
        data.putString("Type", "DENSITY");
        data.putString("Spectrum", spectrum);
        launchGraphViewFragment(data);
    }

    /**
     * Set the current wavefunction
     * @param jobNumber job number for the wavefunction
     * @param type type of the wavefunction
     * @param mo_index index of the orbital
     */
    @JavascriptInterface
    public void setWavefunction(final int jobNumber, final String type, final int mo_index) {
        masterViewController.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showWavefunction(jobNumber, type, mo_index);
            }
        });
    }

    private void showWavefunction(final int jobNumber, final String type, final int mo_index) {
        // Shut off current view
        webView.closeView();

        AsyncTaskProgressDialog task = new AsyncTaskProgressDialog(context) {

            private MolView molView = masterViewController.getMolView();
            private Model model = molView.getModel();
            private boolean canceled = false;

            CalculationProgress progress = new CalculationProgress() {
                @Override
                public void setCalculationProgress(int calculationProgress) {
                    super.setCalculationProgress(calculationProgress);
                    setProgress((int) Math.round(((double) getCalculationProgress() / (double) getCalculationLength()) * 100));
                }
            };

            @Override
            protected void doInBackground() {

                // cache the cube file
                String suffix = (type.equalsIgnoreCase("nao") || type.equalsIgnoreCase("nho") || type.equalsIgnoreCase("nbo")) ? type : "mo";
                String cubePath = "/" + jobNumber + "." + suffix;

                final File cubeFile = new File(getContext().getCacheDir(), cubePath);

                // Download the file if needed
                if (!cubeFile.exists()) {
                    try {
                        // Get the file from the server
                        URL url = new URL(baseWebMOURL + "/get_orbital.cgi?jobNumber=" + jobNumber + "&type=" + type + "&index=" + mo_index);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        try {
                            connection.setConnectTimeout(5000); // 5 second timeout

                            InputStream in = new BufferedInputStream(connection.getInputStream());
                            try {
                                String contents;

                                StringBuilder sb = new StringBuilder();
                                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                                int cp;
                                while ((cp = br.read()) != -1) {
                                    sb.append((char) cp);
                                }
                                contents = sb.toString();
                                FileWriter fw = new FileWriter(cubeFile);
                                BufferedWriter bw = new BufferedWriter(fw);
                                try {
                                    bw.write(contents);
                                    bw.flush();
                                } finally {
                                    fw.close();
                                }

                            } finally {
                                in.close();
                            }
                        } finally {
                            connection.disconnect();
                        }

                    } catch (Exception e) {
                        throw new RuntimeException(e.getMessage());
                    }
                }

                try {
                    model.setWavefunction(getWavefunctionRepresentation(cubeFile, type, mo_index),progress);

                    // Need to enable orbital sign toggle
                    model.getWavefunction().calculateMappedPropertyRange(true);
                } catch (RuntimeException e) {
                    postError(e.getMessage());
                }

                // Delete file from cache
                cubeFile.delete();
            }

            @Override
            protected void onPostExecute()
            {
                if (canceled)
                    model.setWavefunction((WavefunctionRepresentation) null);
                masterViewController.getMolViewController().find();
            }

            @Override
            protected void onCancelled() {
                canceled = true;
            }
        };
        task.show();
    }

    private void launchGraphViewFragment(Bundle data)
    {
        Fragment fragment = new GraphFragment();
        fragment.setArguments(data);

        ((MainActivity) context).getFragmentManager().beginTransaction().
                setCustomAnimations(0, android.R.animator.fade_out, 0, android.R.animator.fade_out)
                .replace(R.id.drawer_layout, fragment, "Graph")
                .addToBackStack(null).commit();
    }

}
