/*
 * Shows a podcast playlist in a RecyclerView and controls its playback and offline caching through
 * two bound services, an audio player service and a cache service. onCreate either builds the
 * playlist at once from resource arrays or asks the playlist manager service to load or expand it,
 * and the result comes back through a local broadcast to PlaylistManagerReceiver. onStart binds
 * both services and registers four local receivers, and onStop saves state, unbinds and
 * unregisters them in turn. The service connection callbacks reconcile this screen's playlist with
 * the one the service holds, start CacheSyncTask and run any pending auto-play. Row context menus
 * encode the action in the menu group id and the row index in the item id, and the track info
 * popup uses managed dialogs 3 (progress) and 2 (details).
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
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity passes itself to PlaylistAdapter three times: as the episode click listener, as the
 * context menu provider and as the click handler for the transport buttons. The adapter therefore
 * reports everything back to this class, which routes it to the services.
 */
public class Podcast32771 extends AndromoActivity implements PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener,
        View.OnClickListener {

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Static and shared by every instance. While it is false, onCreateContextMenu adds neither
     * download entry (groups 11 and 12), though Cancel Download, Stream and the playback entries
     * are still offered.
     */
    private static boolean cacheEnabled;

    private boolean needRefreshAction;        // Does the toolbar need a refresh action?
    /**
     * Set by showRefreshing when the refresh menu item does not exist yet, so that
     * onCreateOptionsMenu can show the spinner once the item is inflated. It is saved as
     * "StartProgressWhenActionReady" so the deferred spinner also survives recreation.
     */
    private boolean progressRunning;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand;
     * onRestart re-expands or reloads, and onStop saves the playlist, only while this is set.
     */
    private boolean playlistExpandable;
    /**
     * Kept in a field so onSaveInstanceState can store it and onCreate can put it back into the
     * title view after recreation.
     */
    private String statusText;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioCacheService audioCacheService;
    /**
     * Holds only the most recently started task; onStop cancels it through this field.
     */
    private Podcast32771.CacheSyncTask cacheSyncTask;
    /**
     * cacheBindRequested covers the gap between bindService and onServiceConnected, so a second
     * onStart in that window does not bind twice; onStop resets both flags together.
     */
    private boolean cacheBindRequested;
    private boolean cacheBound;

    /**
     * The fields down to trackInfoDescription hold the content of the track info dialog, so
     * onSaveInstanceState can store it and the dialog can be refilled after a rotation without
     * fetching again.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while the progress dialog is fetching info for this item; it is saved as a
     * Parcelable, which makes onCreate treat the screen as busy and force a fresh playlist load.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, if any; cancelling the progress dialog and onDestroy cancel it with
     * interruption allowed.
     */
    AudioLoadTask pendingTask;
    /**
     * Volatile because it may be read off the UI thread. isNewHtml compares a URI with it, and it
     * is saved and restored under the "LastBad7Html" key, which must match in both places.
     */
    volatile String lastBadHtml;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    private boolean autoPlayPending;    // Play after audioService binds?
    private AudioService audioService;
    /**
     * On connect, the service's playlist is compared with this screen's playlist before anything
     * else happens, because which one is kept decides what the list rows show. Auto-play requests
     * made before the connection existed are honoured here.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service; the null check on audioService below
            // covers the case where get() yields nothing.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service has no playlist, so it receives ours; the service holds
                // an equivalent playlist, so we adopt the service's instance; or it plays some
                // other playlist, which is left untouched and not activated.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Taking the service's instance means the screen and the service share one
                    // Playlist object, so index and state changes made by the service show up in
                    // the rows without copying.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Start a background task to synchronize cache status with current playlist
                startCacheSyncTask();

                // An explicit track index from the launch intent wins over the generic pending
                // flag. For example, AutoPlayTrack=3 plays track 3, then both markers are cleared
                // so refreshAdapter cannot start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // onPrepareOptionsMenu decides the visibility of "go to current track" from
            // audioService, which has only just become known, so the menu is rebuilt.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };
    /**
     * audioBound is true only between onServiceConnected and onStop or a disconnect;
     * audioBindRequested blocks a second bindService while a bind is in flight.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;

    /**
     * The three flags gate context menu groups 1 to 3 in onContextItemSelected; a group acts only
     * while its flag is true.
     */
    private boolean downloadPermissionPending = false;
    private boolean streamPermissionPending = false;
    private boolean ringtonePermissionPending = false;
    /**
     * -1 in both means no pending action. Groups 1, 2 and 3 stand for ringtone, notification sound
     * and alarm sound, and the group number doubles as the permission request code, so
     * onRequestPermissionsResult can map it back.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionTrack = -1;
    private boolean shareEnabled = false;
    private boolean shareAsAction = false;

    /**
     * Binding the cache service hands the cache to the adapter and starts a cache sync; a
     * disconnect detaches it from the adapter again.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Selects the shared cache file first and then merges this screen's own cache file
            // into it; onStart repeats the same two calls when the service is already bound.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast32771_cache.dat");

            // If the audio service bound first and is playing this playlist, it is marked active
            // again now that cache state is available.
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    audioService.setActive(true);
                }
            }

            // The adapter reads per-row cache status through this API, so rows can show download
            // state only after this call.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi(audioCacheService);
            }

            // Start a background task to synchronize cache status with current playlist
            startCacheSyncTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag, the observer and the adapter's cache API are cleared here; onStop is
            // where the audioCacheService field itself is dropped.
            cacheBound = false;
            playlistObserver = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi((AudioCacheApi) null);
            }
        }
    };

    /**
     * Each run shows or hides the current time text and then flips blinkVisible. Starting from
     * false, the first run hides the view, the second shows it, and so on.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar progressBar;
    /**
     * Created when the activity is constructed, so posted runnables run on the UI thread;
     * showTrackInfo relies on this to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Filled from the default display in onCreate; it stays -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index taken from the "AutoPlayTrack" extra; -1 means no auto-play was requested.
     */
    private int autoPlayTrack = -1;

    /**
     * One Toast is reused so that repeated repeat-mode taps replace the message on screen instead
     * of queuing several toasts.
     */
    private android.widget.Toast toast = null;

    private int lastFlags = -536870913;
    private int lastFlagsMask = -536870913;

    /**
     * -1 marks the colour as not yet known; onCreate fills it from AppInfo only while it still
     * holds -1.
     */
    int accentColor = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;

    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi playlistObserver;

    /**
     * Reads the position from the service and reschedules itself every 1000 ms only while the
     * service reports it is playing, so the loop stops on its own after pause or stop. A position
     * of -1 is written to the bar as is and shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && progressBar != null) {
                int seekTo = audioService.getCurrentPosition();
                if (seekTo != -1) {
                    progressBar.setProgress(seekTo);
                    setCurrentTimeText(TimeFormatter.formatTime(seekTo));
                } else {
                    progressBar.setProgress(seekTo);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The caller supplies a fresh requestCode from IdGenerator. With flags 0 the platform reuses
     * an existing PendingIntent whose Intent matches, and extras do not count in that match, so a
     * shared code would make every download replay the first track queued.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int playlistIndex, String notificationTitle, int requestCode) {
        Intent playIntent = buildPlayIntent(context, playlist, playlistIndex, notificationTitle);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the intent that tells the audio service to play one index of this playlist as player
     * type 2. It also carries a PendingIntent that starts the playlist manager's load of the saved
     * JSON file, each with its own request id.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int playlistIndex, String notificationTitle) {
        Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", playlistIndex);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
        // The playlist id is added only when a playlist exists; the index and player type are
        // always sent.
        if (playlist != null) {
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast32771_PlaylistManager.getPrefix());
        // The title extra is left out for a null or empty title.
        if (notificationTitle != null && !notificationTitle.isEmpty()) {
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TITLE", notificationTitle);
        }
        Intent loadIntent = Podcast32771_PlaylistManager.createLoadIntent(context, "Podcast32771_playlist.json");
        PendingIntent pendingIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Builds the share text for one item. With a title, the present parts among artist, album and
     * a formatted date from year are added in brackets, followed by the URI. For example, title
     * "Intro" and album "Vol 1" only give "Intro (Vol 1) " followed by the URI. Without a title,
     * only the URI is used. The result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    String details = title + " (";
                    if (haveArtist) {
                        details += artist;
                        if (haveAlbum) {
                            details += ", " + album;
                        }
                        if (haveYear) {
                            // The year string is parsed into a Date and shown as an abbreviated
                            // date in the device's locale; the same formatting is repeated in the
                            // other two branches.
                            Date d = DateParser.parse(year);
                            details += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveAlbum) {
                        details += album;
                        if (haveYear) {
                            Date d = DateParser.parse(year);
                            details += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (haveYear) {
                            Date d = DateParser.parse(year);
                            details += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty on this path, so a space always separates it from the
                // URI.
                description = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }


    /**
     * Records the pending group and track first, because the permission answer arrives
     * asynchronously in onRequestPermissionsResult, which reads pendingPermissionTrack. If
     * WRITE_EXTERNAL_STORAGE is already granted, the action runs at once and the pending pair is
     * cleared.
     */
    private void requestPermissionAndSet(final int group, final int index) {
        pendingPermissionGroup = group;
        pendingPermissionTrack = index;
        // Check whether we have permission to save files
        int p = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (p != PackageManager.PERMISSION_GRANTED) {
            // OK, we don't have permission yet...too bad, have to ask.
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionGroup = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from pendingPermissionGroup at click
                                // time, so it still equals the group stored above unless another
                                // request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Podcast32771.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingPermissionGroup);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Negative, neutral and any other button code all drop the pending
                                // request.
                                pendingPermissionGroup = -1;
                                pendingPermissionTrack = -1;
                            }
                            break;
                        }
                    }
                };
                showPermissionDialog(message, dialogListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, group);
                // request is asynchronous, so we'll do the action later
            }
            // In any case, we're done for now.
            return;
        }
        // We have permission to save files, so we can perform the pending action.
        switch (group) {
            // Group 1 sets a ringtone, 2 a notification sound and 3 an alarm sound; any other
            // group does nothing but still clears the pending pair.
            case 1: {
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
            }
            break;

            case 2: {
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

            case 3: {
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        // clear pending permission request
        pendingPermissionGroup = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file and passes the age limit
     * in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32771.PlaylistManager.action.LOAD",
                null, this, Podcast32771_PlaylistManager.class);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME", "Podcast32771_playlist.json");
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called when a fetch finished or was cancelled. The pending fields are cleared straight away
     * so a save during the gap cannot store a finished fetch, and the dialog work is posted to the
     * UI-thread handler.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // Track info loaded, or task was cancelled.
        pendingTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Drops the progress dialog entirely, so the next showDialog(3) builds a new
                    // one.
                    removeDialog(3);       // Progress dialog
                    String shoutcast;
                    // The stats are compared by identity with the shared empty instance; only real
                    // stats produce the listener lines.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String sep = System.getProperty("line.separator");
                        // With a stream title the dialog title becomes two blocks separated by a
                        // blank line, for example "Title", an empty line, then "Now Live".
                        trackInfoTitle = (stats.getStreamTitle().length() > 0 ? item.title + sep + sep + stats.getStreamTitle() : item.title);
                        shoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied, so onPrepareDialog hides those three
                    // sections; only title, listener stats and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first showDialog(2) builds the view in onCreateDialog; every call then
                    // fills it through onPrepareDialog from the fields set above.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static entry points that reach this instance's private state from another class. Each reset
     * or clear helper returns the value it just stored, 0 or null.
     */
    static void showTrackInfo(Podcast32771 podcast, AudioItem item, ListenerStats stats) {
        podcast.showTrackInfo(item, stats);
    }

    static int resetTrackInfoScroll(Podcast32771 podcast) {
        podcast.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackItem(Podcast32771 podcast) {
        podcast.pendingTrackInfoItem = null;
        return null;
    }

    static AudioLoadTask clearTrackInfoTask(Podcast32771 podcast) {
        podcast.pendingTask = null;
        return null;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button code it receives;
     * dismissing with back goes to cancelListener instead.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI always gives false.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = html != null && !html.equals(lastBadHtml);
        return isNew;
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and the file at that path
     * exists on disk.
     */
    private boolean cachedFileExists(String path) {
        // Reads the activity's audioCacheService field, not the task's local copy, so once onStop
        // clears the field, every check made by a still-running CacheSyncTask returns false.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * The title view is looked up lazily and cached; playTrack and onStop reset the cache to null
     * so the next call looks it up again.
     */
    private void setStatusText(String newText) {
        statusText = newText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newText);
        }
    }

    /**
     * Same lazy lookup as setStatusText, used by the progress updater and by position broadcasts.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Opens the system screen where the user allows this app to change system settings, with
     * request code 50. onActivityResult picks up the pending group and track stored here when the
     * user returns.
     */
    private void requestWriteSettings(final int group, final int index) {
        pendingPermissionGroup = group;
        pendingPermissionTrack = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionGroup = -1;
                pendingPermissionTrack = -1;
            }
        };
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:ae.mivotro.AnasheedMishariAlafasyMp3"));
                        startActivityForResult(intent, 50);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionGroup = -1;
                        pendingPermissionTrack = -1;
                    }
                    break;
                }
            }
        };
        showPermissionDialog(message, dialogListener, cancelListener);
    }

    /**
     * Selects the index on this screen's playlist, then, only if the adapter has that row and the
     * service is bound, hands the playlist to the service and starts playback through a play
     * intent. Without a service only the current index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
            if (item != null && audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", index);
                if (audioCacheService != null) {
                    // The cache's stored value for this URI is sent as the start position whenever
                    // it is not negative; after Rewind it is 0, so playback restarts from the
                    // beginning.
                    int keyIndex = audioCacheService.getItemIndex(item.uri);
                    if (keyIndex >= 0) {
                        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", keyIndex);
                    }
                }
                startService(intent);
                // Forces setStatusText to look the title view up again.
                trackTitleView = null;
                // audioService can still be set while the binding is gone, after a disconnect; the
                // same play intent is then used to bind again.
                if (!audioBound) {
                    audioBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony for the ringtone type only. The first failure shows a toast and stops; on
     * success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int type) {
        String msg;
        // Is there external storage [SD-card]?
        if (!isStorageMounted()) {
            msg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        // Get track file path
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.source.isLiveStream()) {
                    msg = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }
                // Devices without telephony may still use notification and alarm sounds; only the
                // ringtone type is refused there.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }
                // Set url as ringtone in background service
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
                return;
            } else {
                msg = getString(R.string.error_could_not_get_selected_item);
            }
        } else {
            msg = getString(R.string.error_no_playlist);
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, which the failure toasts in setAsRingtone would then raise.
     */
    private String ringtoneTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return name;
    }

    /**
     * Returns "podcast_event": "Podcast" lower-cased plus the suffix.
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Applies the mode to the service and the playlist, then stores its enum name under
     * "REPEAT_MODE" with a synchronous commit. A toast appears only for a non-empty message, so
     * the options menu, which passes null, changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("ae.mivotro.AnasheedMishariAlafasyMp3.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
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

    /**
     * Negative indices, such as a row with no position, are ignored. The playlist is handed to the
     * playlist manager for the episode screen to read, and the launch goes to
     * AdManager.showInterstitial as a runnable instead of being started directly.
     */
    @Override
    public void onEpisodeClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast32771_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast32771_PlaylistManager.setCurrentPlaylist(this.playlist);
        IntentRunnable r = new IntentRunnable(this, intent);
        AdManager.showInterstitial(this, r);
    }

    /**
     * Each entry's group id names the action that onContextItemSelected runs, and its item id
     * carries the row index. Groups: 11 download and play, 12 download, 13 cancel download, 14
     * stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete download, 4 share. Apart from
     * share, nothing is offered until the cache service is bound.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add Download, Play, Stop, Delete, Rewind, etc to context menu
            if (audioCacheService != null) {

                // The first branch covers remote items with no local copy; the second covers local
                // files and items already in the cache.
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
                    // File is streaming from the internet and not locally cached

                    if (cacheEnabled) {
                        // If this file is not queued, downloading, downloaded or playing, add the Download menu items.
                        CacheItem.CacheState state = audioCacheService.getItemStatus(item.uri);
                        // Download is offered only from states where no copy exists or is being
                        // made. "Download and Play" is dropped in addition while the item is
                        // streaming.
                        boolean canDownload = state != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            // "Download and Play" is not offered while the file is streaming
                            if (audioCacheService.getItemStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    // Stop the download, but only while it is in progress.
                    if (audioCacheService.getItemStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    // Allow stream if not streaming, downloading, downloaded, or playing
                    CacheItem.CacheState streamState = audioCacheService.getItemStatus(item.uri);
                    if (streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    // "Current" means the service holds this playlist and this row is its current
                    // index; only then do Pause and Stop act on real playback.
                    boolean currentItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
                    if (currentItem && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (currentItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getItemIndex(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean currentItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
                    // The local branch reads the playlist's own state rather than asking the
                    // service. For example, a paused current track gets Play, Stop, and Rewind
                    // when the position is above 0, but no Pause.
                    AudioService.PlaybackState playbackState = playlist.state;
                    if (!currentItem || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (currentItem) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getItemIndex(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete Download is offered only for items the cache reports as cached.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);// "Delete Download"
                    }
                }
            }

            // Share is added whether or not the cache service is bound.
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32771_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. With the permission now
     * granted, the stored action continues through the storage permission check; otherwise the
     * pending pair is dropped. super always runs afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Returning from write settings permission screen
            if (canWriteSettings()) {
                // Both halves must still be set; a dialog cancel in between leaves them at -1 and
                // nothing runs.
                if (pendingPermissionGroup != -1 && pendingPermissionTrack != -1) {
                    requestPermissionAndSet(pendingPermissionGroup, pendingPermissionTrack);
                }
            } else {
                // clear pending permission request
                pendingPermissionGroup = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play, pause and stop act only while the service is bound;
     * previous and next fall back to moving the local index when the service is not playing this
     * playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it changes track itself; otherwise only the
                // local index moves and the rows are redrawn to show the new selection.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentMode = currentShuffleMode();
                Playlist.ShuffleMode newMode = currentMode == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                String message = newMode == Playlist.ShuffleMode.SHUFFLE ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or mode
                // counts as OFF, so the first tap from that state gives ONE_TRACK.
                Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentMode) {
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
            }
        }
    }

    /**
     * The item id is the row index and the group id is the action, as set in onCreateContextMenu.
     * Any known group counts as handled even when its guards stop it from doing anything; unknown
     * groups go straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // Without permission to write system settings, the user is sent to that screen
                    // first; otherwise the storage permission check runs and then the ringtone is
                    // set.
                    if (downloadPermissionPending) {
                        if (canWriteSettings()) {
                            requestPermissionAndSet(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                }
                break;

                case 2: {
                    if (streamPermissionPending) {
                        if (canWriteSettings()) {
                            requestPermissionAndSet(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                }
                break;

                case 3: {
                    if (ringtonePermissionPending) {
                        if (canWriteSettings()) {
                            requestPermissionAndSet(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                }
                break;

                // Only stores the item and opens the progress dialog; onPrepareDialog for dialog 3
                // starts the actual fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);            // Progress dialog
                        }
                    }
                }
                break;

                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                // Falls back to naming the app when the description comes out
                                // empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;

                // Plain download without auto-play, for remote items that are not live streams. If
                // the cache service is not bound, the same request is sent to it as a DOWNLOAD
                // intent instead.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService == null) {
                                String fromUri = audioItem.uri;
                                Intent downloadIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", fromUri);
                                downloadIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri, false);
                            }
                        }
                    }
                }
                break;

                // Download and play: the PendingIntent carries the play request, so playback of
                // the offline file can start after the download completes, even if this screen is
                // gone by then.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                            int requestCode = IdGenerator.nextId();
                            // Build PendingIntent that will play the offline file after download completes
                            PendingIntent playPendingIntent = Podcast32771.createPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                // Stream and Play both go through playTrack; whether a cached copy or the network
                // is used is left to the services.
                case 15:
                case 14: {
                    playTrack(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case 13: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                }
                break;

                // Pause and Stop act only on the row that the service is currently playing from
                // this playlist; any other row is ignored.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
                        if (currentItem) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(svcIntent);
                        }
                    }
                }
                break;

                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
                        if (currentItem) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(svcIntent);
                        }
                    }
                }
                break;

                // For the current row, the service seeks to 0 and the cache's stored value is
                // reset; for any other row, only the stored value is reset. The list is redrawn
                // only when something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
                        if (currentItem) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemIndex(playlist.getItemUri(index), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemIndex(playlist.getItemUri(index), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent cancelIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cancelIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", audioItem.uri);
                                startService(cancelIntent);
                            } else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                }
                break;

                // Unknown groups return at once, skipping the handled flag below.
                default: {
                    return super.onContextItemSelected(item);
                }
                // end switch
            }
            handled = true;
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Restores saved dialog and status state, then obtains the playlist: built synchronously from
     * resource arrays, requested from the playlist manager, or left to a load the manager already
     * has in progress. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast32771_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // True when the track info dialog was showing or a fetch was pending before recreation; it
        // forces a fresh playlist load below.
        boolean pendingPlayBackState = false;
        if (savedInstanceState != null) {
            pendingPlayBackState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = pendingPlayBackState;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                pendingPlayBackState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the launch intent has no "AutoPlayTrack" extra; the track then plays once
            // the service connects or the adapter refreshes.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Unless the manager is already loading or expanding, an expandable playlist is loaded by
        // the PlaylistManager service, and the result arrives in PlaylistManagerReceiver.
        // Otherwise it is built at once from resource arrays.
        if (!Podcast32771_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast32771_track_types, R.array.Podcast32771_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, after a rotation while the info dialog is open, maxAge is 0; on a
                // normal start it is 86400000 ms, which is 24 hours.
                boolean force = showingTrackInfo || pendingPlayBackState;
                long maxAge = force ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // Uses the same playlist id and settings as expandPlaylist, so both ways of
                // building the playlist describe the same list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast32771/podcast_playlist_11";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Podcast32771_track_files, R.array.Podcast32771_track_titles, R.array.Podcast32771_track_descriptions, R.array.Podcast32771_track_types);
                resourceBuilder.continueMode = Playlist.ContinueMode.MANUAL;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32771_Episode";
                this.playlist = resourceBuilder.build();
                // The service is usually not bound yet at this point, so refreshAdapter only fills
                // the list; auto-play waits for onServiceConnected.
                refreshAdapter();
            }
        } else {
            // While the manager is busy, the expandable flag is recomputed only on a fresh start;
            // after recreation the restored values stay. The result arrives later by broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast32771_track_types, R.array.Podcast32771_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast32771_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Dialog 3 is the indeterminate progress dialog shown while fetching; cancelling it cancels
     * the fetch. Dialog 2 shows the track info, and its content is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog dialog = null;
        switch (which) {
            default:
                dialog = super.onCreateDialog(which);
                break;
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling does nothing extra when no task is running, which leaves the
                        // pending item in place.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Clearing the flag on OK or cancel keeps a rotation from
                                // reopening a dialog the user has closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share entry appears only as an always-shown toolbar action; otherwise it is removed
        // from the menu.
        if (shareAsAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry exists only for expandable playlists. If a refresh started before the
        // menu existed, the deferred spinner is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Cancels any running info fetch so it cannot post a dialog to a destroyed activity, and drops
     * the service reference.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Most branches only set intent; the activity starts after the switch, and anything unhandled
     * goes to super first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                handled = true;
            }
            break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            }
            break;

            // While the service is active, the text is its current title plus the current item's
            // URI; otherwise the playlist's current item is described. An empty result falls back
            // to the app name. For example, title "Intro" with URI u gives listening_to("Intro") +
            // " u".
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = describeItem(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
            }
            break;

            // The scroll position is saved first, because the expanded playlist replaces the
            // adapter data and restoreScroll puts the list back.
            case R.id.refresh: {
                saveScrollState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            // Opens the episode screen only while the service holds this playlist and a current
            // index exists; otherwise a toast explains that nothing is playing.
            case R.id.goto_current_track: {
                // Start the episode screen with the current track index.
                boolean sameServicePlaylist = false;
                int trackIndex = -1;
                if (playlist != null && audioService != null) {
                    sameServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    trackIndex = playlist.getCurrentIndex();
                }
                if (sameServicePlaylist && trackIndex != -1) {
                    intent = new Intent(this, Podcast32771_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast32771_PlaylistManager.setCurrentPlaylist(this.playlist);
                } else {
                    String info = getString(R.string.no_current_track);
                    Toast.makeText(this, info, Toast.LENGTH_LONG).show();
                }
                handled = true;
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
            }
            break;
        } // end switch
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        if (intent != null) {
            startActivity(intent);
            handled = true;
        }
        return handled;
    }

    /**
     * Stores the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollState();
        configChanging = false;
    }

    /**
     * Dialog 2 fills five sections, each with a heading, a divider line and text, and hides all
     * three views with GONE when the value is empty. Dialog 3 chooses and starts the info fetch
     * for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
// TrackInfo Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
// TrackInfo Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
// TrackInfo Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
// TrackInfo Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
// TrackInfo Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out; before
                        // layout the content may not be tall enough to reach the saved offset.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch stream metadata unless the URI matches lastBadHtml, in which case
            // empty stats are shown at once; assets read their file descriptor; other items use a
            // remote metadata task.
            final AudioItem taskItem = pendingTrackInfoItem;
            if (taskItem != null) {
                if (taskItem.source.isLiveStream()) {
                    boolean isNewHtml = isNewHtml(taskItem.uri);
                    if (isNewHtml) {
                        pendingTrackInfoItem = taskItem;
                        Podcast32771Closure15 listener = new Podcast32771Closure15(this, taskItem);
                        MetadataTask metadataTask = new MetadataTask(listener);
                        pendingTask = metadataTask;
                        metadataTask.execute(taskItem.uri);
                    } else {
                        showTrackInfo(taskItem, ListenerStats.empty());
                    }
                } else {
                    pendingTrackInfoItem = taskItem;
                    Podcast32771Closure16 listener = new Podcast32771Closure16(this, taskItem);
                    if (taskItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String folder = playlist != null ? playlist.folder : null;
                            String assetUri = taskItem.uri;
                            // Asset paths are relative to the playlist folder, for example folder
                            // "audio" and URI "a.mp3" open "audio/a.mp3"; without a folder the URI
                            // is used as is.
                            if (folder != null && !"".equals(folder)) {
                                assetUri = folder + "/" + assetUri;
                            }
                            AssetManager assets = getAssets();
                            AssetFileDescriptor afd = assets.openFd(assetUri);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Podcast32771Closure17(this, taskItem));
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        pendingTask = remoteTask;
                        remoteTask.execute(taskItem.uri);
                    }
                }
            } else {
                // Dialog 3 shown with no pending item, for example after the item was cleared, is
                // handled on the UI thread through the posted runnable.
                if (handler != null) {
                    handler.post(new Podcast32771Closure18(this));
                }
            }
        }
    }

    /**
     * Shows "go to current track" only while the service is bound, holds this playlist and has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean sameServicePlaylist = false;
            int trackIndex = -1;
            if (playlist != null && audioService != null) {
                sameServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                trackIndex = playlist.getCurrentIndex();
            }
            item.setVisible(sameServicePlaylist && trackIndex != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 match the groups used in requestPermissionAndSet. On grant the stored
     * track is set as that sound type; on denial nothing happens. The pending pair is cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionGroup = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For expandable playlists, a list that was expanded is expanded again and a saved one is
     * reloaded with the 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Podcast32771_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each key here must match the one read in onCreate; the scroll offset is read live from the
     * dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * True only with a bound service holding an equivalent playlist; the transport buttons and
     * AudioServiceReceiver depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        // Do we have a service connection, and is the service using this activity's playlist?
        return audioService != null && playlist != null && playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 no separate grant is needed, so it returns true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6.0 requires that we go to a settings screen
            // to let the user enable changing system settings.
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * The audio service is only bound with BIND_AUTO_CREATE, not started; playback later starts
     * it. The cache service is both started and bound, so it outlives this screen's binding.
     */
    @Override
    public void onStart() {
        super.onStart();

        PlayerType defaultMode = PodcastPreferences.getDefaultPlayMode(this);
        playerType = defaultMode;
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast32771_cache.dat");
        }

        // Register broadcast receivers
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.LOADED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32771.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32771.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32771.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32771.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

    }

    /**
     * Tears down in order: save the playlist, cancel the sync, unbind audio, detach the cache from
     * the adapter, save the cache, unbind the cache, unregister all receivers, then forget the
     * views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // Unless the manager is already saving or expanding, the playlist is written out, so
            // the next start can load the file instead of expanding again.
            if (!Podcast32771_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheApi((AudioCacheApi) null);
        }
        // Runs before the unbind, while the reference is still set.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        progressBar = null;
        hideRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int title) {
        // An opaque white swatch is ignored, keeping the previous toolbar colour.
        if (rgb != 0xffffffff) {
            toolbarColor = rgb;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter on first use or swaps in the new playlist, restores the scroll position,
     * then runs any pending auto-play once both playlist and service exist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast32771));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheApi(audioCacheService);
                }
            }
        }

        restoreScroll();

        if (playlist == null || audioService == null) {
            return;
        }

        // Start playback of autoPlayTrack if requested, or of the first track if auto-play is pending.
        if (autoPlayTrack >= 0) {
            Playlist audioPlaylist = audioService.getPlaylist();
            boolean isSamePlaylist = playlist.isSamePlaylist(audioPlaylist);
            // Auto-play starts only if the service is stopped, or is paused on some other
            // playlist, so it never interrupts active playback. The requested index is dropped
            // either way.
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            Playlist audioPlaylist = audioService.getPlaylist();
            boolean isSamePlaylist = playlist.isSamePlaylist(audioPlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    /**
     * Defaults to the top row when no position was saved.
     */
    private void restoreScroll() {
        // Scroll to the list position saved when the page was closed
        SharedPreferences pr = getPreferences(Context.MODE_PRIVATE);
        if (pr != null) {
            int listIndex = pr.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode currentMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.shuffleMode;
            } else if (audioService != null) {
                currentMode = audioService.getShuffleMode();
            } else {
                currentMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return currentMode;
    }

    /**
     * -1 means no row is fully visible, and is stored as 0. The playlist's state name and current
     * index are stored next to the position, with a synchronous commit.
     */
    private void saveScrollState() {
        // Save the scrolled position when closing the page
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences pr = getPreferences(Context.MODE_PRIVATE);
            if (pr != null) {
                SharedPreferences.Editor editor = pr.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * Each call starts a new task; only the newest is kept in the field for onStop to cancel.
     */
    private void startCacheSyncTask() {
        cacheSyncTask = new Podcast32771.CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Carries the service's current track and playback state over to a newly loaded playlist, then
     * hands that playlist to the service. The track index is carried over only when the service
     * holds another instance of the new playlist. If the service's stored
     * index does not point at the item it is actually playing, the index is found again by item,
     * then by URI. An index that is not valid in the new playlist is left unset.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Carry the service's current track and playback state over to the new playlist
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service already holds the new playlist itself, its index is left alone.
                // Only the playback state is copied below.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only if it points at the item the service is
                    // actually playing. For example, if index 2 is stored but item 5 plays, the
                    // item is searched in the new playlist, then its URI.
                    if (serviceIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The playback state is copied in both cases, so the rows show Playing or Paused
                // for the new list.
                newPlaylist.state = audioService.getState();
            }
            // The service receives the new playlist even when it held none before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Reconciles cache records with the files on disk and with the service's playback state for
     * every item of this playlist. It runs off the UI thread and reports through onPostExecute
     * whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Object... arrayOfParams) {
            boolean updated = false;
            // A local snapshot, so onStop nulling the field mid-loop cannot leave this loop with a
            // null reference.
            final AudioCacheService audioCacheService = Podcast32771.this.audioCacheService;

            if (playlist != null && audioCacheService != null) {
                boolean keepFiles = NetworkPolicy.shouldMaintainCache();
                boolean autoDownload = NetworkPolicy.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in, so no row
                    // matches as the current item.
                    AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameItem(currentItem);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A record may mark a download by flag or by state. Either one is
                                // kept only if files are to be kept and the file still exists. For
                                // example, with keepFiles false a flagged item loses the flag, and
                                // a DOWNLOADED state falls back to NONE.
                                if (cacheItem.downloaded) {
                                    boolean canKeepFile = keepFiles && cachedFileExists(cacheItem.fileName);
                                    if (!canKeepFile) {
                                        audioCacheService.setItemDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canKeepFile = keepFiles && cachedFileExists(cacheItem.fileName);
                                    if (canKeepFile) {
                                        audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only with auto-download enabled,
                                // and only if remote and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                                        audioCacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !isCurrentItem) {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (isSamePlaylist) {
                                if (isCurrentItem) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        updated = true;
                                    } else if (audioService.isPaused()) {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Caching service is running, but audioService is not...
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean canKeepFile = keepFiles && cachedFileExists(cacheItem.fileName);
                                    if (!canKeepFile) {
                                        audioCacheService.setItemDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canKeepFile = keepFiles && cachedFileExists(cacheItem.fileName);
                                    if (canKeepFile) {
                                        audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cache = audioCacheService;
            }

            Boolean result = updated;
            return result;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws only when a record changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean updated) {
            if (!isCancelled() && updated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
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
     * Receives the playlist manager's results. A loaded or expanded playlist replaces this
     * screen's playlist with repeat reset to OFF; a failed load falls back to expanding from
     * resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode repeatMode;
            boolean serviceHasPlaylist;
            String action = intent.getAction();
            if ("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32771.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, against the old one: the service
                // counts as holding it when it has no playlist or an equivalent one.
                serviceHasPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentMode = currentShuffleMode();
                final Playlist taskPlaylist = Podcast32771_PlaylistManager.getCurrentPlaylist();
                if (taskPlaylist != null) {
                    playlist = taskPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = currentMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    // A freshly loaded playlist is written back at once; an expanded one is not
                    // saved here, since expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32771.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                serviceHasPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentMode = currentShuffleMode();
                final Playlist taskPlaylist = Podcast32771_PlaylistManager.getCurrentPlaylist();
                if (taskPlaylist != null) {
                    playlist = taskPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = currentMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshing();
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32771.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32771.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be the exact name of a PlaylistStatus constant, or
                    // valueOf throws; only ERROR_EXPANDING changes anything, by stopping the
                    // spinner.
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    switch (statusValue) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: status changes redraw the list, and a reloaded cache
     * file used by this screen starts a new sync.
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
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                // The toast is shown only for URIs that belong to this playlist.
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOf(fromUri) != -1) {
                    Toast.makeText(Podcast32771.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILENAME");
                // Only the two cache files this screen uses trigger a resync; loads of other files
                // are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast32771_cache.dat"))) {
                    startCacheSyncTask();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast32771.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * All audio broadcasts are ignored unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATE");
                intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // A missing position extra moves the bar and the time text to 0.
                    int position = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Without a menu item yet, the request is remembered in progressRunning and applied by
     * onCreateOptionsMenu; with one, the spinner shows and the flag is cleared.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressRunning = false;
    }

    /**
     * Seeds the playlist manager with an empty playlist carrying the screen's id and settings,
     * then asks it to expand the four resource arrays and save the result to the JSON file. The
     * result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // Start playlist expansion now.
        Intent expandIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32771.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast32771_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast32771/podcast_playlist_11";
        builder.continueMode = Playlist.ContinueMode.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32771_Episode";
        Podcast32771_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast32771_track_files);
        expandIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast32771_track_titles);
        expandIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast32771_track_descriptions);
        expandIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast32771_track_types);
        expandIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME", "Podcast32771_playlist.json");
        expandIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshing();
    }

    /**
     * The playlist is handed to the manager before the save intent starts, so the service writes
     * this screen's playlist to the JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32771.PlaylistManager.action.SAVE", null, this, Podcast32771_PlaylistManager.class);
        saveIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME", "Podcast32771_playlist.json");
        Podcast32771_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
}
