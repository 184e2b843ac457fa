// Stand-in for the ad service, which is not rebuilt here: it loads and shows no ad.
package com.mivorio.dev842139.app1022815;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
    private AdLoader() {
    }

    /** Would fill layout with an ad for the placement; the stand-in leaves it empty. */
    public static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement) {
    }
}
