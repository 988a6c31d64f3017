/*
 * Adds nothing to the base listener, so only view movement applies, and long press does nothing
 * because changeHybridization stays false.
 */
package net.brivomex.android.moledit.listener;

import android.content.Context;

public class CalculateModeListener extends AbstractListener {
    public CalculateModeListener(Context context) {
        super(context);
    }

}
