/*
 * Builds the status text from the current atom selection. The edit mode name is capitalised and
 * followed by a blue, bold HTML fragment whose content depends on how many atoms are selected, and
 * the result goes to the StatusBarInterface given at construction. One atom shows its symbol,
 * hybridization and charge, and two to four atoms show a bond length, bond angle or dihedral angle
 * measured in selection order. Larger selections show a count, and an empty selection hands off to
 * the mode's help text.
 */
package net.brivomex.mobile.moledit.view;

import java.util.ArrayList;

import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.util.EditUtil;
import net.brivomex.applet.util.FormatUtil;

public class StatusBarHelper {

	private StatusBarInterface statusBar;

	public StatusBarHelper(StatusBarInterface statusBar) {

		this.statusBar = statusBar;
	}

	public void updateStatusText(Molecule molecule, String editMode) {

		String text;
		final String mode = editMode;
		// Only the first character is upper-cased, so "draw" becomes "Draw". An empty mode string
		// throws here, and the help path below uses the unmodified copy kept in mode.
		editMode = editMode.substring(0, 1).toUpperCase()
				+ editMode.substring(1);
		ArrayList<Atom> atomSelection = molecule.getSelection(Atom.class);
		int selectionSize = atomSelection.size();
		Atom[] atoms = new Atom[selectionSize];
		for (int i = 0; i < selectionSize; i++)
			atoms[i] = atomSelection.get(i);
		switch (selectionSize) {
		case 1:
			text = editMode + " - <font color='blue'><b>"
					+ atoms[0].atomProperties.symbol + ", Hybridization:  "
					+ Atom.hybridizationTypes[atoms[0].hybridization]
					+ ", charge: " + atoms[0].charge + "</b></font>";
			break;
		case 2:
			text = editMode + " - <font color='blue'><b>Bond Length: "
					+ FormatUtil.formatDecimal(EditUtil.getBondLength(
							atoms[0], atoms[1]), 3) + " &Aring;</b></font>";
			break;
		case 3:
			text = editMode + " - <font color='blue'><b>Bond Angle: "
					+ FormatUtil.formatDecimal(EditUtil.getBondAngle(atoms[0],
							atoms[1], atoms[2]), 3) + "&deg;</b></font>";
			break;
		case 4:
			text = editMode
					+ " - <font color='blue'><b>Dihedral Angle: "
					+ FormatUtil
							.formatDecimal(EditUtil.getDihedralAngle(atoms[0],
									atoms[1], atoms[2], atoms[3]), 3)
					+ "&deg;</b></font>";
			break;
		case 0:
			// show mode help text
			statusBar.setStatusTextToHelpForMode(mode);
			return;
		default:
			text = editMode + " - <font color='blue'><b>" + selectionSize
					+ "</b></font> atoms selected";
			break;
		}
		statusBar.setStatusText(text);
	}

	public interface StatusBarInterface {

		void setStatusTextToHelpForMode(String editMode);

		void setStatusText(String text);

		void updateStatusText(Molecule molecule, String editMode);
	}
}
