/*
 * Abstract ContentProvider base holding a per-thread Boolean flag, null until set.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}
