/*
 * Holds a Context and an Intent so a later run() starts that activity; when context is not an
 * Activity, Android requires the intent to carry FLAG_ACTIVITY_NEW_TASK.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity when run, so the start can wait until an interstitial ad is done.
 */
public class IntentRunnable implements Runnable {

    private final Context context;
    private final Intent intent;

    public IntentRunnable(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
