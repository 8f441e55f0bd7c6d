/*
 * Each run of loop calls tick and then reposts itself, forming one chain on a main-looper handler
 * that only removeCallbacks breaks, so tick always runs on the UI thread and may touch views.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop(); the screens use
 * it to blink the elapsed-time view while playback is paused.
 */
public class BlinkController {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking, or restarts the interval if already ticking. */
    public void start() {
        // Removing first keeps a single chain, since a second start() would otherwise double the
        // rate; the first tick comes one interval after start(), not at once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
