package net.brivomex.cubegen;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;

/**
 * Numbers in E notation end up as one value in dval, while nval keeps only the part before the
 * exponent.
 */
public class MOFileTokenizer extends StreamTokenizer
{
    //  stream tokenizer has no support for handling numbers like
    //  1.23456E-02 which are common in scientific notation;
    //  the combined value is stored in dval
    public double dval;
    private boolean pushed_back;
    private int saved_ttype;
    
    public MOFileTokenizer(Reader r)
    {
	super(r);
	wordChars('['  , ']');
	wordChars('_'  , '_');
	wordChars('*'  , '*');
	wordChars('+'  , '+');
    }

    public int nextToken() throws IOException	{
	
        // Restores the lookahead token's type before super re-delivers it.
        if (pushed_back)
        {
            pushed_back = false;
            ttype = saved_ttype;
        }
	int ret = super.nextToken();
        if (ttype==TT_NUMBER)
        {
            //  the following token may be an exponent word like E-02 or E+02
            dval = nval;
            int numberType = ttype;
            // One token of lookahead checks whether the number is followed by an exponent word,
            // and rejoins the two if so.
            super.nextToken();
            if (ttype == TT_WORD &&
                (sval.startsWith("e-")||sval.startsWith("E-")))
            {
                //reconnect numbers
                dval = Double.valueOf(Double.toString(dval)+sval).doubleValue();
            }
            else if (ttype == TT_WORD &&
                (sval.startsWith("e+")||sval.startsWith("E+")))
            {
                //reconnect numbers
                dval = Double.valueOf(Double.toString(dval)+sval).doubleValue();
            }
            else
            {
                // Any other token is pushed back and delivered by the next call.
                pushed_back = true;
                saved_ttype = ttype;
                super.pushBack();
            }
            ttype = numberType;
            
        }
	return ret;
    }

}
