/*
 * Keeps one ServiceController per service class in running, created lazily by controller(), so
 * every bind and every later start reaches the same service instance. The constructor creates
 * AudioService and AudioCacheService and registers each one's onBind result for its bind actions
 * with the shadow application. run() alternates idling the main looper with draining the shadow's
 * queue of started services. await() repeats run() with short sleeps, and open() builds the next
 * started activity and then calls run(). audio() and cache() depend on the constructor having
 * created both services.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The small "system" the screens need under Robolectric, which neither runs started services nor
 * connects bound ones: the screens' binds reach one running AudioService and AudioCacheService,
 * and run() runs every service started meanwhile, as the system would.
 */
final class StartedServices {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per class mirrors the system's single running instance of each service.
     */
    private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    /**
     * This counter is shared by all non-IntentService starts, so the first such start gets id 1
     * and each later one the next number.
     */
    private int startId;

    StartedServices() {
        bind(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
        bind(AudioCacheService.class, AudioCacheService.ACTION_START_SERVICE);
    }

    private void bind(Class<? extends Service> cls, String... actions) {
        // The intent given here is used only if no controller exists yet for the class.
        Service service = controller(cls, new Intent(app, cls)).get();
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, cls);
            // The binder from onBind is registered for this action and component, so a screen
            // binding with it connects to the already-created service.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private ServiceController<?> controller(Class cls, Intent intent) {
        ServiceController<?> controller = running.get(cls);
        if (controller == null) {
            // create() runs onCreate only on the first request for a class; later requests return
            // the stored controller.
            controller = Robolectric.buildService(cls, intent).create();
            running.put(cls, controller);
        }
        return controller;
    }

    AudioService audio() {
        // This works only because the constructor created the controller; otherwise get on the map
        // yields null.
        return (AudioService) running.get(AudioService.class).get();
    }

    AudioCacheService cache() {
        return (AudioCacheService) running.get(AudioCacheService.class).get();
    }

    /** Runs posted work and every service started meanwhile until none is left. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void run() {
        // Idling first lets work posted earlier make its startService calls before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class cls = Class.forName(next.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(cls)) {
                    // Each start gets a fresh IntentService that handles the intent synchronously
                    // and is destroyed. Other services reuse their controller and receive the next
                    // startId.
                    Robolectric.buildIntentService(cls, next).create().handleIntent().destroy();
                } else {
                    controller(cls, next).withIntent(next).startCommand(0, ++startId);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Idling after each start picks up anything the service posted, including further
            // starts, so the loop ends only when no start is left.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs services until done holds, giving work on other threads (downloads) time. */
    boolean await(BooleanSupplier done) throws InterruptedException {
        // This polls at most 2000 rounds of 5 ms plus run() time, and the final check tells the
        // caller whether done was reached.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            run();
        }
        return done.getAsBoolean();
    }

    /** Builds and shows the activity that from started last, and runs what it starts. */
    Activity open(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() passes the recorded intent to the activity, so it sees the extras its caller
            // put there, then takes it to the resumed state.
            Activity activity = Robolectric.buildActivity(cls, next).setup().get();
            // Running afterwards lets services started or bound during setup act before the caller
            // reads the screen.
            run();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
