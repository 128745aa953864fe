/*
 * Fixes the reversing-spades setting at DISABLED and decides when a reversing move is expected:
 * never when disabled, always with ENABLED_WITH_2PL, and with ENABLED only when more than two
 * opponents remain.
 */
package com.quadaren.pan.misc;

import com.quadaren.pan.misc.preferences.custom.ReversingSpadesPreference;

public class PanTweaks
{
    public static final ReversingSpadesPreference.EReversingSpades ReversingSpades
            = ReversingSpadesPreference.EReversingSpades.DISABLED;

    public static boolean IsReversingMoveExpected(
            ReversingSpadesPreference.EReversingSpades reversingSpades,
            int remainingOpponentsCount)
    {
        // Example: ENABLED with exactly two opponents left gives false.
        return !(reversingSpades == ReversingSpadesPreference.EReversingSpades.DISABLED)
                && (reversingSpades == ReversingSpadesPreference.EReversingSpades.ENABLED_WITH_2PL
                || (reversingSpades == ReversingSpadesPreference.EReversingSpades.ENABLED
                        && remainingOpponentsCount > 2));
    }
}
