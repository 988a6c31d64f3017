package net.brivomex.applet.translator;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.j3d.transformation.Transformation;
import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.UnitCell;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.AtomProperties;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.mobile.util.StringUtil;

/**
 * Load and save crystallographic information files. Limited support for CIF
 * files.
 */
public class CIFFormat extends Translator {
	private StreamTokenizer st;
	private ArrayList<Transformation> symops;
	private int loopNumber=0;
	
	@Override
	public void load(Reader in, Model model) throws IOException
	{
		Molecule molecule = model.getMolecule();
		UnitCell unitCell = model.getUnitCell();

		// clear buffer
		molecule.reset();
		// Auto-update is off while atoms are added one by one. The graph and Z-matrix are rebuilt
		// once at the end.
		molecule.setAutoUpdate(false);
		
		this.st = new StreamTokenizer(in);
		initTokenizer();
		
		HashMap<String,Object> cifData = new LinkedHashMap<String,Object>();
		symops = new ArrayList<Transformation>();
		
		// read blocks and load the appropriate data into memory
		int token;
		// At the top level only words matter. A word starting with '_' takes the next token as its
		// value, and 'loop_' starts a table. Other words, such as data block names, are skipped.
		while ((token = st.nextToken()) != StreamTokenizer.TT_EOF) {
			if (token == StreamTokenizer.TT_WORD) {
				String w = st.sval.toLowerCase();
				if (w.startsWith("_")) {
					readEntry(w, cifData);
				} else if (w.equalsIgnoreCase("loop_")) {
					readLoop(cifData);
				}
			}
		}
		
		// process data
		processProperties(cifData, molecule, unitCell);
		// Symmetry operations are applied only after all atoms and operations are read, because
		// each operation is applied to every atom already loaded.
		applySymOps(molecule, unitCell);

		// refresh molecule, bonds etc
		molecule.setAutoUpdate(true);
		molecule.getGraph().update();
		molecule.getZMatrix().update();
		molecule.notifyObservers();
	}
	
	/**
	 * Initialize tokenizer.
	 * Define how characters should be viewed (a: alphabet, w:whitespace)
	 * This parser can handle:
	 *  words:			any combination of printable characters except # and '
	 *  quoted strings:	any combination of anything enclosed in '
	 *  comments:		# up to the end of the line
	 *  data entries:	_*** word/quoted ... _*** word/quoted ...
	 *  data loops:		loop_ _*** ... word/quoted word/quoted ...
	 */
	private void initTokenizer()
	{
		// resetSyntax drops the default number parsing. Numbers, including values with
		// uncertainties such as 1.23(4), therefore arrive as words in sval and are parsed by
		// parseDouble.
		st.resetSyntax();
        
        st.wordChars('a', 'z'); // alpha
        st.wordChars('A', 'Z'); // ALPHA
        st.wordChars(160, 255); // extended characters
        st.wordChars('_','_'); // accepted in entries
        st.wordChars('?','?'); // unknowns (see symmetry loop)
        st.wordChars('(',')'); // uncertainties such as 1.23(4)
        st.wordChars('0', '9'); // numbers
        st.wordChars('.', '.'); // decimal points
        st.wordChars('-', '-'); // dashes
        st.wordChars('!', '~'); // other printable characters, e.g. charges such as Fe3+
        
        st.commentChar('#');
        // Commas, '/' and '+' are word characters and spaces are not. A value such as Fe3+ or
        // -x,y+1/2,z is therefore one token unless it contains spaces.
        st.quoteChar('\'');
        
        st.whitespaceChars(0x00,0x20); // control characters and space
    }
	
	private void readEntry(String w, HashMap<String,Object> cifData) throws IOException
	{
		int token;
		StreamTokenizer st = this.st;
		// The key is stored only if the next token is a word or a quoted string; any other token
		// is consumed and the key is dropped. A repeated key overwrites the earlier value.
		if ((token=st.nextToken()) == StreamTokenizer.TT_WORD || token == '\'') {
			cifData.put(w, st.sval);
		} 
	}
	
	private void readLoop(HashMap<String,Object> cifData) throws IOException
	{
		StreamTokenizer st = this.st;
		int token;
		
		// read keys
		ArrayList<String> keys = new ArrayList<String>();
		// Loop keys are lowercased like single entries, so lookups match.
		while ((token = st.nextToken()) == StreamTokenizer.TT_WORD && st.sval.startsWith("_")) {
			keys.add(st.sval.toLowerCase());
		}
		// The first non-key token is the first value, so it is pushed back for the row loop to
		// read.
		st.pushBack();
		
		// read values
		while( true ){
			token = st.nextToken();
			// A loop's rows end at the next key, the next loop_ or the end of input.
			if ((token == StreamTokenizer.TT_WORD && (st.sval.startsWith("_") || st.sval.equalsIgnoreCase("loop_")))
				|| token == StreamTokenizer.TT_EOF) {
				st.pushBack();
				break;
			}
			st.pushBack();
			loopNumber++;
			// store each row of values in its own map under the key
			// loop# (e.g. loop1, loop2 etc)
			HashMap<String,String> loopData = new HashMap<String, String>();
			// Each row takes exactly keys.size() tokens, so values are matched to keys by
			// position. A quoted value counts as one token.
			for (int i=0;i<keys.size(); i++){
				st.nextToken();
				loopData.put(keys.get(i), st.sval);
			}
			// Top-level keys all start with '_', so the 'loop' prefix marks row maps only.
			cifData.put("loop"+loopNumber ,loopData);
			
		}
	}
	
	private void processProperties(HashMap<String,Object> cifData, Molecule molecule, UnitCell unitCell) throws IOException
	{
		// The cell must be set before atoms are placed, because fractional coordinates are
		// converted through it. Top-level entries are handled before any loop row.
		if (cifData.containsKey("_cell_length_a")) {
			processUnitCell(cifData, unitCell);
		}
		
		if (cifData.containsKey("_atom_site_label")||cifData.containsKey("_atom_site_type_symbol")) {
			processCrystal(cifData, molecule, unitCell);
		}
		
		if (cifData.containsKey("_symmetry_equiv_pos_as_xyz")||cifData.containsKey("_space_group_symop_operation_xyz")) {
			processSymmetry(cifData);
		}
		
		//now parse all loops:
		for (String key: cifData.keySet()){
			if (key.startsWith("loop")){
				@SuppressWarnings("unchecked")
				HashMap<String, Object>loopData=(HashMap<String, Object>) cifData.get(key);
				processProperties(loopData,molecule,unitCell);			
			}
		}
	}
	
	private void processCrystal(HashMap<String,Object> data, Molecule molecule, UnitCell unitCell) throws IOException
	{
		Coordinates tempRealCoord=new Coordinates();
		Coordinates tempDirectedCoord=new Coordinates();
		
		String label;
		// An explicit type symbol is preferred over the label. Either is cut down to its leading
		// letters, e.g. 'C12A' -> 'C', 'Fe1' -> 'Fe', 'O2W' -> 'O', 'Fe3+' -> 'Fe'.
		if (data.containsKey("_atom_site_type_symbol") || data.containsKey("_atom_site_label")) {
			label=(String)data.get(data.containsKey("_atom_site_type_symbol") ? "_atom_site_type_symbol" : "_atom_site_label");
			label=label.replaceAll("\\d.*", ""); // Remove everything from the first digit on
			label=label.replaceAll("\\W.*", ""); // Remove everything from the first non-word character on
			if (label.length()>2){
				label=label.substring(0,2);
			}
			if (label.equalsIgnoreCase("D")) label="H"; // treat deuterium as hydrogen
			
			// The symbol is checked against stock atom properties; an unknown symbol skips the
			// atom silently.
			AtomProperties checkProps=AtomProperties.getStockAtomProperties(label);
			if (checkProps==null) return; // If we cannot find the atom props, there is no use adding anything
		} else {
			throw new IOException("CIFFormat: missing atom information");
		}

		// atoms with an occupancy below one half are skipped
		if (data.containsKey("_atom_site_occupancy")){
			double occupancy=parseDouble((String)data.get("_atom_site_occupancy"));
			if ( occupancy < 0.5) {
				return;
			}
		}

		if( data.containsKey("_atom_site_fract_x") && data.containsKey("_atom_site_fract_y") && data.containsKey("_atom_site_fract_z") ){
			tempDirectedCoord.x=parseDouble((String)data.get("_atom_site_fract_x"));
			tempDirectedCoord.y=parseDouble((String)data.get("_atom_site_fract_y"));
			tempDirectedCoord.z=parseDouble((String)data.get("_atom_site_fract_z"));	
		} else {
			throw new IOException("CIFFormat: missing atom information");
		}

		// Fractional coordinates are converted to Cartesian, then wrapped into the cell.
		unitCell.toCartesianCoord(tempDirectedCoord, tempRealCoord);
		unitCell.toUnitCell(tempRealCoord, tempRealCoord);
		molecule.addAtom(label, tempRealCoord.x, tempRealCoord.y, tempRealCoord.z);
	}
	
	private void processUnitCell(HashMap<String,Object> data, UnitCell unitCell) throws IOException
	{
		if (!data.containsKey("_cell_length_a") ||
				!data.containsKey("_cell_length_b") ||
				!data.containsKey("_cell_length_c") ||
				!data.containsKey("_cell_angle_alpha") ||
				!data.containsKey("_cell_angle_beta") ||
				!data.containsKey("_cell_angle_gamma")) {
			throw new IOException("CIFFormat: missing unit cell information");
		}
		
		double a = parseDouble((String)data.get("_cell_length_a"));
		double b = parseDouble((String)data.get("_cell_length_b"));
		double c = parseDouble((String)data.get("_cell_length_c"));
		// Angles are read in degrees and passed on in radians, e.g. 90 -> pi/2.
		double alpha = parseDouble((String)data.get("_cell_angle_alpha"))*Math.PI/180.0;
		double beta = parseDouble((String)data.get("_cell_angle_beta"))*Math.PI/180.0;
		double gamma = parseDouble((String)data.get("_cell_angle_gamma"))*Math.PI/180.0;
		
		unitCell.reset(3, new Coordinates(0, 0, 0), a, b, c, alpha, beta, gamma);
	}

	private void processSymmetry(HashMap<String,Object> data) throws IOException
	{
		String symop;
		if (data.containsKey("_symmetry_equiv_pos_as_xyz")) {
			symop = (String)data.get("_symmetry_equiv_pos_as_xyz");
		} else if (data.containsKey("_space_group_symop_operation_xyz")) {
			symop = (String)data.get("_space_group_symop_operation_xyz");
		} else {
			throw new IOException("CIFFormat: missing symmetry information");
		}
		Transformation t = parseSymOp(symop);
		symops.add(t);
	}
	
	/**
	 * Parses a symop in the form '-x,y+1/2,z' etc into a transformation
	 * TODO: consider making this method more elegant and flexible (it basically
	 * assumes one coordinate operation per transformation)
	 * @param symop symmetry operation with three comma separated components
	 * @return transformation representing the given symop
	 * @throws IOException if the symop does not have three components
	 */
	private Transformation parseSymOp(String symop) throws IOException
	{
		String sym[] = symop.split(",");
		if (sym.length != 3) {
			throw new IOException("CIFFormat: invalid symmetry information");
		}
		
		// Define matchers for the x, y, z factors and the translation
		String r[] = {"(\\-*[0-9]\\/[0-9]|\\-)*x","(\\-*[0-9]\\/[0-9]|\\-)*y","(\\-*[0-9]\\/[0-9]|\\-)*z","(\\-*[0-9]\\/[0-9]|\\-)($|\\+|\\-)"};
		Pattern pattern[] = new Pattern[4];
		Matcher matcher[] = new Matcher[4];
		for( int i=0; i<4; i++){
			pattern[i] = Pattern.compile(r[i]);
		}
		
		Transformation t = new Transformation();
		for (int i=0; i<3; i++) {
			// parse for every 4 components and store in d
			double d[] = new double[4];
			String g[] = {"0/1","0/1","0/1","0/1"};
			for (int j=0; j<4; j++){
				matcher[j] = pattern[j].matcher(sym[i]);
				if( matcher[j].find() ){
					// group(1) is null for a bare axis letter, giving 1, and a lone '-' gives -1.
					// For 'y+1/2': x -> 0, y -> 1, z -> 0 and translation 1/2, giving the row [0,
					// 1, 0, 0.5].
					g[j] = matcher[j].group(1);
					if (g[j]==null){
						g[j]="1/1";
					} else if (g[j].equals("-")) {
						g[j]="-1/1";						
					}
				}
				String p[] = g[j].split("/");
				int num = Integer.parseInt(p[0]);
				int denom = Integer.parseInt(p[1]);
				d[j] = (double) num/ (double) denom;				
			}			
			 // Row i gives the i-th new coordinate, and column 3 holds the translation.
			 t.matrix[i][0] = d[0];
			 t.matrix[i][1] = d[1];
			 t.matrix[i][2] = d[2];
			 t.matrix[i][3] = d[3];	
		}
		return t;
	}
	
	private void applySymOps(Molecule molecule, UnitCell unitCell)
	{
		ArrayList<Atom> atoms = molecule.getAtoms();
		// n is taken before any atom is added, so only the first n entries serve as sources.
		int n = atoms.size();
		double []dist = new double[1];
		Coordinates directNum = new Coordinates();
		Coordinates directNew = new Coordinates(); 
		Coordinates realNew = new Coordinates();
		
		for (int i=0; i<n; i++) {
			// transform atom to relative direct coordinates
			Atom atom = atoms.get(i);
			unitCell.toDirectCoord(atom.vert_world, directNum);
			for (int j=0; j<symops.size(); j++) {
				symops.get(j).transform(directNum, directNew);
				unitCell.toCartesianCoord(directNew, realNew);
				unitCell.toUnitCell(realNew, realNew);
				Atom closest = unitCell.getAtomNearest(realNew, dist, molecule);
				// An image is added unless an atom with the same properties object already lies
				// within 0.5. This also drops the identity image and images repeated by several
				// operations.
				if (closest == null || dist[0] > 0.5 || closest.atomProperties != atom.atomProperties) {
					molecule.addAtom(atom.atomProperties.symbol, realNew.x, realNew.y, realNew.z);
				}
			}
		}
	}
	
	/**
	 * Parses the input string to a double. The difference with
	 * Double.parseDouble is that this method also accepts the "12.34(1)"
	 * input and parses it to 12.34
	 * @param str the number, optionally followed by an uncertainty in parentheses
	 * @return the parsed value
	 */
	private double parseDouble(String str)
	{
		double d;
		
		// '12.34(1)' -> 12.34. A value such as '?' makes Double.parseDouble throw
		// NumberFormatException.
		int idx = str.indexOf('(');
		if (idx != -1) {
			d = Double.parseDouble(str.substring(0, idx));
		} else {
			d = Double.parseDouble(str);
		}
		
		return d;
	}

	@Override
	public void save(Writer out, Model model) throws IOException
	{
		Molecule molecule = model.getMolecule();
		UnitCell unitCell = model.getUnitCell();
		BufferedWriter bw = new BufferedWriter(out);
		
		bw.write(StringUtil.getInstance().format("_cell_length_a\t%10.7f\n", unitCell.getCellParameters()[UnitCell.CellParam.A.ordinal()]));
		bw.write(StringUtil.getInstance().format("_cell_length_b\t%10.7f\n", unitCell.getCellParameters()[UnitCell.CellParam.B.ordinal()]));
		bw.write(StringUtil.getInstance().format("_cell_length_c\t%10.7f\n", unitCell.getCellParameters()[UnitCell.CellParam.C.ordinal()]));
		bw.write(StringUtil.getInstance().format("_cell_angle_alpha\t%10.7f\n", unitCell.getCellParameters()[UnitCell.CellParam.ALPHA.ordinal()]));
		bw.write(StringUtil.getInstance().format("_cell_angle_beta\t%10.7f\n", unitCell.getCellParameters()[UnitCell.CellParam.BETA.ordinal()]));
		bw.write(StringUtil.getInstance().format("_cell_angle_gamma\t%10.7f\n", unitCell.getCellParameters()[UnitCell.CellParam.GAMMA.ordinal()]));
        bw.write("_symmetry_cell_setting\ttriclinic\n");
		
        // all atoms are written explicitly, so the space group is P 1
		bw.write(StringUtil.getInstance().format("_symmetry_space_group_name_H-M\t%s\n", "'P 1'"));

		bw.write("loop_\n");
		bw.write("_symmetry_equiv_pos_as_xyz\n");
		// The operation is quoted so the loader reads it as one token.
		bw.write("'x,y,z'\n");
		
		bw.write("loop_\n");
		bw.write("_atom_site_label\n");
		bw.write("_atom_site_type_symbol\n");
		bw.write("_atom_site_fract_x\n");
		bw.write("_atom_site_fract_y\n");
		bw.write("_atom_site_fract_z\n");
		
		Coordinates tempRelativeCoord = new Coordinates();
		for (Atom atom : molecule.getAtoms()) {
			// The label is the symbol plus the 1-based position, e.g. C1, H2. On load the type
			// symbol written next to it takes precedence.
			int atomIdx = molecule.getAtoms().indexOf(atom) + 1;
			unitCell.toDirectCoord(atom.vert_world, tempRelativeCoord);
			bw.write(StringUtil.getInstance().format("%s%d %s %10.7f %10.7f %10.7f\n",
					atom.atomProperties.symbol, atomIdx, atom.atomProperties.symbol,
					tempRelativeCoord.x, tempRelativeCoord.y, tempRelativeCoord.z));
		}
		
		bw.flush();
	}
}
