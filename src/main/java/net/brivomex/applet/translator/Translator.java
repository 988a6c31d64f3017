package net.brivomex.applet.translator;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;

import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.UnitCell;
import net.brivomex.applet.scenery.molecule.Molecule;

/**
 * Abstract class that describes functionality for all format translators.
 */
public abstract class Translator {

    /**
     * Hash map for storing name-value pairs of translator options.
     */
    private HashMap<String, String> optionsHash = new HashMap<>();

    /**
     * Lookup lower-cases the name. A missing option returns "", never null, so callers can call
     * equalsIgnoreCase on the result directly.
     */
    public String getOption(String name) {
        String s = optionsHash.get(name.toLowerCase());
        if (s == null) {
            return "";
        }
        return s;
    }

    /**
     * Expects "name=value;name=value", with names and values lower-cased. Entries without exactly
     * one '=' are ignored, so "flag", "a=b=c" and "a=" are all dropped. A repeated name keeps the
     * last value, and options persist across calls.
     */
    public void setOptions(String settings) {
        String[] options = settings.split(";");
        for (int i = 0; i < options.length; i++) {
            String[] pairs = options[i].split("=");
            if (pairs.length == 2) {
                String name = pairs[0].toLowerCase();
                String value = pairs[1].toLowerCase();
                optionsHash.put(name, value);
            }
        }
    }

    /**
     * Method which loads a particular type of file and populates a molecule object with its data.
     *
     * @param reader     the <code>Reader</code> object which provides access to the data stream
     * @param molecule   the <code>Molecule</code> object which receives data read from the file
     * @param unitCellTo the <code>UnitCell</code> object of the model
     * @throws <code>IOException</code> if the data stream contains invalid data or cannot be parsed for any reason
     * @deprecated use Model instead
     */
    @Deprecated
    public void load(Reader reader, Molecule molecule, UnitCell unitCellTo) throws IOException {
        // Wraps the given molecule and unit cell in a new Model and delegates to the Model-based
        // load.
        Model m = new Model();
        m.setMolecule(molecule);
        m.setUnitCell(unitCellTo);
        load(reader, m);
    }

    /**
     * Method which saves information about a molecule to a text file or other kind of <code>Writer</code>.
     *
     * @deprecated use Model instead
     */
    @Deprecated
    public void save(Writer writer, Molecule molecule, UnitCell unitCell) throws IOException {
        // Wraps the given molecule and unit cell in a new Model and delegates to the Model-based
        // save.
        Model m = new Model();
        m.setMolecule(molecule);
        m.setUnitCell(unitCell);
        save(writer, m);
    }

    /**
     * Method which loads a particular type of file and populates a molecule object with its data.
     *
     * @param reader the <code>Reader</code> object which provides access to the data stream
     * @param model  the <code>Model</code> object which receives data read from the file
     * @throws <code>IOException</code> if the data stream contains invalid data or cannot be parsed for any reason
     */
    public abstract void load(Reader reader, Model model) throws IOException;

    /**
     * Method which saves information about a molecule to a text file or other kind of <code>Writer</code>.
     */
    public abstract void save(Writer writer, Model model) throws IOException;
}
