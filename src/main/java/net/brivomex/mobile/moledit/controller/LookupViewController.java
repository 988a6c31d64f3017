/*
 * Opens chemistry database searches in a web view for the current model and shows resolved
 * molecule data. Structure searches either post the model as a flattened MOL file, or, for the
 * InChI-based lookup and the info dialog, first call the structure resolver and read moleculeInfo
 * in its callback. Formula searches take the stoichiometry string computed by TranslatorApplet.
 * Subclasses supply the web view, the resolvers and the message dialog.
 */
package net.brivomex.mobile.moledit.controller;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brivomex.applet.TranslatorApplet;
import net.brivomex.applet.model.Model;
import net.brivomex.applet.translator.MOLFormat;
import net.brivomex.applet.util.FormatUtil;

public abstract class LookupViewController {
  /**
   * Makes the terms reminder appear only on the first SDBS search made through this controller.
   */
  private boolean SDBSauthenticated = false;
  /**
   * Read under keys such as stdinchi, stoichiometry, molar_mass, iupac_name, stdinchikey and
   * names; the InChI lookup and the info dialog read it inside the resolver callback.
   */
  protected HashMap<String, String> moleculeInfo = null;

  public LookupViewController() {
    moleculeInfo = new HashMap<String, String>();
  }

  public void clearMoleculeInfo() {
    moleculeInfo.clear();
  }

  /**
   * Posts the model as a MOL file with identity-search options; if conversion fails, an empty
   * string is sent as the file.
   */
  public void openPubchemSearch(final Model model) {
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("cmd", "search");
    params.put("mode", "simplequery");
    params.put("in_tp", "idsimi");
    params.put("adv_schtp", "ident");
    params.put("q_type", "str_file");
    params.put("idsimi_sfile", modelToMOLFile(model));
    params.put("simp_schtp", "fs");

    getWebView().clearPage();
    getWebView().loadRequest("https://pubchem.ncbi.nlm.nih.gov/search/search.cgi", params);
  }

  /**
   * The lookup waits for the resolver's callback, because the query is built from stdinchi in
   * moleculeInfo.
   */
  public void openNISTSearchByStructure(final Model model) {
    getCactusResolver().resolveByStructure(model, new Runnable() {
      @Override
      public void run() {
        doOpenNISTSearchByStructure();
      }
    });
  }

  protected void doOpenNISTSearchByStructure() {
    String stdInChI = moleculeInfo.get("stdinchi");

    if (stdInChI == null || stdInChI.length() == 0) {
      showErrorMessage("Cannot resolve molecule", "This search cannot be completed.");
      return;
    }
    String query;
    try {
      // Only the part after the first '=' is URL-encoded: "InChI=1S/CH4/h1H4" keeps "InChI=" and
      // encodes "1S/CH4/h1H4", turning its slashes into %2F. With no '=', eq is 0 and the whole
      // string is encoded.
      int eq = stdInChI.indexOf('=') + 1;
      query = stdInChI.substring(0, eq) + URLEncoder.encode(stdInChI.substring(eq), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      query = stdInChI;
    }
    getWebView().clearPage();
    getWebView().loadRequest("http://webbook.nist.gov/cgi/cbook.cgi?" + query + "&Units=SI");
  }

  /**
   * The stoichiometry is appended to the query exactly as TranslatorApplet computed it.
   */
  public void openNISTSearchByFormula(Model model) {
    TranslatorApplet translatorApplet = new TranslatorApplet();
    translatorApplet.setModel(model);
    String formula = translatorApplet.stoichiometry;

    getWebView().clearPage();
    getWebView().loadRequest("http://webbook.nist.gov/cgi/cbook.cgi?Formula=" + formula + "&Units=SI");
  }

  public void openChemspiderSearch(Model model) {
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("mode", "search");
    params.put("molfile", modelToMOLFile(model));
    params.put("search_type", "substructure");
    getWebView().clearPage();
    getWebView().loadRequest("http://www.chemspider.com/WebAPI.aspx", params);
  }

  public void openSigmaAldrichSearch(Model model) {
    TranslatorApplet translatorApplet = new TranslatorApplet();
    translatorApplet.setModel(model);
    String formula = translatorApplet.stoichiometry;
    getWebView().clearPage();
    getWebView().loadRequest(
        "http://www.sigmaaldrich.com/catalog/search?interface=Molecular+Formula&mode=mode+matchall&focus=product&term="
            + formula);
  }

  public void openNMRShiftDBSearch(Model model) {
    new TranslatorApplet().setModel(model);
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("type", "identity search");
    params.put("MolTxt", modelToMOLFile(model));
    params.put("eventSubmit_doStructuresearch", "Search by structure");
    getWebView().clearPage();
    getWebView().loadRequest("https://nmrshiftdb.nmr.uni-koeln.de/portal/js_pane/P-Results", params);
  }

  public void openSDBSSearch(Model model) {
    TranslatorApplet translatorApplet = new TranslatorApplet();
    translatorApplet.setModel(model);
    String formula = translatorApplet.stoichiometry;

    // Splits the formula into element groups, each an uppercase letter, optional lowercase letters
    // and an optional count: "C2H3NaO2" becomes C2, H3, Na, O2.
    Pattern pattern = Pattern.compile("[A-Z][a-z]*\\d*");
    Matcher matcher = pattern.matcher(formula);

    ArrayList<String> squishedForm = new ArrayList<String>();
    while (matcher.find()) {
      squishedForm.add(formula.substring(matcher.start(), matcher.end()));
    }

    // leading C and H stay in front, the remaining elements are sorted
    int toRearrange = 0;
    for (int i = 0; i < squishedForm.size(); i++) {
      if (squishedForm.get(i).matches("C\\d*$") || squishedForm.get(i).matches("H\\d*$")) {
        toRearrange++;
      } else {
        break;
      }
    }
    // A formula made only of C and H groups is sorted whole, so "CH4" stays C, H4. "NaCl" has no
    // leading C or H, so it also goes to the full sort and becomes ClNa.
    if (toRearrange == squishedForm.size()) {
      toRearrange = 0;
    }

    formula = "";
    if (toRearrange > 0) {
      formula += join(squishedForm.subList(0, toRearrange), "");
      List<String> squishedFormSub = squishedForm.subList(toRearrange, squishedForm.size());
      // subList is a view, so sorting it reorders that tail of squishedForm in place.
      Collections.sort(squishedFormSub);
      formula += join(squishedFormSub, "");

    } else {
      List<String> squishedFormSub = squishedForm.subList(0, squishedForm.size());
      Collections.sort(squishedFormSub);
      formula += join(squishedFormSub, "");
    }

    HashMap<String, String> params = new HashMap<String, String>();
    params.put("formula", formula);
    params.put("page_list", "20");
    params.put("order_opt", "1");
    params.put("cur_page", "1");

    getWebView().clearPage();
    getWebView().loadRequest(
        "http://sdbs.db.aist.go.jp/sdbs/cgi-bin/cre_result.cgi?" + "formula=" + formula
            + "&page_list=20&order_opt=1&cur_page=1");


    // The notice appears after the page has started loading, and the flag is set whether or not
    // the user accepts.
    if (!SDBSauthenticated) {
      showErrorMessage("Please accept terms and conditions",
          "Please agree to SDBS terms and conditions and then repeat this search.");
      SDBSauthenticated = true;
    }
  }

  /**
   * Puts delim between items only, never after the last one.
   */
  private String join(List<String> args, String delim) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < args.size(); i++) {
      out.append(args.get(i));
      if (i < args.size() - 1)
        out.append(delim);
    }
    return out.toString();
  }

  protected String modelToMOLFile(Model model) {
    StringWriter stringWriter = new StringWriter();
    MOLFormat molFormat = new MOLFormat();
    molFormat.setOptions("flatten_molecule=true");
    try {
      molFormat.save(stringWriter, model);
    } catch (Exception e) {
      System.out.println(e.toString());
      // A conversion failure is printed and yields an empty string, which callers still pass on as
      // the MOL payload.
      return "";
    }
    return stringWriter.toString();
  }

  /**
   * The dialog is built only after resolution, because doShowMoleculeInfo reads moleculeInfo.
   */
  public void showMoleculeInfo(final Model model) {
    getCactusResolver().resolveByStructure(model, new Runnable() {
      @Override
      public void run() {
        doShowMoleculeInfo();
      }
    });
  }

  /**
   * Checks that the resolved InChI agrees with the stoichiometry on hydrogen count. The formula is
   * the second slash-separated field, e.g. "CH4" from "InChI=1S/CH4/h1H4". If neither has H, it
   * passes; if only one has H, it fails; otherwise the two counts must match.
   */
  protected boolean verifyData() {
    if (moleculeInfo.get("stdinchi") == null)
      return false;

    String stoich = moleculeInfo.get("stoichiometry");
    String formula =
        FormatUtil.split(moleculeInfo.get("stdinchi"), '/').get(1);

    int stoichHIndex = stoich.indexOf('H');
    int cactusHIndex = formula.indexOf('H');

    if ((stoichHIndex == -1) && (cactusHIndex == -1))
      return true;
    if (((stoichHIndex < 0) && (cactusHIndex >= 0))
        || ((cactusHIndex < 0) && (stoichHIndex >= 0)))
      return false;

    int stoichHNumber = hydrogenCount(stoich, stoichHIndex);

    int cactusHNumber = hydrogenCount(formula, cactusHIndex);

    if (stoichHNumber == cactusHNumber) {
      return true;
    }

    return false;
  }

  /**
   * Parses the digits right after the H at hIndex, and no digits means one hydrogen: "C6H12O6"
   * with hIndex 2 gives 12, and "CH" gives 1.
   */
  private int hydrogenCount(String s, int hIndex) {
    int end = hIndex + 1;
    while (end < s.length() && Character.isDigit(s.charAt(end)))
      end++;
    return end > hIndex + 1 ? Integer.parseInt(s.substring(hIndex + 1, end)) : 1;
  }

  private void doShowMoleculeInfo() {
    // Each digit i is replaced by the character with code i + 8320, the Unicode subscript digit,
    // so "C6H6" displays with subscript sixes.
    String stoich = moleculeInfo.get("stoichiometry");

    // digits become subscript digits
    for (int i = 0; i <= 9; i++)
      stoich = stoich.replace(Integer.toString(i), Character.toString((char) (i + 8320)));

    String mass = moleculeInfo.get("molar_mass");
    String iupacName = "(Unknown)";
    if (moleculeInfo.get("iupac_name") != null)
      iupacName = moleculeInfo.get("iupac_name");

    String stdInChIKey = null;
    if (moleculeInfo.get("stdinchikey") != null)
      stdInChIKey = moleculeInfo.get("stdinchikey").replaceAll("InChIKey=", "");

    String name = "(Unknown)";
    // Picks the first listed name that differs from the IUPAC name, ignoring case, and does not
    // end in a digit. If none qualifies, "(Unknown)" stays.
    if (moleculeInfo.get("names") != null) {
      Iterator<String> nameIterator = FormatUtil.split(moleculeInfo.get("names"), "\n").iterator();
      while (nameIterator.hasNext()) {
        String tmpName = nameIterator.next();
        if (!tmpName.equalsIgnoreCase(iupacName)
            && !Character.isDigit(tmpName.charAt(tmpName.length() - 1))) {
          name = tmpName;
          break;
        }
      }
    }

    // Shows the data through showErrorMessage in a tab-aligned layout. The InChIKey line is left
    // out when no key was stored.
    showErrorMessage("Molecular data", "Stoichiometry:\t" + stoich + "\nIUPAC name:\t" + iupacName
        + "\nOther names:\t" + name + "\nMolar mass:\t" + mass + " g/mol\n"
        + (stdInChIKey != null ? "InChIKey:\t" + stdInChIKey : ""));
  }

  /**
   * Newlines become a literal backslash-n before URL encoding, so the MOL text travels as a single
   * line. Returns an empty string if UTF-8 is unsupported.
   */
  protected String modelToEncodedMOLFile(Model model) {
    try {
      return URLEncoder.encode(modelToMOLFile(model).replace("\n", "\\n"), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return "";
    }
  }

  /**
   * Every search method clears this view's page before loading its request.
   */
  protected abstract WebViewController.WebViewInterface getWebView();

  protected abstract CactusResolverInterface getCactusResolver();

  protected abstract AmericanMineralogistResolverInterface getMineralResolver();

  public abstract void showErrorMessage(String title, String message);
}
