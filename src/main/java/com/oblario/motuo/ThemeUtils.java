/*
 * Static helpers over the theme of a Context. Colours go through obtainStyledAttributes on a
 * one-entry attribute array, and resource ids go through Theme.resolveAttribute. getThemedContext
 * wraps a context so those lookups see another theme, and the primary and secondary helpers expect
 * such a wrapped context.
 */
package com.oblario.motuo;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and theme references from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour an attribute of the context's theme gives, or 0 when it gives none.
     */
    public static int getAttrColor(Context context, int attr) {
        // Passes 0 as the fallback, so a missing attribute and a fully transparent colour both
        // read as 0.
        return getAttrColor(context, attr, 0);
    }

    /**
     * The resource id an attribute of the context's theme refers to, or 0 when it is not set.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, attribute references are followed to the final value; a literal
        // colour there gives resourceId 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context seen through the given theme, e.g. the toolbar's.
     */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The primary text colour of a themed context.
     */
    public static int getPrimaryColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The secondary text colour of a themed context, or fallback when the theme has none.
     */
    public static int getSecondaryColor(Context themed, int fallback) {
        return getAttrColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getAttrColor(Context context, int attr, int fallback) {
        // The array holds one attribute, so index 0 in getColor is that attribute.
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        try {
            return array.getColor(0, fallback);
        } finally {
            // Recycled in finally, so the TypedArray is also returned when getColor throws for a
            // value that is not a colour.
            array.recycle();
        }
    }
}
