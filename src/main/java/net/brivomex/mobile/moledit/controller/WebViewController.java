/*
 * Drives a web view against a remote server. doLogin derives a base URL from the stored
 * preferences and sends the credentials to login.cgi. submitJob, jobManager and results then load
 * further scripts under that same base, so doLogin must have run first or the base URL is still
 * null. A shared TranslatorApplet holds the current model: submitJob and doSetGeometry replace its
 * model, while the property, geometry and NMR methods read from it. Subclasses supply the platform
 * web view through getWebView, and every page load here goes through it.
 */
package net.brivomex.mobile.moledit.controller;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;

import net.brivomex.applet.TranslatorApplet;
import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.spectrum.NMRHelper;
import net.brivomex.applet.util.UnsynchronizedBufferedReader;
import net.brivomex.cubegen.MOFileReader;
import net.brivomex.cubegen.WavefunctionRepresentation;
import net.brivomex.mobile.preferences.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Abstract base class that contains the implementation logic for the webView functionality.
 * This abstract class is extended in each specific implementation.
 */

public abstract class WebViewController {
    /**
     * Holds the model that properties, geometry and NMR spectra are read from; submitJob swaps in
     * a new instance, and doSetGeometry gives this one an empty model.
     */
    protected TranslatorApplet translatorApplet;
    /**
     * -1 means no job is attached; doSetGeometry sets it from an optional "jobNumber" key and
     * resets it to -1 when that key is absent.
     */
    protected int jobNumber;
    /**
     * Server base URL without the trailing login script; it stays null until doLogin gets past its
     * checks, and every later page load prefixes it.
     */
    protected String baseWebMOURL;

    public WebViewController () {
        translatorApplet = new TranslatorApplet();

        jobNumber = -1;
    }

    /**
     * True only when login URL, username and password are all non-empty, the same test doLogin
     * uses to decide whether to do anything.
     */
    public boolean isBrivoMexConfigured() {
        Preferences prefs = Preferences.getInstance();
        return prefs.loginURL.length() != 0 && prefs.username.length() != 0 && prefs.password.length() != 0;
    }

    /**
     * Overwrites and persists the stored credentials before logging in, so they stay in the
     * preferences for later sessions.
     */
    public void configureForDemoAccess() {
        Preferences prefs = Preferences.getInstance();

        prefs.loginURL = "https://demoserver.example/cgi-bin/app/login.cgi";
        prefs.username = "demouser";
        prefs.password = "<DEMO_PASSWORD>";

        prefs.writePreferences();

        doLogin(false);
    }

    public void doLogin(boolean showErrors) {
        Preferences prefs = Preferences.getInstance();

        // Returns without loading anything if any credential is empty, leaving baseWebMOURL as it
        // was.
        if (prefs.loginURL.length() == 0 || prefs.username.length() == 0 || prefs.password.length() == 0)
            return;


        try {
            // If decoding fails, the method returns without loading a page.
            baseWebMOURL = URLDecoder.decode(prefs.loginURL, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        if (baseWebMOURL.startsWith("http://") == false && baseWebMOURL.startsWith("https://") == false) {
            baseWebMOURL = "http://" + baseWebMOURL;
        }

        baseWebMOURL = baseWebMOURL.replaceAll("/login.cgi", "");
        String loginURL = baseWebMOURL + "/login.cgi";

        // Credentials travel as request body fields through the two-argument loadRequest, not in
        // the URL.
        HashMap<String, String> bodyData = new HashMap<String, String>();
        bodyData.put("username", prefs.username);
        bodyData.put("password", prefs.password);

        WebViewInterface webView = getWebView();
        webView.loadRequest(loginURL, bodyData);
    }

    public void submitJob(Model model) {
        // A new translator per submission, so every field read below comes from the model just
        // set.
        translatorApplet = new TranslatorApplet();
        translatorApplet.setModel(model);

        HashMap<String, String> bodyData = new HashMap<String, String>();
        bodyData.put("stoichiometry", translatorApplet.stoichiometry);
        bodyData.put("charge", Integer.toString(translatorApplet.charge));
        // Example: nelec 10 and charge 0 give 10 % 2 == 0, so "singlet" is sent as "1"; nelec 9
        // and charge 0 give "0".
        boolean isSinglet = (translatorApplet.nelec - translatorApplet.charge) % 2 == 0;
        bodyData.put("singlet", Integer.toString((isSinglet ? 1 : 0)));
        bodyData.put("suggestCartesians", (translatorApplet.suggestCartesians ? "true" : "false"));

        String scanType = "false";
        // "scan" is "true" when at least one dimension is scanned.
        if (translatorApplet.dimScanned > 0) {
            scanType = "true";
        }

        bodyData.put("scan", scanType);

        WebViewInterface webView = getWebView();
        // Clears the page before loading and turns back/forward off afterwards, the same order
        // jobManager and results use.
        webView.clearPage();
        webView.loadRequest(baseWebMOURL + "/choose_engine.cgi", bodyData);
        webView.setBackForwardEnabled(false);
    }

    public void jobManager() {
        WebViewInterface webView = getWebView();
        webView.clearPage();
        webView.loadRequest(baseWebMOURL + "/jobmgr.cgi");
        webView.setBackForwardEnabled(false);
    }

    protected void results(int jobNumber) {
        HashMap<String, String> bodyData = new HashMap<>();
        bodyData.put("jobNumber", Integer.toString(jobNumber));

        WebViewInterface webView = getWebView();
        webView.clearPage();
        webView.loadRequest(baseWebMOURL + "/view_job.cgi", bodyData);
        webView.setBackForwardEnabled(false);
    }

    /**
     * Copies the translator's fields into JSON; if a put throws, the exception is printed and the
     * object is returned holding only the keys added before it.
     */
    protected JSONObject doGetProperties() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("dimFreedom", translatorApplet.dimFreedom);
            obj.put("dimOpt", translatorApplet.dimOpt);
            obj.put("dimFixed", translatorApplet.dimFixed);
            obj.put("dimScanned", translatorApplet.dimScanned);

            obj.put("varScanned", translatorApplet.varScanned);
            obj.put("varScanned2", translatorApplet.varScanned2);
            obj.put("varFixed", translatorApplet.varFixed);

            obj.put("scanStart", translatorApplet.scanStart);
            obj.put("scanStart2", translatorApplet.scanStart2);

            obj.put("scanStop", translatorApplet.scanStop);
            obj.put("scanStop2", translatorApplet.scanStop2);

            obj.put("scanSteps", translatorApplet.scanSteps);
            obj.put("scanSteps2", translatorApplet.scanSteps2);

            obj.put("natom", translatorApplet.natom);
            obj.put("nelec", translatorApplet.nelec);
            obj.put("charge", translatorApplet.charge);
            obj.put("stoichiometry", translatorApplet.stoichiometry);

            obj.put("nperiodic", translatorApplet.nperiodic);

            obj.put("suggestCartesians", translatorApplet.suggestCartesians);
            obj.put("hasExactSymmetry", translatorApplet.hasExactSymmetry);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }

        return obj;
    }

    /**
     * Wraps the geometry string under "geometry"; on a JSON error the exception is printed and an
     * empty object is returned.
     */
    protected JSONObject doGetGeometry(String format, String options) {
        JSONObject obj = new JSONObject();
        String geometry;
        // A null options selects the one-argument getGeometry.
        if (options != null)
            geometry = translatorApplet.getGeometry(format, options);
        else
            geometry = translatorApplet.getGeometry(format);

        try {
            obj.put("geometry", geometry);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }

        return obj;
    }

    protected void doSetForceField(String name) {
        translatorApplet.setForceField(name);
    }

    protected void doSetGeometry(String geometryJSON) {
        JSONObject jsonObj;
        try {
            // Sections load in the order xyz, connections, zmatrix onto a fresh empty model. A
            // missing required key throws from getString, leaving the model partly loaded and
            // jobNumber unchanged.
            jsonObj = new JSONObject(geometryJSON);

            translatorApplet.setModel(new Model());
            translatorApplet.setGeometry(jsonObj.getString("xyz"), "XYZFormat");
            translatorApplet.setGeometry(jsonObj.getString("connections"), "ConnectionFormat");
            translatorApplet.setGeometry(jsonObj.getString("zmatrix"), "ZMatrixFormat");

            // Charge is optional and is applied only when the key is present.
            if (jsonObj.has("charge")) {
                translatorApplet.setGeometry(jsonObj.getString("charge"), "ChargeFormat");
            }

            if (jsonObj.has("jobNumber")) {
                jobNumber = jsonObj.getInt("jobNumber");
            }
            else {
                jobNumber = -1;
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    protected String doGetH1NMRSpectrum(String solvent, double deltaOffset_ppm, double cutoff_percent) {
        // A new NMRHelper is built on the current molecule on each call, so the spectrum always
        // reflects the latest edits.
        Molecule molecule = translatorApplet.getModel().getMolecule();

        NMRHelper nmrHelper = new NMRHelper(molecule);
        return nmrHelper.getH1SpectrumAsString(solvent, deltaOffset_ppm, cutoff_percent);
    }

    protected String doGetH1NMRSpectrumWithCouplings(String solvent, double cutoff_percent, String couplings) {
        Molecule molecule = translatorApplet.getModel().getMolecule();

        NMRHelper nmrHelper = new NMRHelper(molecule);
        // Like the method above, but a couplings string takes the place of the ppm offset.
        return nmrHelper.getH1SpectrumAsString(solvent, cutoff_percent, couplings);
    }

    protected WavefunctionRepresentation getWavefunctionRepresentation(Reader reader, String type, int index) {
        try {
            // The whole file is parsed before a representation is chosen. Any exception, including
            // an unknown type name in valueOf, is printed and null is returned.
            MOFileReader fileReader = new MOFileReader();
            fileReader.load(new UnsynchronizedBufferedReader(reader));

            // For the six listed names the MO set is read at index - 1, so an index of 1 selects
            // entry 0. Any other name is upper-cased with Locale.ROOT, mapped to a FileType
            // constant, and entry 0 is taken.
            if (type.equalsIgnoreCase("mo") == false && type.equalsIgnoreCase("nao") == false && type.equalsIgnoreCase("nho") == false && type.equalsIgnoreCase("nbo") == false && type.equalsIgnoreCase("nlmo") == false && type.equalsIgnoreCase("nto") == false) {
                return fileReader.getRepresentation(MOFileReader.FileType.valueOf(type.toUpperCase(Locale.ROOT)), 0);
            }
            else {
                return fileReader.getRepresentation(MOFileReader.FileType.MO, index - 1);
            }
        }
        catch (Exception ex) {
            System.out.println(ex.toString());
        }

        return null;
    }

    protected WavefunctionRepresentation getWavefunctionRepresentation(File file, String type, int index) {
        // try-with-resources closes the file after delegating; failures to open or read are
        // printed and return null.
        try (FileReader reader = new FileReader(file)) {

            return getWavefunctionRepresentation(reader, type, index);
        }
        catch (Exception ex) {
            System.out.println(ex.toString());
        }

        return null;
    }

    // All webView calls MUST go through this interface.
    public interface WebViewInterface {
        public void clearPage();
        public void loadRequest(String url);
        public void loadRequest(String url, HashMap<String, String> dataMap);
        public void setBackForwardEnabled(boolean enabled);
    }

    //Abstract method that each platform specific class MUST implement.
    public abstract WebViewInterface getWebView();
}
