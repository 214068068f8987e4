package net.melvifen.ringtonetitanic123;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours and styles from a theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** @return the colour that a theme attribute holds */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** @return the resource that a theme attribute points to, or 0 when it is unset */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /** @return a context that uses the given theme */
    public static Context obtainStyledTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** @return the theme's main text colour, the colour of active controls */
    public static int getPrimaryColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** @return the theme's secondary text colour, the colour of inactive controls, or the fallback */
    public static int getSecondaryColor(Context themed, int fallback) {
        TypedArray values = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
