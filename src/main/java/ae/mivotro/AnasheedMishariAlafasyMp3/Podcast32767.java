/*
 * Shows a playlist of audio episodes in a RecyclerView and drives playback and downloads for it
 * through two bound services: AudioService plays, AudioCacheService tracks downloads and saved
 * positions. The playlist either comes from Podcast32767_PlaylistManager, which loads a saved file
 * or expands the track resource arrays and reports back through local broadcasts, or is built
 * directly from those arrays when the list cannot be expanded. Each arriving list is synced with
 * whatever the playback service holds, handed to the adapter, and reconciled with the cache by a
 * background CacheSyncTask. Services and receivers are bound and registered in onStart and
 * released in onStop, so the service and cache fields are valid only between those calls.
 * Long-press menu actions are dispatched by group id, ringtone requests pass through
 * write-settings and storage permission steps that share pendingType and pendingTrackIndex, and
 * the track-info flow goes from a progress dialog to an info dialog.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * One instance serves as the adapter's row-click and context-menu listener and as the click
 * listener for the playback buttons, so list taps, long-press menus and control buttons all land
 * in this class.
 */
public class Podcast32767 extends AndromoActivity implements PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    /**
     * Prefix joined to the PlaylistManager action and broadcast suffixes. The LOAD, EXPAND and
     * SAVE requests and the filter registered in onStart are all built from it, so changing it
     * changes every one of them together.
     */
    private static final String ACTION_BASE = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32767";
    /**
     * Playlist file name sent with every load, expand and save request, and also with the load
     * intent packed into buildPlayIntent, so all of them address the same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Podcast32767_playlist.json";
    /**
     * Per-screen cache file merged into the shared "audio_cache.dat" cache on each cache-service
     * connect and in onStart; a LOADED broadcast for either name triggers a cache resync.
     */
    private static final String AUDIO_CACHE_FILENAME = "Podcast32767_cache.dat";

    /**
     * Read in onCreate into autoPlayTrack; when the extra is absent the default -1 means no track
     * is started automatically.
     */
    public static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    // Activity result request codes
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    // Activity state keys
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Holds lastBadHtml across recreation, so a live stream whose lookup was marked bad is not
     * fetched again after a rotation.
     */
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Holds pendingItem as a parcelable. If it is present on restore, onCreate treats the screen
     * as still fetching track info.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    /**
     * Holds trackComment, which carries the listener-statistics text built in setTrackInfoFields.
     */
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    /**
     * Holds trackUrl, which onPrepareDialog shows under the description heading.
     */
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    /**
     * Holds progressPending, so a refresh spinner asked for before the menu existed still starts
     * after recreation.
     */
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * Gates the "download" and "download and play" entries in onCreateContextMenu. It is static,
     * so its value is shared by every instance of this screen.
     */
    private static boolean downloadEnabled;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * List currently shown. Manager broadcasts replace it as a whole, and when it matches the
     * service's list on connect it is swapped for the service's own instance, so both sides then
     * work on one object.
     */
    private Playlist playlist;

    /**
     * Last error or status text shown in the track title view; saved in the bundle and shown again
     * in onCreate.
     */
    private String statusText;
    private AudioCacheApi cacheApi;
    /**
     * Taken from the binder in audioConnection; null until the first connect and after onDestroy.
     * Almost every playback path checks it before use.
     */
    private AudioService audioService;
    /**
     * Taken from the binder in cacheConnection and set back to null in onStop, so cache-dependent
     * menu entries and actions are only offered between onStart and onStop.
     */
    private AudioCacheService audioCacheService;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Menu item that hosts the refresh spinner; null when the refresh action was removed or the
     * menu is not built yet, in which case startRefreshAnimation only records progressPending.
     */
    private MenuItem refreshItem;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before creating a
     * new one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the track resources can be expanded by the manager. It decides whether onCreate
     * loads through the manager, whether onStop saves, and whether onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * Created on first use in setRepeatMode and then reused, so quick repeated taps replace the
     * message on screen instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is saved only while the dialog content is valid,
     * restored in onCreate, applied after layout in onPrepareDialog and reset to 0 for each new
     * result.
     */
    int trackInfoScrollY;
    /**
     * Rows of the track info dialog. setTrackInfoFields fills them, the bundle restores them, and
     * onPrepareDialog hides any section whose value is null or empty.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackComment, trackUrl;
    /**
     * Item whose info is being looked up. It is set when "track info" is chosen and cleared by
     * showTrackInfo, by a cancelled progress dialog, by a failed asset open and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, kept only so it can be cancelled: from the progress dialog's cancel
     * listener and in onDestroy.
     */
    AudioLoadTask pendingTask;
    /**
     * Compared against a live stream's uri in isNewHtml. A stream whose uri equals it skips the
     * metadata task and is shown with empty statistics. Declared volatile so a write from another
     * thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Lower-cases the fixed word and appends "_event", giving "podcast_event".
     */
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds the PLAY command for AudioService: track index, player type 2, the playlist id when
     * there is a playlist, the manager prefix, an optional title, and a service PendingIntent that
     * loads PLAYLIST_FILENAME. The inner PendingIntent gets a fresh request code from IdGenerator.
     * With flags 0, Android returns an existing PendingIntent whose request code and intent match,
     * ignoring extras, so a distinct code keeps each one separate.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int track, String title) {
        Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, context, AudioService.class);

        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", track);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);

        // With no playlist the id extra is left out and only the index, type, prefix and load
        // intent identify the track.
        if (playlist != null) {
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast32767_PlaylistManager.getPrefix());

        // A null or empty title is not sent, so the service never receives an empty TITLE extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TITLE", title);
        }

        Intent loadIntent = Podcast32767_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);

        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));

        return intent;
    }

    /**
     * Wraps the PLAY command in a service PendingIntent under the caller's request id. The
     * "download and play" menu action hands it to the cache service together with the download.
     */
    static PendingIntent createAutoplayIntent(Context context, Playlist playlist, int index, String title, int requestId) {
        return PendingIntent.getService(context,
                requestId,
                buildPlayIntent(context, playlist, index, title),
                0);
    }

    /**
     * Formats an item as "title (album, artist, date) uri" inside R.string.listening_to. Example:
     * title "Ep 1", album "A", artist "B" and a year string give "Ep 1 (A, B, <date>) " followed
     * by the uri, where the date is the year run through DateParser and shown as an abbreviated
     * date in the device's format. With no title only the uri is used, and with a null item the
     * format argument is "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String tracks = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // present. A title alone is followed directly by the space and the uri.
                if (hasAlbum || hasArtist || hasYear) {
                    Date releaseDate;
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            releaseDate = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            releaseDate = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        releaseDate = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    tracks = title + " ";
                }
                tracks += item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    tracks = item.uri;
                }
            }
        }
        // The assembled text is the format argument of listening_to; an empty argument still
        // yields the resource's fixed wording.
        return getString(R.string.listening_to, tracks);
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge in milliseconds: one day
     * from onCreate and onRestart, or 0 when onCreate restores a track-info state.
     * PlaylistManagerReceiver handles the answer, and a NOT_LOADED broadcast leads on to
     * startPlaylistExpand.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent(ACTION_BASE + ".PlaylistManager.action.LOAD", null, this, Podcast32767_PlaylistManager.class);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Delivers a finished lookup. The pending fields are cleared at once, while the UI work is
     * posted to the handler, which was created with the activity and therefore runs on the UI
     * thread. The posted block removes progress dialog 3, fills the fields, resets the scroll, and
     * sets trackInfoReady before showDialog(2), because onPrepareDialog fills the dialog only when
     * that flag is true.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfoFields(item, stats);
                    // New results always open at the top of the text, not at the offset of the
                    // previous track.
                    trackInfoScrollY = 0;
                    trackInfoReady = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static forwarder so code that holds only a Podcast32767 reference can deliver a lookup
     * result to the instance.
     */
    static void showTrackInfo(Podcast32767 podcast, AudioItem item, ListenerStats stats) {
        podcast.showTrackInfo(item, stats);
    }

    /**
     * Resets the saved track-info scroll and returns the new value, 0, so the call can be used in
     * an expression.
     */
    static int resetTrackInfoScroll(Podcast32767 podcast) {
        podcast.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the item being looked up and returns the new value, null.
     */
    static AudioItem clearPendingTrackItem(Podcast32767 podcast) {
        podcast.pendingItem = null;
        return null;
    }

    /**
     * Drops the reference to the lookup task without cancelling it and returns null.
     */
    static AudioLoadTask clearTrackInfoTask(Podcast32767 podcast) {
        podcast.pendingTask = null;
        return null;
    }

    /**
     * -1 marks "not yet read". onCreate replaces it once with the accent color, which is then
     * passed to AppInfo.getAppName for the fallback share text.
     */
    int defaultColor = -1;

    /**
     * Applies a repeat mode in three places: the bound service, the shown playlist and the
     * REPEAT_MODE key of a named preferences file, which commit() writes synchronously. The
     * message is toasted only when non-empty, so options-menu callers pass null to stay silent
     * while the repeat indicator passes a text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("ae.mivotro.AnasheedMishariAlafasyMp3.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Fills the track-info fields from an item and optional listener stats. With real stats, the
     * stream title follows the item title after two line breaks, and the comment lists online or
     * offline status (offline when status is 0), current and unique listeners, peak, maximum and
     * bitrate, one per line. Artist, album and year are always blanked so their sections hide, and
     * the item's uri becomes the description text.
     */
    private void setTrackInfoFields(AudioItem item, ListenerStats stats) {
        String shoutcastInfo = "";
        if (stats != null && stats != ListenerStats.empty()) {
            String nl = System.getProperty("line.separator");
            trackTitle = (stats.getStreamTitle().length() > 0 ? item.title + nl + nl + stats.getStreamTitle() : item.title);
            shoutcastInfo = ((stats.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    + nl + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                    + nl + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                    + nl + getString(R.string.metadata_max_listeners, stats.maxListeners)
                    + nl + getString(R.string.metadata_bitrate, stats.bitrate));
        } else {
            trackTitle = item.title;
        }
        trackComment = shoutcastInfo;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackUrl = item.uri;
    }

    /**
     * Ringtone choice (1 ringtone, 2 notification, 3 alarm, -1 none) carried across permission
     * prompts. It also serves as the permission request code, which onRequestPermissionsResult
     * maps to ringtone types 1, 2 and 4.
     */
    private int pendingType = -1;
    /**
     * Playlist position that goes with pendingType; reset to -1 whenever the request completes or
     * is declined.
     */
    private int pendingTrackIndex = -1;
    /**
     * Last toolbar swatch color reported by onToolbarSwatchReady; -1 swatches are ignored and keep
     * the previous value.
     */
    private int toolbarColor;

    /**
     * Shows an OK/Cancel dialog. The same click listener serves both buttons and tells them apart
     * by its `which` argument. The cancel listener covers back presses and taps outside, so the
     * caller can clear pending state on every way out.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private int lastOffsetX = -536870913;
    private int lastOffsetY = -536870913;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onStop. onStart and
     * playTrackAt bind only when it is false.
     */
    private boolean audioBound = false;
    /**
     * Set when a bind is requested so onStart does not issue a second bind while the first is
     * still connecting; onStop resets it.
     */
    private boolean audioBinding = false;
    /**
     * The cache-service counterparts of the audio flags, checked and reset the same way in onStart
     * and onStop.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    /**
     * True while the track info dialog's content is valid. It is set by showTrackInfo, cleared by
     * OK or cancel, saved under STATE_SHOWING_TRACK_INFO, and required by onPrepareDialog before
     * it fills the view.
     */
    boolean trackInfoReady;
    /**
     * These three flags gate the ringtone, notification and alarm entries in
     * onContextItemSelected; when a flag is false the entry does nothing.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean needRefreshAction; // this is set to true for an expandable playlist
    /**
     * Gates the share entry of the row menu and its handler.
     */
    private boolean shareEnabled = false;
    /**
     * Decides whether the options menu keeps the share action, shown as an icon, or removes it.
     */
    private boolean showShareAction = false;
    /**
     * Flipped on every blink tick so the current time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the UI thread with the activity, so every Runnable posted to it runs on that
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Records that a spinner was asked for while refreshItem was null. onCreateOptionsMenu starts
     * it once the item exists, and it is saved across recreation.
     */
    private boolean progressPending;
    private int lastRotation = -1;
    private SeekBar seekBar;
    /**
     * Track index from EXTRA_AUTO_PLAY_TRACK, or -1. It is consumed once, either on service
     * connect or in refreshAdapter, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests that the first track start once both the service and the playlist are ready;
     * onCreate sets it false, and it is cleared at the same points as autoPlayTrack.
     */
    private boolean pendingAutoPlay;
    private boolean retainedConfig;

    /**
     * On connect, the service reference is taken from the ServiceBinder. A service with no list or
     * an empty list gets this playlist. A service already holding the same list keeps its own
     * instance, and the activity and adapter adopt it so indices and playback state agree. A
     * service playing a different list is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                // check whether this is the same playlist that the service is playing
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service that holds no tracks is free to take this screen's list and become
                // active for player type 2.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // no playlist in use yet
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's object means later index and state changes made by
                    // either side are seen by both.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The playback state is now known, so cached item statuses are reconciled again.
                startCacheSync();

                // An explicit track from the launching intent wins over pendingAutoPlay. Both are
                // cleared after one use so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Rebuilds the menu so onPrepareOptionsMenu re-evaluates "go to current track" with
            // the connected service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * On connect, the cache service switches to the shared "audio_cache.dat" cache before this
     * screen's own file is merged into it; the order matters because the merge targets the active
     * cache. The adapter then gets the service for per-row download state, and a sync starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCacheFile(AUDIO_CACHE_FILENAME);
            // When the service already plays this list, it is marked active again now that cache
            // state is available.
            if (audioService != null && playlist != null) {
                // check whether this is the same playlist that the service is playing
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On disconnect, the adapter loses the cache API so rows stop querying a service that
            // is gone.
            audioCacheBound = false;
            cacheApi = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi(null);
            }
        }
    };

    /**
     * Each run toggles the current time view between visible and invisible; blinkVisible holds the
     * phase for the next run.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible; // mark for the next phase
            }
        }
    });

    /**
     * Finds the current time view on first use and keeps it. If the layout has no such view, the
     * text is dropped.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Polls the service once a second while it plays. It reschedules itself only while isPlaying()
     * is true, so the loop ends on its own at pause or stop. A position of -1 shows "0:00", and
     * SeekBar clamps the -1 progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Sets the item as ringtone, notification or alarm sound if WRITE_EXTERNAL_STORAGE is granted.
    // Otherwise the permission is requested and onRequestPermissionsResult() continues.
    private void checkStoragePermissionAndSetRingtone(int type, int index) {
        // Stored first because, when permission is missing, the work continues later in a dialog
        // callback or in onRequestPermissionsResult, and those read these fields.
        pendingType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When Android says a rationale should be shown, the explanation comes first. OK
                // sends the permission request with pendingType as the request code, while Cancel,
                // back or a tap outside drop the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Using pendingType (1 to 3) as the request code lets
                                        // onRequestPermissionsResult know which sound type to set
                                        // without any other state.
                                        ActivityCompat.requestPermissions(Podcast32767.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We have permission so setting the ringtone can go ahead.
            switch (type) {
                // Menu types map to ringtone type codes 1 to 1, 2 to 2 and 3 to 4, the codes
                // setAsRingtone and getRingtoneTypeName use for ringtone, notification and alarm.
                case 1:
                    setAsRingtone(index, 1);
                    break;
                case 2:
                    setAsRingtone(index, 2);
                    break;
                case 3:
                    setAsRingtone(index, 4);
                    break;
            }
            // The work finished synchronously, so nothing is left pending.
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    // Tells the audio service to play the given playlist item.
    private void playTrackAt(int track) {
        // Moves the playlist's current index before playback so the list and the service agree on
        // which row is current.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        AudioItem item = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            // The item comes from the adapter at that position. Without an adapter or an item at
            // that position nothing is played.
            item = (AudioItem) playlistAdapter.getItem(track);
        }
        if (item != null) {
            if (audioService != null) {
                // The service is handed this screen's list even if it was playing another one,
                // then marked active for player type 2 before the PLAY command.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());

                playIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", track);
                if (audioCacheService != null) {
                    // The cache service's saved position for the uri (the value rewind resets to
                    // 0) becomes SEEK_TO when it is 0 or more, so playback resumes where it
                    // stopped.
                    int seekTo = audioCacheService.getItemIndex(item.uri);
                    if (seekTo >= 0) {
                        playIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seekTo);
                    }
                }
                startService(playIntent);
                // Cleared so the next setStatusText looks the title view up again.
                trackTitleView = null;

                // A play can happen before the onStart bind completes. In that case it binds with
                // the same intent so the connection callback still runs.
                if (!audioBound) {
                    audioBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    // Set an audio item on the playlist as the device ringtone, alarm sound, or notification sound.
    // Requires storage permission which should have been checked before calling.
    private void setAsRingtone(int index, int type) {
        // Checks run in a fixed order and stop at the first failure, each with its own toast:
        // external storage mounted, playlist present, valid item, not a live stream, and for type
        // 1 only, a telephony-capable device. Only then does it start SetRingtoneService with the
        // item, the playlist folder and the type. A type other than 1, 2 or 4 makes
        // getRingtoneTypeName throw IllegalArgumentException on the error paths that name the
        // type.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.source.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG)
                        .show();
            } else if (!hasTelephony() && type == 1) {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG)
                        .show();
            } else {
                Intent service = new Intent(this, SetRingtoneService.class);
                service.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.AUDIO_ITEM", item);
                service.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                service.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.RINGTONE_TYPE", type);
                startService(service);
            }
        }
    }

    /**
     * Maps ringtone type codes to their display names for error messages: 1 ringtone, 2
     * notification sound, 4 alarm sound. Any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Updates the list from cache-service broadcasts. A status change redraws every row. A
     * deletion shows a toast only when the uri belongs to this playlist. A LOADED event for either
     * cache file starts a resync and a redraw. An error shows its message when there is one.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOf(fromUri);
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED".equals(action)) {
                String deletedUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if (deletedUri != null && deletedUri.length() > 0 && playlist != null) {
                    if (playlist.indexOf(deletedUri) != -1) {
                        Toast.makeText(Podcast32767.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILENAME");
                // A LOADED event for another screen's cache file is ignored, because only these
                // two files feed this list.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals(AUDIO_CACHE_FILENAME))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
                if (errMsg != null && errMsg.length() > 0) {
                    Toast.makeText(Podcast32767.this, errMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's list, so playback
     * from another screen cannot move this seek bar or redraw these rows. A state change redraws
     * the rows, a position change moves the seek bar and time text, and an error becomes the
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATE");
                int playerType = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setStatusText(errMsg);
                }
            }
        }
    }

    /**
     * Stores the text so onSaveInstanceState can keep it, then shows it in the track title view,
     * which is looked up lazily because playTrackAt and onStop clear the cached reference.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED both replace the playlist with the
     * manager's shared one, reset repeat to OFF with the screen's shuffle mode, sync it with the
     * service and redraw. LOADED also saves the list back, and EXPANDED stops the spinner.
     * NOT_LOADED starts an expand, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((ACTION_BASE + ".PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                boolean serviceHasThisPlaylist;
                // Whether the service may take the new playlist is decided before playlist is
                // replaced, because the isSamePlaylist() check compares against the old list.
                if (audioService == null) {
                    // service is not bound
                    serviceHasThisPlaylist = false;
                } else if (audioService.getPlaylist() == null) {
                    // no playlist in service -- OK to set
                    serviceHasThisPlaylist = true;
                } else if (audioService.getPlaylist().isSamePlaylist(playlist)) {
                    // service has the same playlist so treat as same
                    serviceHasThisPlaylist = true;
                } else {
                    // service has a different playlist
                    serviceHasThisPlaylist = false;
                }
                // A null shared playlist leaves the current list, the adapter and the menu
                // unchanged.
                Playlist newPlaylist = Podcast32767_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync runs before the adapter refresh so the rows show the service's
                    // current track and state rather than the fresh list's defaults.
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    // savePlaylist also sets the shared playlist to this instance before asking
                    // the manager to write it.
                    savePlaylist();
                    if (serviceHasThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ((ACTION_BASE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // With no saved list to load, the list is built again from the track resources
                // through an expand request.
                startPlaylistExpand();
            } else if ((ACTION_BASE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                boolean serviceHasThisPlaylist;
                if (audioService == null) {
                    // service is not bound
                    serviceHasThisPlaylist = false;
                } else if (audioService.getPlaylist() == null) {
                    // no playlist in service -- OK to set
                    serviceHasThisPlaylist = true;
                } else if (audioService.getPlaylist().isSamePlaylist(playlist)) {
                    // service has the same playlist so treat as same
                    serviceHasThisPlaylist = true;
                } else {
                    // service has a different playlist
                    serviceHasThisPlaylist = false;
                }
                Playlist newPlaylist = Podcast32767_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    if (serviceHasThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when no playlist arrived, because the expand itself has
                // finished.
                stopRefreshAnimation();
            } else if ((ACTION_BASE + ".PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action)) {
                // nothing to do
            } else if ((ACTION_BASE + ".PlaylistManager.broadcast.ERROR").equals(action)) {
                String statusName = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * A placeholder playlist with the fixed id and modes is stored before the request is sent, so
     * the manager expands into a list this activity will recognise through isSamePlaylist(). The id must
     * match the one used in onCreate().
     */
    private void startPlaylistExpand() {
        // Sent with the application context, so the expand request does not hold on to this
        // activity.
        Intent intent = new Intent(ACTION_BASE + ".PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast32767_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Podcast32767/podcast_playlist_7";
        playlistBuilder.continueMode = Playlist.ContinueMode.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.activityClassName = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32767_Episode";

        Podcast32767_PlaylistManager.setSharedPlaylist(playlistBuilder.build());

        // The four resource arrays describe the tracks to expand from. SAVE_AFTER_EXPANDING and
        // FILENAME ask the manager to write the result to the same file requestPlaylistLoad reads.
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast32767_track_files);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast32767_track_titles);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast32767_track_descriptions);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast32767_track_types);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner keeps running until an EXPANDED or ERROR_EXPANDING broadcast, or until
        // onStop.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as both listeners and the cache
     * service, which may still be null at that point. Later calls only swap the playlist and
     * attach the cache service once it is bound. Then the saved scroll row is restored and any
     * pending autoplay runs.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast32767);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheApi(audioCacheService);
                }
            }
        }
        restoreListScrollPosition();

        // Start any pending auto-play
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different list, so
            // it never interrupts playback of this list or another list that is playing. Example:
            // autoPlayTrack 3 with the service paused on this same list plays nothing. The request
            // is consumed whether or not it played.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the row stored under "listIndex" in this activity's private preferences; 0 when
     * nothing was saved.
     */
    private void restoreListScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's playback state name and current index. Nothing is written when the layout manager
     * does not exist yet.
     */
    private void savePreferencesState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Makes a freshly loaded list continue where the service is. A service playing a different
     * list is left alone and keeps its own. For the same list, the service's current position and
     * playback state are copied into the loaded list, which then replaces the service's list. A
     * service with no list simply receives the loaded one.
     */
    private void syncPlaylistWithService(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service already holds the loaded playlist itself, the index search is
                // skipped and only the playback state is copied.
                if (servicePlaylist != loadedPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        // Different playlist -- do nothing.
                        return;
                    }
                    // Find the service's current item in the loaded playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is used only when the item there is the
                    // service's current item. Otherwise the item is searched for in the loaded
                    // list, first as an item and then by uri. Example: index -1 with the current
                    // item at position 5 of the loaded list gives 5.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOf(currentItem.uri); // try using uri
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index still -1 or out of range leaves the loaded list's current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so rows in the new list show playing or paused
                // correctly.
                loadedPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * True only when both services' lists are known and the service's list is the same playlist as
     * the shown one. The next and previous buttons and AudioServiceReceiver depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Called on return from the system write-settings screen. The permission is re-read with
     * canWriteSettings() instead of trusting resultCode. When it is granted and a request is
     * pending, the flow continues with the storage permission step; when it is denied, the request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionAndSetRingtone(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the check always passes
     * there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Remembers the request and asks the user to open the system screen where this package can be
     * allowed to change settings. The result comes back through onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" uri makes the settings screen open for this app
                                // instead of the full list.
                                intent.setData(Uri.parse("package:ae.mivotro.AnasheedMishariAlafasyMp3"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * cancel(true) also interrupts the previous task's thread. AsyncTask.execute uses the default
     * serial executor, so the new sync runs only after the old one has returned.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Reconciles cache entries with the files on disk and the playback state, off the UI thread.
     * doInBackground returns a Boolean that is true when any entry was changed, and onPostExecute
     * redraws the rows only in that case. With the playback service bound it also sets playing,
     * streaming, paused and stopped states; without it, only download flags are checked.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected final Object doInBackground(Object... args) {
            // Sync the cached item states with the playlist and the playback state
            Playlist playlist = Podcast32767.this.playlist;
            AudioCacheService audioCacheService = Podcast32767.this.audioCacheService;
            boolean changed = false;
            int count;
            if (playlist != null && audioCacheService != null) {
                // Both network policy values are read once per run, so a change made during a run
                // takes effect at the next sync.
                boolean wifiOnly = NetworkPolicy.shouldMaintainCache();
                boolean autoDownloadEnabled = NetworkPolicy.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean samePlaylist = Podcast32767.this.playlist.isSamePlaylist(audioService.getPlaylist());
                    // The service's current item counts only when it plays this list. Otherwise
                    // AudioItem.empty() is used, so no row matches as current and every PLAYING or
                    // STREAMING row is set to STOPPED.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    count = Podcast32767.this.playlist.size();
                    // Runs off the main thread. It uses the cache service reference taken when it
                    // starts and checks isCancelled() every iteration, so onStop() can end it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = Podcast32767.this.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean sameCurrentItem = playlistItem.isSameItem(currentItem);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // An entry keeps its downloaded flag only when
                                // shouldMaintainCache() is true and a file exists at
                                // cacheItem.fileName; otherwise the flag is cleared and the run
                                // counts as changed.
                                if (cacheItem.downloaded) {
                                    boolean usable = wifiOnly && isFileCached(cacheItem.fileName);
                                    if (!usable) {
                                        audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // An entry in DOWNLOADED state without the flag is resolved
                                    // either way: the flag is set when the same test passes,
                                    // otherwise the state goes back to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean usable = wifiOnly && isFileCached(cacheItem.fileName);
                                        if (usable) {
                                            audioCacheService.setItemDownloaded(uri, true);
                                        } else {
                                            audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // queued items are downloaded when auto-download is enabled
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries start downloading, but
                                // only for remote items that are not live streams.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isRemote() && !playlistItem.source.isLiveStream()) {
                                        audioCacheService.downloadFile(playlistItem.uri, false);
                                    }
                                } else {
                                    // check whether cached paused/playing items should be revised
                                    if (cacheState == CacheItem.CacheState.PLAYING
                                            || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!samePlaylist || !sameCurrentItem) {
                                            audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current row's state then follows the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. A stopped service
                            // leaves the row as set above.
                            if (samePlaylist) {
                                if (sameCurrentItem) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (audioService.isPaused()) {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the downloaded-file checks run; play
                    // states are left as they are.
                    count = Podcast32767.this.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = Podcast32767.this.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean usable = wifiOnly && isFileCached(cacheItem.fileName);
                                    if (!usable) {
                                        audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean usable = wifiOnly && isFileCached(cacheItem.fileName);
                                        if (usable) {
                                            audioCacheService.setItemDownloaded(uri, true);
                                        } else {
                                            audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (Podcast32767.this.playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            // doInBackground always returns a Boolean, so the cast holds.
            Boolean cacheChanged = (Boolean) resultObj;
            // Rows are redrawn only when the run changed something and was not cancelled, and only
            // when the list view exists.
            if (!isCancelled() && cacheChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The argument is the cached file's path. An empty or null path, or no cache service, counts
     * as not cached.
     */
    private boolean isFileCached(String audioPath) {
        // Only the file's existence is checked, and only while the cache service field is set;
        // with no service every path counts as not cached.
        if (audioCacheService != null) {
            if (audioPath != null && audioPath.length() > 0) {
                File file = new File(audioPath);
                boolean cached = file.exists();
                return cached;
            }
        }
        return false;
    }

    private static boolean isExternalStorageMounted() {
        String externalState = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other external storage state
        // counts as unavailable.
        if ("mounted".equals(externalState)) {
            return true;
        }
        return false;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, the value
        // for devices without voice calls, reports false.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Handles the control buttons. Play sends the playlist's current index (0 without a playlist)
     * to the service. Pause and stop only forward the command. Next and previous go through the
     * service when it plays this list; otherwise they move the playlist's current index locally
     * and redraw, so the choice applies to the next play. The repeat indicator cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF with a toast for each.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The service is given this list even if it was playing another, so Play
                        // always plays from this screen.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", currentTrack);
                        playIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
                        startService(playIntent);

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.next:
                    // When another list is playing, next and previous do not touch the service and
                    // only move this list's cursor.
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                        getString(R.string.audio_shuffle_is_on);
                    } else {
                        Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                        getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                case R.id.indicator_repeat:
                    // A missing playlist or repeat mode is treated as OFF, so the first tap turns
                    // on single-track repeat.
                    Playlist.RepeatMode currentRepeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (currentRepeat) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The menu item id carries the playlist position, because onCreateContextMenu adds each entry
     * as (group, position). The group id selects the action. An id of -1 and unknown groups go to
     * the superclass, and every known group returns true even when its guard lets nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                default:
                    return super.onContextItemSelected(item);
                // Ringtone, notification and alarm each need two permissions in order:
                // write-settings first (API 23 and later), then storage. The menu type 1, 2 or 3
                // is passed along and translated to a ringtone code at the end.
                case 1:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSetRingtone(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSetRingtone(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSetRingtone(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    // Shares the "listening to" text for the pressed row as plain text through
                    // ACTION_SEND. The app name is the fallback when the text comes out empty.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(index);
                            if (playlistItem == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            } else {
                                String status = buildNowPlayingText(playlistItem);
                                if (status.length() == 0) {
                                    status = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, status);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // "Download and play" builds a PLAY PendingIntent under a fresh request id and
                // hands it to the cache service with the download. When the cache service is not
                // bound yet, the same request goes out as a DOWNLOAD intent with AUTOPLAY extras,
                // so it also works before binding completes.
                case 11:
                    // download and play
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null && playlistItem.isRemote() && !playlistItem.source.isLiveStream()) {
                            int requestId = IdGenerator.nextId();
                            PendingIntent autoplayIntent = Podcast32767.createAutoplayIntent(this, playlist, index, playlistItem.title, requestId);
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(playlistItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", playlistItem.uri);
                                    downloadIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // A plain download uses the same path without autoplay; live streams and local
                // items are ignored.
                case 12:
                    // download
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null && playlistItem.isRemote() && !playlistItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(playlistItem.uri, false);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", playlistItem.uri);
                                downloadIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one the choice does nothing.
                case 13:
                    // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;
                // Stream (14) and play (15) both go to playTrackAt; the cache service's saved
                // position decides whether playback resumes.
                case 14:
                case 15:
                    // stream / play
                    playTrackAt(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Records the item and shows progress dialog 3, whose onPrepareDialog starts the
                // lookup.
                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            pendingItem = playlistItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Pause and stop act only when the row is still the service's current track on
                // this list; playback can change between opening the menu and choosing the entry.
                case 16:
                    // pause
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case 17:
                    // stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                // On the current track, rewind seeks the service to 0 and resets the saved
                // position. On any other row it only resets the saved position, so the next play
                // starts from the beginning. Rows are redrawn only when a position was actually
                // reset.
                case 18:
                    // rewind
                    if (audioService != null && playlist != null) {
                        boolean updatedItemIndex = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0); // beginning
                            if (audioCacheService != null) {
                                audioCacheService.setItemIndex(playlist.getItemUri(index), 0); // beginning
                            }
                            updatedItemIndex = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemIndex(playlist.getItemUri(index), 0); // beginning
                            updatedItemIndex = true;
                        }
                        if (updatedItemIndex) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes through the bound cache service, or through a DELETE intent to the cache
                // service when it is not bound.
                case 19:
                    // delete download
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(playlistItem.uri);
                            } else {
                                Intent deleteCacheIntent = new Intent(
                                        "ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteCacheIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", playlistItem.uri);
                                startService(deleteCacheIntent);
                            }
                        }
                    }
                    break;
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the long-press menu for a valid row. With the cache service bound, a remote,
     * non-asset, uncached item gets download and stream entries; any other item gets play, pause,
     * stop, rewind and delete entries. Without the cache service only share is offered. Each entry
     * is added as (group, position) so onContextItemSelected can find both the action and the row.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem playlistItem = playlist.getItem(position);
            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean downloadable = playlistItem != null && playlistItem.isRemote() && !playlistItem.isAsset() && !audioCacheService.isCached(playlistItem.uri);
                if (downloadable) {
                    if (downloadEnabled) {
                        String uri = playlistItem.uri;
                        CacheItem.CacheState cacheStatus = audioCacheService != null ? audioCacheService.getItemStatus(uri) : CacheItem.CacheState.NONE;
                        // Download entries appear only when the item is not queued, downloading,
                        // downloaded or playing. "Download and play" is also hidden while it
                        // streams. Example: STREAMING gives only "Download".
                        boolean needToCache = cacheStatus != CacheItem.CacheState.QUEUED
                                && cacheStatus != CacheItem.CacheState.DOWNLOADING
                                && cacheStatus != CacheItem.CacheState.DOWNLOADED
                                && cacheStatus != CacheItem.CacheState.PLAYING;
                        if (needToCache) {
                            if (audioCacheService.getItemStatus(playlistItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, ContextMenu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, ContextMenu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    boolean downloading = false;
                    if (audioCacheService != null) {
                        String uri = playlistItem.uri;
                        CacheItem.CacheState status = audioCacheService.getItemStatus(uri);
                        if (status == CacheItem.CacheState.DOWNLOADING) {
                            downloading = true;
                        }
                    }
                    if (downloading) {
                        menu.add(13, position, ContextMenu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    {
                        String uri = playlistItem.uri;
                        CacheItem.CacheState cacheStatus = audioCacheService != null ? audioCacheService.getItemStatus(uri) : CacheItem.CacheState.NONE;
                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        boolean needToStream = cacheStatus != CacheItem.CacheState.STREAMING
                                && cacheStatus != CacheItem.CacheState.DOWNLOADING
                                && cacheStatus != CacheItem.CacheState.DOWNLOADED
                                && cacheStatus != CacheItem.CacheState.PLAYING;
                        if (needToStream) {
                            menu.add(14, position, ContextMenu.NONE, R.string.audio_context_menu_stream);
                        }
                    }

                    // "current" means this row is the service's current track on this same list.
                    // Pause needs it to be playing; stop and rewind need it to be playing or
                    // paused, with rewind also needing a position above 0. Other rows offer rewind
                    // only when a saved position above 0 exists.
                    boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean current = playing && playlist.isCurrent(position);
                    if (current && audioService.isPlaying()) {
                        menu.add(16, position, ContextMenu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (current && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, ContextMenu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, ContextMenu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getItemIndex(playlistItem.uri) > 0) {
                            menu.add(18, position, ContextMenu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // For local or cached items the choice follows the playlist's stored state,
                    // not a live query of the service.
                    boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean current = playing && playlist.isCurrent(position);
                    AudioService.PlaybackState state = playlist.state;
                    // Play is offered on every row except the current one while it is Playing.
                    if (!current || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, ContextMenu.NONE, R.string.audio_context_menu_play);
                    }
                    if (current) {
                        // Pause appears while Playing or Preparing, and stop in every state except
                        // Stopped.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, ContextMenu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, ContextMenu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, ContextMenu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getItemIndex(playlistItem.uri) > 0) {
                            menu.add(18, position, ContextMenu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only for items that have a cached copy.
                    if (playlistItem != null && audioCacheService.isCached(playlistItem.uri)) {
                        menu.add(19, position, ContextMenu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share does not depend on the cache service, so it is offered even when that service
            // is not bound.
            if (shareEnabled) {
                menu.add(4, position, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared helper with the "material"
        // argument.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets up the toolbar and list, restores saved state, and reads the autoplay extra. It then
     * takes one of three playlist paths: when the manager is already loading or expanding, no new
     * request is sent; when the list is expandable, a load is requested; otherwise the list is
     * built from resources and shown at once. Finally it sets the volume stream, loads the content
     * ad and records the display rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast32767_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent color is read only once, while the sentinel -1 is still in place.
        if (defaultColor == -1) {
            defaultColor = AppInfo.getAccentColor(this);
        }

        // also true while track info was being retrieved
        boolean wasShowingTrackInfo = false;
        // Restores every value onSaveInstanceState wrote. wasShowingTrackInfo becomes true when
        // the info dialog was open or a lookup was under way.
        if (savedInstanceState != null) {
            trackInfoReady = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            wasShowingTrackInfo = trackInfoReady;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            // A saved pendingItem means a lookup was in progress; keeping it lets dialog 3 start a
            // fresh lookup for the same item.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackComment = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            // trackUrl comes back from the description key it was saved under.
            trackUrl = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Any restored status text is put back on screen right away.
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Without the extra the default -1 means nothing plays on start.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        pendingAutoPlay = false;
        // While the manager is busy, no duplicate request is sent; its result arrives through
        // PlaylistManagerReceiver, registered in onStart.
        if (Podcast32767_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a fresh start the flags are computed from the resources. After recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast32767_track_types, R.array.Podcast32767_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast32767_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast32767_track_types, R.array.Podcast32767_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start accepts a saved list up to one day old (86,400,000 ms). When
                // track info was showing or being fetched, 0 is passed instead. Example: a first
                // launch has both flags false and gets DAY_IN_MILLIS.
                long maxAge = (!trackInfoReady && !wasShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
                requestPlaylistLoad(maxAge);
            } else {
                // Show an unexpandable playlist.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // This must be the same id startPlaylistExpand uses, so isSamePlaylist matches
                // lists from either path.
                playlistBuilder.id = "Podcast32767/podcast_playlist_7";
                Playlist.PlaylistBuilder helperBuilder = playlistBuilder.fromResources(this, R.array.Podcast32767_track_files, R.array.Podcast32767_track_titles, R.array.Podcast32767_track_descriptions, R.array.Podcast32767_track_types);
                helperBuilder.continueMode = Playlist.ContinueMode.MANUAL;
                helperBuilder.shuffleMode = getShuffleMode();
                helperBuilder.repeatMode = Playlist.RepeatMode.OFF;
                helperBuilder.activityClassName = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32767_Episode";
                this.playlist = helperBuilder.build();
                // No manager broadcast follows on this path, so the adapter is filled right away.
                refreshAdapter();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) {
        // A swatch of -1 is ignored and the previous toolbar color stays.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
        }
    }

    /**
     * Cancels any lookup task so its result is not delivered to a destroyed screen, and drops the
     * playback service reference. The binding itself has already been released in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Share is either shown as an icon or removed, depending on showShareAction. Refresh is kept
     * only for expandable lists; its item is remembered for the spinner, and a spinner requested
     * before the menu existed starts now. Without refresh, refreshItem becomes null so later
     * spinner requests are only recorded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    /**
     * Repeat items apply silently and only when a playlist exists. Preferences opens its screen.
     * Stop forwards to the service. "Go to current track" opens the episode screen. Share builds a
     * status text. Refresh saves the scroll and starts an expand. Any intent built here is started
     * at the end and marks the item as handled; unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                boolean playingThisPlaylist = false;
                int currentTrackIndex = -1;
                if (playlist != null && audioService != null) {
                    playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrackIndex = playlist.getCurrentIndex();
                }
                // The episode screen opens only when the service plays this list and has a current
                // track. The playlist is shared through the manager first, so the episode screen
                // reads this exact list. Otherwise a toast reports that there is no current track.
                if (playingThisPlaylist && currentTrackIndex != -1) {
                    intent = new Intent(this, Podcast32767_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrackIndex);
                    Podcast32767_PlaylistManager.setSharedPlaylist(playlist);
                    handled = true;
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.share: {
                String status = "";
                // While the service is active, the share text uses its current title, skipping the
                // no_track placeholder, followed by the item's uri. Otherwise the playlist's
                // current item is formatted. The app name is the last fallback.
                if (audioService != null && audioService.isActive()) {
                    String playTitle = audioService.getCurrentTitle();
                    if (playTitle != null && playTitle.length() > 0
                            && !playTitle.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, playTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (status.length() > 0) {
                            status = status + " ";
                        }
                        status = status + item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, status);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.refresh:
                savePreferencesState();
                startPlaylistExpand();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (intent != null) {
            startActivity(intent);
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Returning to an expandable list: the ad is refreshed, an EXPANDED manager status leads to a
     * new expand, and a SAVED status leads to a load with a one-day limit. Other statuses start
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Podcast32767_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The scroll row and playback state are saved on every pause, so they survive even when the
     * process is killed later.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePreferencesState();
        retainedConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored. The playlist is
     * shared through the manager so the episode screen gets this exact list, and the screen opens
     * only after the interstitial step, through IntentRunnable.
     */
    @Override
    public void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        Intent activityIntent = new Intent(this, Podcast32767_Episode.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityIntent.putExtra("TRACK_INDEX", position);
        Podcast32767_PlaylistManager.setSharedPlaylist(playlist);

        AdManager.showInterstitial(Podcast32767.this, new IntentRunnable(this, activityIntent));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32767_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The shared playlist is set before the SAVE intent is sent, so the manager has this list to
     * write.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_BASE + ".PlaylistManager.action.SAVE", null, this, Podcast32767_PlaylistManager.class);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast32767_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Writes every value onCreate reads back. The scroll offset is read from the live dialog only
     * while its content is valid; otherwise the key is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);

        }
        savedInstanceState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, trackInfoReady);
        if (trackInfoReady && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackComment);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackUrl);
        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is handing state over to a new instance; onPause clears the
        // mark.
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the playback service without starting it, while the cache service is both started and
     * bound so it keeps running after unbinding. An already bound cache service switches back to
     * the shared cache and merges this screen's file again. Each of the four local receivers is
     * registered only when its field is null, and onStop unregisters and clears the same fields.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The default play mode is read again on every start so preference changes take effect.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Checking both flags prevents a second bind while the first is still connecting.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT raises the bound service to the client's foreground importance.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCacheFile(AUDIO_CACHE_FILENAME);
        }

        if (audioCacheReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED");
            broadcastFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE");
            broadcastFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            broadcastFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED");
            broadcastFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.LOADED");
            broadcastFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED");
            broadcastFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcast.registerReceiver(audioCacheReceiver, broadcastFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(ACTION_BASE + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction(ACTION_BASE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction(ACTION_BASE + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction(ACTION_BASE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction(ACTION_BASE + ".PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }
    }

    /**
     * Teardown runs in a set order. The playlist is saved unless the manager is already saving or
     * expanding. The sync is cancelled before the services go away. The playback service is
     * unbound. The adapter is detached from the cache, and the cache is saved while the reference
     * is still valid, before that service is unbound and cleared. Then the receivers are
     * unregistered, view references dropped and the spinner stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Podcast32767_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheApi(null);
        }
        // Must run before audioCacheService is set to null below.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcast.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drop view references
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh animation
        stopRefreshAnimation();
    }

    /**
     * True for a non-null value that differs from lastBadHtml; dialog 3 uses it on a live stream's
     * uri to decide whether a metadata fetch is worth starting.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Dialog 2 is the track info dialog. Its view is inflated once per dialog instance, and OK or
     * cancel clears trackInfoReady so the dialog is not treated as showing after recreation.
     * Dialog 3 is an indeterminate progress dialog. Its cancel listener stops the running task,
     * clears the pending fields and removes the dialog, so the next showDialog(3) builds a new
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // track info
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoReady = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoReady = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                // getting track info
                ProgressDialog progressDialog = new ProgressDialog(Podcast32767.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Dialog 2 fills each section from the track fields and hides heading, rule and text together
     * when a value is empty. A missing title shows track_has_no_title. Dialog 3 starts the lookup
     * matching the pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (trackInfoReady && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(
                                trackTitle != null && trackTitle.length() > 0
                                        ? trackTitle
                                        : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackComment != null && trackComment.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackComment);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackUrl != null && trackUrl.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackUrl);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the view has been laid out
                                // with its new text; a scroll applied before layout would be
                                // clamped to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                AudioItem pending = pendingItem;
                if (pending != null) {
                    // Live streams get a MetadataTask unless their uri matches lastBadHtml, in
                    // which case the dialog shows at once with empty statistics.
                    if (pending.source.isLiveStream()) {
                        if (isNewHtml(pending.uri)) {
                            pendingItem = pending;
                            // Get metadata for a live stream
                            Podcast32767Closure15 resolveListener = new Podcast32767Closure15(this, pending);
                            MetadataTask metadataTask = new MetadataTask(resolveListener);
                            // The task is stored before execute so the progress dialog's cancel
                            // can always reach it.
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{pending.uri});
                        } else {
                            showTrackInfo(pending, ListenerStats.empty());
                        }
                    } else {
                        pendingItem = pending;
                        // Get info for an episode
                        Podcast32767Closure16 infoCallback = new Podcast32767Closure16(this, pending);
                        // Episodes packaged in assets are read through AssetInfoTask from a file
                        // descriptor; any other episode goes to RemoteMetadataTask with its uri.
                        if (pending.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                            pendingTask = assetTask;
                            try {
                                String filePath = pending.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed to the asset path.
                                // Example: folder "audio" with uri "a.mp3" opens "audio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                // openFd throws IOException for a missing asset or one that cannot
                                // be opened as a descriptor. The catch then clears the pending
                                // fields and posts the fallback instead of starting the task.
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filePath);
                                assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast32767Closure17(this, pending));
                                }
                            }
                        } else {
                            // Retrieve metadata for remote source
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(infoCallback);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{pending.uri});
                        }
                    }
                } else {
                    // With nothing pending, the fallback is posted to the handler rather than run
                    // in the middle of dialog preparation.
                    if (handler != null) {
                        handler.post(new Podcast32767Closure18(this));
                    }
                }
                break;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout used in onCreate once the delayed ad load is
        // signalled.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * "Go to current track" is visible only while the service plays this list and the list has a
     * current index. Connects and playlist loads call supportInvalidateOptionsMenu, so this check
     * runs again after them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            boolean canGoto = false;
            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (playingThisPlaylist && currentTrackIndex != -1) {
                    canGoto = true;
                }
            }
            currentTrackItem.setVisible(canGoto);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu types passed as request codes and map to ringtone codes 1,
     * 2 and 4 using the stored pendingTrackIndex. An empty result array means the request was
     * cancelled. Pending values are cleared after every result, including codes handled by the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Replaces the refresh item with an indeterminate progress view when the item exists.
     * Otherwise it records progressPending, so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh icon and clears any deferred request, so a menu built later does not
     * start a spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }
}
