package com.mivorio.dev710560.app882923;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and theme references out of the current theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour that the theme attribute holds, or 0 when it holds none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The resource id that the theme attribute refers to, or 0 when it is missing. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the context's theme. */
    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of the context's theme, or defaultColor when it has none. */
    public static int getSecondaryTextColor(Context context, int defaultColor) {
        TypedArray values = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        try {
            return values.getColor(0, defaultColor);
        } finally {
            values.recycle();
        }
    }
}
