/*
 * Base for per-element tables: library is indexed directly by atomic number and filled with
 * defaults by subclass constructors, and readLibrary sets initialized once its input is parsed.
 */
package net.brivomex.huckel.parameters;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import net.brivomex.cubegen.Atom;

public abstract class ParameterLibrary<E> {
    protected static final int MAX_ELEMENT = 104;
    protected boolean initialized;
    protected ArrayList<E> library;

    public ParameterLibrary() {
        initialized = false;
        library = new ArrayList<>();
    }

    public E getParameters(Atom atom) {
        return library.get(atom.atomProperties.atomicNumber);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public abstract void readLibrary(Reader r) throws IOException;
}
