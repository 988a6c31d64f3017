/*
 * Contract for formats that fill a Molecule from a Reader and write one to a Writer.
 */
package net.brivomex.mechanics.translator;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import net.brivomex.mechanics.molecule.Molecule;

abstract class Translator
{
	abstract void load(Reader r, Molecule molecule) throws IOException;
	abstract void save(Writer w, Molecule molecule) throws IOException;
}
