/*
 * Shows one podcast playlist in a RecyclerView and controls its playback through a bound
 * AudioService, while a bound AudioCacheService keeps per-url download state and stored positions
 * for each row. onStart binds both services and registers four local broadcast receivers, and
 * onStop saves the playlist and cache, cancels the cache pass, unbinds and unregisters, so service
 * references are only meaningful between those two calls. The Playlist object is shared: when the
 * service already holds an equivalent list, this screen adopts that instance so both see one
 * current index. Loads and expansions go to Podcast32770_PlaylistManager as start intents, and
 * their results come back as broadcasts to PlaylistManagerReceiver. Track info uses managed
 * dialogs 3 (progress) and 2 (result), fed by background tasks whose results are posted back to
 * the main-thread handler.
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
 * Screen that lists one playlist's tracks and drives playback through a bound AudioService and a
 * bound AudioCacheService; it keeps its own Playlist and hands it to the service whenever playback
 * starts from here.
 */
public class Podcast32770 extends AndromoActivity
        implements PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    /**
     * Shared by every instance; used only to answer isParentReachable with the "material" style.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Never set anywhere in this class, so the download entries in the context menu stay hidden
     * unless this value changes.
     */
    private static boolean downloadEnabled = false;

    /**
     * -0x1 is -1, which onCreate treats as "not yet resolved" and replaces with the theme color.
     */
    int defaultColor = -0x1;
    /**
     * Updated by onToolbarSwatchReady with any color other than -1.
     */
    private int toolbarColor;
    /**
     * Vertical scroll offset of the track info dialog's scroll view; captured from the live view
     * in onSaveInstanceState, reset to 0 for each new result and applied by a posted scroll in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog, filled by fillTrackInfo and saved under the "TrackInfo..."
     * keys so a restarted activity can redraw the same dialog; a null or empty value hides that
     * section.
     */
    String dialogTitle;
    String dialogAlbum;
    String dialogArtist;
    String dialogYear;
    String dialogComment;
    /**
     * The running metadata task (MetadataTask, AssetInfoTask or RemoteMetadataTask). It is set
     * only while dialog 3 is waiting and is cleared when the result arrives, when the spinner is
     * cancelled, or in onDestroy.
     */
    AudioLoadTask trackInfoTask;
    /**
     * Shown as the description section of dialog 2 and saved as "TrackInfoDescription";
     * fillTrackInfo sets it to the item's uri.
     */
    String dialogUrl;
    /**
     * Item whose info is being fetched. Context-menu group 6 parks it here before showDialog(3),
     * onPrepareDialog reads it to start a task, and it is saved as "GettingTrackInfo" so a restart
     * reloads fresh data.
     */
    AudioItem pendingTrackItem;
    /**
     * True while dialog 2 should show content; set when a result arrives and cleared by the
     * dialog's OK button or a cancel. onPrepareDialog fills the views only while it is true.
     */
    boolean trackInfoReady;
    /**
     * Volatile because it is compared from isNewLastBad, which the track info flow reaches from
     * posted runnables; it is saved and restored under "LastBad7Html".
     */
    volatile String trackStatusMessage;
    /**
     * Set in onCreate from R.id.recycler. The service callbacks, receivers, playTrackAt and onStop
     * all read its adapter, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to restore and save the first visible row through the activity's preferences.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows. It is null until it is built in onCreate or loaded by the
     * manager, and it can be swapped for the service's own instance on connect or for the
     * manager's copy in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * Cleared in onStop; progressUpdater and the POSITION_CHANGED branch skip their work while it
     * is null.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText and toggled by the blink runnable.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setStatusText, saved as "StatusText" and replayed in onCreate.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; a disconnect clears
     * audioServiceBound but leaves this reference in place.
     */
    private AudioService audioService;
    private View trackInfoView;
    /**
     * Refresh action item, kept only when needRefreshAction is true; while it is null,
     * showRefreshProgress records the wish in progressWhenActionReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it once, and onStop unregisters it and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * audioServiceBinding is set when bindService is called and audioServiceBound when the
     * connection arrives; onStart binds only when both are false, so a bind already in flight is
     * not repeated.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * When true, track 0 is played once the service connects or the list refreshes; onCreate
     * always starts it as false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * True when the track arrays have to be expanded by the playlist manager instead of being
     * built in place. It decides whether onStop saves, whether onRestart reloads, and whether the
     * refresh action is offered. Saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Remembers that a refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu shows it then. Saved as "StartProgressWhenActionReady".
     */
    private boolean progressWhenActionReady;
    /**
     * Decides whether the refresh item stays in the options menu; true only for expandable
     * playlists. Saved as "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Both caches start at the same sentinel value and are never read or changed in this class.
     */
    private int seekPositionCache = -536870913;
    private int durationCache = -536870913;
    /**
     * Pending permission state: type 1, 2 or 3 picks ringtone, notification or alarm, and -1 in
     * either field means nothing is pending. The type also serves as the permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks, as in
     * fetchTrackInfo and the asset failure path, run on the UI thread where dialogs may be
     * touched.
     */
    private final Handler handler = new Handler();
    /**
     * Binding to AudioService. When the service already holds an equivalent playlist, that
     * instance replaces the local one so both share one object and one current index; otherwise
     * the local playlist is pushed to the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service, and get() can yield null, which the
            // following check allows for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Only the bound flag is set here; audioServiceBinding stays as it is.
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist playlistCopy = audioService.getPlaylist();
                if (playlistCopy != null && playlistCopy.size() != 0) {
                    // A non-empty service playlist that is not the same as ours is left as it is,
                    // so another screen's playback keeps going.
                    if (playlist.isSamePlaylist(playlistCopy)) {
                        playlist = playlistCopy;
                        // 2 is the player type this class uses in every intent and on every
                        // service update.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        // The adapter is pointed at the service's instance so the rows follow the
                        // shared current index.
                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(playlistCopy);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by ours, so the service
                    // always has a list after this screen binds.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Cache states depend on the service's current item, so they are recomputed once
                // it is known.
                startCacheRefresh();
                // An explicit track from the launch intent takes precedence over autoPlayPending;
                // each is consumed once, so rebinding does not start playback again.
                if (autoPlayTrack >= 0) {
                    // playTrackAt reads the item from the adapter, so the adapter must already
                    // exist; refreshList creates it in onCreate or after a load.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Menu visibility, such as "go to current track", depends on the bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioService keeps its last reference until onDestroy; code after a disconnect still
            // finds it non-null.
            audioServiceBound = false;
        }
    };
    /**
     * Latest cache pass; startCacheRefresh overwrites it on every call.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Created on first use by setRepeatMode and reused for every repeat-mode message.
     */
    private Toast toast = null;
    /**
     * Same pattern as the audio service flags: binding is set at bindService time and bound on
     * connect, and onStop clears both.
     */
    private boolean audioCacheBound = false;
    private boolean audioCacheBinding = false;
    /**
     * All five stay false in this class, so the ringtone, notification and alarm groups of
     * onContextItemSelected, the share context entry and the share toolbar item are not offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * Visibility the blink runnable applies next; it flips on every run.
     */
    private boolean blinkVisible = false;
    /**
     * Set in onServiceConnected for the cache connection and cleared in onStop right after
     * unbinding. CacheRefreshTask and the context menu read it.
     */
    private AudioCacheService audioCacheService;
    /**
     * Binding to AudioCacheService. It switches to the shared cache file and merges this screen's
     * own cache file into it before the list reads any cache state.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Unlike the audio connection, the reference is used at once without a null check on
            // the result of get().
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast32770_cache.dat");
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // The adapter gets the cache service so each row can show its download and playback
            // state.
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setCacheApi(audioCacheService);
            }
            // A pass runs now because CacheRefreshTask does nothing while audioCacheService is
            // null.
            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // Only cleared here; the adapter gets a null cache service so it stops asking the
            // unbound service for state.
            audioCacheStore = null;
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setCacheApi(null);
            }
        }
    };
    private AudioCacheApi audioCacheStore;
    /**
     * Every run flips the visibility of the elapsed time view, so the label blinks when the
     * controller runs it repeatedly.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The view is found lazily by setCurrentTimeText, so the blink does nothing until that
            // method has run once.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar once a second and reschedules itself only while the service is
     * playing, so the loop ends when playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Nothing is posted again when either is null, so the loop also ends after onStop
            // clears seekBar.
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // A position of -1 means nothing is playing, so the label shows "0:00" while the
                // bar still gets -1.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // The delay of 1000 ms gives one update per second; the runnable posts itself
                    // again through the seek bar's handler.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Filled in onCreate from the default display, -1 when no display is available.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once by onServiceConnected or refreshList and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Wraps the play intent in a PendingIntent so the cache service can start playback after a
     * download. requestCode keeps separate tracks from replacing each other's PendingIntent.
     */
    static PendingIntent createAutoplayIntent(Context context, Playlist playlist, int trackIndex,
            String mediaTitle, int requestCode) {
        // The play intent also carries its own load PendingIntent, so the cache service gets
        // everything needed to restart playback without this activity.
        Intent playIntent = buildPlayIntent(context, playlist, trackIndex, mediaTitle);
        // Flags 0: an existing PendingIntent with the same request code and an equal intent is
        // reused.
        PendingIntent playPendingIntent = PendingIntent.getService(context, requestCode, playIntent, 0);
        return playPendingIntent;
    }

    /**
     * Builds the intent that makes AudioService play trackIndex of this playlist. PLAYER_TYPE 2 is
     * the value this class uses everywhere for its player type.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String mediaTitle) {
        // The null data uri and explicit component make this an explicit service intent, matched
        // only by action and class.
        Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, context,
                AudioService.class);
        // The index refers to this playlist's order, so it stays valid only as long as the
        // playlist is not re-expanded in a different order.
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
        // The playlist id is left out when there is no playlist; the attached load intent lets the
        // service rebuild the list from "Podcast32770_playlist.json" itself.
        if (playlist != null) {
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast32770_PlaylistManager.getActionPrefix());
        // An empty title is treated like a missing one and no TITLE extra is sent.
        if (mediaTitle != null && !mediaTitle.isEmpty()) {
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TITLE", mediaTitle);
        }
        // Pending intent that lets the audio service reload the playlist
        Intent loadIntent = Podcast32770_PlaylistManager.createLoadIntent(context, "Podcast32770_playlist.json");
        // A fresh id for each call keeps the load PendingIntents from merging with each other.
        int pendingId = IdGenerator.nextId();
        // Flags 0 here as in createAutoplayIntent; only the fresh request code keeps these
        // PendingIntents apart.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, pendingId, loadIntent, 0);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    @Override
    public final void onEpisodeClick(int trackIndex) {
        // Negative indices come from positions without an item and are ignored.
        if (trackIndex < 0) {
            return;
        }
        // With CLEAR_TOP, an episode screen already in the task is brought forward and the
        // activities above it are closed, instead of a second copy being stacked.
        Intent intent = new Intent(this, Podcast32770_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The episode screen gets only the index; the list itself goes through the manager's
        // static slot on the next line.
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast32770_PlaylistManager.setCurrentPlaylist(playlist);
        // The episode screen opens only after the interstitial ad step, which IntentRunnable runs.
        AdManager.showInterstitial(this, new IntentRunnable(this, intent));
    }

    /**
     * Builds the share text "title (artist, album, date) url". With only a date it becomes "title
     * (date) url". Without a title the url alone is used, and with neither an empty string goes
     * into R.string.listening_to.
     */
    private String buildTrackDescription(AudioItem item) {
        // Worked example: title "Ep 1", artist "A", album "B" and a date give "Ep 1 (A, B, <date>)
        // <uri>"; title "Ep 1" with only album "B" gives "Ep 1 (B) <uri>"; no title and uri "u"
        // gives just "u". The result is then placed into R.string.listening_to.
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String releaseDate = item.date;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (releaseDate != null && releaseDate.length() > 0);
                // The bracket is opened only when at least one of artist, album or date is
                // present, so a bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
    
                        if (hasAlbum) {
                            title += ", " + album;
                        }
    
                        if (hasDate) {
                            // The date is parsed each time it is used; the result of
                            // DateParser.parse is dereferenced without a null check.
                            Date d = DateParser.parse(releaseDate);
                            // The date is formatted with the device locale, abbreviated and
                            // showing the date only, so the text differs between devices.
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasDate) {
                                Date d = DateParser.parse(releaseDate);
                                title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        } else {
                            if (hasDate) {
                                Date d = DateParser.parse(releaseDate);
                                title += DateUtils.formatDateTime(this, d.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                    }
                    title += ")";
                }
    
                // Always true here because title is non-empty, so a space always separates the
                // title from the url.
                if (title.length() > 0) {
                    title += " ";
                }
                // item.uri is appended as it is; a null uri would add the text "null".
                trackDescription = title + item.uri;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    // Without a title the uri alone is used, and with neither the description
                    // stays "".
                    trackDescription = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Runs the ringtone, notification or alarm action at once if storage write permission is
     * granted; otherwise asks for it. The pending fields carry type and track until
     * onRequestPermissionsResult.
     */
    private void ensureStoragePermission(final int type, final int trackIndex) {
        // Stored before the check so the permission result and the settings return path can resume
        // the same request.
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        // The check covers only external storage writing; the system settings grant is handled
        // before this method by canWriteSettings or requestWriteSettingsPermission.
        int result = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // On the granted path the action runs at once, without a dialog.
        if (result == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                // Any other type runs nothing, but the pending state is still cleared below.
                default:
                    break;
            }
            // Cleared after a direct run so a later permission result does not repeat the action.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
            return;
        }
        // When the platform needs no rationale, the request is sent at once with the type as
        // request code, so onRequestPermissionsResult sees 1, 2 or 3.
        String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        boolean showRequestExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The rationale dialog comes first when the platform asks for one; only its positive
        // button leads on to the request.
        if (showRequestExplanation) {
            // The message is fetched each time because the dialog is built anew for every request.
            String permissionMessage = getString(R.string.file_save_permission_request);
            showConfirmDialog(permissionMessage,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog gives the same listener to both buttons, so `which` is
                        // the only way to tell OK from Cancel.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                // pendingPermissionType doubles as the request code, so the result
                                // comes back in onRequestPermissionsResult under 1, 2 or 3.
                                ActivityCompat.requestPermissions(Podcast32770.this, permissions,
                                        pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
        } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, permissions, type);
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAgeMilliseconds limits
     * how old the saved copy may be; the answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Explicit start of the manager service with the LOAD action; no reply comes directly,
        // only the broadcasts that PlaylistManagerReceiver listens for.
        Intent loadIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32770.PlaylistManager.action.LOAD",
                null, Podcast32770.this, Podcast32770_PlaylistManager.class);
        loadIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME",
                "Podcast32770_playlist.json");
        // onCreate passes 86400000 (24 hours) normally and 0 when track info needs fresh data;
        // onRestart passes 24 hours.
        loadIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Called with the result of a track info task, possibly from another thread. The dialog work
     * is posted to the main handler, and the task fields are cleared first so a cancel does not
     * act on a task that has finished.
     */
    private void fetchTrackInfo(final AudioItem item, final ListenerStats result) {
        // Both fields are cleared on the calling thread, before the post, so a cancel on the
        // spinner between now and the post finds no task to cancel.
        trackInfoTask = null;
        pendingTrackItem = null;
        // handler is final and set at construction, so this check always passes.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is the "getting track info" progress dialog and dialog 2 the info
                    // dialog; the progress dialog is removed before the info dialog opens.
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    // A new result always opens at the top of its scroll view.
                    trackInfoScrollY = 0;
                    trackInfoReady = true;
                    showDialog(2);
                    isNewLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and, when real listener stats are given, from those
     * stats. Example: item title "Radio" with stream title "Song" gives "Radio", two line
     * separators, then "Song", and a comment of five lines: status, current/unique listeners,
     * peak, max and bitrate.
     */
    private void fillTrackInfo(AudioItem item, ListenerStats result) {
        String shoutcastInfo;
        // ListenerStats.empty() is compared by identity, so only that very instance counts as "no
        // stream data".
        if (result != null && result != ListenerStats.empty()) {
            // The platform line separator, "\n" on Android, separates the lines.
            String NEW_LINE = System.getProperty("line.separator");
            // The stream's own title goes under the item title, separated by a blank line.
            if (result.getStreamTitle().length() > 0) {
                dialogTitle = item.title + NEW_LINE + NEW_LINE + result.getStreamTitle();
            } else {
                dialogTitle = item.title;
            }
            // Any non-zero online value counts as online.
            int statusResourceId = (result.status != 0) ? R.string.metadata_status_online :
                    R.string.metadata_status_offline;
            String status = getString(statusResourceId);
            // Each getString call fills its resource's placeholders with the numbers from the
            // stats, in the order given.
            shoutcastInfo = status + NEW_LINE
                    + getString(R.string.metadata_current_listeners, result.currentListeners,
                            result.uniqueListeners) + NEW_LINE
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + NEW_LINE
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + NEW_LINE
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            dialogTitle = item.title;
            shoutcastInfo = "";
        }
        // An empty comment hides that section in onPrepareDialog.
        dialogComment = shoutcastInfo;
        // Artist, album and year are always blanked, so those sections of the dialog are hidden.
        dialogArtist = "";
        dialogAlbum = "";
        dialogYear = "";
        dialogUrl = item.uri;
    }

    /**
     * Applies the repeat mode to the service and the local playlist and stores it under
     * "REPEAT_MODE". A null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
        // The service may be unbound, in which case only the local list and the stored preference
        // change.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Stored in a preferences file named after SoundBoardActivity, not in this activity's own
        // getPreferences file.
        SharedPreferences sharedPreferences = getSharedPreferences(
                "ae.mivotro.AnasheedMishariAlafasyMp3.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored as the enum name, for example "ALL_TRACKS".
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit() writes synchronously, so the value is on disk before this method
                // returns.
                editor.commit();
            }
        }
        // The menu paths pass null here, so they change the mode silently; only the repeat
        // indicator button shows a toast.
        if (messageText == null || messageText.length() <= 0) {
            return;
        }
        if (messageText != null && messageText.length() > 0) {
            // One Toast is reused so quick repeated taps replace the text instead of stacking
            // toasts.
            if (toast == null) {
                // LENGTH_SHORT is fixed at creation; later calls change only the text.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    /**
     * The cancel listener fires only on back or an outside tap, not on the negative button, so
     * callers clear their pending state in both the click and the cancel handlers.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener goes to both buttons; callers tell them apart by the `which` argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True when the url is non-null and differs from the last one recorded as bad; used to decide
     * whether to query live stream metadata again.
     */
    private boolean isNewLastBad(String html) {
        // With trackStatusMessage null, any non-null url gives true.
        if (html != null) {
            if (!html.equals(trackStatusMessage)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Explains why, then opens the system screen for modifying system settings. The result comes
     * back through onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        // Stored before the dialog so onActivityResult with code 50 can resume the same request
        // after the settings screen.
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE :
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // This settings screen lets the user grant or deny the app's right to
                        // modify system settings; the ringtone flow needs it before the storage
                        // permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri limits the settings screen to this application's entry.
                        intent.setData(Uri.parse("package:ae.mivotro.AnasheedMishariAlafasyMp3"));
                        // Request code 50 is the value onActivityResult checks.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Keeps the text so it survives a restart through onSaveInstanceState. The view is looked up
     * again when the cached reference is null, since playTrackAt and onStop clear it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the view up lazily like setStatusText, but keeps no copy of the text, so the time
     * label is not restored after a restart.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * False when there is no cache service or no file name; otherwise it checks that the file
     * exists on disk.
     */
    private boolean hasLocalFile(String fileName) {
        // fileName is taken as a file system path as it stands; a missing cache service counts as
        // no local file even when the path exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Starts a new pass on each call without cancelling an earlier one; onStop cancels only the
     * latest task.
     */
    private void startCacheRefresh() {
        // Each call starts a separate AsyncTask; earlier ones keep running, and overlapping passes
        // may update the same cache entries.
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null) {
            cacheRefreshTask.execute();
        }
    }

    // Moves the current position of a freshly loaded playlist to the track the service is playing
    private void syncPlaylistPosition(Playlist newPlaylist) {
        // The service always ends up with newPlaylist. The index is moved only when the service is
        // playing an equivalent playlist that is a different instance from newPlaylist.
        if (audioService != null && newPlaylist != null) {
            // servicePlaylist can be null when the service never received a list; then only the
            // setPlaylist below runs.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds this very instance, the index is shared and needs
                // no move; only the state is copied.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service is on index 3 and its item 3 is still the playing item,
                    // so the new list gets index 3; if that check fails and the playing item's uri
                    // sits at index 5 in the new list, the new list gets index 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing; otherwise the item is searched in the new list, first by
                    // item and then by url.
                    if (trackIndex == -1
                            || !AudioItem.isSameItem(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // The index is applied only when it fits the new list, so -1 or an index past
                    // the end leaves the current index alone.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied even when the index was not moved, so row icons
                // follow the service.
                newPlaylist.state = audioService.getState();
            }
            // The service gets newPlaylist whether or not the index moved, so from here on both
            // share one instance.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The start value is never null, so the inner branch never runs and this always returns
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Makes trackIndex the current track, hands the playlist to the service and starts it. When
     * the cache service has a stored position for the url, it goes along as SEEK_TO so playback
     * resumes there.
     */
    private void playTrackAt(int trackIndex) {
        // The index moves before the service gets the list, so the service sees the chosen track
        // as current.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The adapter is read without checking recyclerView, so this method relies on onCreate
        // having set it.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            // The item comes from the adapter; if the adapter has no item at that index nothing
            // plays, though the playlist index has already moved.
            item = (AudioItem) playlistAdapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            // This replaces whatever playlist the service was playing, including one from another
            // screen.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            // The action and class come from the bound instance, so the intent reaches the same
            // service that was just given the playlist.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // A negative result means no stored position for this url. Example: a stored value
                // of 42000 goes out as SEEK_TO 42000, and playback resumes there.
                final int cacheIndex = audioCacheService.getItemIndex(item.uri);
                // A stored position of 0 is still sent; only negative values mean no stored
                // position.
                if (cacheIndex >= 0) {
                    playIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", cacheIndex);
                }
            }
            // startService delivers the play command even when the bind below is still pending.
            startService(playIntent);
            // Dropped so the next setStatusText looks the view up again.
            trackTitleView = null;
            // Binding with the same intent also covers the case where the service was not bound
            // yet, for example when onStart's bind has not connected.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sends the track to SetRingtoneService as ringtone, notification or alarm sound. Live
     * streams, ringtone on devices without a phone, missing storage and bad indices each get a
     * toast instead.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Storage is checked first; without it the toast names the requested sound type.
        boolean mounted = isExternalStorageMounted();
        if (mounted) {
            if (playlist != null) {
                AudioItem item = null;
                // An index the playlist rejects, such as a pending track of -1, leaves item null
                // and gives the could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams have no file to copy, so they are refused with a toast that
                    // names the sound type.
                    if (item.source.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        int resourceId = R.string.unable_to_set_live_stream;
                        String message = getString(resourceId, ringtoneTypeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed without it.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService does the actual work; its result arrives as RINGTONE_SET
                    // or ERROR, which SetRingtoneReceiver is registered for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            int resourceId = R.string.unable_to_set_no_external_storage;
            String message = getString(resourceId, ringtoneTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // -1 is only a start value, since every path either sets a resource id or throws.
        int resourceId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                // setAsRingtone passes only the three RingtoneManager constants, so this throw is
                // not reached from this class.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resourceId);
    }

    private static String buildEventName() {
        // Always yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Static bridges so other classes, such as the listener closures, can reach private members.
     * The ones that clear a field return that cleared value.
     */
    static void fillTrackInfo(Podcast32770 podcast, AudioItem item, ListenerStats result) {
        podcast.fillTrackInfo(item, result);
    }

    static boolean access$2200() {
        return false;
    }

    static boolean hasLocalFile(Podcast32770 podcast, String fileName) {
        return podcast.hasLocalFile(fileName);
    }

    static String formatTime(int position) {
        return TimeFormatter.formatTime(position);
    }

    static void showTrackInfo(Podcast32770 podcast, AudioItem item, ListenerStats result) {
        podcast.fetchTrackInfo(item, result);
    }

    static void syncPlaylistPosition(Podcast32770 podcast, Playlist playlist) {
        podcast.syncPlaylistPosition(playlist);
    }

    static boolean access$2900() {
        return false;
    }

    static boolean access$3400() {
        return true;
    }

    static Playlist.RepeatMode access$3700() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Clears the pending permission type and returns -1.
     */
    static int clearPendingPermissionType(Podcast32770 podcast) {
        podcast.pendingPermissionType = -1;
        return -1;
    }

    static boolean access$4200() {
        return false;
    }

    static int clearPendingPermissionTrack(Podcast32770 podcast) {
        podcast.pendingPermissionTrack = -1;
        return -1;
    }

    static int resetTrackInfoScroll(Podcast32770 podcast) {
        podcast.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackItem(Podcast32770 podcast) {
        podcast.pendingTrackItem = null;
        return null;
    }

    static AudioLoadTask clearTrackInfoTask(Podcast32770 podcast) {
        podcast.trackInfoTask = null;
        return null;
    }

    static void setCurrentTimeText(Podcast32770 podcast, String text) {
        podcast.setCurrentTimeText(text);
    }

    static void startCacheRefresh(Podcast32770 podcast) {
        podcast.startCacheRefresh();
    }

    static int clearAutoPlayTrack(Podcast32770 podcast) {
        podcast.autoPlayTrack = -1;
        return -1;
    }

    static boolean clearAutoPlayPending(Podcast32770 podcast) {
        podcast.autoPlayPending = false;
        return false;
    }

    static AudioCacheApi clearCacheApi(Podcast32770 podcast) {
        podcast.audioCacheStore = null;
        return null;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32770_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        // A color of -1 is ignored, so toolbarColor keeps its previous value.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names come from the resource array, so the parents are set by resources, not by
        // code.
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettingsPermission uses for the system settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With settings permission granted, the flow moves on to storage permission for
                // the same pending request.
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    // ensureStoragePermission may run the action at once or ask for storage
                    // permission, and it rewrites the pending fields itself.
                    ensureStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                // Without the settings grant the pending request is dropped; nothing is retried
                // later.
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        // The superclass is always told, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views looked up below must exist once super.onCreate returns, since this class never
        // calls setContentView() itself.
        super.onCreate(savedInstanceState);
        // This one instance is used in onStart and onStop to register and unregister all four
        // receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast32770_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, so it can skip a full layout when the
        // adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the color as not yet resolved; the accent color replaces it once, and later use
        // passes it to AppInfo.getAppName.
        if (defaultColor == -1) {
            defaultColor = AppInfo.getAccentColor(this);
        }
        boolean hasPendingTrackInfo = false;
        if (savedInstanceState != null) {
            // Values saved by onSaveInstanceState are read back under the same keys, with
            // getString giving null for a missing key.
            trackInfoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was open or a track info request that was under way before a restart
            // makes the load below fetch fresh data.
            hasPendingTrackInfo = trackInfoReady;
            trackStatusMessage = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                hasPendingTrackInfo = true;
            }
            dialogTitle = savedInstanceState.getString("TrackInfoTitle");
            dialogAlbum = savedInstanceState.getString("TrackInfoAlbum");
            dialogArtist = savedInstanceState.getString("TrackInfoArtist");
            dialogYear = savedInstanceState.getString("TrackInfoYear");
            dialogComment = savedInstanceState.getString("TrackInfoShoutcast");
            dialogUrl = savedInstanceState.getString("TrackInfoDescription");
            // Default 0 puts the dialog at the top when no offset was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            // These three flags decide the refresh item and its spinner, so they must be restored
            // before the menu is built.
            progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get autoplay parameters
        Intent intent = getIntent();
        if (intent != null) {
            // A track index from the launching intent, such as from a notification, is played once
            // the service binds or the list refreshes.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play from the start is off on every create, so only an explicit AutoPlayTrack extra
        // starts playback by itself.
        autoPlayPending = false;

        // While the playlist manager is busy, no new load is started; the result comes in through
        // PlaylistManagerReceiver.
        if (Podcast32770_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // Whether the list must be expanded is derived from the track type and file resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast32770_track_types,
                    R.array.Podcast32770_track_files);
            if (playlistExpandable) {
                // An expandable list always offers the refresh action.
                needRefreshAction = true;
                // Reload regardless of age while track info is showing or pending
                long maxAgeMilliseconds = 86400000L;
                if (trackInfoReady || hasPendingTrackInfo) {
                    maxAgeMilliseconds = 0L;
                }
                // The list stays empty until PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED followed by
                // PLAYLIST_EXPANDED, arrives through PlaylistManagerReceiver; 86400000 ms is 24
                // hours.
                loadPlaylist(maxAgeMilliseconds);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same id, so both ways of building produce a list under
                // one id.
                builder.id = "Podcast32770/podcast_playlist_10";
                builder = builder.fromResources(this, R.array.Podcast32770_track_files,
                        R.array.Podcast32770_track_titles, R.array.Podcast32770_track_descriptions,
                        R.array.Podcast32770_track_types);
                // MANUAL continue mode and repeat OFF are fixed here; shuffle comes from
                // getShuffleMode, which gives SEQUENTIAL.
                builder.continueMode = Playlist.ContinueMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32770_Episode";
                playlist = builder.build();
                // A list built in place is shown at once, since no broadcast will follow.
                refreshList();
            }
        } else {
            // After a restart these flags came back from the Bundle, so they are worked out again
            // only on a fresh start.
            if (savedInstanceState == null) {
                // On a fresh start during a manager load, expandability is worked out here because
                // the Bundle has nothing to restore.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast32770_track_types,
                        R.array.Podcast32770_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinner; a plain load in progress does not.
            if (Podcast32770_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad is placed in R.id.contentAdLayout; onDelayedAdLoad repeats this call.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        // The rotation is recorded but not read elsewhere in this class.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids 2 and 3 are this class's own dialogs; any other id goes to the superclass.
        switch (id) {
            case 2:
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its fields
                // and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The dialog is built once by the managed-dialog mechanism, and onPrepareDialog
                // refreshes its views on every show.
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onPrepareDialog from filling the view
                                // and stops a restart from reopening the dialog.
                                trackInfoReady = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoReady = false;
                            }
                        })
                        .create();
            case 3:
                // Indeterminate because the metadata tasks report no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the fetch, so no info dialog opens
                        // afterwards.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // removeDialog also drops the managed dialog, so it is not restored
                            // after a restart.
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, restores the saved scroll
     * position, then handles any pending auto-play.
     */
    private void refreshList() {
        // onCreate sets recyclerView before anything can call this, so the check matters only for
        // early calls.
        if (recyclerView == null) {
            return;
        }
        // This activity is passed three times, as the context and as the two listener interfaces
        // it implements; the cache service may still be null here and is supplied later on
        // connect.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast32770));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                // A null cache service is not passed on, so an adapter that already has one keeps
                // it.
                if (audioCacheService != null) {
                    playlistAdapter.setCacheApi(audioCacheService);
                }
            }
        }

        // The scroll is restored after the adapter has its data, so the saved row exists.
        restoreListScroll();

        // Without a bound service, pending auto-play waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so playback the user already has going is not overridden.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // The track request is consumed even when playback was not started, so it is never
                // retried on a later refresh.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing pending, so the flag is left as it is.
                return;
            }
            // Reached only after one of the two auto-play branches, so the pending flag is
            // consumed exactly once.
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the first row saved by saveListState, or to row 0 when nothing is stored.
     */
    private void restoreListScroll() {
        int listIndex = 0;
        // getPreferences uses a file private to this activity class, separate from the repeat-mode
        // file.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        // Without a layout manager nothing is written, and the last stored row stays.
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            int listIndex = firstVisible;
            // Written with commit, so the row is on disk before onPause returns.
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The state and track are written alongside the scroll position but are
                        // not read back in this class.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play, pause and stop always talk to the bound service; previous and next fall back
            // to the local list when the service plays another playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play pushes this playlist to the service first, replacing whatever it held.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Index 0 is used when there is no playlist; with a playlist, getCurrentIndex
                    // may give -1 when no track is current.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
                    // The intent carries PLAYER_TYPE 2 like every other play intent here.
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent to the service whatever playlist it is playing.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves the track itself; otherwise only the
                // local index moves and the rows redraw.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // MANUAL marks the step as user-driven, so the playlist applies its rules
                        // for a manual advance.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle strings are fetched but not shown, and the mode is not changed.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // With no playlist or no mode set, the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String toastText = null;
                // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step is stored
                // and toasted by setRepeatMode.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, final int trackIndex) {
        // An invalid index gives an empty menu, which is not shown.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Each item added below uses the track index as its item id and the action as its group:
        // 11 download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18
        // rewind, 19 delete, 4 share.
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without a bound cache service no playback or download entries are added, only share.
        if (audioCacheService != null) {
            // Starts as true and is cleared below unless the service plays this playlist and this
            // row is its current track.
            boolean isCurrentTrack = true;
            // Remote items not in the cache get the download and stream entries; local or cached
            // items get play, pause, stop, rewind and delete.
            if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
                if (downloadEnabled) {
                    boolean canDownload = false;
                    String uri = item.uri;
                    if (audioCacheService != null) {
                        CacheItem.CacheState itemState = audioCacheService.getItemStatus(uri);
                        if (itemState != CacheItem.CacheState.QUEUED
                                && itemState != CacheItem.CacheState.DOWNLOADING
                                && itemState != CacheItem.CacheState.DOWNLOADED
                                && itemState != CacheItem.CacheState.PLAYING) {
                            canDownload = true;
                        }
                    }
                    if (canDownload) {
                        // "Download and play" is left out while the item is streaming, since it is
                        // already playing from the network.
                        if (audioCacheService.getItemStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }
                // Cancel is offered only while the cache service reports DOWNLOADING for this url.
                boolean isDownloading = false;
                String uri = item.uri;
                if (audioCacheService != null) {
                    isDownloading = (audioCacheService.getItemStatus(uri) == CacheItem.CacheState.DOWNLOADING);
                }
                if (isDownloading) {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                boolean canStream = false;
                uri = item.uri;
                if (audioCacheService != null) {
                    CacheItem.CacheState itemState = audioCacheService.getItemStatus(uri);
                    if (itemState != CacheItem.CacheState.STREAMING
                            && itemState != CacheItem.CacheState.DOWNLOADING
                            && itemState != CacheItem.CacheState.DOWNLOADED
                            && itemState != CacheItem.CacheState.PLAYING) {
                        canStream = true;
                    }
                }
                if (canStream) {
                    menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                }
                if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        || !playlist.isCurrent(trackIndex)) {
                    isCurrentTrack = false;
                }
                // With isCurrentTrack true, audioService is known to be non-null here.
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                }
                // Stop needs the current track to be playing or paused; rewind additionally needs
                // a position above 0.
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getItemIndex(item.uri) > 0) {
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        || !playlist.isCurrent(trackIndex)) {
                    isCurrentTrack = false;
                }
                // Here the state comes from the playlist, which syncPlaylistPosition keeps in line
                // with the service.
                AudioService.PlaybackState state = playlist.state;
                if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                    menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                }
                // Pause covers Preparing as well as Playing, so a track still buffering can be
                // paused from the menu.
                if (isCurrentTrack) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getItemIndex(item.uri) > 0) {
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
                // Delete is offered only for items the cache service holds.
                if (item != null && audioCacheService.isCached(item.uri)) {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id is the track index set in onCreateContextMenu.
        final int menuItemId = menuItem.getItemId();
        // -1 is not a track index, so such items go to the superclass.
        if (menuItemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // The group decides the action; see onCreateContextMenu for the numbers.
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Starts the track info flow: the item is parked and dialog 3 opens, and
            // onPrepareDialog then starts the matching task.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemId);
                    if (item != null) {
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItemId);
                        if (item != null) {
                            String trackDescription = buildTrackDescription(item);
                            // A description is always built through R.string.listening_to, so this
                            // fallback applies only when that resource gives an empty text.
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, defaultColor));
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            startActivity(intent);
                        } else {
                            int resourceId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int resourceId = R.string.error_no_playlist;
                        Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Groups 1, 2 and 3 all follow the same chain: settings grant first, then storage
            // permission, then setAsRingtone.
            case 1:
                if (ringtoneEnabled) {
                    // Check the permission first.
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        ensureStoragePermission(1, menuItemId);
                    } else {
                        requestWriteSettingsPermission(1, menuItemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    // Check the permission first
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        ensureStoragePermission(2, menuItemId);
                    } else {
                        requestWriteSettingsPermission(2, menuItemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    // Check the permission first.
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        ensureStoragePermission(3, menuItemId);
                    } else {
                        requestWriteSettingsPermission(3, menuItemId);
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemId);
                    // Only remote, non-live items can be downloaded; anything else is ignored
                    // without a message.
                    if (item != null && item.isRemote() && !item.source.isLiveStream()) {
                        // Without a bound cache service the request goes as a start intent, so the
                        // download still runs.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", item.uri);
                            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(item.uri, false);
                        }
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemId);
                    if (item != null && item.isRemote() && !item.source.isLiveStream()) {
                        // A fresh request id gives each track its own autoplay PendingIntent, so a
                        // second download does not replace the first's.
                        int requestId = IdGenerator.nextId();
                        // The PendingIntent plays this track once the download finishes.
                        PendingIntent autoplayAction = createAutoplayIntent(this, playlist, menuItemId, item.title, requestId);
                        // PendingIntent.getService does not return null for flags 0, so the error
                        // toast below is a fallback that this path does not reach.
                        if (autoplayAction != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.uri, false, true, autoplayAction);
                            } else {
                                Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", item.uri);
                                intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", true);
                                intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY_INTENT",
                                        autoplayAction);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            int resourceId = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Cancel needs the bound service; there is no start-intent fallback as there is for
            // download and delete.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(menuItemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Stream and play both go through playTrackAt; the player decides between streaming
            // and a local file.
            case 14:
            case 15:
                playTrackAt(menuItemId);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when this row is the current track of the playlist the
            // service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrent(menuItemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrent(menuItemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updateViews = false;
                    // Rewinding the playing track seeks the service and also clears the stored
                    // position; for any other track only the stored position is cleared.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(menuItemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        // The service seeks to 0 at once, and the stored position is reset too so
                        // a later replay does not resume.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String uri = playlist.getItemUri(menuItemId);
                            audioCacheService.setItemIndex(uri, 0);
                        }
                        updateViews = true;
                    } else if (audioCacheService != null) {
                        String uri = playlist.getItemUri(menuItemId);
                        audioCacheService.setItemIndex(uri, 0);
                        updateViews = true;
                    }
                    // The rows redraw so the rewind entry and any progress display reflect the
                    // reset.
                    if (updateViews) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Without a bound service, deletion goes as a start intent with the DELETE action.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemId);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        // The share and refresh items are removed from the inflated menu when they are not wanted,
        // instead of hidden.
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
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

        // refreshMenuItem is taken from this menu, so each menu rebuild refreshes the reference.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh that started before the menu existed shows its spinner now.
            if (progressWhenActionReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument variant finishes the menu and decides the return value.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The same ad call as in onCreate, repeated when a delayed ad load is signalled.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled so its result does not try to show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // pendingTrackItem is cleared even without a running task, so nothing refers to the item
        // after destroy.
        pendingTrackItem = null;
        // The binding itself was released in onStop; only the reference is dropped here.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean consumed = false;
        switch (item.getItemId()) {
            // Opens the podcast preferences screen; the play mode is read again in the next
            // onStart.
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                consumed = true;
                break;
            case R.id.stop:
                // Stop is consumed even when the service is not bound.
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break; 
            // The episode screen is opened only when the service is playing this playlist with a
            // current track; otherwise a toast says there is none.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isPlayingThisAlbum = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (isPlayingThisAlbum && trackIndex != -1) {
                        intent = new Intent(this, Podcast32770_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast32770_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        consumed = true;
                    }
                }
                // The toast also counts as handling, so this item is never passed to the
                // superclass.
                if (!consumed) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    consumed = true;
                }
                break;
            // The three menu repeat modes need a playlist and change the mode without a toast.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            // Refresh always returns true at once, without the consumed flag.
            case R.id.refresh:
                // The scroll position is saved first, because the refreshed list is scrolled back
                // through restoreListScroll.
                saveListState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
            case R.id.share: {
                String description = "";
                // When the service is active, the text is R.string.listening_to with its current
                // title, then a space and the current item's uri; a title equal to
                // R.string.no_track is skipped.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0
                            && (!title.equals(getString(R.string.no_track)))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    description = buildTrackDescription(currentItem);
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            AppInfo.getAppName(this, defaultColor));
                }
                // A plain text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent intent2 = new Intent(Intent.ACTION_SEND);
                intent2.setType("text/plain");
                intent2.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent2);
                return true;
            }
            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The row is saved on every pause, so it is on disk before the activity can be stopped or
        // destroyed.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs on every showDialog call, including the restore after a restart, so
        // dialog 3 starts a new fetch each time.
        super.onPrepareDialog(id, dialog);
        String text = "";
        if (id == 2) {
            // When trackInfoReady is false the view keeps whatever it showed last.
            if (trackInfoReady && trackInfoView != null) {
                // An empty title shows R.string.track_has_no_title instead.
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    text = (dialogTitle != null && dialogTitle.length() > 0) ?
                            dialogTitle : getString(R.string.track_has_no_title);
                    titleText.setText(text);
                }

                // The artist, album, year, comment and description sections all follow one
                // pattern: heading, rule and text are VISIBLE when the value is non-empty and GONE
                // otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View rule = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, rule and text are shown only when its value is
                // non-empty, and hidden with GONE so they take no space.
                if (dialogArtist != null && dialogArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(dialogArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                rule = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (dialogAlbum != null && dialogAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(dialogAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                rule = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (dialogYear != null && dialogYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(dialogYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (dialogComment != null && dialogComment.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(dialogComment);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                rule = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (dialogUrl != null && dialogUrl.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(dialogUrl);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored only when the description section is shown, since
                        // the scroll view is looked up here.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after layout, when the restored
                            // offset can be applied.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The pending item picks the task: live streams use MetadataTask, assets AssetInfoTask
            // and all others RemoteMetadataTask.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // Live stream metadata is queried only for a url that differs from the last
                    // bad one; otherwise an empty result is shown at once.
                    if (isNewLastBad(item.uri)) {
                        // The item is kept pending while the task runs so onSaveInstanceState can
                        // save it.
                        pendingTrackItem = item;
                        Podcast32770Closure15 listener = new Podcast32770Closure15(this, item);
                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Using ListenerStats.empty() makes fillTrackInfo show only the title and url.
                    fetchTrackInfo(item, ListenerStats.empty());
                    return;
                }
                pendingTrackItem = item;
                Podcast32770Closure16 listener = new Podcast32770Closure16(this, item);
                // Assets are opened here on the main thread; only the descriptor goes to the task.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // An asset path is relative to the playlist folder when one is set.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        // openFd throws an IOException when the asset is missing or stored
                        // compressed, which leads to the catch below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        // After a failure both fields are already cleared, and the recovery
                        // runnable is posted with the item.
                        if (handler != null) {
                            handler.post(new Podcast32770Closure17(this, item));
                        }
                    }
                    return;
                }
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item, such as after a cancel, the recovery runnable is posted
            // without one.
            if (handler != null) {
                handler.post(new Podcast32770Closure18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean isPlayingThisAlbum = false;
            int trackIndex = -1;
            // The item is shown only while the service plays this list and a track is current; the
            // service connection calls supportInvalidateOptionsMenu so this runs again.
            if (playlist != null && audioService != null) {
                isPlayingThisAlbum = playlist.isSamePlaylist(audioService.getPlaylist());
                trackIndex = playlist.getCurrentIndex();
                menuItem.setVisible(isPlayingThisAlbum && trackIndex != -1);
            } else {
                menuItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // The request codes are the pending types 1, 2 and 3 set by ensureStoragePermission.
        switch (requestCode) {
            case 1: { // RINGTONE type
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: { // NOTIFICATION TYPE
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: { // ALARM
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Any other code goes to the superclass, but the pending state is still cleared below.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is always used up here, whether it was granted, denied or cancelled.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists reload; a list built from resources in onCreate stays as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            // The manager's recorded status decides: EXPANDED expands again, SAVED loads the saved
            // copy if it is at most 24 hours old, and other states do nothing.
            PlaylistStatus playlistStatus = Podcast32770_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Set just before a configuration change and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The superclass state is saved first; this class's keys are added after it.
        super.onSaveInstanceState(outState);

        // A fetch under way is saved as an item, so onCreate can show fresh data afterwards.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // May store null, which onCreate reads back as null.
        outState.putString("LastBad7Html", trackStatusMessage);
        // Together with GettingTrackInfo this decides in onCreate whether the load ignores the
        // 24-hour age.
        outState.putBoolean("ShowingTrackInfo", trackInfoReady);
        if (trackInfoReady && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live view so the restored dialog opens at the
                // same place.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", dialogTitle);
        outState.putString("TrackInfoAlbum", dialogAlbum);
        outState.putString("TrackInfoArtist", dialogArtist);
        outState.putString("TrackInfoYear", dialogYear);
        outState.putString("TrackInfoShoutcast", dialogComment);
        outState.putString("TrackInfoDescription", dialogUrl);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binds only when no connection exists or is in flight.
        if (audioServiceBound == false && audioServiceBinding == false) {
            audioServiceBinding = true;
            // The START action with PLAYER_TYPE 2 identifies this screen to the service when
            // binding.
            Intent serviceIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheBound == false && audioCacheBinding == false) {
            audioCacheBinding = true;
            Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound so it keeps running for downloads
            // after the unbind in onStop.
            startService(intent);
            // BIND_IMPORTANT raises the service's process importance to match this foreground
            // activity.
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // Already bound: the cache files are selected again, because another screen may have
            // switched caches in between.
            if (audioCacheBound && audioCacheService != null) {
                // The cache files are selected again because another screen may have switched them
                // while this one was stopped.
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast32770_cache.dat");
            }
        }
        // All receivers go through LocalBroadcastManager, so only broadcasts sent inside this
        // process reach them.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.LOADED");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        // The activity will show playing track progress through broadcasts from the playback service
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

        // Receiver for ringtone setting
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Receiver for playlist loading and saving
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32770.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32770.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32770.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // The playlist is saved only when the manager is not saving or expanding already.
            if (Podcast32770_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }
        // Cancelling the latest pass keeps it from touching the adapter; passes started earlier
        // keep running.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Unbinding here releases the service connection; the reference itself stays until
        // onDestroy.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // The adapter drops the cache service first so rows stop reading it before it is unbound.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheApi(null);
        }
        // The cache is saved before unbinding, while the service reference is still set.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            // Cleared after unbinding so cache passes and menus see no service until the next
            // connect.
            audioCacheService = null;
        }
        // Remove broadcast receivers
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped and looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // The spinner is removed; a later PLAYLIST_EXPANDED will not show it again on its own.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True only when the service is bound and plays a playlist equivalent to this one.
     */
    private boolean isPlayingThisPlaylist() {
        // A missing service or playlist counts as not playing this list, which makes previous and
        // next move only the local index.
        if (audioService == null || playlist == null) {
            return false;
        }
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
        boolean result = true;
        int version = Build.VERSION.SDK_INT;
        // API 23 brought the runtime check for writing system settings.
        if (version >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony() {
        // Used only for the ringtone type; notification and alarm sounds do not need it.
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so only a confirmed
        // PHONE_TYPE_NONE blocks ringtones.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only media and every other state are refused.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void showRefreshProgress() {
        // Without a menu item yet, progressWhenActionReady is set so onCreateOptionsMenu shows the
        // spinner later.
        boolean startInProgress = true;
        if (refreshMenuItem != null) {
            // The item's action view becomes an indeterminate progress spinner until
            // hideRefreshProgress clears it.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            startInProgress = false;
        }
        progressWhenActionReady = startInProgress;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            // A null action view brings the normal refresh icon back.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenActionReady = false;
    }

    private void savePlaylist() {
        // The save runs in the manager service; its answer is PLAYLIST_SAVED, which
        // PlaylistManagerReceiver ignores.
        Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32770.PlaylistManager.action.SAVE",
                null, Podcast32770.this, Podcast32770_PlaylistManager.class);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME",
                "Podcast32770_playlist.json");
        // The manager service reads the playlist from this static slot, so it must be set before
        // the service starts.
        Podcast32770_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Rebuilds the playlist from the resource arrays; the result is saved and comes back as
        // PLAYLIST_EXPANDED. The application context keeps the request from holding this activity.
        Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32770.PlaylistManager.action.EXPAND",
                null, Podcast32770.this.getApplicationContext(), Podcast32770_PlaylistManager.class);

        // The builder sets only the list properties; the manager fills the tracks from the
        // resource ids passed below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast32770/podcast_playlist_10";
        builder.continueMode = Playlist.ContinueMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32770_Episode";

        Podcast32770_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast32770_track_files);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast32770_track_titles);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast32770_track_descriptions);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast32770_track_types);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME",
                "Podcast32770_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager write the file itself, so the expanded path does
        // not call savePlaylist.
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is shown right away, or deferred until the menu exists.
        showRefreshProgress();
    }

    // ====================================================================================
    // Inner component - Broadcast receivers
    // ====================================================================================

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another playlist, so this screen's
            // rows and seek bar follow only its own playback.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // On a state change all rows redraw so their play state icons update.
            if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATE");
                intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and time label take the broadcast position; 0 is used when the
                // extra is missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // NOW_PLAYING_TEXT_CHANGED is received but needs no change here.
                return;
            } else if (!"ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED".equals(action)
                    && "ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR".equals(action)) {
                // With the condition above, only ERROR reaches here, and its message goes to the
                // title view.
                String message = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Follows the cache service's broadcasts to keep the rows in line with download and cache
     * state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A status change redraws every row, since the broadcast is not tied to one row here.
            if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOf(uri);
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    // The toast shows only when the deleted uri belongs to this playlist.
                    int index = playlist.indexOf(uri);
                    if (index != -1) {
                        Toast.makeText(Podcast32770.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.LOADED".equals(action)) {
                // Only reloads of the shared cache or this screen's own cache file start a new
                // pass and a redraw.
                String filename = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast32770_cache.dat"))) {
                    startCacheRefresh();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED".equals(action)
                    && "ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; a non-empty message is shown as a long toast.
                String errorMessage = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast32770.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver { 
        /**
         * Handles the playlist manager's results. A loaded or expanded playlist replaces the local
         * one, picks up repeat OFF and the current shuffle mode, and is handed to the service if
         * the service had no playlist or an equivalent one. A failed load falls back to expanding.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32770.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the swap, because afterwards the comparison would be made
                // against the new list.
                boolean sameTrackPlaying = (audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat is always reset to OFF on a loaded list, whatever was saved.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through the static slot, not through the
                // intent.
                Playlist playlistCopy = Podcast32770_PlaylistManager.getCurrentPlaylist();
                if (playlistCopy != null) {
                    playlist = playlistCopy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service position is synced before the adapter refresh, so rows show the
                    // service's current track at once.
                    syncPlaylistPosition(playlist);
                    refreshList();
                    // Only the loaded path saves again; the expand request already asks for a save
                    // after expanding.
                    savePlaylist();
                    // sameTrackPlaying was computed against the old list, so the service gets the
                    // new one only if it had none or an equivalent one.
                    if (sameTrackPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or too-old saved copy falls back to expanding from the resource
                // arrays.
                expandPlaylist();
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32770.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that nothing is saved here and the
                // spinner is hidden afterwards.
                boolean sameTrackPlaying = (audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistCopy = Podcast32770_PlaylistManager.getCurrentPlaylist();
                if (playlistCopy != null) {
                    playlist = playlistCopy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistPosition(playlist);
                    refreshList();
                    if (sameTrackPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when the manager gave no playlist.
                hideRefreshProgress();
            } else if (!"ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32770.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32770.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR reaches here; PLAYLIST_SAVED is ignored.
                String statusCode = intent.getStringExtra(
                        "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws on a status name that is not in PlaylistStatus.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusCode);
                    switch (playlistStatus) {
                        // Only an expansion error hides the spinner; other error statuses leave it
                        // as it is.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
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
     * Background pass over the playlist that makes each cache entry match the files on disk and
     * the service's current track. It returns whether anything changed, so the list redraws only
     * when needed.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Object, Boolean> {
        public CacheRefreshTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs off the main thread and calls the cache service directly, so those calls overlap
         * with main-thread use of the same service.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            // Local copy, so the pass keeps one service reference while onStop clears the field.
            final AudioCacheService audioCacheService = Podcast32770.this.audioCacheService;
            boolean changed = false;
            // Without a playlist or cache service the pass reports no change.
            if (playlist != null && audioCacheService != null) {
                // Caching and auto-download are read once per pass, so a policy change applies
                // from the next pass.
                boolean cachingEnabled = NetworkPolicy.shouldMaintainCache();
                boolean autoDownload = NetworkPolicy.isAutoDownloadEnabled();
                // Analyze and update the status of items in the playlist
                if (audioService != null) {
                    // With a bound service, playback states are synced too; otherwise only the
                    // downloaded flags are checked.
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Outside the service's playlist, items are compared with AudioItem.empty()
                    // instead of the playing item.
                    AudioItem currentItem = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    // The loop checks isCancelled each round, so a cancel from onStop ends it
                    // between items.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrentTrack = item.isSameItem(currentItem);
                        if (audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = audioCacheService.getItem(url);
                            // Example: an entry flagged downloaded whose file was deleted loses
                            // the flag; an entry in state DOWNLOADED but not flagged is either
                            // flagged, when the file exists and caching is on, or reset to NONE.
                            if (cacheItem.downloaded) {
                                // A file that is flagged but missing, or caching turned off, drops
                                // the downloaded flag.
                                if (!(cachingEnabled && hasLocalFile(cacheItem.fileName))) {
                                    audioCacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && hasLocalFile(cacheItem.fileName)) {
                                    audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // The state is read from the CacheItem fetched before the updates
                            // above, so it is the old state.
                            CacheItem.CacheState state = cacheItem.state;
                            // A queued item is downloaded only when auto-download is on and the
                            // item is remote and not live.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.source.isLiveStream()) {
                                    audioCacheService.downloadFile(item.uri, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!currentPlaylist || !isCurrentTrack)) {
                                // Example: track 2 still marked PLAYING while the service has
                                // moved to track 4 is set to STOPPED.
                                audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track is marked STREAMING, PLAYING or PAUSED whether it has
                        // a cache entry or not.
                        if (currentPlaylist && isCurrentTrack) {
                            // Streaming playback is marked STREAMING and local playback PLAYING; a
                            // stopped track is left as it is.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are reconciled, as in
                    // the branch above.
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = audioCacheService.getItem(url);
                            // A flagged entry with its file present and caching on is left
                            // unchanged and does not count as a change.
                            if (cacheItem.downloaded) {
                                if (cachingEnabled && hasLocalFile(cacheItem.fileName)) {
                                    continue;
                                }
                                audioCacheService.setItemDownloaded(url, false);
                            } else {
                                // Entries that are neither flagged nor in state DOWNLOADED need no
                                // work.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && hasLocalFile(cacheItem.fileName)) {
                                    audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // true when any entry changed, which makes onPostExecute redraw the list.
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled pass does not touch the adapter, since onStop may already have released
            // the views.
            if (!isCancelled() && changed && recyclerView != null) {
                // onPostExecute runs on the main thread, so the adapter can be updated here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
