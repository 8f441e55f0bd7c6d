/*
 * Shows one podcast episode taken from a shared playlist and lets the user play, pause, stop,
 * rewind, stream, download, delete and share it. onStart picks up the playlist and track, binds
 * the audio service and the audio cache service, and registers three local broadcast receivers.
 * onStop saves the cache, unbinds both services and unregisters the receivers, so the service
 * fields can be null at any point and every helper checks them. The service connections, the
 * receivers and both menus all lead to loadTrack, startPlayback, updateSeekBar and
 * syncPlaybackState. Those methods read the shared playlist, trackIndex, audioService and
 * cacheService fields and redraw the buttons, seek bar, status text and menu items. Playback
 * positions are written to the cache service for each URI, so a later visit to the same episode
 * restores where the listener stopped.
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
 * Views are looked up lazily with findViewById and each reference is null-checked before use, so
 * every helper still runs when a view is missing from the inflated layout.
 */
public class Podcast32774_Episode extends AndromoActivity {
    /**
     * Gates the download, cancel and delete options in onPrepareOptionsMenu and the download
     * entries of the context menu. Because it is static, every instance of this activity shares
     * the same value.
     */
    private static boolean downloadEnabled;
    /**
     * One checker, created when the class loads and shared by every instance, answers
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Starts at -1 and is resolved from AppInfo in onCreate only while it is still -1. loadTrack
     * later passes it to AppInfo.getActivityName.
     */
    int podcastId = -1;
    /**
     * Index into playlist of the episode on screen, where -1 means no episode has been loaded.
     * loadTrack sets it only after the index yields an item. It is saved under the "Track" key and
     * read back in onCreate, so recreation returns to the same episode.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu. When true, it
     * pins share to the toolbar with its icon.
     */
    private boolean showShare = false;
    /**
     * Mode used by the play button and context item 15. onStart overwrites it from
     * PodcastPreferences on every start, so the STREAM default only holds before the first start.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Runs the delayed status restore that follows a delete broadcast, on the thread that created
     * the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Colour that applyTintColor applies to the play and pause icons and to the time, status,
     * track and date texts. It is replaced whenever a tint is passed in or read from the theme.
     */
    private int tintColor = -536870913;
    /**
     * The play and pause listeners are single instances, so updatePlayPauseButtons can swap the
     * buttons view's click handler between them without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Audio Player Service variables
     */
    private AudioService audioService;
    /**
     * True only between a successful onServiceConnected and onServiceDisconnected or onStop.
     * startAudioService binds again only while it is false.
     */
    private boolean audioConnected;
    /**
     * Set before each bindService call to the audio service, so that onStart does not bind a
     * second time while a connection is still on its way. onStop clears it only when the
     * connection had completed.
     */
    private boolean audioBindPending;
    /**
     * All three receivers are registered and unregistered through this one instance, so the
     * service broadcasts are delivered only inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    /**
     * On connect, reconciles this activity's playlist with the one the audio service already
     * holds. It then redraws the seek bar, the menus and the blink state for the shown track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.

            ServiceBinder binder = (ServiceBinder) service;

            // The binder exposes the service through serviceReference. A null result returns early
            // with audioConnected still false, so the activity keeps acting as if it were unbound.
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) return;

            audioConnected = true;

            // Runs before the playlist reconciliation below, so the seek bar first reflects
            // whatever playlist this activity held when the bind completed.
            updateSeekBar();

            if (playlist != null) {
                // Check if already playing the same playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The current playlist is completely empty
                    // Associate our playlist with the audio service
                    audioService.setPlaylist(playlist);
                    // Marks the service as driven by this episode player. The same value is sent
                    // as the PLAYER_TYPE extra in the PLAY intents and is checked in the
                    // STATE_CHANGED handler.
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // We have the same playlist as the audio service, update our copy with data from the service
                        playlist = servicePlaylist;
                    } else {
                        // A service that is Preparing, Playing or Paused keeps its own playlist,
                        // and only a service in any other state is given this activity's playlist.
                        // As a result, opening an episode does not replace a playlist that is
                        // still in use.
                        if ((servicePlaylist.state == AudioService.PlaybackState.Preparing) || (servicePlaylist.state == AudioService.PlaybackState.Playing) || (servicePlaylist.state == AudioService.PlaybackState.Paused)) {
                            // The audio service is playing a different playlist, let it play
                        } else {
                            // The audio service is idle, associate it with our playlist
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // The goto and download items depend on whether the playlists now match, so the
                // options menu is rebuilt after the decision above.
                supportInvalidateOptionsMenu();

                // Make sure the current track is properly displayed based on the current playback state
                if (audioService != null) {
                    // This applies only when the playlist's current index is the shown track and
                    // the service is paused on that same item. stopBlink then starts the blink
                    // timer, so the paused time flashes.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        // This is the current track, check playback state
                        if (audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null && audioItem.isSameItem(audioService.getCurrentItem())) {
                                stopBlink();
                            }
                        }
                    }
                }
            } else {
                // We don't have a playlist yet, check if the audio service is already playing
                // an episode from this activity and if so, use its playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // Without its own playlist, the activity adopts the service's playlist only if it
                // is non-empty, was set up by player type 2, and names this activity. The name
                // matches either exactly by class name or through a fragment contained in the
                // class name.
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        // Compare the playlist's activity names with this activity's class name
                        String activityName = getClass().getName();
                        if ((activityName.equals(servicePlaylist.activityClassName))
                                || (activityName.contains(servicePlaylist.classNameFragment))) {
                            // Use the playlist from the service rather than showing a blank track
                            playlist = servicePlaylist;
                            // loadTrack sets trackIndex to the service's current index and redraws
                            // the whole page for that episode.
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Both fields are cleared, so every helper that checks audioService for null falls
            // back to its unbound behaviour.
            audioConnected = false;
            audioService = null;
        }
    };

    /**
     * Audio Cache Service variables
     */
    private AudioCacheService cacheService;
    /**
     * Set as soon as the connection reports, even when the reference turns out null.
     * cacheBindPending stops onStart from binding twice before that happens.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloadReceiver;
    /**
     * On connect, selects and merges the cache files, then redraws the status, the saved position
     * and the menu items for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                // switchCache runs before mergeCacheFile here and again in onStart. The
                // per-podcast file is therefore always merged into the shared cache that was
                // selected first.
                cacheService.switchCache("audio_cache.dat");
                cacheService.mergeCacheFile("Podcast32774_cache.dat");

                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // Status text comes first, so the label is already right when the saved
                        // position is applied below.
                        refreshCacheStatus(track.uri);

                        boolean isPlaying = false;
                        if (audioService != null) {
                            // If this is the track playing, it shouldn't restore the position
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (audioService.currentTrackIndex == trackIndex) {
                                    isPlaying = true;
                                }
                            }
                        }
                        if (!isPlaying) {
                            // Restore the saved position if playback is not active for this track
                            restoreDownloadProgress(track.uri);
                        }
                    }
                    // Runs even when the track lookup fails, so the download, cancel and delete
                    // items still settle against the newly bound cacheService.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // With cacheService null, canStream, canDownload and the other cache checks all return
            // false or NONE until the next bind.
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * UI variables
     */
    private MenuItem gotoTrackItem;
    /**
     * The menu item fields are captured in onCreateOptionsMenu and stay null until the menu is
     * first built; each updater checks them before use.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Cleared in onStop and looked up again on demand by showStatus or setStatusText.
     */
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * updateSeekBar reassigns it on every call and onStop nulls it. getSeekBar and resetProgress
     * fill it in lazily in between.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by the first progress broadcast or by hideDownloadProgress.
     */
    private ProgressBar downloadProgress;
    /**
     * Flipped by each blink tick. True means the next tick makes the current-time text visible.
     */
    private boolean blinkVisible;
    /**
     * Last toolbar background colour from onToolbarSwatchReady, reused for the controls and header
     * backgrounds.
     */
    private int toolbarColor;

    /**
     * Each tick flips the current-time text between visible and invisible. The timer is started
     * through stopBlink and stopped through startBlink. A tick does nothing until currentTimeText
     * has been looked up.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) currentTimeText.setVisibility(View.VISIBLE);
                else currentTimeText.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Comes from Podcast32774_PlaylistManager.getCurrentPlaylist, or from the audio service after
     * binding, and may be replaced by either. It is null until onStart, onNewIntent or the audio
     * connection supplies one.
     */
    private Playlist playlist;

    /**
     * Returns the cache service's status for the uri, unless that status is NONE or the service is
     * unbound, in which case the fallback is returned. For example, a playing track that is
     * DOWNLOADED shows DOWNLOADED, while an uncached one shows the fallback PLAYING.
     */
    private CacheState resolveCacheState(String uri, CacheState fallback) {
        CacheState cs = cacheService != null ? cacheService.getItemStatus(uri) : CacheState.NONE;
        return (cs != CacheState.NONE) ? cs : fallback;
    }

    /**
     * Lazy lookup. Callers then read the seekBar field directly, which is non-null whenever this
     * method returned non-null.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * A tint of -1 means the colour is read from the toolbar theme attribute. If that attribute
     * resolves to 0, the previous tintColor is kept. Any other value is stored as given. The
     * stored colour is then pushed to each of the seven views that exists.
     */
    private void applyTintColor(int tint) {
        if (tint == -1) {
            int tintColorAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (tintColorAttr != 0) {
                tint = ThemeUtils.getThemeTextColor(this, tintColorAttr);
                tintColor = tint;
            }
        } else {
            tintColor = tint;
        }
        ImageView iv = findViewById(R.id.play);
        if (iv != null) iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        iv = findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView textView = findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(tintColor);
        textView = findViewById(R.id.status_text);
        if (textView != null) textView.setTextColor(tintColor);
        textView = findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(tintColor);
        textView = findViewById(R.id.track_text);
        if (textView != null) textView.setTextColor(tintColor);
        textView = findViewById(R.id.date_text);
        if (textView != null) textView.setTextColor(tintColor);
    }

    /**
     * STOPPED and READY clear the text, so an idle track shows no status. Every other state shows
     * the label from CacheState.getLabel.
     */
    private void showStatus(CacheState cacheState) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(cacheState.getLabel(this));
            }
        }
    }

    /**
     * startService keeps the service running after this activity unbinds in onStop. Binding
     * happens only when not yet connected, and the connection callback then calls updateSeekBar
     * itself; when already bound, the seek bar is refreshed here instead.
     */
    private void startAudioService(Intent intent) {
        // Start audio service
        startService(intent);
        if (!audioConnected) {
            // Connect to audio service
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Audio service is bound, update seek bar
            updateSeekBar();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Download and play. Nothing happens when there is no playlist or no item at
            // trackIndex. The autoplay PendingIntent carries a fresh id from IdGenerator along
            // with the playlist, the index and the title.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // PendingIntent that plays this track of the playlist once the download is done
                        int requestId = IdGenerator.nextId();
                        PendingIntent autoplayIntent = Podcast32774.createPlayIntent(this, playlist, trackIndex, audioItem.title, requestId);
                        // With the cache service bound, the download is queued directly. Otherwise
                        // the same request is sent to AudioCacheService as a DOWNLOAD intent
                        // carrying AUTOPLAY and the pending intent, and startService creates the
                        // service if needed.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(getCurrentUri(), false, true, autoplayIntent);
                        } else {
                            // Download file and autoplay when done
                            intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", true);
                            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            }
            // Background download without autoplay, either through the bound service or through a
            // DOWNLOAD intent with AUTOPLAY set to false.
            case 12: {
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUri(), false);
                    return true;
                }
                // Download file in background
                intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
                intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            }
            // Cancel needs a bound cache service. While it is unbound, the selection is consumed
            // and does nothing.
            case 13: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }
            // Stream always uses STREAM, whatever the preferred playMode is, while item 15 uses
            // the preference.
            case 14: {
                startPlayback(PlayerType.STREAM);
                break;
            }
            case 15: {
                startPlayback(playMode);
                break;
            }
            // Pause acts only when the service holds this playlist and is on this track.
            case 16: {
                if (isTrackPlaying()) pausePlayback();
                return true;
            }
            // Stop is sent whenever the service holds this playlist, whichever track it is on, so
            // stopping from a non-playing episode still stops the playlist.
            case 17: {
                if (isPlaylistActive()) {
                    intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            // Rewind also writes 0 as the saved position in the cache, so a later restore does not
            // bring back the old position. It acts only when the service is on this track.
            case 18: {
                if (isTrackPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) cacheService.setItemIndex(track.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                }
                return true;
            }
            // Delete uses the bound service when there is one, and otherwise sends a DELETE intent
            // that carries the URI.
            case 19: {
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentUri());
                    return true;
                }
                // Delete downloaded file
                intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
                startService(intent);
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Podcast32774_activity_title);

        // Inflate the audio controls
        ViewStub footerStub = (ViewStub) findViewById(R.id.music_controls);
        if (footerStub != null) {
            // setInflatedId with NO_ID keeps the inflated layout's own root id instead of giving
            // it a new one.
            footerStub.setLayoutResource(R.layout.episode_controls);
            footerStub.setInflatedId(View.NO_ID);
            View inflatedView = footerStub.inflate();
            if (inflatedView == null) {
                // The stub wasn't inflated for some reason, hide it
                footerStub.setVisibility(View.GONE);
            }
        }

        // Set up play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the buttons area opens the menu built by
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        // Set up pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // Set up buttons view
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Set up podcast ID
        if (podcastId == -1) podcastId = AppInfo.getActivityId(this, "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32774");

        // Get playlist
        if (savedInstanceState != null) {
            // The restored index is kept in trackIndex. onStart then loads it, because it prefers
            // a trackIndex other than -1 over the Intent extra.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) loadTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast32774_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        // The content ad is loaded into contentAdLayout. onDelayedAdLoad repeats the same call
        // later.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Let the hardware volume buttons control the media stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 makes applyTintColor read the tint from the toolbar theme.
        applyTintColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService == null || playlist == null) return;
        AudioItem audioItem = playlist.getItem(trackIndex);

        // Play is offered unless the service is already playing this track. Pause is offered only
        // while it plays, and stop while it plays or is paused.
        if (audioItem == null || !audioItem.isRemote() || cacheService.isCached(getCurrentUri())) {
            // While unbound, isTrackPlaying is false, so play is added and the short-circuit never
            // dereferences audioService.
            if (audioService == null) {
                if (!isTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // Both download entries depend on downloadEnabled and on canDownload, so a queued,
            // downloading, downloaded or playing item shows neither.
            if (downloadEnabled) {
                if (canDownload(getCurrentUri())) {
                    // Add download and play menu item
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    // Add download menu item
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
            }
            // Cancel is offered for both QUEUED and DOWNLOADING.
            if (isQueuedOrDownloading(getCurrentUri())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            // Stream is hidden while the item is streaming, downloading, downloaded, playing or
            // paused, as canStream decides.
            if (canStream(getCurrentUri())) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            if (isTrackPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        // Rewind appears only once the seek bar has moved past 0.
        if (seekBar != null) {
            if (seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
        }
        // Delete is offered for any cached URI, even in the local branch above.
        if (cacheService.isCached(getCurrentUri())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(mi, menu, true);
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
        if (intent == null) return;
        // Keep getIntent() returning the newest Intent
        setIntent(intent);

        // Use the current playlist if one exists
        Playlist playlist = Podcast32774_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) this.playlist = playlist;

        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (trackIndex != -1) {
            loadTrack(trackIndex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Same sequence as context item 18: seek to 0, store 0 as the saved position in the
            // cache, then reset the bar and the time text.
            case R.id.rewind: {
                if (isTrackPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) cacheService.setItemIndex(track.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }
            // Mirrors context item 17, so stopping is allowed from any track of this playlist.
            case R.id.stop: {
                if (isPlaylistActive()) {
                    intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            // Background download without autoplay, mirroring context item 12.
            case R.id.download: {
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUri(), false);
                    return true;
                }
                // Download file in background
                intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
                intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            }
            case R.id.cancel_download: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }
            case R.id.delete: {
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentUri());
                    return true;
                }
                // Delete downloaded file
                intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
                startService(intent);
                return true;
            }
            // Jumps back to the playlist's current index. A toast explains when the playlist has
            // no current track or there is no playlist at all.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            // Builds the text "title (artist, album, date) uri" and drops the empty parts. For
            // title "Ep", no artist, album "B" and an unparseable date, it gives "Ep (B) uri".
            // With only a date that cannot be parsed, it gives "Ep () uri".
            case R.id.share: {
                AudioItem audioItem;
                String trackInfo = "";
                String playlistTitle = getTitle().toString();
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String dateString = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = dateString != null && dateString.length() > 0;
                        trackInfo = title;
                        if (hasArtist || hasAlbum || hasDate) {
                            trackInfo += " (";
                            if (hasArtist) {
                                trackInfo += artist;
                                if (hasAlbum) trackInfo += ", " + album;
                                if (hasDate) {
                                    // Add the publish date to the title
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        trackInfo += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackInfo += album;
                                if (hasDate) {
                                    // Add the publish date to the title
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        trackInfo += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                // Format date so it will display according to locale
                                Date date = DateParser.parse(dateString);
                                if (date != null) {
                                    trackInfo += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            trackInfo += ")";
                        }
                        // Add URL to the title
                        trackInfo += " " + audioItem.uri;
                    }
                    // Set whenever a playlist exists, so an index that has no item shares an empty
                    // title instead of the activity title.
                    playlistTitle = trackInfo;
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text goes into the listening_to string resource as its argument.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, playlistTitle));
                break;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }

        // Reached only by share and preferences, each of which assigned intent before breaking.
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistTrackIndex = playlist.getCurrentIndex();
                // Goto is shown only when this playlist is the service's, it has a current track,
                // and that track is not the one on screen.
                gotoTrackItem.setVisible(isSamePlaylist && (playlistTrackIndex != -1) && (playlistTrackIndex != trackIndex));
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        if (downloadEnabled && cacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // visible means a remote episode that is not yet in the cache. Download then also
            // needs canDownload, and cancel needs QUEUED or DOWNLOADING.
            boolean visible = audioItem != null && audioItem.isRemote() && !cacheService.isCached(getCurrentUri());
            if (downloadItem != null) {
                downloadItem.setVisible(visible && canDownload(getCurrentUri()));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(visible && isQueuedOrDownloading(getCurrentUri()));
            }
            if (deleteItem != null) {
                // Delete applies only to remote episodes that are already cached.
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.isCached(getCurrentUri()));
            }
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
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
        // Only the track index survives recreation, and onStart fetches the playlist again.
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // If the playlist is not available, use the current playlist
        if (playlist == null) {
            playlist = Podcast32774_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int trackIndex;
            // Use the saved trackIndex if there is one, otherwise the one from the Intent
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // Get default play mode from settings
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Connect to audio service
        if (!audioConnected && !audioBindPending) {
            audioBindPending = true;
            Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
            // Bind to the audio service
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Connect to audio cache service
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Start the service
            startService(intent);
            // Bind
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // When already bound, the cache files are reselected and remerged here, which the
            // connection callback would otherwise do.
            if (cacheBound && cacheService != null) {
                cacheService.switchCache("audio_cache.dat");
                cacheService.mergeCacheFile("Podcast32774_cache.dat");
            }
        }

        // Each receiver is created only when null, and onStop nulls them all, so every start
        // registers exactly one receiver of each kind.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (downloadReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) localBroadcastManager.registerReceiver(downloadReceiver, intentFilter);
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
        // Runs before the binds complete, so this call usually only looks up the seek bar. The
        // audio connection calls it again once audioService is set.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.saveCacheIfChanged(this, cacheService);

        // The activity is no longer visible, release the cache and audio services
        if (audioConnected) {
            // The pending flags are reset together with the bound flags, so the next onStart binds
            // afresh.
            unbindService(audioConnection);
            audioConnected = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            cacheService = null;
        }

        // Unregister listeners
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Dropping these view references forces a fresh lookup after a restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int tintColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            // Match the bottom controls and episode header to the toolbar color
            LinearLayout bottom = findViewById(R.id.music_controls);
            if (bottom != null) bottom.setBackgroundColor(toolbarColor);
            bottom = findViewById(R.id.episode_header);
            if (bottom != null) bottom.setBackgroundColor(toolbarColor);
        }
        applyTintColor(tintColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns the shown episode's URI, or an empty string when there is no playlist or no item.
     * The receivers and isCurrentUri reject empty URIs, so that value never matches a broadcast.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    /**
     * True when the service holds this playlist and its track index is the shown one, whether
     * audio is playing, paused or stopped. Callers test isPlaying or isPaused on top of it.
     */
    private boolean isTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Compares with the playlist's own current index, not with the service's currentTrackIndex.
     */
    private boolean isCurrentTrack() {
        return playlist != null && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Null and empty URIs never match, even when the shown item has no URI.
     */
    private boolean isCurrentUri(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) currentTimeText.setText(text);
    }

    /**
     * Also used when playback stops, so a stopped track returns to 0:00 and does not keep its last
     * position.
     */
    private void resetProgress() {
        // Reset seek bar and current time text
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) totalTimeText.setText(text);
    }

    /**
     * Makes the given index the shown episode and redraws everything about it. A null playlist, or
     * an index with no item, leaves trackIndex and the screen unchanged.
     */
    private void loadTrack(int trackIndex) {
        // Get track for this index
        AudioItem audioItem;
        if (playlist == null) return;
        audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) return;

        AudioItem episode = audioItem;
        this.trackIndex = trackIndex;
        String title = episode.title;
        String description = episode.description;
        String publishDateText = "";

        // A parseable date is shown as a span relative to now at minute resolution. An unparseable
        // one is shown as raw text, and no date hides the view.
        if (episode.date != null && episode.date.length() > 0) {
            // Format the date that the episode was posted (if it exists)
            // First parse the date into a Date object
            Date publishDate = null;
            Date today = new Date();

            publishDate = DateParser.parse(episode.date);
            if (publishDate != null) {
                publishDateText = DateUtils.getRelativeTimeSpanString(
                        publishDate.getTime(),
                        today.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                // The date could not be parsed, display the date text unformatted
                publishDateText = episode.date;
            }
        }

        // Set episode title
        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) textView.setText(title);

        // Set text on TextView that shows 'Track x of y'
        textView = (TextView) findViewById(R.id.track_text);
        String tracks = null;
        if (this.trackIndex != -1 && playlist != null) {
            // x_of_y receives a 1-based position, so index 0 of a 12-item playlist displays with 1
            // and 12.
            tracks = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (textView != null) {
                textView.setText(tracks);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) textView.setVisibility(View.GONE);
        }

        // Set the publish date TextView, hide it if there is no date text
        textView = (TextView) findViewById(R.id.date_text);
        if (publishDateText != null && publishDateText.length() > 0) {
            if (textView != null) {
                textView.setText(publishDateText);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) textView.setVisibility(View.GONE);
        }

        // Set description text
        textView = (TextView) findViewById(R.id.description_text);
        // A null description shows the no_description string instead.
        if (textView != null) textView.setText(description == null ? getString(R.string.no_description) : description);

        TextView heading = (TextView) findViewById(R.id.artist_heading);
        View line = findViewById(R.id.artist_line);
        TextView content = (TextView) findViewById(R.id.artist_text);
        String artist = "";
        if (artist.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (content != null) {
                content.setText(artist);
                content.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (content != null) {
                content.setVisibility(View.GONE);
            }
        }

        // Status, progress bar and saved position come from the cache service. The download
        // progress bar stays only while the item is DOWNLOADING.
        refreshCacheStatus(episode.uri);
        CacheState status = getCacheState(episode.uri);
        if (status != CacheState.DOWNLOADING) hideDownloadProgress();
        restoreDownloadProgress(episode.uri);

        // Set duration text
        if (episode.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(episode.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(episode.duration * 1000);
            }
        }

        // The goto and download items depend on the new trackIndex, and syncPlaybackState redraws
        // the buttons and the status from the service.
        updateGotoMenuItem();
        updateMenuItems();
        syncPlaybackState();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AppInfo.getActivityName(this, podcastId)).append(")");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32774_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Refuses while the item is already streaming, downloading, downloaded, playing or paused, and
     * always while the cache is unbound.
     */
    private boolean canStream(String uri) {
        if (cacheService == null) return false;
        CacheState cs = cacheService.getItemStatus(uri);
        return cs != CacheState.STREAMING &&
                cs != CacheState.DOWNLOADING &&
                cs != CacheState.DOWNLOADED &&
                cs != CacheState.PLAYING &&
                cs != CacheState.PAUSED;
    }

    /**
     * Refuses while the item is queued, downloading, downloaded or playing. Other states, such as
     * NONE, CANCELLED or ERROR, allow a new download.
     */
    private boolean canDownload(String uri) {
        if (cacheService == null) return false;
        CacheState cs = cacheService.getItemStatus(uri);
        return cs != CacheState.QUEUED &&
                cs != CacheState.DOWNLOADING &&
                cs != CacheState.DOWNLOADED &&
                cs != CacheState.PLAYING;
    }

    /**
     * NONE also stands for an unbound cache service.
     */
    private CacheState getCacheState(String uri) {
        return (cacheService != null) ? cacheService.getItemStatus(uri) : CacheState.NONE;
    }

    /**
     * Same test as isTrackPlaying without the track check, so it is true for any track of this
     * playlist.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Unlike isQueuedOrDownloading, a QUEUED item returns false here.
     */
    private boolean isDownloading(String uri) {
        if (cacheService == null) return false;
        CacheState cs = cacheService.getItemStatus(uri);
        return cs == CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) return false;
        CacheState cs = cacheService.getItemStatus(uri);
        return cs == CacheState.QUEUED || cs == CacheState.DOWNLOADING;
    }

    /**
     * Hands this playlist to the service and marks it active, then picks one path. Local or asset
     * items play directly. Live streams and items that are not remote stop here. A cached item
     * plays its copy. STREAM mode streams. Any other mode downloads and plays when done. An
     * invalid index or a missing playlist does nothing.
     */
    private void startPlayback(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

        if (audioService != null) {
            // Associate our playlist with the audio service
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) return;

        // Local files and assets do not need the cache. The seek position is still stored so the
        // cache records the same start point.
        if (audioItem.isLocalFile() || audioItem.isAsset()) {
            // Local files are played directly
            Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seekPosition);
            if (cacheService != null) {
                cacheService.setItemIndex(audioItem.uri, seekPosition);
            }
            showStatus(CacheState.PLAYING);
            startAudioService(intent);
            return;
        }
        // Neither live streams nor items that are neither local nor remote are started from this
        // page.
        if (audioItem.isLiveStream() || !audioItem.isRemote()) return;

        if (cacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        // The cached copy plays through the same PLAY intent. The status shows STREAMING only when
        // the service is already streaming this same URI.
        if (cacheService.isCached(audioItem.uri)) {
            // Track is in the cache, play it
            Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seekPosition);
            cacheService.setItemIndex(audioItem.uri, seekPosition);
            showStatus(audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
            startAudioService(intent);
            return;
        }

        // Plays without downloading first. The status shows PLAYING only when the service is
        // already playing this URI from a local file, and STREAMING otherwise.
        if (playerType == PlayerType.STREAM) {
            // Stream the track
            Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seekPosition);
            cacheService.setItemIndex(audioItem.uri, seekPosition);
            showStatus(audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheState.PLAYING : CacheState.STREAMING);
            startAudioService(intent);
            return;
        }

        // Download mode stores the position, then calls downloadFile with true, and a false return
        // becomes a toast. Nothing happens when canDownload refuses, for example while the item is
        // already queued.
        if (canDownload(audioItem.uri)) {
            // Download the track and play it when done
            String uri = audioItem.uri;
            if (uri != null && uri.length() > 0) {
                // Without external storage no download starts, and a toast says so.
                if (NetworkPolicy.isExternalStorageAvailable()) {
                    cacheService.setItemIndex(audioItem.uri, getSeekPosition());
                    if (!cacheService.downloadFile(uri, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Acts only when the service holds this playlist and is on this track. The cache is marked
     * PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex)) {
            if (cacheService != null) {
                cacheService.setItemStatus(getCurrentUri(), CacheState.PAUSED);
            }

            Intent serviceIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(serviceIntent);
        }
    }

    /**
     * The seek bar progress is the position sent as SEEK_TO and stored in the cache, and it is 0
     * when there is no bar.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void hideDownloadProgress() {
        // Hide the download progress UI
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void refreshCacheStatus(String fromUri) {
        if (cacheService != null) {
            CacheState status = cacheService.getItemStatus(fromUri);
            showStatus(status);
        }
    }

    /**
     * Applies the position saved in the cache for this URI. A saved value of 0 leaves the bar and
     * the time text as they were.
     */
    private void restoreDownloadProgress(String fromUri) {
        if (cacheService != null) {
            int currentPosition = cacheService.getItemIndex(fromUri);
            if (currentPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.formatTime(currentPosition));
            }
        }
    }

    /**
     * Adds the item only when that id is not already in the menu, so duplicate calls add nothing.
     */
    private static void addMenuItem(ContextMenu menu, int menuItemId, int stringId) {
        MenuItem item = menu.findItem(menuItemId);
        if (item == null) menu.add(0, menuItemId, 0, stringId);
    }

    /**
     * Recomputes the three cache-related items and touches only those whose visibility differs.
     * Without a cache service or a playlist, all three are hidden.
     */
    private void updateMenuItems() {
        boolean invalidate = false;
        if (cacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean visible = audioItem != null && audioItem.isRemote() && !cacheService.isCached(currentUri);
            if (downloadItem != null) {
                boolean visibility = downloadItem.isVisible();
                boolean canDownload = visible && canDownload(currentUri);
                if (visibility != canDownload) {
                    downloadItem.setVisible(canDownload);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visibility = cancelDownloadItem.isVisible();
                // Only DOWNLOADING counts here, while onPrepareOptionsMenu also shows cancel for
                // QUEUED.
                boolean isDownloading = visible && isDownloading(currentUri);
                if (visibility != isDownloading) {
                    cancelDownloadItem.setVisible(isDownloading);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean visibility = deleteItem.isVisible();
                boolean isCached = audioItem != null && audioItem.isRemote() && cacheService.isCached(currentUri);
                if (visibility != isCached) {
                    deleteItem.setVisible(isCached);
                    invalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        // Any number of changes triggers one invalidate, and none happens when every visibility
        // already matched.
        if (invalidate) supportInvalidateOptionsMenu();
    }

    /**
     * Shows goto only while the service holds this playlist and the playlist's current track is
     * not the one on screen. The menu is invalidated only when the visibility flips.
     */
    private void updateGotoMenuItem() {
        if (gotoTrackItem != null) {
            boolean visibility = gotoTrackItem.isVisible();
            boolean nowVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (visibility != nowVisible) {
                gotoTrackItem.setVisible(nowVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Maps the service's playback state onto the buttons, the blinking time and the status line.
     * Playing, stopped and preparing keep the time steady, and paused makes it flash.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            PlaybackState state = audioService.getState();
            if (state == PlaybackState.Playing) {
                updateSeekBar();
                startBlink();
                // While playing, a cached copy's own status, such as DOWNLOADED, takes precedence
                // over the PLAYING fallback.
                CacheState cs = resolveCacheState(getCurrentUri(), CacheState.PLAYING);
                showStatus(cs);
            } else if (state == PlaybackState.Paused) {
                stopBlink();
                showStatus(CacheState.PAUSED);
            } else if (state == PlaybackState.Stopped) {
                // Reset progress on stop
                resetProgress();
                startBlink();
                CacheState cs = resolveCacheState(getCurrentUri(), CacheState.STOPPED);
                showStatus(cs);
            } else if (state == PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The buffering text is shown only for remote items the cache does not
                        // hold. Cached or local items keep their earlier status while preparing.
                        boolean buffering = audioItem.isRemote() && ((cacheService == null) || (!cacheService.isCached(audioItem.uri)));
                        if (buffering) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Redraws the bar from the player when the service is prepared on this track, and otherwise
     * from the cache's saved position. It then reattaches the drag listener and the play/pause
     * buttons. Nothing happens while unbound.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
            // Both conditions must hold: a prepared player on another track falls to the
            // saved-position branch below.
            if (audioService.isPrepared() && isCurrentTrack) {
                // This track is loaded in the player, show its current time
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                int currentTime = audioService.getCurrentPosition();
                if (currentTime > 0) {
                    seekBar.setProgress(currentTime);
                    setCurrentTime(TimeFormatter.formatTime(currentTime));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                duration = audioService.getDuration();
                setTotalTime((duration > 0) ? TimeFormatter.formatTime(duration) : "0:00");
                // Starts the one-second progressUpdater loop, but only while audio is playing.
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            } else {
                // Restore the position saved in the cache
                AudioItem track = null;
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);
                }
                if (cacheService != null && track != null) {
                    int currentPosition = cacheService.getItemIndex(track.uri);
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is replaced on every call, and it reads the fields at the time of each
            // drag.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser filters out the setProgress calls made by this class. A dragged
                    // position is saved to the cache even when the service is on another track, so
                    // it becomes the start point for the next play.
                    if (fromUser && audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex)) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (cacheService != null) {
                            cacheService.setItemIndex(getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The pause button shows only when audio plays on this exact track.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * Shows exactly one of the play and pause buttons, and points a tap on the surrounding buttons
     * view at the matching action.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = (View) findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reads the service position into the bar once a second. It reschedules itself only while
     * audio plays, so a pause ends the loop and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if ((audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                    boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
                    if (isCurrentTrack) {
                        int currentPosition = audioService.getCurrentPosition();
                        // A position of 0 or less shows 0:00.
                        if (currentPosition > 0) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime(TimeFormatter.formatTime(currentPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        // Post the updater to run again in one second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Stops the blink timer and leaves the current time steady and visible. It is used for the
     * playing, stopped and preparing states, and needs currentTimeText to have been looked up,
     * which setCurrentTime does.
     */
    private void startBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blink timer so the time text flashes. It is used when playback is paused.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Sends a pause only when the service is on this track, through pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Plays with the preferred playMode, the same as context item 15.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Follows the audio service's state, position, track and error broadcasts for the episode on
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATE");
                int playerType = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.CURRENT_ITEM");
                // The change is applied to this page only when it comes from player type 2, the
                // playlist's current index is the shown track, and the broadcast item matches the
                // playlist's current item.
                if ((playerType == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex) && (currentItem.isSameItem(playlist.getCurrentItem()))) {
                    // State change is from the player playing this track
                    PlaybackState state = PlaybackState.valueOf(stateValue);
                    updatePlayPauseButtons(state == PlaybackState.Playing);
                    if (state == PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();
                        showStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
                        // Playing is the one state that also rechecks the goto item, since the
                        // service may now be on a different track.
                        updateGotoMenuItem();
                    } else if (state == PlaybackState.Paused) {
                        stopBlink();
                        showStatus(CacheState.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetProgress();
                        startBlink();
                        showStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        startBlink();
                        // Show buffering text if this file is not in the cache
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                boolean buffering = audioItem.isRemote() && ((cacheService == null) || (!cacheService.isCached(audioItem.uri)));
                                if (buffering) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                } else {
                    // State change concerns another player or track
                    resetProgress();
                    // The play button returns and the time stops blinking, so this page looks idle
                    // while another track or player changes state.
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Update current track's playback position
                String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILE");
                // Only the shown URI is updated. The position is also saved to the cache, so
                // leaving and returning restores it.
                if (isCurrentUri(uri)) {
                    int position = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (cacheService != null) {
                        cacheService.setItemIndex(uri, position);
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Ignore this broadcast
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to a new track of this playlist. An index with no item is
                // ignored by loadTrack.
                int trackIndex = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", -1);
                // If this isn't the current track, display it
                if (isPlaylistActive() && trackIndex != Podcast32774_Episode.this.trackIndex) {
                    loadTrack(trackIndex);
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR".equals(action)) {
                // Display error text
                if (audioService != null) {
                    showStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Shows download progress, cancellation and errors from the downloader, but only for the URI
     * on screen.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Update current track's download progress
                String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    long progress = intent.getLongExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TOTAL_BYTES", 0);
                    // Without a total size, only the received bytes are shown and the bar is left
                    // as it was.
                    if (totalSize > 0) {
                        setStatusText(TimeFormatter.formatByteProgress(context, progress, totalSize, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // The bar counts in kilobytes and hides once progress reaches the total.
                        // For example, 10 of 12 stays visible and 12 of 12 hides it.
                        int progressMB = TimeFormatter.toProgressUnits(progress);
                        int totalMB = TimeFormatter.toProgressUnits(totalSize);
                        if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalMB);
                            downloadProgress.setProgress(progressMB);
                            downloadProgress.setVisibility((progressMB < totalMB) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // The menu items are refreshed on each progress broadcast, so cancel and
                    // download follow the cache status.
                    updateMenuItems();
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    showStatus(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // A non-empty message is shown through the error_message string. Otherwise the
                    // generic ERROR label is used.
                    String errorMessage = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showStatus(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Reflects cache service changes for the shown URI: download finished, deleted, cancelled,
     * error or status change.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFile = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILENAME");
                if (cacheFile != null && (cacheFile.equals("audio_cache.dat") || cacheFile.equals("Podcast32774_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    // DOWNLOADED is shown at once, before the cache entry itself is updated below.
                    showStatus(CacheState.DOWNLOADED);
                    // With the audio service on this track, the player position is saved along
                    // with DOWNLOADED; otherwise only the status changes.
                    if (cacheService != null && playlist != null) {
                        int position = -1;
                        if (isTrackPlaying()) {
                            position = audioService.getCurrentPosition();
                        }
                        if (position != -1) {
                            cacheService.setItemIndexAndStatus(fromUri, position, CacheState.DOWNLOADED);
                        } else {
                            cacheService.setItemStatus(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // The deleted text stays for 4500 ms before the status is recomputed. It then
                    // shows PLAYING or PAUSED from the service if it is in one of those states,
                    // and otherwise the cache status of whatever track is on screen at that
                    // moment.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showStatus(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showStatus(CacheState.PAUSED);
                                    } else {
                                        if (cacheService != null) {
                                            showStatus(cacheService.getItemStatus(getCurrentUri()));
                                        }
                                    }
                                } else {
                                    if (cacheService != null) {
                                        showStatus(cacheService.getItemStatus(getCurrentUri()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    // The toast appears at once, alongside the delayed status restore.
                    Toast.makeText(Podcast32774_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // Unlike the downloader's cancel broadcast, this path leaves the download
                    // progress bar as it was.
                    showStatus(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showStatus(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the URI in FILE rather than FROM_URI, and carries the
                // status as a CacheState name.
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String statusValue = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATUS");
                    if (statusValue != null) {
                        CacheState status = CacheState.valueOf(statusValue);
                        showStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

}
