// Stand-in for Google Mobile Ads, which is not served here: a plain view that never shows an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** There is no ad service, so nothing is loaded. */
    public void loadAd(AdRequest request) {
    }
}
