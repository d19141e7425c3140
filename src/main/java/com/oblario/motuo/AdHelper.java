package com.oblario.motuo;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which this project can't include: it shows no ads. The screens
 * call it where the network's content ad would be loaded, and the ad container stays empty and
 * hidden.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /**
     * Where an ad would be loaded into the container (which may be null); it is hidden instead.
     */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Where loaded ads would be refreshed after the screen restarts; there are none.
     */
    public static void refresh() {
    }
}
