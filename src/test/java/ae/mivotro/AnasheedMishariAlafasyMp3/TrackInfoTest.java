/*
 * Two Robolectric tests that collect callbacks in the shared list heard. The first starts a
 * loopback HttpServer whose status code and body come from fields that fetch() sets before each
 * MetadataTask run. fetch() then idles the main looper until the listener reports and returns a
 * copy of what it heard. The second builds a PlaylistAdapter over a two-track playlist and a fixed
 * cache answer, then checks each row's title and status text and that tap and long press call the
 * given callbacks with the row position.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The list rows and what they dispatch, and the stream stats read from a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * These are volatile because the server's handler thread reads values that fetch() writes on
     * the test thread.
     */
    private volatile int code;
    private volatile String page;
    private final List<Object> heard = new ArrayList<>();

    @Test
    public void metadataTaskReadsTheStatsPageAndReportsFailures() throws Exception {
        // Port 0 lets the system choose a free loopback port, read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The test expects MetadataTask to turn the stream uri ".../;stream.mp3" into a request
        // for /7.html on the same host and port; any other path gets the server's own 404.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        try {
            ListenerStats stats = (ListenerStats) fetch(uri, 200,
                    "<html><body>3,1,9,100,5,128,Artist - Song, live</body></html>").get(0);
            assertEquals("3 1 9 100 5 128 Artist - Song, live", stats.currentListeners + " " + stats.status + " "
                    + stats.peakListeners + " " + stats.maxListeners + " " + stats.uniqueListeners + " "
                    + stats.bitrate + " " + stats.getStreamTitle());
            List<Object> refused = fetch(uri, 404, "gone");
            // A 404 is expected to produce onError with -3 followed by the shared
            // ListenerStats.empty() result, both delivered before fetch() stops waiting.
            assertEquals(uri + " -3", refused.get(0));
            assertSame(ListenerStats.empty(), refused.get(1));
            // A 200 page without the comma-separated fields is expected to report -1.
            assertEquals(uri + " -1", fetch(uri, 200, "<html><body>Not a stats page</body></html>").get(0));
        } finally {
            server.stop(0);
        }
    }

    private List<Object> fetch(String uri, int code, String page) throws Exception {
        this.code = code;
        this.page = page;
        heard.clear();
        new MetadataTask(new MetadataTask.TrackListener() {
            @Override
            public void onTrackResult(ListenerStats stats) {
                // Results must be delivered on the main looper, not on the task's background
                // thread.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                heard.add(stats);
            }

            @Override
            public void onError(String failed, int error) {
                heard.add(failed + " " + error);
            }
        }).execute(uri);
        // This waits at most 1000 rounds of 5 ms, idling the main looper each time so results
        // posted from the background thread are delivered.
        for (int i = 0; i < 1000 && heard.isEmpty(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // It returns a copy, so the next fetch clearing heard does not change an earlier result.
        return new ArrayList<>(heard);
    }

    @Test
    public void adapterShowsTitleAndStatusAndDispatchesTapAndLongPress() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The builder takes four parallel arrays with one entry per track, in the same order.
        Playlist playlist = new Playlist.PlaylistBuilder("32762", "List").addTracks(
                new String[]{"a.mp3", "http://127.0.0.1/b.mp3"}, new String[]{"First", "Second"},
                new String[]{"", ""}, new String[]{"asset", "remote"}).build();
        playlist.setCurrentIndex(0);
        // Index 0 is the current track and is playing, so row 0 is expected to show Playing rather
        // than a cache state.
        playlist.state = AudioService.PlaybackState.Playing;
        // The fixed cache reports b.mp3 as downloaded and every other key as NONE, and gives -1 as
        // the index of every key.
        AudioCacheApi cache = new AudioCacheApi() {
            @Override
            public int getItemIndex(String key) {
                return -1;
            }

            @Override
            public CacheItem.CacheState getItemStatus(String key) {
                return key.endsWith("b.mp3") ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.NONE;
            }
        };
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, position -> heard.add("tap " + position),
                (menu, position) -> heard.add("menu " + position), playlist, cache,
                R.layout.podcast_list_row_podcast32762));
        activity.setContentView(list);
        // Idling lets the RecyclerView lay out its rows, so getChildAt finds them.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("First Playing|Second Downloaded", row(list, 0) + "|" + row(list, 1));
        list.getChildAt(1).performClick();
        list.getChildAt(1).performLongClick();
        // One tap and one long press on row 1 must give exactly these two entries, in this order.
        assertEquals("[tap 1, menu 1]", heard.toString());
    }

    private static String row(RecyclerView list, int index) {
        View row = list.getChildAt(index);
        return ((TextView) row.findViewById(R.id.row_title)).getText() + " "
                + ((TextView) row.findViewById(R.id.row_status)).getText();
    }
}
