/*
 * Plain data that callers read and write through the public fields directly; a new item starts as
 * NONE, with an empty file name, not downloaded and index -1. Each CacheState keeps only a string
 * resource id and resolves it through the given Context when asked, so the label follows that
 * context's resources and locale.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.content.Context;

/**
 * One entry of the audio cache: where the audio of an item is stored, whether it is there, the
 * remembered playback position (ms, -1 = none) and the item's status.
 */
public class CacheItem {

    public enum CacheState {
        NONE(R.string.cache_state_none),
        READY(R.string.cache_state_ready),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        STREAMING(R.string.cache_state_streaming),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error);

        private final int labelRes;

        CacheState(int labelRes) {
            this.labelRes = labelRes;
        }

        /**
         * The status as shown to the user.
         */
        public String getLabel(Context context) {
            return context.getString(labelRes);
        }
    }

    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public boolean downloaded;
    public int index = -1;

    /**
     * Returns a new instance on every call, unlike ListenerStats.empty(), so changing one empty
     * item affects no other.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
