/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, stream, download, cancel and delete it. In onStart the activity binds to a playback
 * service and a cache service, keeps their references in fields, and drops both in onStop, so code
 * that uses them first checks for null or falls back to an intent that starts the service. Local
 * broadcasts from the playback service, the cache service and the file downloader reach three
 * inner receivers. These match each event against the displayed track's URI or index and then
 * update the status text, seek bar, progress bar and menus. The displayed episode is the index
 * currentTrack into playlist. showTrack sets that index and refreshes the views from the item, and
 * the menus and playback commands all resolve the episode through it.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import ae.mivotro.AnasheedMishariAlafasyMp3.AudioService.PlaybackState;
import ae.mivotro.AnasheedMishariAlafasyMp3.CacheItem.CacheState;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The overridden hooks near the top feed the base activity's toolbar, parent navigation and
 * analytics. Everything below them ties the episode screen to the audio service and the cache
 * service.
 */
public class Podcast32772_Episode extends AndromoActivity {

    /**
     * Set only while the cache connection is bound. It is null before onServiceConnected and after
     * onStop, so cache operations either check it or send an intent that starts the cache service.
     */
    private AudioCacheService audioCacheService;
    /**
     * Stays -1 until onCreate resolves it from the podcast list activity's class name. showTrack
     * later uses it to look up the podcast's display name.
     */
    int podcastId = -1;
    /**
     * Swatch colour from onToolbarSwatchReady, used as the background of the controls and header
     * layouts.
     */
    private int toolbarColor;
    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected (with a live service) and onStop or a
     * disconnect. audioBindPending stops onStart from issuing a second bind while one is
     * outstanding.
     */
    private boolean serviceBound;
    private boolean audioBindPending;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Shared with the playlist manager, and possibly replaced by the audio service's own instance
     * in onServiceConnected. For that reason comparisons with the service use isSamePlaylist, not
     * reference equality.
     */
    private Playlist playlist;
    /**
     * Index of the episode on screen, -1 when none. It is saved under the "Track" key. It is
     * separate from playlist.getCurrentIndex(), which is the playlist's own current (playing)
     * position.
     */
    private int currentTrack = -1;
    private boolean shareEnabled = false;
    /**
     * Reloaded from PodcastPreferences on every onStart. The play button and context item 15 pass
     * it to playTrack; item 14 always forces STREAM.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private AudioCacheServiceReceiver audioCacheReceiver;

    private boolean cacheServiceBound;
    /**
     * Same role as audioBindPending, but for the cache service bind.
     */
    private boolean cacheBindPending;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private ProgressBar downloadProgress;
    private TextView statusTextView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Read and flipped by the blinker runnable. Its value decides the visibility applied on the
     * next tick, so the current-time text alternates between shown and hidden.
     */
    private boolean statusBlinkOn;
    /**
     * These four items are captured in onCreateOptionsMenu and are null until the options menu
     * exists. Every place that changes their visibility checks them for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private static boolean downloadEnabled;
    /**
     * Created with the activity. It is used only to restore the status text some time after a
     * deletion broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Static, so one checker is shared by all instances of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Tint for the control icons and texts. It starts at 0xdfffffff and is replaced in
     * applyToolbarColor by the theme's icon colour or by the swatch title colour.
     */
    private int toolbarTint = 0xdfffffff;
    /**
     * Single listener instances, so updatePlayPauseButtons can swap the buttons view's click
     * action between play and pause without creating new objects.
     */
    private PlayClickListener playClick = new PlayClickListener();
    private PauseClickListener pauseClick = new PauseClickListener();

    /**
     * Reconciles this activity's playlist with the playback service's playlist once a bind started
     * by onStart or startAudioService completes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through serviceReference; if that reference is already
            // cleared, serviceBound stays false and nothing else is done.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            // Set only after a live service was obtained, so the checks on serviceBound in onStop
            // and startAudioService reflect a real connection.
            serviceBound = true;

            // Update the seek bar with information from the Audio Service
            updateSeekBar();

            if (playlist != null) {
                Playlist trackPlaylist = audioService.getPlaylist();
                if (trackPlaylist == null || trackPlaylist.size() == 0) {
                    // the AudioService has no active playlist, so we make sure the AudioService uses this activity's playlist
                    audioService.setPlaylist(playlist);
                    // The value 2 is the same player type that this activity sends in PLAYER_TYPE
                    // extras. The state receiver checks for it, so state events for this playlist
                    // pass its filter.
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(trackPlaylist)) {
                        // if this activity has a playlist with the same configuration as the Audio Service's,
                        // replace the activity's playlist with the Audio Service's
                        playlist = trackPlaylist;
                    } else if ((trackPlaylist.state == PlaybackState.Preparing) || (trackPlaylist.state == PlaybackState.Playing) || (trackPlaylist.state == PlaybackState.Paused)) {
                        // if this activity's playlist differs from the one in the AudioService, and the playlist in the AudioService is active,
                        // a different activity is already playing stuff, so we don't replace the configuration
                    } else {
                        // the AudioService has a playlist with different configuration, but that's not active
                        // so we replace the Audio Service's playlist with this activity's one:
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // reset the options menu
                supportInvalidateOptionsMenu();

                // Check if we can get rid of the "Buffering..." message
                if (audioService != null) {
                    // The buffering blink is stopped here only when three things hold: the shown
                    // track is the playlist's current one, the service is Paused, and the service
                    // is on the same item. Other states leave the blink to the state broadcasts
                    // and updateFromService.
                    if (playlist.getCurrentIndex() == currentTrack) {
                        if (audioService.state == PlaybackState.Paused) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                AudioItem audioServiceItem = audioService.getCurrentItem();
                                if (currentItem.isSameItem(audioServiceItem)) {
                                    stopStatusBlink();
                                }
                            }
                        }
                    }
                }

            }
            // Try to get the playlist from the AudioService
            else {
                Playlist trackPlaylist = audioService.getPlaylist();
                if (trackPlaylist != null && trackPlaylist.size() > 0) {
                    // If the AudioService has a playlist configured, and it's the same type as this activity uses, update this activity to show it
                    if (audioService.getPlayerType() == 2) {
                        // The service's playlist is adopted only if it was built for this
                        // activity: either its activityClassName equals this class name, or this
                        // name contains its classNameFragment. showTrack then displays the
                        // service's current index instead of any index from the intent.
                        String ac = getClass().getName();
                        if (ac.equals(trackPlaylist.activityClassName) || ac.contains(trackPlaylist.classNameFragment)) {
                            playlist = trackPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }

                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Android calls this when the service's process is lost, not on unbindService.
            // Clearing the reference makes isCurrentTrackPlaying and isPlaylistActive return false
            // until a new bind.
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * Unlike the audio connection, this one sets cacheServiceBound even when the reference yields
     * null, so onStop still unbinds it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // On every connect, the service switches to the shared cache file and merges this
                // podcast's own file into it. onStart repeats the same pair when the service is
                // already bound.
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast32772_cache.dat");
                if (playlist != null) {

                    AudioItem currentItem = playlist.getItem(currentTrack);
                    if (currentItem != null) {
                        updateCacheStatus(currentItem.uri);

                        // Unless this is the track the AudioService is currently on,
                        // update the seek bar to start at the position recorded in the cache:
                        boolean playlistIsSame = (audioService == null ? false : (playlist.isSamePlaylist(audioService.getPlaylist())));
                        // When the service is on this very track, updateSeekBar already shows its
                        // live position. Only otherwise is the last position stored in the cache
                        // for the URI restored onto the bar.
                        boolean trackIsSamePosition = (playlistIsSame && audioService.currentTrackIndex == currentTrack);
                        if (!trackIsSamePosition) {
                            restoreSeekProgress(currentItem.uri);
                        }
                    }

                    // Download, cancel and delete visibility depends on the cache service, so the
                    // menu is refreshed as soon as the service arrives.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the reference so every cache check falls back to its unbound behaviour, for
            // example getCacheStatus returning NONE.
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * The runnable flips the current-time view's visibility. startStatusBlink and stopStatusBlink
     * start and stop the controller, and the controller decides the timing.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32772_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activities for up navigation come from the activity_000_classes string array
        // resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish runs before the superclass back handling, so the activity is closing whatever
        // that handling does.
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids 11 to 19 are the items that onCreateContextMenu adds through addMenuItem. Any other
        // id goes to the superclass.
        switch (item.getItemId()) {
            case 11: {
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(currentTrack);
                if (audioItem == null) {
                    return true;
                }
                // Each download-and-play request gets a new id from IdGenerator. The id is used to
                // build the autoplay PendingIntent together with the playlist, the track index and
                // the title.
                int requestId = IdGenerator.nextId();
                PendingIntent autoPlayIntent = Podcast32772.createAutoplayIntent(Podcast32772_Episode.this, playlist, currentTrack, audioItem.title, requestId);
                // A bound cache service queues the download directly. Otherwise an explicit
                // DOWNLOAD intent starts the service, carrying the URI, the autoplay flag and the
                // PendingIntent as extras.
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(getCurrentUri(), false, true, autoPlayIntent);
                } else {
                    // start the cache service with a download request
                    Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", true);
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(intent);
                }
                getActivityTitleForAnalytics();
            }
            break;
            case 12: {
                // Same split as item 11, but with autoplay false and no PendingIntent, so the file
                // is only downloaded.
                if (audioCacheService != null) {
                    // add the download request to the queue of the running cache service
                    audioCacheService.downloadFile(getCurrentUri(), false);
                } else {
                    // if the Audio Cache service isn't running, start it with a "download" parameter
                    Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
            break;

            case 13: {
                // Cancelling needs the bound service. With no binding, the request is dropped
                // without feedback.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
            }
            break;

            case 14: {
                // Streams regardless of the preferred play mode, whereas item 15 uses the
                // preference.
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
            }
            break;

            case 15: {
                playTrack(playMode);
                getActivityTitleForAnalytics();
            }
            break;

            case 16: {
                // Pause is sent only when the service is on this track of an equal playlist.
                // pausePlayback repeats that check.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
            }
            break;

            case 17: {
                // STOP is sent only while the service holds a playlist equal to this one, so it
                // does not stop playback that another screen started with a different playlist.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
            }
            break;

            case 18: {
                if (isCurrentTrackPlaying()) {
                    // Rewind resets the service position and the cached index to 0, only when the
                    // service is on this track.
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getItem(currentTrack);
                        if (audioItem != null) {
                            audioCacheService.setItemIndex(audioItem.uri, 0);
                        }
                    }

                    // getSeekBar fills the seekBar field on first use, so after this check the
                    // direct field reads below see a non-null bar.
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
            }
            break;

            case 19: {
                // Deletes through the bound service when possible. Otherwise an explicit DELETE
                // intent starts the cache service with the URI as an extra.
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be obtained before onStart, which registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast32772_activity_title);

        // The music_controls stub is replaced by the episode_controls layout. setInflatedId(-1)
        // passes View.NO_ID, so the inflated root keeps its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once, given its click listener, and registered for the context
        // menu, so a long press opens the episode actions built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClick);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClick);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = (View) findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved through AppInfo from the podcast list activity's class name.
        if (podcastId == -1) {
            podcastId = AppInfo.getActivityId(this, "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32772");
        }

        // Only the track index survives recreation. onStart runs next, reloads the playlist from
        // the playlist manager while playlist is still null, and shows this index.
        if (savedInstanceState != null) {
            currentTrack = savedInstanceState.getInt("Track");
            if ((playlist != null) && (currentTrack != -1)) {
                showTrack(currentTrack);
            }
        }

        if ((playlist != null) && (currentTrack == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast32772_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        // The same ad load is repeated in onDelayedAdLoad when the base activity asks for it.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this activity is in front.
        super.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 means no swatch colour yet, so the tint comes from the theme's toolbar text colour.
        applyToolbarColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Items are added only with a bound cache service and a playlist. Without them, no items
        // are added and only the header title is set.
        if (audioCacheService != null) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(currentTrack);
                // Remote items that are not yet cached get the download, cancel, stream, pause and
                // stop choices. Cached, local or asset items take the else branch, which offers
                // play, pause and stop.
                if (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(getCurrentUri())) {
                    // Here we define which items are available in the podcast context menu
                    // Allow the user to download and start playing the file at the same time
                    if (downloadEnabled) {
                        if (isDownloadable(getCurrentUri())) {
                            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                            addMenuItem(menu, 12, R.string.audio_context_menu_download);
                        }
                    }
                    if (isQueuedOrDownloading(getCurrentUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream
                    if (!(getCacheStatus(getCurrentUri()) == CacheState.STREAMING) &&
                            !(getCacheStatus(getCurrentUri()) == CacheState.DOWNLOADING) &&
                            !(getCacheStatus(getCurrentUri()) == CacheState.DOWNLOADED) &&
                            !(getCacheStatus(getCurrentUri()) == CacheState.PLAYING) &&
                            !(getCacheStatus(getCurrentUri()) == CacheState.PAUSED)) {
                        // Streaming is offered only when the cache state is none of STREAMING,
                        // DOWNLOADING, DOWNLOADED, PLAYING and PAUSED, for example NONE, QUEUED,
                        // CANCELLED or ERROR.
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    // isCurrentTrackPlaying is false when audioService is null, so the && stops
                    // before audioService is dereferenced.
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }

                } else {
                    // With no audio service, isCurrentTrackPlaying returns false. The negation
                    // therefore short-circuits, and Play is added without touching audioService.
                    if (audioService == null) {
                        // Play is shown unless the service is actually playing this track, so a
                        // paused or stopped track offers Play again.
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    } else {
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }

                        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }

                        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                }
                // Rewind appears whenever the bar is past 0. Item 18 still acts only if the
                // service is on this track.
                if (seekBar != null) {
                    if (seekBar.getProgress() > 0) {
                        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                    }
                }
                // The two negations cancel out: Delete appears only when the current URI is
                // already in the cache.
                if (!audioCacheService.isCached(getCurrentUri()) == false) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Kept in fields so updateMenuItems and updateCurrentTrackMenu can change visibility
        // outside onPrepareOptionsMenu.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // When sharing is enabled, the share item is pinned to the action bar with a share icon.
        // Otherwise it is removed from the menu.
        if (shareEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent keeps getIntent in step, so a later onStart with no shown track reads the
            // new TRACK_INDEX.
            setIntent(intent);
            // The playlist manager's current playlist replaces ours only when it exists. A missing
            // TRACK_INDEX (-1) keeps the track already on screen.
            Playlist trackPlaylist = Podcast32772_PlaylistManager.getCurrentPlaylist();
            if (trackPlaylist != null) {
                playlist = trackPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.stop: {
                // Same guard as context item 17: STOP goes out only while the service holds an
                // equal playlist.
                if (isPlaylistActive()) {
                    intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            }

            case R.id.rewind: {
                // Rewinding acts only when the service is on this track of an equal playlist.
                // Otherwise the bar is left where it is.
                if (isCurrentTrackPlaying()) {
                    // Same as context item 18: the service, the cached index and the seek bar go
                    // to 0, only for the track being played.
                    audioService.seekTo(0);

                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getItem(currentTrack);
                        if (audioItem != null) {
                            audioCacheService.setItemIndex(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                break;
            }

            case R.id.delete: {
                // Same split as context item 19: a direct delete when bound, otherwise a DELETE
                // intent that starts the cache service.
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;
            }

            case R.id.download: {
                if (audioCacheService != null) {
                    // Add the download request to the queue of the running cache service
                    audioCacheService.downloadFile(getCurrentUri(), false);
                } else {
                    // If the Audio Cache service isn't running, start it with a "download" parameter
                    intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }

            case R.id.cancel_download: {
                // Without a bound cache service, the cancel request is dropped.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                break;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }

            // Jumps the screen to the playlist's current (playing) index. When there is no current
            // index, or no playlist, a long toast explains why instead.
            case R.id.goto_current_track: {
                int messageId = 0;
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        // This break leaves the switch directly, so the toast below is skipped
                        // after a successful jump.
                        break;
                    }
                    messageId = R.string.no_current_track;
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.share: {
                String message = "";
                String playbackUri = "";
                boolean hasAuthor;
                boolean hasSubtitle;
                boolean hasDate;
                // Without a playlist, the shared text falls back to the activity title.
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null) {
                        title = audioItem.title;
                        String author = audioItem.author;
                        String subtitle = audioItem.subtitle;
                        String date = audioItem.date;
                        hasAuthor = (author != null) && (author.length() > 0);
                        hasSubtitle = (subtitle != null) && (subtitle.length() > 0);
                        hasDate = (date != null) && (date.length() > 0);

                        // Worked example: title "Ep", author "A", subtitle "S" and a date that
                        // DateParser accepts give "Ep (A, S, <date>)". A date alone gives "Ep
                        // (<date>)". An unparseable date adds nothing, so an author with such a
                        // date gives "Ep (A)".
                        if (hasAuthor || hasSubtitle || hasDate) {
                            title += " (";
                            if (hasAuthor) {
                                title += author;
                                if (hasSubtitle) {
                                    title += ", " + subtitle;
                                }
                                if (hasDate) {
                                    Date dateValue = DateParser.parse(date);
                                    if (dateValue != null) {
                                        title += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), (DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                            } else if (hasSubtitle) {
                                title += subtitle;
                                if (hasDate) {
                                    Date dateValue = DateParser.parse(date);
                                    if (dateValue != null) {
                                        title += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), (DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                            } else if (hasDate) {
                                Date dateValue = DateParser.parse(date);
                                if (dateValue != null) {
                                    title += DateUtils.formatDateTime(this, dateValue.getTime(), (DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                }
                            }
                            title += ")";
                        }
                        // Chained assignment: title gains a trailing space and message takes that
                        // same value, then the item URI is appended. For example, "Ep (A) "
                        // followed by the URI.
                        message = title += " ";
                        playbackUri = audioItem.uri;
                        message += playbackUri;
                    }
                    // Whenever a playlist exists, title is replaced by message. If the item lookup
                    // failed, message is still empty, so the shared text wraps an empty string.
                    title = message;
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text goes through the listening_to format string with title as its argument,
                // and is offered to any app that handles ACTION_SEND for plain text.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);

                break;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // update "current track" item
        if (gotoCurrentTrackItem != null) {
            // Runs each time the options menu is prepared, including after every
            // supportInvalidateOptionsMenu call made from this class.
            if ((playlist != null) && (audioService != null)) {
                boolean isSamePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                int currentIndex = playlist.getCurrentIndex();
                // Visible only when three things hold: the service holds an equal playlist, that
                // playlist has a current index, and that index is not the one on screen. For
                // example, playing index 3 while showing 5 shows the item; showing 3 hides it.
                gotoCurrentTrackItem.setVisible((isSamePlaylist) && (currentIndex != -1) && (currentIndex != currentTrack));
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // update download menu items
        if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
            // Needs downloadEnabled, a bound cache service and a playlist. Otherwise all three
            // download items are hidden.
            String currentUri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(currentTrack);
            boolean isDownloadable = audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(currentUri);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && (isDownloadable(currentUri)));
            }
            if (cancelDownloadItem != null) {
                // Cancel counts both QUEUED and DOWNLOADING here, while updateMenuItems counts
                // only DOWNLOADING. Each menu rebuild applies this rule.
                cancelDownloadItem.setVisible(isDownloadable && (isQueuedOrDownloading(currentUri)));
            }
            if (deleteItem != null) {
                // Delete is offered only when the file is in the cache, independent of whether the
                // item is remote.
                deleteItem.setVisible(audioCacheService.isCached(getCurrentUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with the read in onCreate, which restores the index under the same key.
        outState.putInt("Track", currentTrack);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Restore the playlist from the playlist manager, if available
        if (playlist == null) {
            // After recreation, or on a first start, the playlist comes from the playlist manager.
            playlist = Podcast32772_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A restored or already shown index takes precedence over the intent's TRACK_INDEX.
            if (this.currentTrack != -1) {
                showTrack(this.currentTrack);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }
        // Read on each start, so a change made on the preferences screen applies on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind audio service
        if (!serviceBound && !audioBindPending) {
            // Launch and bind the audio service
            audioBindPending = true;
            // The pending flag is set first, so a repeated onStart does not issue a second bind
            // while this one is outstanding. onServiceConnected then reconciles the playlists.
            Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind cache service
        if (!cacheServiceBound && !cacheBindPending) {
            // Same pending guard as the audio bind, for the cache connection.
            cacheBindPending = true;
            Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound. It therefore keeps running after onStop
            // unbinds it. BIND_IMPORTANT asks the system to treat it as important to this client
            // while bound.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            // Already bound, for example on a repeated onStart without an onStop in between: the
            // cache file selection is applied again.
            if (audioCacheService != null) {
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast32772_cache.dat");
            }
        }

        // Receivers are created and registered only when absent. onStop unregisters them and sets
        // them to null, so each start registers fresh ones.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }


        // Does nothing until audioService is set. On a first start the same update runs again from
        // onServiceConnected.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the cache while audioCacheService still holds the bound service, before the
        // reference is cleared below.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        // Unbinds only after a completed bind. The flags and the reference are reset so the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            audioBindPending = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // The cached view references are dropped, so getSeekBar and the status setters look them
        // up again after the next start.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // -1 means no swatch colour: the backgrounds stay as they are, and applyToolbarColor falls
        // back to the theme tint when titleColor is also -1.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }

            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(titleColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Apart from LOADED, each branch acts only when the broadcast's URI equals getCurrentUri().
     * Empty URIs are rejected first, so an empty current URI never matches.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Menus are refreshed only when one of the two cache files this activity uses has
            // loaded.
            if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast32772_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED".equals(action) || ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUri())) {
                        // A finished or already cached download hides the progress bar, refreshes
                        // the menus and shows DOWNLOADED, then records that status in the cache.
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusText(CacheState.DOWNLOADED);
                        // Records whether the position and status were written together, so the
                        // status-only write below is skipped in that case.
                        boolean hasAudioServiceActivePlaylist = false;
                        if (playlist != null) {
                            if (audioCacheService != null) {
                                // check if the AudioService has a playback position
                                if (audioService != null && isCurrentTrackPlaying()) {
                                    // -1 from getCurrentPosition means the service has no position. In
                                    // that case only the DOWNLOADED status is stored and the saved
                                    // index is kept.
                                    int audioServiceIndex = audioService.getCurrentPosition();
                                    // For example, if the service is at 42000 on this track, that
                                    // position is stored together with DOWNLOADED, so a later
                                    // restoreSeekProgress shows it.
                                    if (audioServiceIndex != -1) {
                                        audioCacheService.setItemIndexAndStatus(fromUri, audioServiceIndex, CacheState.DOWNLOADED);
                                        hasAudioServiceActivePlaylist = true;
                                    }
                                }
                                if (!hasAudioServiceActivePlaylist) {
                                    audioCacheService.setItemStatus(fromUri, CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUri())) {
                        // The deleted message stays up for 4500 ms, after which the status is
                        // rebuilt from the playback state or the cache state.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // The runnable reads the service fields when it fires, not when it is
                            // posted. If both services are unbound by then, the deleted message
                            // stays and only the menus are refreshed.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getItemStatus(getCurrentUri()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getItemStatus(getCurrentUri()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast confirms the deletion independently of the status text.
                        Toast.makeText(Podcast32772_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUri())) {
                        setStatusText(CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUri())) {
                        // A non-empty message is shown through the error_message format. Otherwise
                        // the generic ERROR label appears.
                        String errorMessage = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String eventUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILE");
                if ((eventUri != null) && (eventUri.length() > 0)) {
                    if (eventUri.equals(getCurrentUri())) {
                        String eventCacheStatus = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATUS");
                        if (eventCacheStatus != null) {
                            // CacheState.valueOf throws IllegalArgumentException for any name that
                            // is not a CacheState constant, so STATUS must carry an exact constant
                            // name.
                            CacheState cacheStatus = CacheState.valueOf(eventCacheStatus);
                            setStatusText(cacheStatus);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED".equals(action)) {
                // STATE must hold an exact PlaybackState constant name. valueOf below throws
                // NullPointerException when the extra is missing and IllegalArgumentException for
                // any other name.
                String eventState = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATE");
                int eventPlayerType = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 0);
                AudioItem eventCurrentItem = intent.getParcelableExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.CURRENT_ITEM");
                // A state event is applied only when all of these hold: it is for this activity's
                // player type, its item is the playlist's current item, and that index is the one
                // on screen. Any other state event resets the seek bar, shows the play button and
                // starts the blink.
                if ((eventPlayerType == 2) && (playlist != null) && (eventCurrentItem != null) && (playlist.getCurrentIndex() == currentTrack) && (eventCurrentItem.isSameItem(playlist.getCurrentItem()))) {
                    // Update the cache status and the file position
                    PlaybackState playbackState = PlaybackState.valueOf(eventState);
                    updatePlayPauseButtons(playbackState == PlaybackState.Playing);
                    CacheState newCacheStatus = null;
                    if (playbackState == PlaybackState.Playing) {
                        updateSeekBar();
                        startStatusBlink();
                        // A stored cache status takes precedence over PLAYING. For example, an
                        // item the cache reports as DOWNLOADED keeps that label while playing; an
                        // item with NONE shows PLAYING.
                        newCacheStatus = resolveCacheStatus(getCurrentUri(), CacheState.PLAYING);
                    } else if (playbackState == PlaybackState.Paused) {
                        stopStatusBlink();
                        newCacheStatus = CacheState.PAUSED;
                    } else if (playbackState == PlaybackState.Stopped) {
                        resetSeekBar();
                        startStatusBlink();
                        newCacheStatus = resolveCacheStatus(getCurrentUri(), CacheState.STOPPED);
                    } else {
                        // Preparing only starts the blink and, for an uncached remote item, shows
                        // the buffering message.
                        if (playbackState == PlaybackState.Preparing) {
                            startStatusBlink();
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(currentTrack);
                                if (audioItem != null) {
                                    if (audioItem.isRemote()) {
                                        if ((audioCacheService == null) || (audioCacheService.isCached(audioItem.uri) == false)) {
                                            // If we're currently streaming, show a message stating that we're buffering the stream
                                            setStatusMessage(getString(R.string.buffering));
                                        }
                                    }
                                }
                            }
                        }
                        // Preparing and any other state return here, before setStatusText, so a
                        // null newCacheStatus never reaches it.
                        return;
                    }
                    setStatusText(newCacheStatus);

                    // Once playback starts, the go-to-current-track item may need to appear or
                    // disappear.
                    if (PlaybackState.valueOf(eventState) == PlaybackState.Playing) {
                        updateCurrentTrackMenu();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startStatusBlink();
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED".equals(action)) {
                String eventFilename = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILE");
                // Position events for other files are ignored. For a matching file, the bar moves,
                // and the position is stored so restoreSeekProgress can show it after the screen
                // is reopened.
                if (isCurrentFile(eventFilename)) {
                    int seekPosition = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setItemIndex(eventFilename, seekPosition);
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update for this action
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED".equals(action)) {
                int eventTrackIndex = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only while it plays a playlist equal to
                // this activity's.
                if (isPlaylistActive() && (eventTrackIndex != currentTrack)) {
                    showTrack(eventTrackIndex);
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // The error label is shown only while the audio service is bound.
                    setStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Download events for URIs other than the current one are ignored. Progress, cancel and error
     * each update the status text, the progress bar and the menus.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUri())) {
                        long progressBytes = intent.getLongExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TOTAL_BYTES", 0);
                        // With a known total, the text shows progress of total and the bar is
                        // driven. Without a total, only the received size is shown.
                        if (totalBytes > 0) {
                            String formatString = context.getString(R.string.downloading_x_of_y_bytesize);
                            String progress = TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, formatString);
                            setStatusMessage(progress);
                            // The ProgressBar takes int values, so both byte counts go through
                            // toProgressUnits before being used as max and progress.
                            int progressKB = TimeFormatter.toProgressUnits(progressBytes);
                            // The ProgressBar takes int values, so both byte counts pass through
                            // toProgressUnits before becoming max and progress.
                            int totalKB = TimeFormatter.toProgressUnits(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalKB);
                                downloadProgress.setProgress(progressKB);
                                // The bar hides once progress reaches the total. For example, max
                                // 500 and progress 500 gives GONE, while 499 keeps it visible.
                                downloadProgress.setVisibility((progressKB < totalKB) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String formatString = context.getString(R.string.downloading_x_bytesize);
                            String progress = TimeFormatter.formatBytes(context, progressBytes, formatString);
                            setStatusMessage(progress);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUri())) {
                        // Cancel shows the CANCELLED label and hides the bar. The menus then offer
                        // download again if the item qualifies.
                        setStatusText(CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheState.ERROR);
                        }
                        // After an error the bar is hidden whether or not a message was supplied.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Pause goes through pausePlayback, so it only affects the service when it is on this track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Uses the preferred play mode read in onStart.
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds the item only if its id is not in the menu yet, so repeated calls for the same id leave
     * one entry.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int stringResourceId) {
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            menu.add(0, itemId, 0, stringResourceId);
        }
    }

    /**
     * -1 selects the theme path: the toolbar theme's text colour converted by toIconColor, and a
     * theme id of 0 keeps the previous tint. Any other value is used directly. SRC_IN recolours
     * the play and pause icons while keeping their shapes' alpha.
     */
    private void applyToolbarColor(int titleColor) {
        if (titleColor == -1) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                int textColor = ThemeUtils.getThemeTextColor(this, attr);
                textColor = ThemeUtils.toIconColor(textColor);
                toolbarTint = textColor;
            }
        } else {
            toolbarTint = titleColor;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
    }

    /**
     * Returns the cache status unless it is NONE or the service is unbound, in which case the
     * given default is returned. For example, NONE with default STOPPED gives STOPPED.
     */
    private CacheState resolveCacheStatus(String uri, CacheState defaultStatus) {
        CacheState status = CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getItemStatus(uri);
        }
        if (status == CacheState.NONE) {
            status = defaultStatus;
        }
        return status;
    }

    /**
     * Looks the view up only when the field is empty. onStop clears the field, so the next call
     * finds the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns 0 when there is no seek bar. playTrack sends this value as SEEK_TO.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Returns "" when there is no playlist or no item at currentTrack. The receivers reject empty
     * URIs before comparing, so "" never matches an event.
     */
    private String getCurrentUri() {
        String uri = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(currentTrack);
            if (audioItem != null) {
                uri = audioItem.uri;
            }
        }
        return uri;
    }

    /**
     * Returns NONE while the cache service is unbound.
     */
    private CacheState getCacheStatus(String uri) {
        CacheState status = CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getItemStatus(uri);
        }
        return status;
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private boolean isCurrentFile(String filename) {
        return (filename != null) && (filename.length() > 0) && (filename.equals(getCurrentUri()));
    }

    /**
     * Compares with the playlist's own current index and does not consult the audio service.
     */
    private boolean isCurrentTrack() {
        return (playlist == null ? false : (playlist.getCurrentIndex() == currentTrack));
    }

    /**
     * True whenever the service holds an equal playlist and its currentTrackIndex is the shown
     * track, whatever the playback state. Callers that need playing or paused check isPlaying or
     * isPaused as well.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService == null ? false : ((playlist == null ? false : (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == currentTrack))));
    }

    /**
     * True when the service holds an equal playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService == null ? false : ((playlist == null ? false : (playlist.isSamePlaylist(audioService.getPlaylist()))));
    }

    /**
     * Any state except QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download, for example
     * NONE, CANCELLED or ERROR. Returns false while the cache service is unbound.
     */
    private boolean isDownloadable(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState cacheStatus = audioCacheService.getItemStatus(uri);
        boolean canDownload = ((cacheStatus != CacheState.QUEUED) &&
                (cacheStatus != CacheState.DOWNLOADING) &&
                (cacheStatus != CacheState.DOWNLOADED) &&
                (cacheStatus != CacheState.PLAYING));
        return canDownload;
    }

    /**
     * Counts only DOWNLOADING. A QUEUED item does not count here.
     */
    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState cacheStatus = audioCacheService.getItemStatus(uri);
        return (cacheStatus == CacheState.DOWNLOADING);
    }

    /**
     * Counts both QUEUED and DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState cacheStatus = audioCacheService.getItemStatus(uri);
        return ((cacheStatus == CacheState.QUEUED) ||
                (cacheStatus == CacheState.DOWNLOADING));
    }

    /**
     * Acts only when the service is on this track of an equal playlist. The cache status is set to
     * PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        boolean isAudioServiceActive = (audioService != null ? ((playlist != null ? (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == currentTrack) : false)) : false);
        if (isAudioServiceActive) {
            if (audioCacheService != null) {
                audioCacheService.setItemStatus(getCurrentUri(), CacheState.PAUSED);
            }
            Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private void playTrack(PlayerType playerType) {
        // Does nothing without a playlist or with an index the playlist rejects. Otherwise a bound
        // service is given this playlist first, so the TRACK_INDEX in the PLAY intent refers to
        // it.
        if ((playlist != null) && playlist.isValidIndex(currentTrack)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem audioItem = playlist.getItem(currentTrack);
            if (audioItem == null) {
                return;
            }
            // Local files and assets play directly, without any cache lookup.
            if (audioItem.isLocalFile() || audioItem.isAsset()) {
                // play the file directly
                Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
                // The seek bar position becomes SEEK_TO and is also stored as the item's cache
                // index. For example, a bar at 90000 asks playback to start from that position.
                int seekPosition = getSeekPosition();
                intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seekPosition);
                if (audioCacheService != null) {
                    audioCacheService.setItemIndex(audioItem.uri, seekPosition);
                }
                setStatusText(CacheState.PLAYING);
                startAudioService(intent);
                return;
            }
            // Live streams, and items that are neither local, asset nor remote, return here
            // without any action.
            if (audioItem.isLiveStream() || !audioItem.isRemote()) {
                return;
            }
            // Only remote items reach this point, and each remaining path needs the cache service.
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }
            if (audioCacheService.isCached(audioItem.uri)) {
                // play the cached file
                Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seekPosition);
                audioCacheService.setItemIndex(audioItem.uri, seekPosition);
                // Shows STREAMING when the service is already streaming this same URI, and PLAYING
                // otherwise.
                setStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheState.STREAMING : CacheState.PLAYING);
                startAudioService(intent);
                return;
            }
            // In STREAM mode an uncached remote item is played straight from its URI.
            if (playerType == PlayerType.STREAM) {
                // stream the file
                Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seekPosition);
                audioCacheService.setItemIndex(audioItem.uri, seekPosition);
                // Shows PLAYING when the service is already playing this URI from a local file,
                // and STREAMING otherwise.
                setStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) ? CacheState.PLAYING : CacheState.STREAMING);
                startAudioService(intent);
                return;
            }
            // In any other mode the item is downloaded first, with true passed to downloadFile.
            // Nothing happens if the item's cache state rules out a new download.
            if (isDownloadable(audioItem.uri)) {
                // download the file and play it once it's in the cache
                String uri = audioItem.uri;
                // An empty URI skips the download with no message.
                if ((uri != null) && (uri.length() > 0)) {
                    // The position is stored before the download starts, as in the other branches.
                    // A false return from downloadFile is reported by toast.
                    if (NetworkPolicy.isExternalStorageAvailable()) {
                        audioCacheService.setItemIndex(audioItem.uri, getSeekPosition());
                        if (!audioCacheService.downloadFile(uri, true)) {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Only a positive stored index moves the bar and the time text. An index of 0 leaves both as
     * they are.
     */
    private void restoreSeekProgress(String uri) {
        if (audioCacheService != null) {
            int cacheIndex = audioCacheService.getItemIndex(uri);
            String timeString = "0:00";
            if (cacheIndex > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(cacheIndex);
                    timeString = TimeFormatter.formatTime(cacheIndex);
                    setCurrentTimeText(timeString);
                }
            }
        }
    }

    /**
     * Fills timeCurrentView on first use. startStatusBlink needs that field, so nothing blinks
     * before the first time text is set.
     */
    private void setCurrentTimeText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    private void setStatusMessage(String message) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(message);
        }
    }

    /**
     * STOPPED and READY clear the text, and any other state shows its label. A null status would
     * throw here, which is why the state receiver returns before calling it for Preparing.
     */
    private void setStatusText(CacheState status) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            String statusString = "";
            if ((status != CacheState.STOPPED) && (status != CacheState.READY)) {
                statusString = status.getLabel(this);
            }
            statusTextView.setText(statusString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeString);
        }
    }

    /**
     * Ignores indices with no item. Otherwise it records the index, fills the header, track, date
     * and description views, then the cache status, seek bar and menus, and finally syncs the play
     * and pause state from the service.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                currentTrack = trackIndex;

                String title = audioItem.title;
                String description = audioItem.description;
                String date = "";
                // A date that DateParser accepts becomes a span relative to now, with minute
                // resolution and abbreviated units and months. A date it rejects is shown as its
                // raw string.
                if ((audioItem.date != null) && (audioItem.date.length() > 0)) {
                    // Time since publication
                    Date publicationDate = DateParser.parse(audioItem.date);
                    Date now = new Date();

                    if (publicationDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(publicationDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = audioItem.date;
                    }
                }

                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                // Current track and total track count
                textView = (TextView) findViewById(R.id.track_text);
                String trackString;
                if ((currentTrack != -1) && (playlist != null)) {
                    // x_of_y gets a 1-based position. For example, index 0 of a 12-item playlist
                    // gives 1 and 12.
                    trackString = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackString);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // publication date
                textView = (TextView) findViewById(R.id.date_text);
                if ((date != null) && (date.length() > 0)) {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // description
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description shows the no_description string. An empty one is shown as
                    // empty.
                    String body = description == null ? getString(R.string.no_description) : description;
                    textView.setText(body);
                }

                // author
                TextView heading = (TextView) findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                textView = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(artist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(audioItem.uri);
                // The progress bar is hidden unless the cache reports this item as DOWNLOADING.
                if (getCacheStatus(audioItem.uri) != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreSeekProgress(audioItem.uri);

                // Duration is in seconds and the seek bar works in milliseconds. For example, 185
                // seconds gives a max of 185000. A zero duration leaves the previous max and total
                // time.
                if (audioItem.duration > 0) {
                    String duration = TimeFormatter.formatSeconds(audioItem.duration);
                    setTotalTimeText(duration);
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000); // in milliseconds
                    }
                }

                //update the Current Track menu item
                updateCurrentTrackMenu();

                //update the menu items
                updateMenuItems();

                // Syncs the buttons, seek bar and status with the bound service. This does nothing
                // while audioService is null.
                updateFromService();
                getActivityTitleForAnalytics();
                StringBuilder urlString = new StringBuilder();
                String podcastName = AppInfo.getActivityName(this, podcastId);
                urlString.append("Podcast (").append(podcastName).append(")");
            }
        }
    }

    /**
     * The start request goes out first, so the service receives the PLAY action whether or not a
     * bind exists. When unbound, onServiceConnected runs updateSeekBar later; when bound, it runs
     * now.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateSeekBar();
    }

    /**
     * Makes the view visible at once and lets the blinker toggle it. This needs timeCurrentView,
     * which only setCurrentTimeText fills.
     */
    private void startStatusBlink() {
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stopping does not reset statusBlinkOn or the view's visibility.
     */
    private void stopStatusBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Does nothing while the cache service is unbound, leaving the previous text.
     */
    private void updateCacheStatus(String uri) {
        if (audioCacheService != null) {
            CacheState status = audioCacheService.getItemStatus(uri);
            setStatusText(status);
        }
    }

    /**
     * Invalidates the menu only when visibility actually changes, so repeated calls from showTrack
     * and the state events do not rebuild it each time.
     */
    private void updateCurrentTrackMenu() {
        if (gotoCurrentTrackItem != null) {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean isItemVisible = ((audioService != null) && (currentTrack != -1) && (isPlaylistActive()) && (!isCurrentTrack()));
            if (isVisible != isItemVisible) {
                gotoCurrentTrackItem.setVisible(isItemVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Mirrors the state receiver for the service's current state, but without checking which item
     * the service is on.
     */
    private void updateFromService() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            PlaybackState playbackState = audioService.getState();
            if (playbackState == PlaybackState.Playing) {
                updateSeekBar();
                startStatusBlink();
                setStatusText(resolveCacheStatus(getCurrentUri(), CacheState.PLAYING));
            } else if (playbackState == PlaybackState.Paused) {
                stopStatusBlink();
                setStatusText(CacheState.PAUSED);
            } else if (playbackState == PlaybackState.Stopped) {
                resetSeekBar();
                startStatusBlink();
                setStatusText(resolveCacheStatus(getCurrentUri(), CacheState.STOPPED));
            } else if (playbackState == PlaybackState.Preparing) {
                startStatusBlink();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if ((audioCacheService == null) || (audioCacheService.isCached(audioItem.uri) == false)) {
                                // If we're currently streaming, show a message stating that we're buffering the stream
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares each item's visibility with the wanted value and invalidates the menu once if any
     * changed. The rebuild then runs onPrepareOptionsMenu, which applies its own rules, including
     * downloadEnabled.
     */
    private void updateMenuItems() {
        boolean needsRefresh = false;
        if ((audioCacheService != null) && (playlist != null)) {
            String currentUri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(currentTrack);
            // Download and cancel are offered only for downloadable items that are not cached;
            // delete only for cached items.
            boolean isDownloadable = audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(currentUri);
            if (downloadItem != null) {
                boolean isCurrentlyVisible = downloadItem.isVisible();
                boolean shouldBeVisible = (isDownloadable && isDownloadable(currentUri));
                if (isCurrentlyVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    needsRefresh = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean isCurrentlyVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = (isDownloadable && isDownloading(currentUri));
                if (isCurrentlyVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    needsRefresh = true;
                }
            }

            if (deleteItem != null) {
                boolean isCurrentlyVisible = deleteItem.isVisible();
                boolean shouldBeVisible = audioCacheService.isCached(getCurrentUri());
                if (isCurrentlyVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    needsRefresh = true;
                }
            }
        } else {
            if ((downloadItem != null) && (downloadItem.isVisible())) {
                downloadItem.setVisible(false);
                needsRefresh = true;
            }
            if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
                cancelDownloadItem.setVisible(false);
                needsRefresh = true;
            }
            if ((deleteItem != null) && (deleteItem.isVisible())) {
                deleteItem.setVisible(false);
                needsRefresh = true;
            }
        }

        if (needsRefresh) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Exactly one of the two buttons is visible. The buttons container forwards a tap to whichever
     * action the visible button stands for.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = (View) findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClick : playClick);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks the seek bar up again on each call. When the service is prepared on this track, max
     * and progress come from the service; otherwise the cached position for the item is shown. It
     * also installs the drag listener and sets the buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean successfullyPrepared = false;
            boolean isAudioServiceActive = (playlist == null ? false : (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == currentTrack));
            if (audioService.isPrepared() && (isAudioServiceActive)) {
                // Get length of seek bar
                int currentPosition = 0;
                // The maximum comes from the service, in the same units as getCurrentPosition and
                // seekTo, so service positions can be applied to the bar directly.
                seekBar.setMax(audioService.getDuration());

                // Get the current position
                currentPosition = audioService.getCurrentPosition();

                String timeString = "0:00";
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    timeString = TimeFormatter.formatTime(currentPosition);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(timeString);

                // Get the total time
                int totalDuration = audioService.getDuration();
                timeString = "0:00";
                if (totalDuration > 0) {
                    timeString = TimeFormatter.formatTime(totalDuration);
                }
                setTotalTimeText(timeString);

                // keep updating the progress while playing
                if (audioService.isPlaying()) {
                    // Starts the one-second refresh loop in progressUpdater, which keeps reposting
                    // itself while the service plays.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
                successfullyPrepared = true;
            }

            if (!successfullyPrepared) {
                // If the service is not prepared on this track, the bar shows the position stored
                // in the cache, or 0 if there is none.
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(currentTrack);
                }
                if ((audioCacheService != null) && (audioItem != null)) {
                    int cacheIndex = audioCacheService.getItemIndex(audioItem.uri);
                    String timeString = "0:00";
                    if (cacheIndex > 0) {
                        seekBar.setProgress(cacheIndex);
                        timeString = TimeFormatter.formatTime(cacheIndex);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeString);
                } else {
                    seekBar.setProgress(0);
                }
            }

            // The listener reacts only to user drags, so calls to setProgress from the code do not
            // seek the service again.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // If the seek position has changed due to dragging the seek bar, update the current position
                    if (fromUser) {
                        // With no audio service bound, a drag moves the bar but updates neither
                        // the time text nor the cache index. With one bound, the cache index is
                        // stored even when another track is playing.
                        if (audioService != null) {
                            boolean isAudioServiceActive = (playlist == null ? false : (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == currentTrack));
                            if (isAudioServiceActive) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setItemIndex(getCurrentUri(), progress);
                            }
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Shows the pause button only when the service is playing and is on this track of an
            // equal playlist.
            updatePlayPauseButtons((!audioService.isPlaying() ? false : (isAudioServiceActive)));
        }
    }

    /**
     * Resets both the bar and the time text to zero. Unlike updateSeekBar, it does not touch the
     * service or the cache.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Runs every 1000 ms while the service plays. A pause stops the loop after one more update,
     * and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((seekBar != null) && (audioService != null)) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isAudioServiceActive = (playlist == null ? false : (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == currentTrack)));
                    if (isAudioServiceActive) {
                        int currentPosition = audioService.getCurrentPosition();
                        // A non-positive position shows 0 and "0:00". Another track's playback
                        // keeps the loop alive without moving this bar.
                        if (currentPosition > 0) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }

                    // Reposting only while playing ends the loop on pause or stop. It also ends
                    // after onStop clears seekBar or audioService.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
