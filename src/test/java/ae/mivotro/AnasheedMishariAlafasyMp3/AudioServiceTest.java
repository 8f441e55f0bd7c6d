/*
 * Exercises AudioService by handing intents straight to onStartCommand and logging every local
 * broadcast it sends as one short string, so each assertion compares an ordered list of events.
 * setUp registers one receiver for the service's broadcasts and the ringtone broadcast, then binds
 * the service to reach its instance. send() clears the log, delivers one command and drains the
 * main looper. The tests cover play, pause, resume with seek, next and stop; end-of-track handling
 * under repeat modes; cached versus streamed remote sources; load failures; switching to a
 * playlist its manager must load first; and setting a ringtone.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import static ae.mivotro.AnasheedMishariAlafasyMp3.AudioService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives AudioService through its intents as the screens do, bound through ServiceBinder. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared between the receiver and send(); entries look like "TRACK_CHANGED 0" or
     * "STATE_CHANGED Playing nasheed_62_1.wav".
     */
    private final List<String> received = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // Every data source reports a 1000 ms duration and prepares with no delay, so a track ends
        // after one simulated second of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        for (String action : new String[] {BROADCAST_STATE_CHANGED, BROADCAST_POSITION_CHANGED, BROADCAST_TRACK_CHANGED, BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // A filter must hold every category an intent carries, so adding the default one lets
        // broadcasts that include it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the last dot, so an action ending in ".STATE_CHANGED"
                // is logged as "STATE_CHANGED".
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                AudioItem item = intent.getParcelableExtra(EXTRA_CURRENT_ITEM);
                // State and item uri are added only when the broadcast carries an item; index,
                // seek position and error message follow only when present, so a bare track change
                // logs as "TRACK_CHANGED 0".
                received.add(action + (item != null ? " " + intent.getStringExtra(EXTRA_STATE) + " " + item.uri : "")
                        + (intent.hasExtra(EXTRA_TRACK_INDEX) ? " " + intent.getIntExtra(EXTRA_TRACK_INDEX, -1) : "")
                        + (intent.hasExtra(EXTRA_SEEK_POSITION) ? " " + intent.getIntExtra(EXTRA_SEEK_POSITION, -1) : "")
                        + (intent.hasExtra(EXTRA_ERROR_MESSAGE) ? " " + intent.getStringExtra(EXTRA_ERROR_MESSAGE) : ""));
            }
        }, filter);
        // Going through onBind and the binder's reference yields the service instance the screens
        // reach, not a second one.
        ServiceBinder<?> binder = (ServiceBinder<?>) Robolectric.buildService(AudioService.class).create().get().onBind(null);
        service = (AudioService) binder.serviceReference.get();
        // Matches the EXTRA_PLAYER_TYPE that play() sends.
        service.playerType = 2;
    }

    /**
     * Looks up the four "<family>_track_*" arrays by name; getIdentifier gives 0 for a name that
     * is not found.
     */
    private Playlist playlist(String family, String id) {
        int[] arrays = new int[4];
        String[] names = {"files", "titles", "descriptions", "types"};
        for (int i = 0; i < 4; i++) {
            arrays[i] = app.getResources().getIdentifier(family + "_track_" + names[i], "array", app.getPackageName());
        }
        return new Playlist.PlaylistBuilder(family + "/" + id, "Anasheed").fromResources(app, arrays[0], arrays[1], arrays[2], arrays[3]).build();
    }

    private Playlist single(String uri, String type) {
        // One track and no descriptions; the type decides how the item is played, as the "remote"
        // and "file" cases below show.
        return new Playlist.PlaylistBuilder("Podcast32762/single", "One").addTracks(new String[] {uri}, new String[] {"One"}, null, new String[] {type}).build();
    }

    private static Intent play(int index) {
        return new Intent(ACTION_PLAY).putExtra(EXTRA_TRACK_INDEX, index).putExtra(EXTRA_PLAYER_TYPE, 2);
    }

    private String send(Intent intent) {
        received.clear();
        service.onStartCommand(intent, 0, 1);
        // Local broadcasts are posted to the main thread, so the looper must be drained before the
        // log is read.
        shadowOf(Looper.getMainLooper()).idle();
        return received.toString();
    }

    @Test
    public void playsPausesResumesSkipsAndStopsAssetTracks() {
        service.setPlaylist(playlist("Podcast32762", "podcast_playlist_2"));
        assertEquals("[TRACK_CHANGED 0, STATE_CHANGED Preparing nasheed_62_1.wav, STATE_CHANGED Playing nasheed_62_1.wav, POSITION_CHANGED 0]",
                send(play(0)));
        assertTrue(service.isPlayingLocalFile() && service.getDuration() == 1000 && "Nasheed 1".equals(service.getCurrentTitle()));
        // The notification's tap target opens the Podcast32762 list screen of the playing playlist
        // and is flagged as coming from the notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(app.getPackageName() + ".Podcast32762", screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        assertEquals("[STATE_CHANGED Paused nasheed_62_1.wav, POSITION_CHANGED 0]", send(new Intent(service.getPauseAction())));
        // Resuming with EXTRA_SEEK_TO reports the new position at once: 300, not the 0 it paused
        // at.
        assertEquals("[STATE_CHANGED Playing nasheed_62_1.wav, POSITION_CHANGED 300]", send(play(0).putExtra(EXTRA_SEEK_TO, 300)));
        assertEquals("[TRACK_CHANGED 1, STATE_CHANGED Preparing nasheed_62_2.wav, STATE_CHANGED Playing nasheed_62_2.wav, POSITION_CHANGED 0]",
                send(new Intent(service.getNextAction())));
        assertEquals("[STATE_CHANGED Stopped nasheed_62_2.wav]", send(new Intent(service.getStopAction())));
        // Once stopped, the position reads -1 and the title falls back to the no_track string.
        assertTrue(service.isStopped() && !service.isActive() && service.getCurrentPosition() == -1);
        assertEquals(app.getString(R.string.no_track), service.getCurrentTitle());
    }

    @Test
    public void endOfTrackFollowsRepeatModeAndSeekToIsHonoured() {
        service.setPlaylist(playlist("Podcast32762", "podcast_playlist_2"));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Track 1 is the last of two; starting 500 ms into its 1000 leaves 500 ms, so idling 600
        // ms runs it past its end.
        send(play(1).putExtra(EXTRA_SEEK_TO, 500));
        assertEquals(500, service.getCurrentPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Under ALL_TRACKS the end of the last track wraps to index 0 and playback goes on.
        assertTrue(received.contains("TRACK_CHANGED 0") && service.isPlaying() && service.currentTrackIndex == 0);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(new Intent(service.getNextAction()));
        // Next moves from index 0 to track 1; with repeat OFF its end after 1000 ms has nothing to
        // follow, so 1100 ms of idle ends in Stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(received.contains("STATE_CHANGED Stopped nasheed_62_2.wav") && service.isStopped());
    }

    @Test
    public void playsTheCachedCopyElseStreamsAndReportsErrors() throws Exception {
        String url = "http://127.0.0.1/a.mp3";
        service.setPlaylist(single(url, "remote"));
        send(play(0));
        // The first play of an uncached remote URL streams.
        assertTrue(service.isPlaying() && service.isStreaming());
        AudioCacheMap cache = new AudioCacheMap(8, null);
        cache.setPath(url, File.createTempFile("cached", ".mp3").getPath());
        cache.setDownloaded(url, true);
        // With the URL marked downloaded and given a path under this registry key, the next play
        // uses that local file instead of streaming.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        send(play(0));
        // Cleared at once because the registry is static and would carry into later tests.
        AudioCacheService.registerCache("audio_cache.dat", null);
        assertTrue(service.isPlaying() && !service.isStreaming() && service.isPlayingLocalFile());

        service.setPlaylist(single("/missing.mp3", "file"));
        // Makes setting this path as data source throw, which the service reports as an ERROR
        // naming the track title, leaving itself stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/missing.mp3"), new IOException("missing"));
        assertEquals("[TRACK_CHANGED 0, STATE_CHANGED Preparing /missing.mp3, ERROR Unable to play One]", send(play(0)));
        assertTrue(service.isStopped());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThroughItsManager() throws Exception {
        service.setPlaylist(playlist("Podcast32762", "podcast_playlist_2"));
        Playlist saved = playlist("Podcast32765", "podcast_playlist_4");
        new Playlist.PlaylistStore(saved).save(app, "Podcast32765_playlist.json");
        Intent load = Podcast32765_PlaylistManager.createLoadIntent(app, "Podcast32765_playlist.json");
        // The playlist id differs from the one set, so the service stops and fires the load
        // PendingIntent instead of playing.
        send(play(1).putExtra(EXTRA_PLAYLIST_ID, saved.id).putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0, load, 0)));
        // The service the PendingIntent started is only recorded; the test runs it by hand below.
        Intent started = shadowOf(app).getNextStartedService();
        assertTrue(service.isStopped() && load.filterEquals(started));

        // Running the manager loads the saved file, after which the service plays index 1 of that
        // playlist, nasheed_65_2.wav.
        Robolectric.buildIntentService(Podcast32765_PlaylistManager.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(saved.isSamePlaylist(service.getPlaylist()) && service.isPlaying());
        assertEquals("nasheed_65_2.wav", service.getCurrentItem().uri);
    }

    @Test
    public void setRingtoneServiceMakesAnAssetTheDefaultRingtone() throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, playlist("Podcast32762", "p").getItem(0))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Podcast32762")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // The ringtone broadcast carries no item, so only its action name is logged.
        assertEquals("[RINGTONE_SET]", received.toString());
        Uri ringtone = Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        InputStream copy = app.getContentResolver().openInputStream(ringtone);
        // Compares available() of the asset and the copy as a check that the whole content was
        // copied.
        assertEquals(app.getAssets().open("Podcast32762/nasheed_62_1.wav").available(), copy.available());
        copy.close();
    }
}
