/*
 * Writes PSI4 input by reusing the Gaussian writer with redundant internal coordinates switched
 * off, while loading always fails with an IOException.
 */
package net.brivomex.applet.translator;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import net.brivomex.applet.model.Model;

/**
 * Save format for PSI4 input files.
 */
public class PSI4Format extends GaussianFormat {

    @Override
    public void load(Reader reader, Model model) throws IOException {
        throw new IOException("load PSI4Format not implemented");
    }

    @Override
    public void save(Writer writer, Model model) throws IOException {
        // Set on every call before delegating, so the superclass writer sees it off.
        writeRedundantInternals = false;
        super.save(writer, model);
    }
}
