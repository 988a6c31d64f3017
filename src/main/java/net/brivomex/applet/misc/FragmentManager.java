/*
 * Parses a text block of molecular fragments grouped by category, and rebuilds any of them as a
 * Molecule on request. Each record is a 'category:name' header, one ignored line, XYZ coordinate
 * lines up to a blank line, then connection lines up to a line starting with '====='. The three
 * per-category lists are filled together, so a category index and a position within it pick the
 * same fragment in each.
 */
package net.brivomex.applet.misc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.translator.ConnectionFormat;
import net.brivomex.applet.translator.XYZFormat;
import net.brivomex.applet.util.FormatUtil;

public class FragmentManager {
	private ArrayList<String>
	categoryNames;

	private ArrayList<ArrayList<String>>
	fragmentLists,
	connectionLists,
	fragmentNameLists;

	/**
	 * Takes the fragment text itself, not a file name; a read failure is ignored and leaves
	 * whatever categories were already parsed.
	 */
	public FragmentManager(String file) {
		categoryNames = new ArrayList<String>();
		fragmentLists = new ArrayList<ArrayList<String>>();
		connectionLists = new ArrayList<ArrayList<String>>();
		fragmentNameLists = new ArrayList<ArrayList<String>>();

		// Lets get to parsing!
		StringReader r = new StringReader(file);
		try { readFragmentFile(r); }
		catch (IOException ioe) {}
	}

	public ArrayList<String> getCategoryNames() { return categoryNames; }

	public ArrayList<ArrayList<String>> getFragmentNameLists() { return fragmentNameLists; }

	/**
	 * Loads coordinates first and connections second into a fresh Model; a load error is printed
	 * and the molecule the model holds is still returned.
	 */
	public Molecule getFragment(int category, int ref) {
		Model m = new Model();
		String xyz = fragmentLists.get(category).get(ref);
		String con = connectionLists.get(category).get(ref);
		try {
			new XYZFormat().load(new StringReader(xyz), m);
			new ConnectionFormat().load(new StringReader(con), m);
		} catch (Exception e) { System.err.println(e.toString()); }
		return m.getMolecule();
	}

	protected void readFragmentFile(Reader r) throws IOException {
		BufferedReader reader = new BufferedReader(r);

		String line;
		while ((line = reader.readLine()) != null) {
			// A blank line where a header is expected ends parsing.
			if (line.equals(""))
				break;

			ArrayList<String> v = FormatUtil.split(line, ':');
			String categoryName = v.get (0);

			String name = v.get (1);

			int categoryRef = getCategoryIndex(categoryName);
			// Category names match case-insensitively, so the first spelling seen is the one kept.
			if (categoryRef == -1) {
				categoryNames.add(categoryName);
				v = new ArrayList<String>();
				fragmentLists.add(v);
				v = new ArrayList<String>();
				connectionLists.add(v);
				v = new ArrayList<String>();
				fragmentNameLists.add(v);
				categoryRef = categoryNames.size() - 1;
			}
			
			// Skip the line after the header
			reader.readLine();

			String xyz = "";
			while ((line = reader.readLine()) != null) {
				if (line.equals(""))
					break;
				xyz += line + "\n";
			}

			String structure = "";
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("====="))
					break;
				structure += line + "\n";
			}

			ArrayList<String> fragmentList = fragmentLists.get(categoryRef);
			ArrayList<String> connectionList = connectionLists.get(categoryRef);
			ArrayList<String> fragmentNameList = fragmentNameLists.get(categoryRef);

			fragmentList.add(xyz);
			connectionList.add(structure);
			fragmentNameList.add(name);
		}
	}

	private int getCategoryIndex(String name) {
		for (int i = 0; i < categoryNames.size(); i++)
			if (categoryNames.get(i).equalsIgnoreCase(name))
				return i;
		return -1;
	}
}
