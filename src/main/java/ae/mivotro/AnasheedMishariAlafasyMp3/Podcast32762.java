/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback, caching and
 * sound-setting by sending intents to background services and reacting to their local broadcasts.
 * onStart binds the audio and cache services and registers four local receivers; onStop saves an
 * expandable playlist, cancels the cache task, unbinds both services and unregisters the
 * receivers. The playlist is either built directly from resource arrays in onCreate or delivered
 * by the playlist manager service through LOADED or EXPANDED broadcasts, after which
 * refreshAdapter rebinds the list and may start an auto-play track. Context menu picks and button
 * clicks become service intents, while a background CacheUpdateTask reconciles each track's cache
 * entry with the files on disk and with what the audio service reports as playing. Ringtone,
 * notification and alarm requests pass through write-settings and storage permission prompts, with
 * the pending sound type and track kept in fields until the result returns.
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
 * Acts as the adapter's episode-click and context-menu listener and as the click handler for the
 * transport buttons, so every list and button action enters through this one activity.
 */
public class Podcast32762 extends AndromoActivity implements PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Gates the "download" and "download and play" context menu entries; being static, its value
     * is shared by every instance of this screen.
     */
    private static boolean downloadOptions = false;
    /**
     * -1 means not yet read; onCreate fills it from AppInfo, and the share fallbacks pass it to
     * AppInfo.getAppName.
     */
    int accentColor = -1;

    /**
     * Filled in audioConnection.onServiceConnected and cleared only in onDestroy, so it can still
     * be set after onStop has unbound; every use checks for null because binding completes
     * asynchronously.
     */
    private AudioService audioService;
    /**
     * Filled in cacheConnection.onServiceConnected and set back to null in onStop after unbinding;
     * callers fall back to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * The bound flags record a finished connection, while the requested flags stop onStart from
     * issuing a second bindService while the first is still pending; onStop resets both pairs
     * after unbinding.
     */
    private boolean audioServiceBound;
    private boolean cacheBound;
    private boolean audioBindRequested;
    private boolean cacheBindRequested;
    /**
     * -1 means nothing pending; the values 1, 2 and 3 stand for ringtone, notification and alarm
     * and are also used as the permission request code, so onRequestPermissionsResult can tell
     * which sound to set.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position of the track waiting for a permission result; it is read only after a
     * grant and is reset to -1 on every outcome.
     */
    private int pendingPermissionItem = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects and by clearCacheApi.
     */
    private AudioCacheApi itemSource;
    /**
     * True when the resource arrays describe entries that must be expanded; it decides whether the
     * playlist goes through the manager's load, expand and save cycle or is built directly, and is
     * kept across recreation.
     */
    private boolean playlistExpandable;

    /**
     * At most one task is referenced here; each place that starts a new one cancels the previous
     * task first, except startCacheRefresh, which simply replaces the reference.
     */
    private CacheUpdateTask cacheUpdateTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView titleView;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True while the track info dialog (id 2) should show its data; cleared by that dialog's OK
     * button or cancel, and saved so the dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * These strings are filled before dialog 2 is shown, read by onPrepareDialog to fill and hide
     * its rows, and written to the saved state so a recreated activity shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView; saved only while the dialog is showing and
     * reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The inflated content of dialog 2, kept so onPrepareDialog and onSaveInstanceState can find
     * its child views.
     */
    private View trackInfoView;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the spinner once the item has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Last text given to setTrackTitle, saved and restored so the title survives recreation.
     */
    private String statusText;
    private int toolbarSwatchColor;

    /**
     * Track to start automatically, read from the launching intent's "AutoPlayTrack" extra; -1
     * means none, and it is consumed once by refreshAdapter or by the audio service connection,
     * whichever has both a playlist and a service first.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, the first track (index 0) is played once the playlist and service are both ready;
     * onCreate resets it to false.
     */
    private boolean playFirstPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;

    /**
     * Created lazily and reused, so a quick series of repeat-mode messages replaces the text of
     * one toast instead of stacking several.
     */
    private Toast toast = null;
    /**
     * The metadata fetch started by onPrepareDialog for the progress dialog (id 3); kept so
     * cancelling the dialog or destroying the activity can cancel it.
     */
    AudioLoadTask trackInfoTask;
    /**
     * Item whose info is being fetched; saved as "GettingTrackInfo" so a recreated activity knows
     * a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Compared against an item uri by isNewHtml; volatile so a write from a worker thread is seen
     * by the main thread.
     */
    volatile String lastBadHtml;

    private int pendingSeekPosition = -536870913;
    private int lastSeekPosition = -536870913;

    /**
     * These flags gate the handling of context menu groups 1, 2, 3 and 4 in onContextItemSelected;
     * shareEnabled also decides whether onCreateContextMenu adds the share entry.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    private boolean shareEnabled = false;
    /**
     * When true the share options item is pinned to the toolbar with an icon; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = false;

    private boolean blinkOn = false;

    /**
     * Created during field initialisation, so it posts to the thread that constructs the activity,
     * which is the main thread; dialog updates from track info callbacks go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // Toggles the visibility of the current time view on every run.
    private BlinkController blinkRunner = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until the time view has been looked up by setCurrentTimeText or the
            // position receiver.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after being applied, so successive runs alternate; starting
                // from false, the first run hides the view and the second shows it.
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable positionRunner = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // The service reports -1 when it has no position; that case still goes to the
                    // seek bar but the label shows "0:00" instead of a formatted time.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(Podcast32762.this, formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText(Podcast32762.this, "0:00");
                    }
                    // Reposts itself every 1000 ms only while the service is playing, so after a
                    // pause or stop it must be posted again to resume updating.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast32762.this.positionRunner, 1000L);
                    }
                    return;
                }
                // Without a seek bar the runner ends here and is not reposted.
                access$2200();
            }
        }
    };

    /**
     * Wraps the play intent for AudioService in a service PendingIntent. PendingIntents whose
     * intents match ignoring extras are shared, and flags 0 keeps the first extras, so callers
     * pass a fresh request code (IdGenerator.nextId) to keep each track's intent distinct.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackId, String displayName, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackId, displayName);
        PendingIntent launchIntent = PendingIntent.getService(context, requestCode, intent, 0);
        return launchIntent;
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id when there is one, the manager's action prefix, an optional title and a nested
     * PendingIntent that asks the playlist manager to load the same JSON file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackId, String displayName) {
        Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackId);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            String playlistId = playlist.id;
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYLIST_ID", playlistId);
        }
        String ppref = Podcast32762_PlaylistManager.getActionPrefix();
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYLIST_MANAGER_PREFIX", ppref);

        // A null or empty title adds no extra, so the service receives no title rather than a
        // blank one.
        if (displayName != null && !displayName.isEmpty()) {
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TITLE", displayName);
        }

        Intent loadIntent = Podcast32762_PlaylistManager.createLoadIntent(context, "Podcast32762_playlist.json");
        // A new id for every call keeps each nested load PendingIntent separate from earlier ones.
        PendingIntent pi = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYLIST_LOAD_INTENT", pi);
        return intent;
    }

    /**
     * Builds share text for an item. With a title, optional artist, album and year go in brackets,
     * then the uri; for example title "Track", artist "A", album "B" and a year give "Track (A, B,
     * <date>) <uri>". Without a title only the uri is used, and a null item gives an empty
     * argument. The result is always passed through the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title, artist, album, year;
            title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += (", " + album);
                        }
                        if (haveYear) {
                            // Year strings are not shown raw: each is parsed by DateParser and
                            // formatted as an abbreviated date in the device's locale.
                            Date d = DateParser.parse(year);
                            title += (", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            Date d = DateParser.parse(year);
                            title += (", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (haveYear) {
                        Date d = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // Title is non-empty in this branch, so the uri is always separated from it by one
                // space.
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
                text = title;
            } else {
                // Without a title the uri alone is used; if it is also empty the text stays "".
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the pending sound and track, then either runs setAsSound at once when
     * WRITE_EXTERNAL_STORAGE is already granted, or asks for it. When the system says a rationale
     * should be shown, a confirm dialog comes first and only OK leads to the request; any other
     * outcome drops the pending values. The request code is the sound type, which
     * onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private void requestStoragePermission(int ringtoneType, int itemIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionItem = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The pending type, 1 to 3, doubles as the request code, so the
                                // result callback knows which sound to set without another field.
                                ActivityCompat.requestPermissions(
                                        Podcast32762.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                // Negative button and any other button id share this path;
                                // cancelling discards the pending request so a later result cannot
                                // act on it.
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps 1, 2 and 3 to ringtone, notification and alarm; any other value sets nothing
            // but still clears the pending fields below.
            switch (ringtoneType) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type chosen in requestStoragePermission; the track comes
        // from pendingPermissionItem stored before the request, and a denial or empty result sets
        // nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Codes other than 1 to 3 belong to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every result, granted or not, so a stale track index cannot be reused by a
        // later request.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON if it is no older than
     * maxAge milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver. Callers pass 86400000 (24 × 60 × 60 × 1000,
     * one day) or 0.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762.PlaylistManager.action.LOAD",
                null, this, Podcast32762_PlaylistManager.class);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME", "Podcast32762_playlist.json");
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ends the fetch bookkeeping, then on the handler's thread removes the progress dialog (id 3),
     * fills the track info fields from the item and optional stream stats, and shows dialog 2.
     * Removing rather than dismissing dialog 3 makes the next showDialog(3) build a fresh one.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    // Stats are compared with ListenerStats.empty() by reference, so that instance
                    // is treated like null. With a stream title "Live", the dialog title becomes
                    // the item title, two line breaks, then "Live".
                    if (stats != null && stats != ListenerStats.empty()) {
                        final String nl = System.getProperty("line.separator");
                        if (stats.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + stats.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online label; zero selects offline.
                        // Listener counts and bitrate follow, one per line, with no break after
                        // the bitrate.
                        int stringId = stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcast = getString(stringId) + nl;
                        shoutcast += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nl;
                        shoutcast += getString(R.string.metadata_peak_listeners, stats.peakListeners) + nl;
                        shoutcast += getString(R.string.metadata_max_listeners, stats.maxListeners) + nl;
                        shoutcast += getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blanked on this path, so onPrepareDialog
                    // hides those three rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll is reset so a new track's description starts at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the bound service and to the playlist, then stores its name under
     * REPEAT_MODE in the shared preferences file. A toast shows only for a non-empty message; the
     * options menu passes null, so only the repeat button gives feedback.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences("ae.mivotro.AnasheedMishariAlafasyMp3.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the new mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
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
     * Fills the same title, stream stats and blank artist, album and year as showTrackInfo, but
     * neither resets scroll nor shows a dialog; static so code holding only the activity reference
     * can use it.
     */
    static void fillTrackInfo(Podcast32762 podcast, AudioItem item, ListenerStats stats) {
        String shoutcast;
        if (stats != null && stats != ListenerStats.empty()) {
            final String nl = System.getProperty("line.separator");
            if (stats.getStreamTitle().length() > 0) {
                podcast.trackInfoTitle = item.title + nl + nl + stats.getStreamTitle();
            } else {
                podcast.trackInfoTitle = item.title;
            }
            int stringId = stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            shoutcast = podcast.getString(stringId) + nl;
            shoutcast += podcast.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nl;
            shoutcast += podcast.getString(R.string.metadata_peak_listeners, stats.peakListeners) + nl;
            shoutcast += podcast.getString(R.string.metadata_max_listeners, stats.maxListeners) + nl;
            shoutcast += podcast.getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            podcast.trackInfoTitle = item.title;
            shoutcast = "";
        }
        podcast.trackInfoShoutcast = shoutcast;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by the `which` argument; dismissing
     * with back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        Dialog confirmDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        confirmDialog.show();
    }

    static boolean access$2200() {
        return false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at that
     * path; a relative name is resolved against the process working directory, as java.io.File
     * does.
     */
    static boolean hasLocalFile(Podcast32762 podcast, String fileName) {
        return podcast.cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts. Dialog 3 uses it to choose between fetching stream metadata and showing
     * empty stats.
     */
    private boolean isNewHtml(String current) {
        boolean result = current != null && !current.equals(lastBadHtml);
        return result;
    }

    static String formatTime(int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * Records the pending sound and track, then asks the user to allow system-settings changes. OK
     * opens the system write-settings screen for this package with request code 50;
     * onActivityResult then checks canWriteSettings and continues into requestStoragePermission
     * with the stored values. Cancel or dismissal clears them.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionItem = itemIndex;

        String prompt = getString(R.string.write_settings_permission_request);
        showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:ae.mivotro.AnasheedMishariAlafasyMp3"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    static void showTrackInfo(Podcast32762 podcast, AudioItem item, ListenerStats stats) {
        podcast.showTrackInfo(item, stats);
    }

    /**
     * Hands newPlaylist to the bound service, carrying the playing track and playback state across
     * when the service held an equivalent list. Nothing happens without a service or a new list.
     */
    static void syncPlaylistPosition(Podcast32762 podcast, Playlist newPlaylist) {
        if (podcast.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = podcast.audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Only when the service holds a different instance from the new list is the index
                // remapped. A playlist unrelated to the new one leaves the service alone and
                // returns early.
                if (currentPlaylist != newPlaylist) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it points at the item the
                    // service is playing; otherwise that item is looked up in the new list, first
                    // as an item and then by uri. For example, if the service's list says index 3
                    // but the playing item sits at 5 in the new list, 5 is used.
                    if (currentTrack == -1 || !AudioItem.isSameItem(currentPlaylist.getItem(currentTrack), podcast.audioService.getCurrentItem())) {
                        AudioItem currentItem = podcast.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            // No item is playing, so no index is carried over.
                            currentTrack = -1;
                        }
                    }
                    // An index not valid in the new list, such as -1, leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Runs for the same instance too, so the list always mirrors the service's
                // playback state whenever the service already had a playlist.
                newPlaylist.state = podcast.audioService.getState();
            }
            // Also reached when the service had no playlist at all, in which case the new list is
            // handed over without index or state syncing.
            podcast.audioService.setPlaylist(newPlaylist);
            podcast.audioService.playerType = 2;
        }
    }

    /**
     * The TextView lookup is cached; playTrack and onStop reset the cache so it is looked up again
     * after the layout may have changed.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    static boolean access$2900() {
        return false;
    }

    /**
     * Makes trackIndex current in this playlist, then, only when the adapter returns an item and
     * the service is present, hands the playlist to the service, marks it active and sends a play
     * intent. The playlist's index changes even when nothing can be played.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                // The value the cache stores for this uri is sent as the seek target when it is 0
                // or more; a negative value means none is stored and the track starts from the
                // service's default.
                int seek = cacheService.getItemIndex(item.uri);
                if (seek >= 0) {
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seek);
                }
            }
            startService(intent);
            // Forces setTrackTitle to look the view up again on its next call.
            titleView = null;
            // Binds with the same play intent when no binding exists yet, so the audioConnection
            // callback can take over the bookkeeping once the service is up.
            if (!audioServiceBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and, for ringtones only, the device has telephony. Each
     * failure shows a long toast naming the problem. On success SetRingtoneService receives the
     * item, the playlist folder and the RingtoneManager type, and reports back through the
     * RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getSoundTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    static boolean access$3400() {
        return true;
    }

    static Playlist.RepeatMode access$3700() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws, for example 5 gives
     * "Invalid type: 5".
     */
    private String getSoundTypeName(int ringtoneType) {
        int id = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(id);
    }

    /**
     * This and the similar static helpers below reset one field and return the reset value, so a
     * caller can clear and use it in a single expression.
     */
    static int clearPendingPermissionType(Podcast32762 podcast) {
        podcast.pendingPermissionType = -1;
        return -1;
    }

    static boolean access$4200() {
        return false;
    }

    static int clearPendingPermissionTrack(Podcast32762 podcast) {
        podcast.pendingPermissionItem = -1;
        return -1;
    }

    /**
     * Lowercases the prefix, giving "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    static int resetTrackInfoScroll(Podcast32762 podcast) {
        podcast.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Publishes an empty playlist template (fixed id, manual continue, playback order, repeat off,
     * episode activity) to the manager and asks it to expand the resource arrays into the JSON
     * file, saving afterwards. The spinner starts here and is stopped by the PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast32762_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast32762/podcast_playlist_2";
        builder.continueMode = Playlist.ContinueMode.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762_Episode";
        // The template is registered before the EXPAND intent goes out.
        Podcast32762_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast32762_track_files);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast32762_track_titles);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast32762_track_descriptions);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast32762_track_types);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME", "Podcast32762_playlist.json");
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    static AudioItem clearPendingTrackItem(Podcast32762 podcast) {
        podcast.trackInfoItem = null;
        return null;
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist and cache API,
     * then restores the saved scroll position. With both a playlist and a service it runs any
     * pending auto-play; without either, autoPlayTrack and playFirstPending stay set so
     * audioConnection can act on them later.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, cacheService, R.layout.podcast_list_row_podcast32762));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    // A null cache service does not detach the adapter here; onStop and the cache
                    // disconnect callback do that.
                    adapter.setCacheApi(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // The requested track plays only when the service is stopped, or paused on a different
            // playlist; it is cleared either way. For example, with autoPlayTrack 2 and the
            // service paused on this same list, nothing plays and autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so playFirstPending is left untouched.
                return;
            }
            playFirstPending = false;
        }
    }

    /**
     * Returns SEQUENTIAL as written, because order is assigned before the null test; the playlist
     * and service modes are consulted only when that test sees null.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    static AudioLoadTask clearTrackInfoTask(Podcast32762 podcast) {
        podcast.trackInfoTask = null;
        return null;
    }

    /**
     * Reads "listIndex" written by saveListState from this activity's private preferences; 0 when
     * nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Looks the time view up once and reuses it; the blink runner also depends on this cached
     * reference.
     */
    static void setCurrentTimeText(Podcast32762 podcast, String currentTime) {
        if (podcast.currentTimeView == null) {
            podcast.currentTimeView = (TextView) podcast.findViewById(R.id.time_current);
        }
        if (podcast.currentTimeView != null) {
            podcast.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * track. When no row is fully visible, -1 is stored as 0. Runs in onPause and before a refresh
     * so restoreScrollPosition can return to the same row.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True only when the bound service holds a playlist that isSamePlaylist treats as this
     * screen's list.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) settings are writable without a runtime grant, so true is returned there.
     */
    private boolean canWriteSettings() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Starts a new CacheUpdateTask and stores it in the field.
     */
    static void startCacheRefresh(Podcast32762 podcast) {
        podcast.cacheUpdateTask = podcast.new CacheUpdateTask();
        if (podcast.cacheUpdateTask != null) {
            podcast.cacheUpdateTask.execute(new Void[0]);
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as phone-capable.
     */
    private boolean isPhoneCapable() {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only or absent volume gives false.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }
        return mounted;
    }

    /**
     * Replaces the refresh item's view with the indeterminate progress layout; if the menu has not
     * been built yet, the request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request so a menu built later does not start a spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Publishes the playlist to the manager and asks it to write the JSON file; completion arrives
     * as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762.PlaylistManager.action.SAVE",
                null, this, Podcast32762_PlaylistManager.class);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME", "Podcast32762_playlist.json");
        Podcast32762_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    static int clearAutoPlayTrack(Podcast32762 podcast) {
        podcast.autoPlayTrack = -1;
        return -1;
    }

    static boolean clearAutoPlayPending(Podcast32762 podcast) {
        podcast.playFirstPending = false;
        return false;
    }

    static AudioCacheApi clearCacheApi(Podcast32762 podcast) {
        podcast.itemSource = null;
        return null;
    }

    /**
     * Negative positions are ignored. The episode screen is opened with CLEAR_TOP for the tapped
     * index after the playlist is published to the manager; the start is handed to
     * AdManager.showInterstitial as an IntentRunnable instead of being started directly.
     */
    @Override
    public final void onEpisodeClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast32762_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", itemIndex);
        Podcast32762_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new IntentRunnable(this, intent));
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean isCurrentTrack = true;
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
                    if (downloadOptions) {
                        String uri = item.uri;
                        CacheItem.CacheState state;
                        // Download is offered when the item is not queued, downloading, downloaded
                        // or playing. A STREAMING item passes this test but gets only "download",
                        // not "download and play".
                        boolean canDownload = cacheService != null
                                && (state = cacheService.getItemStatus(uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (cacheService.getItemStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService != null && cacheService.getItemStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String streamUri = item.uri;
                    CacheItem.CacheState streamState;
                    // Streaming is offered when the item is not already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = cacheService != null
                            && (streamState = cacheService.getItemStatus(streamUri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // The row counts as the current track only when the service plays this same
                    // playlist and the position is its current one.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(position)) {
                        isCurrentTrack = false;
                    }
                    // This branch reads live state from the service, while the other branch reads
                    // the playlist's stored state.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getItemIndex(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(position)) {
                        isCurrentTrack = false;
                    }
                    AudioService.PlaybackState state = playlist.state;
                    // Play is offered unless this row is current and already playing.
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        // Preparing counts as playing for the pause entry.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getItemIndex(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items the cache reports as cached.
                    if (item != null && cacheService.isCached(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32762_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and both pending values are still
     * set, the flow continues to the storage permission; otherwise the pending request is dropped.
     * The result always reaches super as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                // If this is the system-provided activity indicating that we could now set ringtones,
                // try to do so.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                        requestStoragePermission(pendingPermissionType, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays its current index; pause and stop send
     * service actions. Prev and next go through the service when it plays this playlist, otherwise
     * they only move the playlist's own index and redraw the list. Repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, with a toast for each step.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist index 0 is sent.
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    String eventName = getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays another list, only the playlist's own index moves here
                // and no audio starts.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                String message;
                Playlist.ShuffleMode currentOrder = getPlaybackOrder();
                if (currentOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode newOrder = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode newOrder = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                String message;
                // A missing playlist or repeat mode is treated as OFF, so the first press selects
                // ONE_TRACK.
                Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message = getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message = getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, message = getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item's id holds the list position and its group holds the action. Groups 1 to 4 and
     * 6 are the sound and share actions, and groups 11 to 19 the cache and playback actions set up
     * in onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int positionInList = item.getItemId();
        Intent intent = null;
        boolean consumed = false;
        // An id of -1 skips every case and reaches super at the end with consumed still false.
        if (positionInList != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: {
                    if (ringtoneEnabled) {
                        // Groups 1 to 3 need two permissions in sequence: without write-settings
                        // access that is requested first, and onActivityResult then continues to
                        // the storage request. The item is consumed even when the feature flag is
                        // off.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, positionInList);
                        } else {
                            requestWriteSettingsPermission(1, positionInList);
                        }
                    }
                    consumed = true;
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, positionInList);
                        } else {
                            requestWriteSettingsPermission(2, positionInList);
                        }
                    }
                    consumed = true;
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, positionInList);
                        } else {
                            requestWriteSettingsPermission(3, positionInList);
                        }
                    }
                    consumed = true;
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        if (playlist != null) {
                            // Text comes from describeItem; an empty result falls back to the
                            // listening_to string with the app name.
                            AudioItem sharingItem = playlist.getItem(positionInList);
                            if (sharingItem != null) {
                                String text = describeItem(sharingItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, accentColor));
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
                    consumed = true;
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(positionInList);
                        if (infoItem != null) {
                            trackInfoItem = infoItem;
                            // Only stores the item; onPrepareDialog(3) starts the actual fetch
                            // when the progress dialog is shown.
                            showDialog(3);
                        }
                    }
                    consumed = true;
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(positionInList);
                        if (cacheItem != null && cacheItem.isRemote() && !cacheItem.source.isLiveStream()) {
                            // A fresh request code keeps this track's play PendingIntent separate
                            // from any earlier one.
                            int requestCode = IdGenerator.nextId();
                            PendingIntent pi = buildPlayPendingIntent(this, playlist, positionInList, cacheItem.title, requestCode);
                            if (pi != null) {
                                if (cacheService != null) {
                                    // With a bound cache the download is queued through its API;
                                    // otherwise a DOWNLOAD intent carries the same PendingIntent
                                    // under AUTOPLAY_INTENT with AUTOPLAY true. Live streams and
                                    // local items are skipped in both cases.
                                    cacheService.enqueueDownload(cacheItem.uri, false, true, pi);
                                } else {
                                    Intent cacheIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", cacheItem.uri);
                                    cacheIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY_INTENT", pi);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    consumed = true;
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(positionInList);
                        if (cacheItem != null && cacheItem.isRemote() && !cacheItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                // Plain download with AUTOPLAY false and no PendingIntent, so
                                // nothing plays when it finishes.
                                cacheService.downloadFile(cacheItem.uri, false);
                            } else {
                                Intent cacheIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", cacheItem.uri);
                                cacheIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                }
                case 13: {
                    if (playlist != null) {
                        // Cancelling needs the bound cache; unlike download and delete there is no
                        // intent fallback.
                        if (cacheService != null) {
                            AudioItem cacheItem = playlist.getItem(positionInList);
                            if (cacheItem != null) {
                                cacheService.cancelDownload(cacheItem.uri);
                            }
                        }
                    }
                    consumed = true;
                    break;
                }
                // Stream has no body of its own and falls through to play, so both start the track
                // through playTrack.
                case 14: {
                }
                case 15: {
                    playTrack(positionInList);
                    getEventName();
                    getActivityTitleForAnalytics();
                    consumed = true;
                    break;
                }
                case 16: {
                    // Pause and stop act only on the row that is current in the service's
                    // playlist; other rows are consumed without effect.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrent(positionInList)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    consumed = true;
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrent(positionInList)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    consumed = true;
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;
                        // For the current row the player seeks to 0 and the stored cache position
                        // is reset; for any other row only the stored position is reset. Either
                        // way the list is redrawn so its row shows the new position.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(positionInList)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemIndex(playlist.getItemUri(positionInList), 0);
                            }
                            needRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setItemIndex(playlist.getItemUri(positionInList), 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    consumed = true;
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(positionInList);
                        if (cacheItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(cacheItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", cacheItem.uri);
                                startService(cacheIntent);
                            }
                        }

                    }
                    consumed = true;
                    break;
                }
                default:
                    // Unknown groups go straight to super without reaching the final return.
                    return super.onContextItemSelected(item);
            }
        }

        return consumed || super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores saved dialog and toolbar state, reads AutoPlayTrack from the
     * launching intent, then obtains the playlist. When the manager is idle, an expandable
     * playlist is loaded asynchronously and any other is built synchronously from resources. When
     * the manager is already busy, no new request is made and the spinner is restored if it is
     * expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast32762_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean playingAlready = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                // A fetch in progress when the activity was saved sets playingAlready, which
                // forces a max age of 0 below.
                playingAlready = true;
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
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        if (!Podcast32762_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast32762_track_types, R.array.Podcast32762_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 when track info is showing or being fetched; otherwise 86400000 ms, one day.
                long maxAge = showingTrackInfo || playingAlready ? 0 : 86400000;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast32762/podcast_playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Podcast32762_track_files, R.array.Podcast32762_track_titles,
                        R.array.Podcast32762_track_descriptions, R.array.Podcast32762_track_types);
                resourceBuilder.continueMode = Playlist.ContinueMode.MANUAL;
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762_Episode";
                // Built synchronously here, so refreshAdapter can bind the list immediately and no
                // manager broadcast is awaited.
                this.playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // After recreation the saved flags are already restored, so expandability is only
            // computed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast32762_track_types, R.array.Podcast32762_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast32762_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        WindowManager winman = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = winman.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 is built once around the inflated trackInfoView, and its OK button or cancel clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * running fetch and removes the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        ProgressDialog progressDialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                result = trackInfoDialog;
                break;
            }

            case 3: {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = progressDialog;
                break;
            }

            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // Share is pinned to the toolbar with an icon when showShareAction is set and removed
        // otherwise.
        if (showShareAction) {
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
        // The refresh item is captured here so startRefreshAnimation can swap its view; a spinner
        // requested earlier starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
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
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels any metadata fetch so its callback cannot open dialogs on a destroyed activity;
     * audioService is cleared only here, not in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat items are handled only with a playlist. Go-to-current opens the episode screen only
     * when the service plays this playlist and an index is set. Refresh saves the scroll and
     * re-expands. Share prefers the service's current title and uri, falls back to the playlist's
     * current item, then to the app name. The shuffle items leave handled false, so they reach
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Intent navIntent;
        switch (item.getItemId()) {
            case R.id.preferences: {
                navIntent = new Intent(Podcast32762.this, PodcastPreferences.class);
                startActivity(navIntent);
                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // -1 means the playlist has no current track.
                    int trackIndex = playlist.getCurrentIndex();
                    if (playingPlaylist && trackIndex != -1) {
                        navIntent = new Intent(this, Podcast32762_Episode.class);
                        navIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        navIntent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast32762_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(navIntent);
                        handled = true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        handled = true;
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    navIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(navIntent);
                }
                handled = true;
                break;
            }

            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                String eventName = getEventName();
                String title = this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isActive()) {
                    // share currently playing audio file
                    String displayName = audioService.getCurrentTitle();
                    // The no_track placeholder title is not shared as if it were a track name.
                    if (displayName != null && displayName.length() > 0 && !displayName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, displayName);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        String filename = playingItem.uri;
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += filename;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    shareText = describeItem(selectedItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saving here means scroll position and playback state survive whatever follows, including the
     * process being killed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    /**
     * Dialog 2: each row is shown only when its text is non-empty, with heading and divider hidden
     * together, and the title falls back to track_has_no_title. Dialog 3: starts the metadata
     * fetch for trackInfoItem; since managed dialogs are prepared again when reshown after
     * recreation, a fetch saved under "GettingTrackInfo" is restarted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView valueView;

                    valueView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (valueView != null) {
                        String text = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        }
                        valueView.setText(text);
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the text has been laid
                                // out; scrolling earlier would be limited by the old height.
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
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // A live stream whose uri passes isNewHtml gets a MetadataTask; otherwise
                        // the dialog shows immediately with empty stats.
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            Podcast32762Closure15 callback = new Podcast32762Closure15(this, item);
                            MetadataTask metadataTask = new MetadataTask(callback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        Podcast32762Closure16 callback = new Podcast32762Closure16(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            String fullPath = null;
                            try {
                                fullPath = item.uri;
                                // A non-empty playlist folder is prefixed to the asset path; for
                                // example folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fullPath = folder + "/" + fullPath;
                                }
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(fullPath);
                                assetInfoTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast32762Closure17(this, item));
                                }
                            }
                        } else {
                            // Items that are neither live streams nor assets are read through
                            // RemoteMetadataTask using the item uri.
                            RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(callback);
                            trackInfoTask = remoteMetadataTask;
                            remoteMetadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        // No item to fetch: Podcast32762Closure18 is posted instead.
                        handler.post(new Podcast32762Closure18(this));
                    }
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Go-to-current is visible only when the service plays this playlist and the playlist has a
     * current index; supportInvalidateOptionsMenu calls elsewhere re-run this check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoMenuItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (playingPlaylist && trackIndex != -1) {
                    visible = true;
                }
            }
            gotoMenuItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status expands again, SAVED
     * reloads with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Podcast32762_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long oneDayMillis = 86400000;
                loadPlaylist(oneDayMillis);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being recreated for a configuration change; onPause clears
        // it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view only while the info dialog shows; otherwise it
     * is not written, and onCreate then reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Refreshes the player type, binds the audio service (binding only, no start) and starts then
     * binds the cache service, unless a bind is already done or pending; an existing cache binding
     * just switches its cache files. Each receiver is registered once here and cleared in onStop,
     * so every start registers a fresh set.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service keeps running after onStop unbinds
            // it.
            startService(intent);
            bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // Same order as in cacheConnection: switch to the shared cache file, then merge this
            // screen's file into it.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCacheFile("Podcast32762_cache.dat");
        }

        if (cacheReceiver == null) {
            IntentFilter receiverFilters = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED");
            receiverFilters.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE");
            receiverFilters.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            receiverFilters.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED");
            receiverFilters.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.LOADED");
            receiverFilters.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED");
            receiverFilters.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR");
            receiverFilters.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, receiverFilters);
            }
        }

        if (audioServiceReceiver == null) {

            IntentFilter receiverFilters = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED");
            receiverFilters.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilters.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED");
            receiverFilters.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED");
            receiverFilters.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR");
            receiverFilters.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, receiverFilters);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter receiverFilters = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.RINGTONE_SET");
            receiverFilters.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.ERROR");
            receiverFilters.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, receiverFilters);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter receiverFilters = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilters.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilters.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilters.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilters.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762.PlaylistManager.broadcast.ERROR");
            receiverFilters.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, receiverFilters);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task and unbinds. The adapter is detached from the cache API before cacheService is
     * nulled, and the cache is saved if changed even when cacheService is already null. Receivers
     * are unregistered, cached views dropped and the spinner stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast32762_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheApi((AudioCacheApi) null);
        }
        AudioCacheService.saveCacheIfChanged(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // -1 marks no usable swatch colour, so the previous value is kept.
        if (bgColor != -1) {
            toolbarSwatchColor = bgColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to playlist manager results: LOADED and EXPANDED adopt the manager's playlist,
     * NOT_LOADED falls back to expanding from resources, and an ERROR with status ERROR_EXPANDING
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean shouldPlay = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    // Computed before playlist is replaced, so it compares the service's list with
                    // the one this screen showed until now; a service without a playlist also
                    // qualifies.
                    shouldPlay = oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaybackOrder();
                Playlist retrievedPlaylist = Podcast32762_PlaylistManager.getCurrentPlaylist();
                if (retrievedPlaylist != null) {
                    playlist = retrievedPlaylist;
                    // Repeat is reset to OFF and shuffle to the playback order on every reload, so
                    // a mode set earlier on the old instance is not carried over.
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistPosition(Podcast32762.this, playlist);
                    refreshAdapter();
                    // Only the LOADED path saves again; the EXPANDED path relies on the manager's
                    // save-after-expanding flag.
                    savePlaylist();
                    if (shouldPlay) {
                        // shouldPlay can only be true when audioService was non-null above.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    access$4200();
                    access$2200();
                    access$3400();
                    supportInvalidateOptionsMenu();
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved file leads to a full expansion, which ends with
                // EXPANDED or ERROR.
                expandPlaylist();
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldPlay = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    shouldPlay = oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaybackOrder();
                Playlist retrievedPlaylist = Podcast32762_PlaylistManager.getCurrentPlaylist();
                if (retrievedPlaylist != null) {
                    playlist = retrievedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistPosition(Podcast32762.this, playlist);
                    refreshAdapter();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    access$3400();
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(errorStatus);
                    switch (statusValue) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * STATUS_CHANGE redraws the list; DELETED toasts only for uris in this playlist; LOADED for
     * either cache file cancels and restarts the cache reconciliation and redraws; ERROR toasts a
     * non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            access$3400();
            // Extract data included in the Intent
            String action = intent.getAction();
            if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOf(fromUri);
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    if (playlist.indexOf(fromUri) != -1) {
                        Toast.makeText(Podcast32762.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILENAME");
                // Only the two cache files this screen uses trigger a new pass; loads of other
                // files are ignored.
                if (filename != null && (
                        filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast32762_cache.dat"))) {
                    if (cacheUpdateTask != null) {
                        cacheUpdateTask.cancel(true);
                    }
                    cacheUpdateTask = new CacheUpdateTask();
                    if (cacheUpdateTask != null) {
                        cacheUpdateTask.execute(new Void[0]);
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast32762.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this playlist. STATE_CHANGED redraws the
     * rows, POSITION_CHANGED moves the seek bar and time label, and ERROR shows the message as the
     * track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaylist = isPlayingPlaylist();
            if (!isPlaylist) {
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
                if (seekBar != null) {
                    // A missing position extra counts as 0, which moves the bar to the start.
                    int position = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        String currentTime = TimeFormatter.formatTime(position);
                        currentTimeView.setText(currentTime);
                    }
                } else {
                    access$2200();
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                access$2900();
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    /**
     * On connect, if the service already holds a non-empty playlist matching this screen's, this
     * screen adopts the service's instance so both share one state; if the service has none or an
     * empty one, it is given this screen's. The cache reconciliation is then restarted and any
     * pending auto-play runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service is read from the binder's serviceReference; it may come back null, which
            // the checks below allow for.
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;
            access$2200();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        // access$3400 returns true, so the service is marked active.
                        audioService.setActive(access$3400());
                        access$3400();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(access$3400());
                }
                access$3400();
                if (cacheUpdateTask != null) {
                    cacheUpdateTask.cancel(true);
                }
                cacheUpdateTask = new CacheUpdateTask();
                if (cacheUpdateTask != null) {
                    cacheUpdateTask.execute(new Void[0]);
                }
                // Auto-play waits here when refreshAdapter ran before the service was bound;
                // unlike refreshAdapter, it plays without checking whether the service is stopped
                // or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * On connect, points the cache at the shared file, merges this screen's file, marks the audio
     * service active if it plays this playlist, attaches the cache to the adapter and restarts the
     * reconciliation. On disconnect, the flag and itemSource are cleared and the adapter detached,
     * but cacheService itself is not nulled here.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCacheFile("Podcast32762_cache.dat");
            access$3400();
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi(cacheService);
            }
            if (cacheUpdateTask != null) {
                cacheUpdateTask.cancel(true);
            }
            cacheUpdateTask = new CacheUpdateTask();
            if (cacheUpdateTask != null) {
                cacheUpdateTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            itemSource = null;
            access$3400();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi((AudioCacheApi) null);
            }
        }
    };

    /**
     * Reconciles cache entries for every track off the main thread and returns whether any entry
     * changed; onPostExecute redraws the list only when something changed and the task was not
     * cancelled.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Object, Object> {

        public CacheUpdateTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // The fields are read once into locals here, so a playlist swapped in or a cache
            // service cleared on the main thread during the pass is not seen partway through.
            Playlist playlist = Podcast32762.this.playlist;
            AudioCacheService cacheService = Podcast32762.this.cacheService;
            if (playlist != null && cacheService != null) {
                // maintainInCache decides whether files are checked at all: when it is false,
                // every file-existence test below stays false, so downloaded entries are reset.
                boolean maintainInCache = NetworkPolicy.shouldMaintainCache();
                boolean cacheAllTracks = NetworkPolicy.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (playingPlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, an empty item is the comparison
                        // target for isSameItem, and playingPlaylist is false for every track.
                        currentItem = AudioItem.empty();
                    }
                    int trackCount = playlist.size();
                    // The cancel flag is checked before each track, so a cancelled pass stops
                    // between tracks rather than mid-update.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean playing = item.isSameItem(currentItem);
                            if (cacheService.hasItem(fromUri)) {
                                CacheItem cached = cacheService.getItem(fromUri);
                                boolean isLiveSource = cached.downloaded;
                                // Entries whose downloaded flag is set keep it only when the file
                                // still exists at the cache path; otherwise the flag is cleared.
                                if (isLiveSource) {
                                    boolean exists = false;
                                    if (maintainInCache) {
                                        if (cacheService != null) {
                                            String uri = fromUri;
                                            if (uri != null && uri.length() > 0) {
                                                File file = new File(cacheService.getItemPath(uri));
                                                exists = file.exists();
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        cacheService.setItemDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (maintainInCache) {
                                        if (cacheService != null) {
                                            String uri = fromUri;
                                            if (uri != null && uri.length() > 0) {
                                                String path = cacheService.getItemPath(uri);
                                                File file = new File(path);
                                                exists = file.exists();
                                            }
                                        }
                                    }
                                    if (exists) {
                                        cacheService.setItemDownloaded(fromUri, true);
                                    } else {
                                        cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cached.state;
                                // With auto-download on, queued remote tracks that are not live
                                // streams start downloading.
                                if (cacheAllTracks && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.source.isLiveStream()) {
                                        cacheService.downloadFile(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !playing)) {
                                    cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status then follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // it unchanged.
                            if (playingPlaylist && playing) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service the pass only checks files; playing states are left alone
                    // because nothing can say which track is current.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = cacheService.getItem(fromUri);
                                boolean isLiveSource = cacheItem.downloaded;
                                if (isLiveSource) {
                                    boolean isDownloaded = false;
                                    if (maintainInCache) {
                                        if (cacheService != null) {
                                            String uri = fromUri;
                                            if (uri != null && uri.length() > 0) {
                                                File file = new File(cacheService.getItemPath(uri));
                                                isDownloaded = file.exists();
                                            }
                                        }
                                    }
                                    if (!isDownloaded) {
                                        cacheService.setItemDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isDownloaded = false;
                                        if (maintainInCache) {
                                            if (cacheService != null) {
                                                String uri = fromUri;
                                                if (uri != null && uri.length() > 0) {
                                                    File file = new File(cacheService.getItemPath(uri));
                                                    isDownloaded = file.exists();
                                                }
                                            }
                                        }
                                        if (isDownloaded) {
                                            cacheService.setItemDownloaded(fromUri, true);
                                        } else {
                                            cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (Podcast32762.this.playlist != null) {
                // no cache service!
                AudioCacheService service = cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast cannot fail.
            boolean changed = (Boolean) result;
            boolean cancelled = this.isCancelled();
            if (!cancelled) {
                if (changed) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
