package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.os.AsyncTask;

/**
 * Base of the tasks that look up information about one track off the UI thread. The screens keep
 * the running task under this type only to cancel it; a cancelled task reports nothing.
 */
public abstract class AudioLoadTask<Params> extends AsyncTask<Params, Void, Object> {
}
