/*
 * Shows one episode of a podcast playlist and controls its playback and offline caching. The
 * playlist comes from Podcast32763_PlaylistManager or the bound AudioService, and the track index
 * comes from saved state, the launching intent or the service; loadTrack then fills the header,
 * description, seek bar and status. onStart binds AudioService and AudioCacheService and registers
 * three local broadcast receivers, and onStop saves the cache and undoes all of it, so service
 * fields can be null between those points and every call checks them. Commands go either as direct
 * calls on a bound service or as intents to startService. The receivers and a one-second poller
 * feed state back into the seek bar, play/pause buttons, status text and menus.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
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

public class Podcast32763_Episode extends AndromoActivity {

    // Context menu item ids
    private static final int DOWNLOAD_AND_PLAY = 11;
    /**
     * Item ids used only by the context menu: onCreateContextMenu adds them and
     * onContextItemSelected dispatches on them, apart from the options-menu R.id values that
     * onOptionsItemSelected handles.
     */
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int STREAM = 14;
    private static final int PLAY = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int REWIND = 18;
    private static final int DELETE = 19;

    /**
     * Activity id looked up once in onCreate through AppInfo for the podcast parent class; -1
     * means not resolved yet. loadTrack passes it to AppInfo.getActivityName.
     */
    int themeResId = -1;

    /**
     * The current track index.
     */
    private int trackIndex = -1;

    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu; when true the
     * item is pinned to the toolbar with a share icon.
     */
    private boolean shareEnabled = false;
    /**
     * Captured in onCreateOptionsMenu. updateGotoTrackItem, updateMenuItems and
     * onPrepareOptionsMenu toggle their visibility and skip any item still null, as they all are
     * before the menu exists.
     */
    private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;
    /**
     * Gates every download entry: when false, onPrepareOptionsMenu hides download, cancel and
     * delete, and the context menu leaves out Download and Download-and-play. Being static, it is
     * shared by all instances.
     */
    private static boolean downloadEnabled;
    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent screen can
     * be navigated to.
     */
    private static AndromoActivity.ParentChecker accessChecker = new AndromoActivity.ParentChecker();

    /**
     * Set in onCreate; onStart registers the receivers with it and onStop unregisters them, so
     * this screen hears broadcasts only while started.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers it
     * when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Views looked up lazily by their setters with findViewById on first use. onStop clears
     * statusText so it is looked up again after a restart.
     */
    private TextView totalTimeText, currentTimeText, statusText;
    private ProgressBar downloadProgress;
    private View buttonsView;

    /**
     * The seek bar.
     */
    private SeekBar seekBar;

    /**
     * Swatch colour stored by onToolbarSwatchReady and painted behind the music controls and
     * episode header.
     */
    private int swatchColor;
    /**
     * Foreground colour for controls and header texts. applyTextColor replaces it; the default
     * stays until a swatch or toolbar theme supplies another.
     */
    private int textColor = 0xDFFFFFFF;

    /**
     * Gets the actual cache status from AudioCacheService for a URL, falling
     * back to the default state if there's no record of it.
     */
    private CacheItem.CacheState resolveCacheStatus(String url, CacheItem.CacheState defaultState) {
        CacheItem.CacheState cached = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            cached = audioCacheService.getItemStatus(url);
        }
        // NONE counts as no record, so both an unbound cache service and an unknown URL yield
        // defaultState. Example: status DOWNLOADED with default PLAYING returns DOWNLOADED; status
        // NONE with default STOPPED returns STOPPED, which setStatusText then shows as a blank
        // line.
        return cached != CacheItem.CacheState.NONE ? cached : defaultState;
    }

    /**
     * Caches the seek bar on first lookup. refreshPlaybackUi overwrites the field on every call
     * and onStop sets it to null, so callers should go through this getter or check the field for
     * null.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Applies the text color to the episode controls. A value of -1 uses the
     * text color of the toolbar theme, if there is one.
     *
     * @param color The text color (typically swatch body text color).
     */
    private void applyTextColor(int color) {
        // 0xFFFFFFFF is the int -1, the sentinel described above, so an opaque white argument also
        // takes this branch. If no toolbar theme is set, textColor keeps whatever value it already
        // had.
        if (color == 0xFFFFFFFF) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.textColor = ThemeUtils.getThemeTextColor(this, toolbarTheme);
            }
        } else {
            this.textColor = color;
        }

        // Apply to play/pause buttons
        ImageView play = (ImageView) findViewById(R.id.play);
        // The controls come from the ViewStub inflated in onCreate, so each lookup is null-checked
        // in case an id is not present in the layout.
        if (play != null) {
            // SRC_IN replaces the colour of the icon's opaque pixels with the text colour and
            // keeps its shape and transparency.
            play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply to time display and status text
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.textColor);
        }

        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(this.textColor);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.textColor);
        }

        // Apply to episode header texts
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.textColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.textColor);
        }
    }

    /**
     * Updates the status text view with a human-readable label from CacheState.
     * Use this for cache/download state display only. For transient UI messages
     * (e.g., "Deleted"), use setStatusMessage() instead.
     */
    private void setStatusText(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // For STOPPED and READY states, clear the status text to keep UI clean
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * The audio service.
     */
    private AudioService audioService;
    /**
     * Determines if we're bound to {@link #audioService }.
     */
    private boolean audioBound, audioBindRequested;

    /**
     * The audio cache service
     */
    private AudioCacheService audioCacheService;

    /**
     * Determines if we're bound to {@link #audioCacheService }.
     */
    private boolean cacheBound, cacheBindRequested;

    /**
     * The default playback mode.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * Our handler.
     */
    private final Handler handler = new Handler();

    /**
     * The playlist shown here. It may be the manager's copy or the service's own instance, which
     * onServiceConnected adopts when both describe the same playlist so that the current index and
     * state are shared.
     */
    private Playlist playlist;
    /**
     * updatePlayPauseButtons keeps exactly one of these two buttons visible.
     */
    private ImageButton play, pause;

    /**
     * Phase flag of the blink runnable; true means the next tick makes the time text visible.
     */
    private boolean blinkVisible;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Supplies the episode layout; onCreate expects the music_controls ViewStub, seek bar and
        // status views inside it.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker, passing this activity and the fixed key
        // "material".
        return accessChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens that can act as this one's parent, read from a string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32763_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Has to be set here, before onStart registers the receivers against it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title using the string resource
        setToolbarTitle(R.string.Podcast32763_activity_title);

        // Inflate the music controls layout
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // The stub's layout is set to episode_controls. An inflated id of -1 (View.NO_ID) lets
            // the inflated root keep the id it has in that layout. Inflation must come before the
            // play, pause and buttons lookups below, which find views inside it.
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            musicControlsStub.setInflatedId(-1);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (play == null) {
            play = (ImageButton) findViewById(R.id.play);
        }
        if (play != null) {
            play.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the buttons row opens the context menu built by
            // onCreateContextMenu.
            registerForContextMenu(play);
        }
        if (pause == null) {
            pause = (ImageButton) findViewById(R.id.pause);
        }
        if (pause != null) {
            pause.setOnClickListener(pauseClickListener);
            registerForContextMenu(pause);
        }

        // Register context menu on the buttons row
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved only while still -1, so a value that is already set is kept.
        if (themeResId == -1) {
            themeResId = AppInfo.getActivityId(this, "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32763");
        }

        // On a newly created instance playlist has not been assigned yet, so the restored index is
        // only stored here; onStart fetches the playlist and then loads this index.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                loadTrack(trackIndex);
            }
        }

        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int savedTrack = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast32763_PlaylistManager.getLastPlaylist();
                loadTrack(savedTrack);
            }
        }

        // Loads the content ad now; onDelayedAdLoad repeats the load into the same container.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // Ensure status text uses correct theme color on initial open
        applyTextColor(0xFFFFFFFF);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // -1 (0xFFFFFFFF) means no swatch, so the backgrounds stay as they are. The body text
        // colour is still applied, and it falls back to the theme colour when it is also -1.
        if (swatchColor != 0xFFFFFFFF) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
            LinearLayout datePane = (LinearLayout) findViewById(R.id.episode_header);
            if (datePane != null) {
                datePane.setBackgroundColor(this.swatchColor);
            }
        }
        applyTextColor(bodyTextColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The manager's most recent playlist is taken only when none is held, so a playlist
        // adopted from the service or set by onNewIntent survives a restart.
        if (playlist == null) {
            playlist = Podcast32763_PlaylistManager.getLastPlaylist();
        }

        if (playlist != null) {
            int trackIndex = -1;

            // An index already held, from saved state, an earlier start or the service, takes
            // priority. The intent's TRACK_INDEX extra is used only when nothing is loaded, and -1
            // there leaves the screen empty.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                loadTrack(trackIndex);

            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int savedTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    if (savedTrack != -1) {
                        trackIndex = savedTrack;
                        loadTrack(savedTrack);
                    }
                }
            }
        }

        // Re-read on every start so that a mode changed in PodcastPreferences takes effect on
        // return.
        playbackSource = PodcastPreferences.getDefaultPlayMode(this);

        // audioBindRequested stops a second bindService call while the first connection is still
        // pending. onStop clears both flags after unbinding, so the next start binds again.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent startAudioIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Player type 2 is the value this screen uses throughout; startPlayback,
            // onServiceConnected and the STATE_CHANGED receiver use the same number.
            startAudioIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
            bindService(startAudioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent startCacheIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT asks the system to treat it as important to this client
            // while bound.
            startService(startCacheIntent);
            bindService(startCacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && (audioCacheService != null)) {
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast32763_cache.dat");
        }

        // Each filter lists the actions its receiver handles. CATEGORY_DEFAULT is added so that
        // broadcasts carrying that category still match.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED");
            audioFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED");
            audioFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED");
            audioFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, downloadFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }

        }

        // Always refresh playback UI when activity is shown
        refreshPlaybackUi();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Share is either pinned to the toolbar with its own icon or removed, depending on
        // shareEnabled.
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleRes) {
        // An item is added only if the menu has none with that id, so each action appears at most
        // once even when the menu is built up more than once.
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleRes);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The header title is set before the service and playlist checks, so even a menu that
        // cannot be filled still shows its title.
        if (menu == null) {
            return;
        }
        // Build menu based on current cache and playback state
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist only the header is shown, because every state
        // check below needs both.
        if ((audioCacheService == null) || (playlist == null)) {
            return;
        }

        // If getItem returns null, the first condition fails and the downloaded-items branch below
        // runs.
        AudioItem currentItem = playlist.getItem(trackIndex);

        // Not downloaded items menu
        if ((currentItem != null) && currentItem.isRemote() && !audioCacheService.isCached(getCurrentUrl())) {
            if (downloadEnabled && isDownloadable(getCurrentUrl())) {
                addMenuItemIfAbsent(menu, DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(menu, DOWNLOAD, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentUrl())) {
                addMenuItemIfAbsent(menu, CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getItemStatus(getCurrentUrl()) : CacheItem.CacheState.NONE;
            boolean canStartStream = (audioCacheService != null)
                    && (state != CacheItem.CacheState.STREAMING)
                    && (state != CacheItem.CacheState.DOWNLOADING)
                    && (state != CacheItem.CacheState.DOWNLOADED)
                    && (state != CacheItem.CacheState.PLAYING)
                    && (state != CacheItem.CacheState.PAUSED);
            if (canStartStream) {
                addMenuItemIfAbsent(menu, STREAM, R.string.audio_context_menu_stream);
            }

            // isPlayingCurrentTrack is false when audioService is null, so the short-circuit
            // reaches the service calls only with a bound service. Pause is offered while this
            // track plays, Stop while it plays or is paused.
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItemIfAbsent(menu, PAUSE, R.string.audio_context_menu_pause);
            }

            if (isPlayingCurrentTrack()
                    && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfAbsent(menu, STOP, R.string.audio_context_menu_stop);
            }

        }

        // Downloaded items menu
        else {
            if (audioService == null) {
                // Ensure there is a "Play" option when service isn't yet available
                if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
                    addMenuItemIfAbsent(menu, PLAY, R.string.audio_context_menu_play);
                }
            } else {
                // Play is offered if we are not currently playing this track
                if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
                    addMenuItemIfAbsent(menu, PLAY, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, PAUSE, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack()
                        && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, STOP, R.string.audio_context_menu_stop);
                }

            }

        }

        // Rewind option (track-specific)
        if ((seekBar != null) && (seekBar.getProgress() > 0)) {
            addMenuItemIfAbsent(menu, REWIND, R.string.audio_context_menu_rewind);
        }

        // Delete option
        if (audioCacheService.isCached(getCurrentUrl())) {
            addMenuItemIfAbsent(menu, DELETE, R.string.audio_context_menu_delete);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {

            // With a bound cache service the download is requested directly. Otherwise the service
            // is started with a DOWNLOAD intent carrying the URL and AUTOPLAY false, so the
            // command is delivered even before binding.
            case DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUrl(), false);
                } else {
                    intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case DOWNLOAD_AND_PLAY:
                if ((playlist != null)) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A fresh request code for each call keeps this PendingIntent from
                        // matching, and so replacing, one built earlier, because Android compares
                        // request codes when matching PendingIntents. The intent is handed to the
                        // cache service together with the autoplay flag.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent playIntent = Podcast32763.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(getCurrentUrl(), false, true, playIntent);
                        } else {
                            intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", true);
                            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        // break instead of return, so the statement after the switch runs. When no
                        // item is found the case returns true without reaching it.
                        break;
                    }
                }
                return true;

            case STREAM:
                // STREAM forces streaming whatever the saved mode; PLAY uses the mode read from
                // preferences in onStart.
                startPlayback(PlayerType.STREAM);
                break;

            case PLAY:
                startPlayback(playbackSource);
                break;

            case PAUSE:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;

            case CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;

            case DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUrl());
                } else {
                    intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;

            case REWIND:
                if (isPlayingCurrentTrack()) {
                    // Acts only when the service is on this track. It seeks to 0, then zeroes the
                    // cached position so that restoreDownloadProgress or refreshPlaybackUi cannot
                    // move the bar back, then resets the bar and time text.
                    audioService.seekTo(0);

                    // Reset the cached position of the current item
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem current = playlist.getItem(trackIndex);
                        if (current != null) {
                            audioCacheService.setItemIndex(current.uri, 0);
                        }
                    }

                    // Reset progress bar and time text
                    SeekBar bar = getSeekBar();
                    if (bar != null) {
                        if (isPlayingCurrentTrack()) {
                            bar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;

            case STOP:
                // STOP is sent to the service as an intent, and only when the service holds this
                // playlist, so another screen's playback is left running.
                if (isPlaylistActive()) {
                    intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        // Reached only from the cases that break: STREAM, PLAY, and DOWNLOAD_AND_PLAY when an item
        // was found.
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.download:
                // Same route as the context menu's DOWNLOAD: a direct call when bound, otherwise
                // an intent with AUTOPLAY false.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUrl(), false);
                } else {
                    Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.delete:
                // Same route as the context menu's DELETE: a direct call when bound, otherwise a
                // DELETE intent that starts the cache service.
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUrl());
                } else {
                    Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;

            case R.id.rewind:
                // Same sequence as the context menu's REWIND: seek the service, zero the cached
                // position, then reset the bar and time text.
                if (isPlayingCurrentTrack()) {
                    audioService.seekTo(0);

                    // Reset the cached position of the current item
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem current = playlist.getItem(trackIndex);
                        if (current != null) {
                            audioCacheService.setItemIndex(current.uri, 0);
                        }
                    }

                    // Reset progress bar and time text
                    SeekBar bar = getSeekBar();
                    if (bar != null) {
                        if (isPlayingCurrentTrack()) {
                            bar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;

            case R.id.goto_current_track:
                if (playlist != null) {
                    // Moves this screen to the playlist's current index. -1 means nothing is
                    // current, so a toast is shown and the screen stays as it is.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.stop:
                if (isPlaylistActive()) {
                    // Stop playback
                    Intent stopIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case R.id.share:
                // Falls back to the activity title without a playlist; with a playlist but no item
                // at trackIndex the text stays empty. Example: title Ep, artist A, album B and no
                // date give "Ep (A, B) " plus the URI; album B alone gives "Ep (B) " plus the URI.
                // The text is wrapped in the listening_to string and sent as plain text through
                // ACTION_SEND.
                String text = getTitle().toString();
                if (playlist != null) {
                    text = "";
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        text = currentItem.title;

                        // Build details (artist, album, date)
                        boolean hasArtist = (currentItem.artist != null) && (currentItem.artist.length() > 0);
                        boolean hasAlbum = (currentItem.album != null) && (currentItem.album.length() > 0);
                        boolean hasDate = (currentItem.date != null) && (currentItem.date.length() > 0);

                        if (hasArtist || hasAlbum || hasDate) {
                            text += " (";

                            if (hasArtist) {
                                text += currentItem.artist;

                                if (hasAlbum) {
                                    text += ", " + currentItem.album;
                                }

                                if (hasDate) {
                                    // A date that DateParser cannot parse is left out without a
                                    // separator; the artist and album parts are kept.
                                    Date date = DateParser.parse(currentItem.date);
                                    if (date != null) {
                                        // FORMAT_SHOW_DATE together with FORMAT_ABBREV_ALL gives a
                                        // short date with no time of day.
                                        text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }

                            } else if (hasAlbum) {
                                text += currentItem.album;

                                if (hasDate) {
                                    Date date = DateParser.parse(currentItem.date);
                                    if (date != null) {
                                        text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(currentItem.date);
                                if (date != null) {
                                    text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            text += ")";
                        }

                        text += " ";
                        // The item's URI is appended after a space whether or not any details were
                        // added.
                        text += currentItem.uri; // Add URL for all tracks
                    }
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
                startActivity(sendIntent);
                return true;

            case R.id.preferences:

                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                return true;

        }

        // Ids not handled above, such as toolbar navigation, go to the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Determines if we're actively trying to download a file from the specified
     * URL.
     *
     * @param url url
     * @return True if a matching file is being downloaded.
     */
    private boolean isDownloading(String url) {
        CacheItem.CacheState state;
        boolean result = false;

        if (audioCacheService == null) {
            return false;
        }
        // Only DOWNLOADING counts; QUEUED returns false here, unlike isQueuedOrDownloading.
        state = audioCacheService.getItemStatus(url);

        if (state == CacheItem.CacheState.DOWNLOADING) {
            result = true;
        }

        return result;
    }

    /**
     * Determines if a file from the specified URL is queued for download or
     * being downloaded.
     *
     * @param url url
     * @return True if a matching file is queued or being downloaded.
     */
    private boolean isQueuedOrDownloading(String url) {
        CacheItem.CacheState state;
        boolean result = false;

        if (audioCacheService == null) {
            return false;
        }

        state = audioCacheService.getItemStatus(url);

        if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
            result = true;
        }

        return result;
    }

    /**
     * @param url url
     * @return True if we're allowed to download the file
     */
    private boolean isDownloadable(String url) {
        boolean result = false;

        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState state = audioCacheService.getItemStatus(url);
        // Downloadable means the cache service is bound and the item is not queued, downloading,
        // downloaded or playing. Other states, such as NONE, STREAMING, PAUSED, CANCELLED or
        // ERROR, allow a download.
        if (!((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING) || (state == CacheItem.CacheState.DOWNLOADED) || (state == CacheItem.CacheState.PLAYING))) {
            result = true;
        }

        return result;
    }

    /**
     * Loads a track.
     *
     * @param index Track index.
     */
    private void loadTrack(int index) {
        // An index with no item leaves trackIndex and every view unchanged.
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(index);
            if (currentItem != null) {
                // Set before the views are filled, because getCurrentUrl and the cache and menu
                // updates below read it.
                trackIndex = index;

                String currentTitle = currentItem.title;
                String currentDescription = currentItem.description;
                String date = "";

                // A parsed date is shown relative to now at minute resolution, with abbreviated
                // units and month. A string DateParser cannot parse is shown as it is, and an
                // empty one hides the date view.
                if ((currentItem.date != null) && (currentItem.date.length() > 0)) {
                    Date d = DateParser.parse(currentItem.date);
                    Date now = new Date();
                    if (d != null) {
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = currentItem.date;
                    }
                }

                // Get title view
                TextView titleText = (TextView) findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText(currentTitle);
                }
                // Update track index and episode totals
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if ((trackIndex != -1) && (playlist != null)) {
                    // The displayed number is one-based: index 0 in a 12-item playlist passes 1
                    // and 12 to x_of_y.
                    String trackLabel = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackLabel);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }

                // Update date
                TextView dateText = (TextView) findViewById(R.id.date_text);
                if ((date != null) && (date.length() > 0)) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }

                // Update description
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description placeholder; an empty one is
                    // shown as empty text.
                    descriptionText.setText((currentDescription == null) ? getString(R.string.no_description) : currentDescription);
                }

                // Add artist information
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artistName = "";
                if (artistName.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artistName);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // The status comes from the cache state. The download bar stays only while the
                // cache reports DOWNLOADING; with no cache service the state is NONE, so the bar
                // is hidden.
                updateCacheStatus(currentItem.uri);
                if (getCacheStatus(currentItem.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // Restore seek position from cache
                restoreDownloadProgress(currentItem.uri);

                // duration is multiplied by 1000 for the bar: 180 sets a maximum of 180000, while
                // the total time text is formatted from the raw 180. A duration of 0 or less keeps
                // the previous total and maximum.
                if (currentItem.duration > 0) {
                    // Update time total (from initial seconds)
                    setTotalTimeText(TimeFormatter.formatSeconds(currentItem.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(currentItem.duration * 1000);
                    }
                }

                // Brings menus and playback controls in line with the new track. syncWithService
                // returns at once if the audio service is not bound.
                updateGotoTrackItem();
                updateMenuItems();
                syncWithService();

                String activityTitle = getActivityTitleForAnalytics();
                activityTitle = "Podcast (" + AppInfo.getActivityName(this, themeResId) + ")";

            }
        }
    }

    private boolean isCurrentTrack() {
        // Compares against this screen's own playlist object, which after onServiceConnected is
        // the service's instance when both describe the same playlist.
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * @return True if the active playlist matches this playlist.
     */
    private boolean isPlaylistActive() {
        // True when the bound service holds this playlist, whichever of its tracks is selected.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isPlayingCurrentTrack() {
        // Stricter than isPlaylistActive: the service must also be on the track this screen shows.
        // Pause, Stop, Rewind and the download-finished handler depend on it.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
    }

    private boolean isCurrentFile(String url) {
        // A null or empty URL never matches. getCurrentUrl returns an empty string when no track
        // is loaded, so position events are ignored until a track is shown.
        return (url != null) && (url.length() > 0) && url.equals(getCurrentUrl());
    }

    /**
     * @param url url
     * @return Cache state for the specified URL
     */
    private CacheItem.CacheState getCacheStatus(String url) {
        if (audioCacheService != null) {
            // Returns NONE when the cache service is not bound, which callers treat the same as an
            // unknown URL.
            return audioCacheService.getItemStatus(url);
        } else {
            return CacheItem.CacheState.NONE;
        }
    }

    /**
     * Pauses playback.
     */
    private void pausePlayback() {
        // Does nothing unless the service is on this playlist and track. PAUSED is written to the
        // cache first, so status reads taken from the cache show PAUSED straight away; then the
        // PAUSE intent goes to the service.
        if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex)) {
            if (audioCacheService != null) {
                audioCacheService.setItemStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
            }
            // Send pause intent to AudioService
            Intent pauseIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Updates the time total text view.
     *
     * @param time Time string to set.
     */
    private void setTotalTimeText(String time) {
        // Looks up the total-time view once and keeps it; later calls reuse the field.
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Starts playback for the specified audio source.
     *
     * @param playerType Player type.
     */
    private void startPlayback(PlayerType playerType) {
        // Does nothing without a playlist or for an index the playlist rejects.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            Intent intent;

            // A bound service is given this playlist and marked active before the PLAY intent is
            // delivered, so the TRACK_INDEX extra is read against this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item == null) {
                return;
            } else if (item.isAsset() || item.isLocalFile()) {
                intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
                // Playback starts from the seek bar position, and the same position is stored as
                // the item's cached position so that the cache agrees with where playback starts.
                int seekTo = getSeekPosition();
                intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seekTo);
                if (audioCacheService != null) {
                    audioCacheService.setItemIndex(item.uri, seekTo);
                }
                setStatusText(CacheItem.CacheState.PLAYING);
                startPlaybackService(intent);
            } else if (!item.isLiveStream() && item.isRemote()) {
                if (audioCacheService != null) {
                    if (audioCacheService.isCached(item.uri)) {
                        // Start offline playback
                        intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seekTo);
                        audioCacheService.setItemIndex(item.uri, seekTo);
                        // STREAMING is shown only when the service is already streaming this same
                        // URL; otherwise PLAYING.
                        setStatusText(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                                ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        startPlaybackService(intent);
                    } else if (PlayerType.STREAM == playerType) {
                        // Start streaming playback
                        intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seekTo);
                        audioCacheService.setItemIndex(item.uri, seekTo);
                        // PLAYING is shown only when the service is already playing this URL from
                        // a local file; otherwise STREAMING.
                        setStatusText(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile())
                                ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                        startPlaybackService(intent);
                    } else if (isDownloadable(item.uri)) {
                        // Start download, and automatically begin playback after completion
                        String uri = item.uri;
                        if ((uri != null) && (uri.length() > 0)) {
                            // External storage is required; without it only a toast is shown and
                            // no position is stored.
                            if (NetworkPolicy.isExternalStorageAvailable()) {
                                int seekTo = getSeekPosition();
                                audioCacheService.setItemIndex(item.uri, seekTo);

                                if (!audioCacheService.downloadFile(uri, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                } else {
                    // Remote items need the cache service even to stream, because the cache state
                    // decides which route is taken.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Starts the audio service with the given intent and binds to it if needed.
     */
    private void startPlaybackService(Intent intent) {
        // startService comes first so the command is delivered. If not yet bound, the same intent
        // is used to bind and onServiceConnected refreshes the UI; otherwise the UI is refreshed
        // now.
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        refreshPlaybackUi();
    }

    /**
     * @return The seek bar position, or 0 if there is no seek bar.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            // Returns the bar's progress in its own units; when no seek bar is found this returns
            // 0, so playback starts from the beginning.
            return seekBar.getProgress();
        }
        return 0;
    }

    private void updateGotoTrackItem() {
        boolean visible;

        if (gotoTrackItem != null) {
            visible = gotoTrackItem.isVisible();

            // Visible only when the bound service holds this playlist and the playlist's current
            // index differs from the shown track. The menu is invalidated only when visibility
            // actually changes, so onPrepareOptionsMenu runs only when needed.
            if ((audioService != null) && (trackIndex != -1) && isPlaylistActive() && !isCurrentTrack()) {
                if (!visible) {
                    visible = true;
                    gotoTrackItem.setVisible(visible);
                    supportInvalidateOptionsMenu();
                }
            } else {
                if (visible) {
                    visible = false;
                    gotoTrackItem.setVisible(visible);
                    supportInvalidateOptionsMenu();
                }
            }
        }
    }

    /**
     * Updates the visibility of the download, cancel and delete menu items.
     */
    private void updateMenuItems() {
        // result records whether any visibility changed; only then is the menu invalidated, and
        // onPrepareOptionsMenu then recomputes all three items by its own rules.
        boolean result = false;
        boolean currentVisible = false;

        if ((audioCacheService != null) && (playlist != null)) {
            String url = getCurrentUrl();
            boolean downloadable = false;

            AudioItem item = playlist.getItem(trackIndex);
            // Here downloadable means remote and not cached. Download also needs isDownloadable
            // and Cancel needs isDownloading, while Delete depends only on isCached.
            if ((item != null) && (item.isRemote()) && !audioCacheService.isCached(url)) {
                downloadable = true;
            }
            if (downloadItem != null) {
                currentVisible = downloadItem.isVisible();
                if ((currentVisible == false) && downloadable && isDownloadable(url)) {
                    downloadItem.setVisible(true);
                    result = true;
                } else if ((currentVisible == true) && ((downloadable == false) || !isDownloadable(url))) {
                    downloadItem.setVisible(false);
                    result = true;
                }
            }
            if (cancelDownloadItem != null) {
                currentVisible = cancelDownloadItem.isVisible();
                // Show Cancel only while downloading
                if ((currentVisible == false) && downloadable && isDownloading(url)) {
                    cancelDownloadItem.setVisible(true);
                    result = true;
                } else if ((currentVisible == true) && ((downloadable == false) || !isDownloading(url))) {
                    cancelDownloadItem.setVisible(false);
                    result = true;
                }
            }
            if (deleteItem != null) {
                currentVisible = deleteItem.isVisible();
                if ((currentVisible == false) && audioCacheService.isCached(getCurrentUrl())) {
                    deleteItem.setVisible(true);
                    result = true;
                } else if ((currentVisible == true) && (audioCacheService.isCached(getCurrentUrl()) == false)) {
                    deleteItem.setVisible(false);
                    result = true;
                }
            }
        } else {
            // Without the cache service or a playlist, all three items are hidden.
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                result = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                result = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                result = true;
            }
        }

        if (result == true) {
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean downloadable;

        // Recomputed from scratch on every invalidation. Go to current track shows when the
        // service holds this playlist and its current index is set and differs from the shown
        // track; for example, current 3 while showing 5 shows it, and current 5 hides it.
        if (gotoTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(active && (index != -1) && (index != trackIndex));
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Here Cancel also covers QUEUED, unlike updateMenuItems. The whole download group is
        // hidden when downloadEnabled is false or the cache service or playlist is missing.
        if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
            String url = getCurrentUrl();
            downloadable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if ((item != null) && (item.isRemote()) && !audioCacheService.isCached(url)) {
                downloadable = true;
            }
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(url));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(url));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isCached(getCurrentUrl()));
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onStart can reload the same episode after the activity is recreated.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saved before unbinding, while audioCacheService is still set; the field is cleared
        // further down.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        if (audioBound) {
            // Unbinding resets both bound and requested flags so onStart binds again. The service
            // fields are cleared so that later callbacks see no service.
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cached views are dropped so they are looked up again on the next start.
        this.statusText = null;
        this.seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, as in onStart, see the new extras. The
            // manager's latest playlist replaces the current one only when there is one, and a
            // track is loaded only for a TRACK_INDEX other than -1.
            setIntent(intent);
            Playlist incomingPlaylist = Podcast32763_PlaylistManager.getLastPlaylist();
            if (incomingPlaylist != null) {
                playlist = incomingPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the content-ad load into the same container that onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through serviceReference. If get() returns null, the
            // connection is ignored and audioBound stays false.
            audioService = (AudioService) binder.serviceReference.get();

            if (audioService == null) {
                return;
            }

            audioBound = true;
            // The UI is refreshed before the playlists are reconciled, using the playlist this
            // screen already holds.
            refreshPlaybackUi();

            if (playlist != null) {
                // Check if we should switch to service's playlist or update ours
                Playlist servicePlaylist = audioService.getPlaylist();

                // Same playlist: this screen adopts the service's instance, so both share the
                // current index and state. A service preparing, playing or paused on another
                // playlist is left alone. An idle service, or one with no tracks, is given this
                // playlist with player type 2.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Same playlist: use the service's instance
                        playlist = servicePlaylist;
                    } else if ((servicePlaylist.state == AudioService.PlaybackState.Preparing)
                            || (servicePlaylist.state == AudioService.PlaybackState.Playing)
                            || (servicePlaylist.state == AudioService.PlaybackState.Paused)) {
                        // The service is busy with another playlist; leave it alone
                    } else {
                        // Load our playlist into the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // Service doesn't have a playlist, start fresh
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Redraws the options menu, so Go to current track reflects the reconciled
                // playlist.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // If the service is paused on the track this screen shows, the time text
                    // starts blinking, as it would after a Paused broadcast.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem currentPlaying = playlist.getCurrentItem();
                            if (currentPlaying != null) {
                                if (currentPlaying.isSameItem(audioService.getCurrentItem())) {
                                    // We are on the same entry, and it's paused,
                                    // so blink the time display
                                    startBlink();
                                }
                            }
                        }
                    }
                }

            } else {
                // We don't have a local playlist
                // Check if service has an active playlist for this Activity type
                Playlist servicePlaylist = audioService.getPlaylist();

                // No local playlist: the service's playlist is adopted only if the service uses
                // player type 2 and the playlist was set by this activity class, or this class
                // name contains the playlist's class-name fragment. Its current track is then
                // loaded.
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
                    // Check for active player (matches Podcast class name or group)
                    boolean hasActivePlayer = (audioService.getPlayerType() == 2);
                    String currentClassName = Podcast32763_Episode.this.getClass().getName();
                    String playlistClassName = servicePlaylist.activityClassName;
                    String currentGroup = servicePlaylist.classNameFragment;
                    boolean isMatchingService = hasActivePlayer
                            && (currentClassName.equals(playlistClassName)
                            || currentClassName.contains(currentGroup));

                    if (isMatchingService) {
                        // We have an active compatible player, sync with it
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away. The binding itself stays in place, and
            // Android calls onServiceConnected again if the service comes back.
            audioBound = false;
            audioService = null;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            // cacheBound is set even when get() returned null; the calls below are skipped in that
            // case.
            cacheBound = true;

            if (audioCacheService != null) {
                // Load the shared cache and the podcast-specific cache
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast32763_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // Only restore the cached position if we're not currently playing this track
                        boolean isCurrent = (audioService != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && (audioService.currentTrackIndex == trackIndex);
                        if (!isCurrent) {
                            restoreDownloadProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }

    };

    /**
     * Play button click listener.
     */
    private final class PlayClickListener implements View.OnClickListener {

        /**
         * Play button click handler.
         */
        public final void onClick(View view) {
            // Plays with the source mode read from preferences in onStart.
            startPlayback(playbackSource);
            getActivityTitleForAnalytics();
        }

    }

    /**
     * Pause button click listener.
     */
    private final class PauseClickListener implements View.OnClickListener {

        /**
         * Pause button click handler.
         */
        public final void onClick(View view) {
            // pausePlayback ignores the click unless the service is on this playlist and track.
            pausePlayback();
        }
    }

    /**
     * Audio cache service receiver
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every branch acts only on events for the URI of the shown track; events for other
            // episodes are dropped.
            String action = intent.getAction();
            String uri;

            if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast32763_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUrl())) {
                        updateMenuItems();
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUrl())) {
                        // Download finished or file already cached: the progress bar is hidden,
                        // the menus switch toward Delete, and the status shows DOWNLOADED.
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusText(CacheItem.CacheState.DOWNLOADED);
                        if ((audioCacheService != null) && (playlist != null)) {
                            // A position of -1 means the service is not on this track. In that
                            // case only the status is written, so no position is recorded for the URL.
                            int position = isPlayingCurrentTrack() ? audioService.getCurrentPosition() : -1;
                            if (position != -1) {
                                audioCacheService.setItemIndexAndStatus(uri, position, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED".equals(action)) {
                uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUrl())) {
                        // The deleted message shows for 4.5 seconds. Then the status goes back to
                        // PLAYING or PAUSED if the service is in that state, or otherwise to the
                        // item's cache state, and the menus are refreshed.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getItemStatus(getCurrentUrl()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getItemStatus(getCurrentUrl()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast is shown at once, alongside the temporary status message.
                        Toast.makeText(Podcast32763_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUrl())) {
                        // A cancelled download shows CANCELLED and the menus are refreshed, so
                        // Download can reappear.
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUrl())) {
                        String message = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
                        // A non-empty error message from the service is shown inside the
                        // error_message string; otherwise the generic ERROR label is shown.
                        if ((message != null) && (message.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILE");
                if ((file != null) && (file.length() > 0)) {
                    if (file.equals(getCurrentUrl())) {
                        String status = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATUS");

                        if (status != null) {
                            // valueOf throws IllegalArgumentException for a name that is not a
                            // CacheState constant.
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                            setStatusText(state);
                            updateMenuItems();
                        }
                    }
                }
            }

        }

    }

    /**
     * Audio service receiver.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED".equals(action)) {

                String stateStr = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATE");
                int playerTypeInt = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 0);
                AudioItem incomingItem = intent.getParcelableExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.CURRENT_ITEM");

                // Only react if our playlist is active AND the trackIndex matches incoming event
                boolean shouldUpdate = false;
                // Reacts only to player type 2, and only when this screen's track is the
                // playlist's current index and the broadcast item is that same item. Example:
                // showing track 4 while the service moves to track 5 fails the check.
                if ((playerTypeInt == 2) && (playlist != null) && (incomingItem != null)) {
                    // Check both playlist index AND trackIndex
                    if ((playlist.getCurrentIndex() == trackIndex) && incomingItem.isSameItem(playlist.getCurrentItem())) {
                        shouldUpdate = true;
                    }
                }

                if (shouldUpdate) {
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        stopBlink();
                        // Show actual cache status (STREAMING, PLAYING, or DOWNLOADED from cache)
                        setStatusText(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        // Pause makes the time text blink and shows PAUSED.
                        startBlink();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // Stop resets the bar to 0:00. The status falls back to STOPPED, which
                        // setStatusText shows as a blank line.
                        resetProgress();
                        stopBlink();
                        setStatusText(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                // Buffering is shown only for a remote item that is not in the
                                // cache, because a cached file needs no network.
                                if (item.isRemote()
                                        && ((audioCacheService == null)
                                        || !audioCacheService.isCached(item.uri))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // Reset progress and time for non-active playlist/track events
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }

            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED".equals(action)) {
                String currentItemUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILE");

                // Applied only for the shown file. The position is also written to the cache, so
                // leaving and coming back restores it.
                if (isCurrentFile(currentItemUri)) {

                    int seekPosition = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_POSITION", 0);
                    SeekBar bar = getSeekBar();
                    if (bar != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }

                    // Save position to cache so it persists across navigation
                    if (audioCacheService != null) {
                        audioCacheService.setItemIndex(currentItemUri, seekPosition);
                    }
                }

            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED".equals(action)) {
                int newIndex = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only when the service holds this playlist.
                // An index of -1 finds no item, so loadTrack leaves the screen unchanged.
                if (isPlaylistActive() && (newIndex != trackIndex)) {
                    loadTrack(newIndex);
                }

            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for the now playing text

            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR".equals(action) && (audioService != null)) {
                // Shown only while the audio service is bound.
                setStatusText(CacheItem.CacheState.ERROR);
            }

        }

    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String uri;

            if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUrl())) {
                        long progress = intent.getLongExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TOTAL_BYTES", 0);

                        // With a known total, the status shows an x-of-y message and the bar is
                        // scaled through toProgressUnits so that byte counts fit the int progress
                        // API; the bar hides once progress reaches the total. A total of 0 means
                        // the size is unknown, so only the bytes so far are shown.
                        if (total > 0) {
                            setStatusMessage(TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int prog = TimeFormatter.toProgressUnits(progress);
                            int tot = TimeFormatter.toProgressUnits(total);
                            // Show download progress in the progress bar
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(tot);
                                downloadProgress.setProgress(prog);
                                downloadProgress.setVisibility(prog < tot ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }
                        // The menus are refreshed on each progress event, so Cancel appears as
                        // soon as the download is under way.
                        updateMenuItems();
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUrl())) {
                        // A cancelled download hides the bar and shows CANCELLED; the menus are
                        // refreshed so Download can reappear.
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUrl())) {
                        String message = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }
                        // After an error, the bar is hidden whichever message was shown.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }

        }

    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            // GONE rather than INVISIBLE, so the hidden bar gives its space back to the layout.
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the seek bar position saved in the cache for the given URL.
     */
    private void restoreDownloadProgress(String url) {
        if (audioCacheService == null) {
            return;
        }
        // Reads the playback position the cache stores for this URL, the value that position
        // broadcasts, seek-bar drags and rewinds keep up to date.
        int cachedPosition = audioCacheService.getItemIndex(url);
        if (cachedPosition > 0) {
            SeekBar bar = getSeekBar();
            if (bar != null) {
                bar.setProgress(cachedPosition);
                setCurrentTimeText(TimeFormatter.formatTime(cachedPosition));
            }
        }
    }

    /**
     * @param message Status message to display.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // Shows free text such as buffering, byte progress or error messages, in place of a
            // CacheState label.
            statusText.setText(message);
        }
    }

    /**
     * @return The current track file.
     */
    private String getCurrentUrl() {
        // Returns an empty string instead of null when there is no item, so callers can call
        // equals on the result without a null check.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Update status based on cache state.
     */
    private void updateCacheStatus(String url) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        // Without the cache service the status text is left as it is.
        if (audioCacheService != null) {
            state = audioCacheService.getItemStatus(url);
            setStatusText(state);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void resetProgress() {
        SeekBar bar = getSeekBar();
        if (bar != null) {
            bar.setProgress(0);
        }
        // The time text is reset even when no seek bar is found.
        setCurrentTimeText("0:00");
    }

    private void syncWithService() {
        // Returns before any UI change when the audio service is not bound.
        if (this.audioService == null) {
            return;
        }
        // Sync play/pause buttons with playback state
        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);

        // Set status text based on current playback state
        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Playing) {
            refreshPlaybackUi();
            stopBlink();
            setStatusText(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlink();
            setStatusText(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlink();
            setStatusText(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlink();
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null) {
                    if (currentItem.isRemote()
                            && ((audioCacheService == null)
                            || !audioCacheService.isCached(currentItem.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }

    }

    /**
     * Updates the seek bar, time texts and buttons from the playback state.
     */
    private void refreshPlaybackUi() {
        // Looked up again on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if ((seekBar != null) && (audioService != null)) {
            boolean isCurrent = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex));
            // Live values are used when the service is prepared on this track; otherwise the bar
            // shows the position cached for the shown URI, or 0.
            if (audioService.isPrepared() && isCurrent) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getCurrentPosition();
                String timeText = "0:00";

                if (position > 0) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.formatTime(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(timeText);
                int total = audioService.getDuration();
                timeText = "0:00";

                if (total > 0) {
                    timeText = TimeFormatter.formatTime(total);
                }
                setTotalTimeText(timeText);
                // Start continuous updates via helper
                if (audioService.isPlaying()) {
                    // Starts the one-second poller, which reschedules itself while the service is
                    // playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && currentItem != null) {
                    int position = audioCacheService.getItemIndex(currentItem.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // A new listener replaces the previous one on each call. A drag seeks the service only
            // when it is on this track, but the time text and cached position always change, so
            // dragging an episode that is not playing sets where getSeekPosition starts the next
            // play.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(android.widget.SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        // Only seek in service if it matches this playlist
                        boolean matchesPlaylist = (playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean matchesTrack = matchesPlaylist && (audioService.currentTrackIndex == trackIndex);
                        if (matchesPlaylist && matchesTrack) {
                            audioService.seekTo(progress);
                        }
                        // Update UI and cache directly
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setItemIndex(getCurrentUrl(), progress);
                        }
                    }
                }

                @Override
                public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
                }
            });

            // Update button states based on actual playback state AND playlist match
            boolean playlistMatches = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean trackMatches = playlistMatches && (audioService.currentTrackIndex == trackIndex);
            // Pause is shown only if the service is playing this playlist and this track.
            boolean trulyPlaying = audioService.isPlaying() && playlistMatches && trackMatches;

            updatePlayPauseButtons(trulyPlaying);
        }
    }

    /**
     * Starts blinking {@link #currentTimeText}.
     */
    private void startBlink() {
        if (blinkHandler != null) {
            // The controller drives the blink runnable below, which alternates the time text
            // between visible and invisible.
            blinkHandler.start();
        }
    }

    /**
     * Stops blinking {@link #currentTimeText} and leaves it visible.
     */
    private void stopBlink() {
        if (blinkHandler != null) {
            // The time text is made visible when the blink stops, whichever phase it was in.
            if (currentTimeText != null) {
                blinkHandler.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each run sets the time text visible or invisible from blinkVisible and then flips the flag,
     * so successive runs alternate.
     */
    private BlinkController blinkHandler = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Runnable for updating progress bar continuously
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Acts only while the service is playing or paused, and applies positions only when
            // the service is on this track. Rescheduling stops once the service is not playing, so
            // a pause ends the polling after one more update.
            if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                // Only update if this is the current playing entry
                boolean matchesPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean matchesTrack = matchesPlaylist && (audioService.currentTrackIndex == trackIndex);
                if (matchesPlaylist && matchesTrack) {
                    int position = audioService.getCurrentPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                // Continue updates only while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Updates button appearance based on playback state
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (play == null) {
            play = (ImageButton) findViewById(R.id.play);
        }

        if (pause == null) {
            pause = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // Update click listener based on current state
        if (buttonsView != null) {
            // The whole buttons row acts as a toggle: it pauses while playing and plays otherwise.
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        // Update button visibility
        if (play != null) {
            play.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pause != null) {
            pause.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Field initializers run before onCreate, so both listeners exist when onCreate attaches them.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
}
