// Stand-in for the ad service's settings, which are not rebuilt here: only the placement a page names.
package com.mivorio.dev842139.app1022815;

public final class AdConfig {
    private AdConfig() {
    }

    /** Where on a page an ad goes. */
    public enum AdPlacement {
        CONTENT
    }
}
