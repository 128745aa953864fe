/*
 * Stand-in for the ad service's banner view (not served here). It serves no ad: the banner stays
 * an empty view (a frame with nothing in it).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    /**
     * The adSize and adUnitId XML attributes go unread here; only FrameLayout sees attrs.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    public void pause() {
    }

    public void resume() {
    }
}
