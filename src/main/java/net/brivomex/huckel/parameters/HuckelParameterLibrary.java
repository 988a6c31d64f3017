/*
 * Parses a semicolon-commented text table of per-element Hückel values into HuckelParameters slots
 * indexed by atomic number. Each record is a fixed run of eleven tokens, of which only the valence
 * count and one energy are kept.
 */
package net.brivomex.huckel.parameters;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.Locale;

public class HuckelParameterLibrary extends ParameterLibrary<HuckelParameters> {
    /**
     * Creates one slot per atomic number from 0 to MAX_ELEMENT, which readLibrary fills in place.
     */
    public HuckelParameterLibrary() {
        for (int i = 0; i <= MAX_ELEMENT; ++i) {
            library.add(new HuckelParameters());
        }
    }

    @Override
    public void readLibrary(Reader r) throws IOException {
        StreamTokenizer stk = new StreamTokenizer(r);
        stk.commentChar(';');

        while (stk.nextToken() != StreamTokenizer.TT_EOF) {
            String name = ucfirst(stk.sval.toLowerCase());
            stk.nextToken();
            int elnum = (int) stk.nval;
            stk.nextToken();
            int nval = (int) stk.nval;
            stk.nextToken();
            double et1 = stk.nval;
            stk.nextToken();
            double et2 = stk.nval;
            stk.nextToken();
            String orb = stk.sval;
            // The orbital letter selects the ip index: p gives 1, d gives 2 and any other letter
            // 0.
            int l = (orb.equals("p") ? 1 : (orb.equals("d") ? 2 : 0));
            stk.nextToken();
            double its = stk.nval;
            stk.nextToken();
            double itp = stk.nval;
            stk.nextToken();
            double itd = stk.nval;
            stk.nextToken();
            double to = stk.nval;
            stk.nextToken();
            double l0 = stk.nval;
            // Several records for one element fill different ip entries, while nvalence keeps the
            // value from the last record read.
            library.get(elnum).nvalence = nval;
            library.get(elnum).ip[l] = its;
        }
        initialized = true;
    }

    /**
     * The input, already lower-cased, comes back with only its first character upper-cased, e.g.
     * "br" gives "Br"; an empty string stays empty.
     */
    private String ucfirst(String s) {
        if (s.length() == 0)
            return "";
        else if (s.length() == 1)
            return s.toUpperCase(Locale.ROOT);
        else
            return Character.toString(s.charAt(0)).toUpperCase(Locale.ROOT) + s.substring(1);
    }
}
