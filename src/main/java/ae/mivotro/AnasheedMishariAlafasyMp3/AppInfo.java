/*
 * Static lookups of page ids, page titles, the app name and the theme's accent colour, all read
 * from resources on every call. Nothing is cached, and the two launcher arrays must stay aligned
 * by position for an id to name the right title.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * The app's pages and looks: a page is a playlist the launcher lists, its id the position in
 * R.array.launcher_classes, its name the title at that position in R.array.launcher_titles.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** Page id of the list screen className, or -1 when the launcher does not list it. */
    public static int getActivityId(Context context, String className) {
        String[] classNames = context.getResources().getStringArray(R.array.launcher_classes);
        // This is a linear scan where the first match wins, so a class listed twice always maps to
        // its first position.
        for (int i = 0; i < classNames.length; i++) {
            if (classNames[i].equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /** Title of page id, or "" for an unknown id. */
    public static String getActivityName(Context context, int id) {
        String[] titles = context.getResources().getStringArray(R.array.launcher_titles);
        // The bounds check also covers the -1 from getActivityId, so an unlisted class yields ""
        // instead of an exception.
        return id >= 0 && id < titles.length ? titles[id] : "";
    }

    /** The app's name as plain text; the screen's accent colour does not change it. */
    public static String getAppName(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }

    /** The theme's accent colour, or -1 when the theme sets none. */
    public static int getAccentColor(Context context) {
        TypedArray array = context.obtainStyledAttributes(new int[] {android.support.v7.appcompat.R.attr.colorAccent});
        try {
            return array.getColor(0, -1);
        } finally {
            // Recycling in finally returns the TypedArray even when reading the colour throws.
            array.recycle();
        }
    }
}
