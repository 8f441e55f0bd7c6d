package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which cannot be had here: no ad is ever shown. A content ad
 * leaves its layout empty, and an interstitial request runs its follow-up at once.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would fill the layout with a content ad; the layout stays empty. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would show an interstitial ad first; runs the follow-up at once. */
    public static void showInterstitial(Activity activity, Runnable then) {
        if (then != null) {
            then.run();
        }
    }

    /** Would reload the ads when a list screen comes back; nothing to reload. */
    public static void refresh() {
    }

    /** Would release the ads of a stopped screen; none are held. */
    public static void onActivityStopped(Activity activity) {
    }
}
