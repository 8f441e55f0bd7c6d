/*
 * Each test starts a fresh AudioCacheService in setUp and serves two fixed byte tracks and an HTML
 * page from an HttpServer on a free port. Every cache and downloader broadcast is recorded in a
 * list that the helpers search. The server sends half of each body, then waits on gate, so a test
 * can hold a download mid-way to cancel it or switch caches. runServices and await stand in for
 * the system's scheduling: they pump the main looper and start queued services until a condition
 * holds.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import ae.mivotro.AnasheedMishariAlafasyMp3.CacheItem.CacheState;

/**
 * Drives AudioCacheService as the screens do, bound through its ServiceBinder, and runs every
 * service it starts as the system would; the audio comes from a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the app's action and extra names, as the helpers below rebuild them.
     */
    private static final String P = "ae.mivotro.AnasheedMishariAlafasyMp3.";
    /**
     * Cache file names: CACHE is switched to, LEGACY is merged into it, and OTHER is switched to
     * mid-download.
     */
    private static final String CACHE = "audio_cache.dat";
    private static final String LEGACY = "Podcast32762_cache.dat";
    private static final String OTHER = "other_cache.dat";

    /**
     * Contents depend on size, so the two tracks differ in bytes as well as length, and a wrong
     * file fails assertArrayEquals.
     */
    private final byte[] track1 = audio(70000);
    private final byte[] track2 = audio(90000);
    /**
     * Server threads read it while tests replace it, hence volatile; a count of 0 lets every
     * response run straight through.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private HttpServer server;
    private String base;
    private Application app;
    /**
     * Controllers by service class, so a repeated start reaches the same instance, as on a device;
     * tearDown destroys them.
     */
    private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    private int startId;
    /**
     * Filled as LocalBroadcastManager delivers on the main looper, which the helpers idle.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;

    private static byte[] audio(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31 + size);
        }
        return data;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = path.equals("/audio/track1.mp3") ? track1
                : path.equals("/audio/track2.mp3") ? track2
                : path.equals("/page.html") ? "<html></html>".getBytes() : null;
        // Unknown paths get 404 with length -1, which HttpServer sends with no body.
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // The HTML page is labelled text/html, so a client checking the type can refuse it as
        // audio.
        exchange.getResponseHeaders().set("Content-Type",
                path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        // Half the body is flushed first, so the client sees progress before the handler blocks on
        // gate.
        out.write(body, 0, body.length / 2);
        out.flush();
        try {
            gate.await();
            out.write(body, body.length / 2, body.length - body.length / 2);
        } catch (InterruptedException | IOException ex) {
            // the client went away
        }
        exchange.close();
    }

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 takes any free loopback port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        // Listens to the downloader's progress and six cache actions; CATEGORY_DEFAULT must be in
        // the filter for intents carrying it to match.
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "STATUS_CHANGE", "ERROR", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startCacheService();
    }

    @After
    public void tearDown() {
        // Opening gate first frees any handler thread still blocked in serve, since stop(0) does
        // not wait for exchanges.
        gate.countDown();
        server.stop(0);
        for (ServiceController<?> controller : running.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The registry of loaded caches is static: it lives as long as the process.
        AudioCacheService.registerCache(CACHE, null);
        // Clearing each name the tests use keeps one test's loaded caches from reaching the next.
        AudioCacheService.registerCache(LEGACY, null);
        AudioCacheService.registerCache(OTHER, null);
    }

    /**
     * Starts the service as a screen does, then binds to get the instance; the field holds the
     * strong reference that the binder's WeakReference lacks.
     */
    private void startCacheService() {
        Intent start = new Intent(AudioCacheService.ACTION_START_SERVICE, null, app,
                AudioCacheService.class);
        cacheController = Robolectric.buildService(AudioCacheService.class, start).create()
                .startCommand(0, ++startId);
        running.put(AudioCacheService.class, cacheController);
        ServiceBinder<?> binder = (ServiceBinder<?>) cacheController.get().onBind(start);
        cache = (AudioCacheService) binder.serviceReference.get();
    }

    /** Runs posted work and every service started meanwhile, as the system would. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void runServices() throws ClassNotFoundException {
        // getNextStartedService removes each intent it returns, so every start runs once.
        // IntentServices run their handler synchronously and are destroyed, while other services
        // reuse their controller and keep state across commands. The looper is idled after each
        // start, as services post work and may start further services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            Class cls = Class.forName(next.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService(cls, next).create().handleIntent().destroy();
            } else {
                ServiceController controller = running.get(cls);
                if (controller == null) {
                    controller = Robolectric.buildService(cls, next).create();
                    running.put(cls, controller);
                }
                controller.withIntent(next).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        // Polls up to 2000 times, 5 ms apart, so about 10 s plus service time; sleeping lets
        // download and server threads move, and the final assertTrue fails the test on timeout.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            runServices();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * First broadcast with the full action name and the given FROM_URI extra, or null.
     */
    private Intent received(String action, String uri) {
        for (Intent intent : broadcasts) {
            if ((P + action).equals(intent.getAction())
                    && uri.equals(intent.getStringExtra(P + "extra.FROM_URI"))) {
                return intent;
            }
        }
        return null;
    }

    /**
     * STATUS_CHANGE broadcasts for uri, identified by the FILE extra, as CacheState values in
     * delivery order.
     */
    private List<CacheState> statuses(String uri) {
        List<CacheState> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (uri.equals(intent.getStringExtra(P + "extra.FILE"))
                    && intent.getAction().endsWith("STATUS_CHANGE")) {
                statuses.add(CacheState.valueOf(intent.getStringExtra(P + "extra.STATUS")));
            }
        }
        return statuses;
    }

    @Test
    public void downloadedTrackIsKeptAnsweredForAndDeleted() throws Exception {
        String uri = base + "/audio/track1.mp3";
        cache.switchCache(CACHE);
        assertTrue(cache.downloadFile(uri, false));
        await(() -> cache.getItemStatus(uri) == CacheState.DOWNLOADED);
        // The exact sequence is asserted, so an extra or repeated state fails the test.
        assertEquals(Arrays.asList(CacheState.QUEUED, CacheState.DOWNLOADING,
                CacheState.DOWNLOADED), statuses(uri));
        assertNotNull(received("AudioCache.broadcast.DOWNLOADED", uri));
        String path = cache.getItemPath(uri);
        assertArrayEquals(track1, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A second request finds the file and neither downloads nor stays in the foreground.
        assertTrue(cache.downloadFile(uri, false));
        // Only the looper is idled, not runServices, so the answer must come without starting a
        // service, as the following asserts check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, received("AudioCache.broadcast.ALREADY_IN_CACHE", uri)
                .getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());

        assertTrue(cache.deleteItem(uri));
        // Deletion finishes asynchronously; the DELETED broadcast marks its end.
        await(() -> received("AudioCache.broadcast.DELETED", uri) != null);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void positionSurvivesSaveAndReloadAndTheScreenCacheIsMergedOnce() throws Exception {
        String uri1 = base + "/audio/track1.mp3";
        String uri2 = base + "/audio/track2.mp3";
        AudioCacheMap old = new AudioCacheMap(8, null);
        // The legacy file holds uri1 at index 777, the value later read through the merged cache.
        old.setIndexAndStatus(uri1, 777, CacheState.STOPPED);
        AudioCacheSaver.writeFile(app, LEGACY, old);

        // a track paused before the first cache file is chosen
        String uri0 = base + "/audio/early.mp3";
        // Set before any switchCache, this entry must survive the switch, the merge and the
        // reload, as the last assertion shows.
        cache.setItemIndexAndStatus(uri0, 55, CacheState.PAUSED);
        cache.switchCache(CACHE);
        cache.mergeCacheFile(LEGACY);
        // The merge is seen as complete once the legacy file has disappeared.
        await(() -> !app.getFileStreamPath(LEGACY).exists());
        assertEquals(777, cache.getItemIndex(uri1));
        // an episode pausing its track while the save of its playing state is under way
        cache.setItemStatus(uri2, CacheState.PLAYING);
        AudioCacheService.saveCacheIfChanged(app, cache);
        // Taking the saver's intent here removes it from the queue, so the save of the PLAYING
        // state runs now, on the test thread, and runServices will not run it again.
        Intent save = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // Both Robolectric's clock and the real clock are moved on, so the changes below come
        // after that save by either clock.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        Thread.sleep(5);
        cache.setItemIndex(uri2, 4321);
        cache.setItemStatus(uri2, CacheState.PAUSED);
        await(() -> broadcasts.stream().anyMatch(b -> b.getAction().endsWith("Cache.broadcast.SAVED")));
        // A second save must still find the paused state changed and write it.
        AudioCacheService.saveCacheIfChanged(app, cache);
        runServices();

        // a new process
        cacheController.destroy();
        runServices();
        running.clear();
        AudioCacheService.registerCache(CACHE, null);
        startCacheService();
        cache.switchCache(CACHE);
        runServices();
        cache.mergeCacheFile(LEGACY);
        // The legacy file is gone, so merging it again starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(777, cache.getItemIndex(uri1));
        assertEquals(4321, cache.getItemIndex(uri2));
        assertEquals(CacheState.PAUSED, cache.getItemStatus(uri2));
        assertEquals(55, cache.getItemIndex(uri0));
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception {
        String uri = base + "/audio/track1.mp3";
        // A closed gate stalls the response halfway, so the download is still running at the
        // switch.
        gate = new CountDownLatch(1);
        cache.switchCache(CACHE);
        cache.downloadFile(uri, false);
        await(() -> received("FileDownloader.broadcast.PROGRESS", uri) != null);
        cache.switchCache(OTHER);
        gate.countDown();
        await(() -> received("AudioCache.broadcast.DOWNLOADED", uri) != null);
        // The finished download is recorded in CACHE, the cache it started in, and not in OTHER,
        // which is now current.
        assertFalse(cache.hasItem(uri));
        AudioCacheMap saved = AudioCacheLoader.readFile(app, CACHE);
        assertTrue(saved.isDownloaded(uri));
        assertArrayEquals(track1, Files.readAllBytes(new File(saved.getPath(uri)).toPath()));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlOrMissingAnswerEndsInErrorWithoutFile() throws Exception {
        String html = base + "/page.html";
        String missing = base + "/audio/missing.mp3";
        cache.switchCache(CACHE);
        cache.downloadFile(html, false);
        cache.downloadFile(missing, false);
        // The HTML answer and the 404 must both end in ERROR.
        await(() -> cache.getItemStatus(html) == CacheState.ERROR
                && cache.getItemStatus(missing) == CacheState.ERROR);
        for (String uri : new String[] {html, missing}) {
            assertFalse(cache.isCached(uri));
            assertFalse(new File(cache.getItemPath(uri)).exists());
            // Neither the final file nor its ".part" companion may be left behind.
            assertFalse(new File(cache.getItemPath(uri) + ".part").exists());
            assertTrue(received("AudioCache.broadcast.ERROR", uri)
                    .getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
        }
    }

    @Test
    public void cancelDuringDownloadEndsCancelledWithoutFile() throws Exception {
        String uri = base + "/audio/track2.mp3";
        // Stalls the body halfway so the cancel lands mid-download.
        gate = new CountDownLatch(1);
        cache.switchCache(CACHE);
        cache.downloadFile(uri, false);
        await(() -> received("FileDownloader.broadcast.PROGRESS", uri) != null);
        cache.cancelDownload(uri);
        // Delivers the cancel to any service it starts before the gate opens and the rest of the
        // body arrives.
        runServices();
        gate.countDown();
        await(() -> cache.getItemStatus(uri) == CacheState.CANCELLED);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getItemPath(uri)).exists());
        assertFalse(new File(cache.getItemPath(uri) + ".part").exists());
    }
}
