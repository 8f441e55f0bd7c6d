/*
 * Static, stateless helpers; only getThemeTextColor allocates, and it recycles its
 * styled-attribute array before returning.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Toolbar theme colours in three steps: the theme an attribute names, that theme's text colour,
 * and the icon colour made from it.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The theme resource the current theme's attr names, or 0 when it names none. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true a chain of attribute references is followed, so resourceId is the
        // final theme; an attribute the theme lacks makes this false.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The primary text colour of the context's theme with the theme themeRes laid over it. */
    public static int getThemeTextColor(Context context, int themeRes) {
        Context themed = new ContextThemeWrapper(context, themeRes);
        TypedArray array = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            // Black when the overlaid theme defines no primary text colour.
            return array.getColor(0, Color.BLACK);
        } finally {
            array.recycle();
        }
    }

    /** Icons take the text colour fully opaque, as text colours often carry some transparency. */
    public static int toIconColor(int textColor) {
        // Sets the alpha byte to 0xFF and keeps the RGB bits: 0x8A112233 becomes 0xFF112233.
        return textColor | 0xFF000000;
    }
}
