/*
 * Holds the service only weakly, so a binder kept by a client does not keep the service alive;
 * get() then returns null.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the app's local services (AudioService, AudioCacheService): clients in the same
 * process cast the IBinder they are given to this class and take the service from
 * serviceReference, which is cleared once the service is gone.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
