/*
 * Resolves the app's display label, either from its string resource in the current locale or
 * through the package manager when no resource id is given.
 */
package com.oblario.motuo;

import android.content.Context;

/**
 * The app's label, used in share texts when there is nothing better to name.
 */
public final class LabelHelper {
    private LabelHelper() {
    }

    /**
     * The string resource id of the app's label, or 0 when the label is not a resource.
     */
    public static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The label for an id from getLabelId; without an id, the label the package manager shows.
     */
    public static String getLabel(Context context, int labelId) {
        // Zero, as getLabelId returns for a literal label, falls through to the package manager.
        if (labelId > 0) {
            return context.getString(labelId);
        }
        return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }
}
