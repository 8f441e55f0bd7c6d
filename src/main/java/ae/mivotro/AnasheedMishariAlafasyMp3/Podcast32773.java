/*
 * Shows one podcast playlist in a RecyclerView, plays it through a bound AudioService and
 * downloads tracks through a bound AudioCacheService. The playlist is either built straight from
 * resource arrays in onCreate or obtained from Podcast32773_PlaylistManager, which loads a saved
 * JSON copy or expands the arrays and answers with local broadcasts that PlaylistManagerReceiver
 * handles. onStart binds both services and registers four local receivers; onStop saves the
 * playlist and cache, unbinds and unregisters them, so every service reference here is valid only
 * between those two calls. When the service already plays an equal playlist, this screen adopts
 * the service's instance so both share the current index and playback state, and CacheSyncTask
 * reconciles cache records with the files on disk and with that live state. Row context menus,
 * toolbar items and player buttons all end in service intents, cache calls or dialogs.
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
 * Acts as the adapter's click and context-menu listener and as the click handler for the player
 * buttons, so row taps arrive at onEpisodeClick and onCreateContextMenu, and button taps arrive at
 * onClick.
 */
public class Podcast32773 extends AndromoActivity implements PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener
{
	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable asks it with
	 * the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Static flag that gates the download and download-and-play entries in onCreateContextMenu;
	 * while it is false, uncached remote rows can still offer cancel, stream, pause, stop and
	 * rewind.
	 */
	private static boolean downloadOptionsEnabled;

	/**
	 * Every receiver in this class is registered with this LocalBroadcastManager, so they see only
	 * broadcasts sent inside this app process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Vertical offset of the info dialog's scroll view. onSaveInstanceState captures it from the
	 * view, onPrepareDialog posts a scroll back to it, and showTrackInfo resets it to 0 for each
	 * new item.
	 */
	int trackInfoScrollY;
	/**
	 * Set by the connection callback and cleared in onStop. serviceBindRequested covers the gap
	 * between bindService and onServiceConnected, so onStart and playTrack never bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Taken from the binder's reference in onServiceConnected and nulled in onDestroy, so it is
	 * null before the first connection and every use checks it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Only the most recently started sync is held, so onStop cancels that one; an earlier task
	 * still running finishes on its own.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * The same bound and requested pair as serviceBound and serviceBindRequested, for the cache
	 * service; onStop resets both together with audioCacheService.
	 */
	private boolean cacheServiceBoundFlag;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Each flag gates one ringtone kind in onContextItemSelected (groups 1, 2 and 3); while a flag
	 * is false, the selection is still reported as handled but nothing happens.
	 */
	private boolean needsRingtonePermission = false;
	private boolean needsNotificationPermission = false;
	private boolean needsAlarmPermission = false;
	/**
	 * shareEnabled gates the share row entry (group 4), both when the context menu is built and
	 * when a choice is handled; shareMenuVisible decides whether the toolbar share item survives
	 * onCreateOptionsMenu.
	 */
	private boolean shareEnabled = false;
	private boolean shareMenuVisible = false;
	private AudioCacheApi cacheStatusListener;
	/**
	 * Item whose info dialog 3 is fetching. It is non-null from the info menu choice until
	 * showTrackInfo, a cancel or a failure clears it, and onSaveInstanceState stores it so that a
	 * fetch in progress counts as showing after recreation.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running metadata task, kept so the progress dialog's cancel and onDestroy can stop it.
	 */
	AudioLoadTask trackInfoTask;
	/**
	 * isNewFailedHtml compares uris against this value; it is saved under and restored from
	 * "LastBad7Html".
	 */
	volatile String errorPath;

	/**
	 * The list the adapter shows. onServiceConnected can replace it with the service's own
	 * instance and PlaylistManagerReceiver with the manager's result, so any older reference held
	 * elsewhere may miss later index changes.
	 */
	private Playlist playlist;
	private View trackInfoView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	/**
	 * These strings carry the info dialog content from showTrackInfo to onPrepareDialog and across
	 * recreation through the bundle; trackLocation fills the description row and trackComment the
	 * stream statistics row.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackComment;
	String trackLocation;
	/**
	 * Accent color from the toolbar swatch; a swatch value of -1 leaves the previous color in
	 * place.
	 */
	private int toolbarColor;
	/**
	 * True when the resource arrays describe an expandable playlist. It makes onCreate load or
	 * expand instead of building directly, makes onStop save and onRestart refresh the playlist,
	 * and it survives recreation through the bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both the playlist and the service exist; onServiceConnected or
	 * refreshAdapter consumes it, whichever sees both first.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Visibility the blink task applies on its next run; it is flipped after each run.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created on the thread that builds the activity, the main thread, so runnables posted to it
	 * run where views and dialogs may be touched, even when the metadata callbacks arrive
	 * elsewhere.
	 */
	private final Handler handler = new Handler();

	/**
	 * Stays -1 until onCreate reads the display rotation.
	 */
	private int rotation = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Looked up in onCreate and then used without a null check by several callbacks, so those
	 * paths rely on onCreate having run.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
	 * reset once consumed in onServiceConnected or refreshAdapter, so one creation plays it at
	 * most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Accent color filled in onCreate while it is still -1; also passed to AppInfo.getAppName for
	 * the fallback share text.
	 */
	int colorTheme = -1;
	/**
	 * Together with pendingRingtoneType, -1 in both means no ringtone request is pending;
	 * onActivityResult retries only when both are set.
	 */
	private int pendingItemIndex = -1;

	private int pendingRingtoneType = -1;
	/**
	 * Whether the toolbar keeps its refresh item; true only for expandable playlists and restored
	 * from the bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
	 * starts the spinner when it finds the flag set.
	 */
	private boolean progressWhenReady;
	/**
	 * The refresh item of the current options menu, or null when the menu has none; both spinner
	 * methods act on it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Refreshed on every onStart from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Last text put into the title row; saved under "StatusText" and reapplied in onCreate.
	 */
	private String statusText;
	private Toast toast = null;
	private int x = -536870913, y = -536870913;

	/**
	 * Wraps the PLAY intent in a service PendingIntent with id as its request code. The platform
	 * hands back an existing PendingIntent when action, component and request code match, and
	 * flags 0 keep that first one's extras, so every caller passes a fresh IdGenerator id to keep
	 * its own track index and title.
	 */
	static PendingIntent createPlayIntent(Context context, Playlist playlist, int itemIndex, String artist, int id)
	{
		return PendingIntent.getService(context, id, buildPlayIntent(context, playlist, itemIndex, artist), 0);
	}

	/**
	 * Builds the PLAY command for AudioService. The track index is required. The playlist id and
	 * the title are added only when present. A second PendingIntent is nested inside so the
	 * service can reload Podcast32773_playlist.json on its own.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int itemIndex, String artist)
	{
		Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", itemIndex);
		// Player type 2 is the value this activity stamps on every command and on
		// audioService.playerType, so they all have to match.
		intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
		// A null playlist only omits the id; the manager prefix and the load intent are added
		// either way.
		if (playlist != null)
		{
			intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast32773_PlaylistManager.getPrefix());
		// Example: "Singer" adds the TITLE extra "Singer", while null or "" adds none. The caller
		// in onContextItemSelected passes the item title in this slot.
		if (artist != null && !artist.isEmpty())
		{
			intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TITLE", artist);
		}

		// The load intent gets its own IdGenerator id for the same reason as the outer
		// PendingIntent: distinct request codes stop one from replacing the other.
		Intent loadIntent = Podcast32773_PlaylistManager.createLoadIntent(context, "Podcast32773_playlist.json");
		intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
		return intent;
	}

	/**
	 * Builds the share text for one item. For example, title "Song", artist "Singer" and album
	 * "Album" give "Song (Singer, Album) " followed by the item uri.
	 */
	private String buildListeningText(AudioItem audioItem)
	{
		// Stays "" for a null item or for one with neither title nor uri, so the result is then
		// listening_to with an empty argument.
		String listeningTo = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String date = audioItem.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				// The parentheses are added only when at least one of artist, album or date is
				// non-empty, so a bare title never gets "()".
				if (hasArtist || hasAlbum || hasDate)
				{
					// Example: title "Song" with album "Album" and no artist or date gives "Song
					// (Album)"; the space and the uri are added further down.
					title += " (";
					if (hasArtist)
					{
						// The joiner goes only before album and date, never before the first part,
						// so the parentheses never open with a comma.
						String joiner = ", ";
						title += artist;
						if (hasAlbum)
						{
							title += joiner + album;
						}

						if (hasDate)
						{
							// The date string is parsed and then reformatted as an abbreviated,
							// locale-dependent date, so the raw stored form never reaches the
							// share text.
							Date dt = DateParser.parse(date);
							// Example: artist "Singer" with a date and no album gives "Song
							// (Singer, " followed by the formatted date and ")".
							title += joiner + DateUtils.formatDateTime(this, dt.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasAlbum)
					{
						String joiner = ", ";
						// Without an artist the album opens the parentheses, and a date, if
						// present, follows after ", ".
						title += album;
						if (hasDate)
						{
							Date dt = DateParser.parse(date);
							title += joiner + DateUtils.formatDateTime(this, dt.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasDate)
					{
						// With only a date, the formatted date fills the parentheses alone, with
						// no joiner.
						Date dt = DateParser.parse(date);
						title += DateUtils.formatDateTime(this, dt.getTime(),
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					title += ")";
				}

				// This is always true here, because title was checked non-empty above. The space
				// separates the text from the uri.
				if (title.length() > 0)
				{
					title += " ";
				}
				// The uri comes last, after the title and its space, so the share text ends with
				// the link.
				listeningTo = title + audioItem.uri;
			}
			else
			{
				// Untitled items fall back to the bare uri; an empty uri leaves the text "".
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
				{
					listeningTo = audioItem.uri;
				}
			}
		}

		// The built text is passed as the single format argument of the listening_to string.
		return getString(R.string.listening_to, listeningTo);
	}

	/**
	 * The parameter names are swapped against their use. The first argument is the ringtone kind
	 * (1 ringtone, 2 notification, 3 alarm) and the second is the playlist position. They are
	 * stored as pendingItemIndex = kind and pendingRingtoneType = position, and the permission
	 * callbacks rely on that pairing.
	 */
	private void setRingtoneWithPermission(int ringtoneType, final int code)
	{
		// The pair is stored before any dialog or request, because both the rationale dialog and
		// the permission callback read it later.
		this.pendingItemIndex = ringtoneType;
		this.pendingRingtoneType = code;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog appears only after the user has once denied the permission.
			// Declining or cancelling it resets both pending values to -1, so a stale request
			// cannot fire later.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// BUTTON_POSITIVE asks the system for the permission; the negative
							// button reaches the default branch through this same listener and
							// drops the request.
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the kind (1 to 3).
									// onRequestPermissionsResult switches on that code and reads
									// the position back from pendingRingtoneType.
									ActivityCompat.requestPermissions(Podcast32773.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingItemIndex);
									break;
								default:
									pendingItemIndex = -1;
									pendingRingtoneType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingItemIndex = -1;
							pendingRingtoneType = -1;
						}
					});
			}
			else
			{
				// Reached on the first request and after the user chose not to be asked again. The
				// request code is the kind, so onRequestPermissionsResult can pick the ringtone
				// type.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else
		{
			// The permission is already held, so the ringtone is set at once and the pending pair
			// is cleared. Kinds outside 1 to 3 only clear the pair.
			switch (ringtoneType)
			{
				// Example: kind 2 with position 7 calls setAsRingtone(7, TYPE_NOTIFICATION).
				case 1:
				{
					this.setAsRingtone(code, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					this.setAsRingtone(code, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					this.setAsRingtone(code, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			// Clearing after the direct call leaves no pending pair that onActivityResult or the
			// permission callback could replay.
			this.pendingItemIndex = -1;
			this.pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. A cached copy newer than
	 * maxAgeMillis may be reused; 86400000 ms is 24 hours, and 0 forces a reload. The answer
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// The service is only started, not bound; the answer is handled by
		// PlaylistManagerReceiver, which onStart registers.
		Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32773.PlaylistManager.action.LOAD",
			null, this, Podcast32773_PlaylistManager.class);
		intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME",
			"Podcast32773_playlist.json");
		intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Called from the metadata callbacks, which may run off the main thread. All view and dialog
	 * work is posted to handler. The task and pending-item fields are cleared first, so a cancel
	 * on the progress dialog no longer finds a running task.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats)
	{
		trackInfoTask = null;

		gettingTrackInfo = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					// Removes the "getting track info" progress dialog (id 3) before the info
					// dialog (id 2) is shown.
					removeDialog(3);
					String shoutcastInfo = "";
					// The identity check against ListenerStats.empty() tells "no stats" apart from
					// real stats. Stats mode appends the stream title after a blank line, then the
					// status, the current and unique listeners, the peak, the maximum and the
					// bitrate, one per line.
					if (listenerStats != null && listenerStats != ListenerStats.empty())
					{
						// The platform line separator builds the blank line between the title and
						// the stream title and ends each statistics line.
						String separator = System.getProperty("line.separator");
						trackTitle = audioItem.title;
						if (listenerStats.getStreamTitle().length() > 0)
						{
							trackTitle += separator + separator + listenerStats.getStreamTitle();
						}

						// Example: status 1 picks the online string and status 0 the offline one.
						shoutcastInfo = getString((listenerStats.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)) + separator;
						shoutcastInfo += getString(R.string.metadata_current_listeners,
							listenerStats.currentListeners, listenerStats.uniqueListeners) + separator;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, listenerStats.peakListeners) + separator;
						shoutcastInfo += getString(R.string.metadata_max_listeners, listenerStats.maxListeners) + separator;
						shoutcastInfo += getString(R.string.metadata_bitrate, listenerStats.bitrate);
					}
					else
					{
						trackTitle = audioItem.title;
					}

					trackComment = shoutcastInfo;
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those rows.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					// The location feeds the description row, and the dialog's scroll offset
					// restarts at the top for each new item.
					trackLocation = audioItem.location;
					trackInfoScrollY = 0;

					// trackInfoReady must be set before showDialog(2), because onPrepareDialog
					// fills the views only while it is true.
					trackInfoReady = true;
					// The first showDialog(2) runs onCreateDialog and then onPrepareDialog; later
					// calls reuse the managed dialog and run only onPrepareDialog, which is what
					// refills the rows.
					showDialog(2);
					isNewFailedHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * These static bridges let code outside this class, such as the fetch callbacks, reach private
	 * members; each setter returns the value it stores so it can sit inside an expression.
	 */
	static void showTrackInfo(Podcast32773 podcast, AudioItem audioItem, ListenerStats listenerStats)
	{
		podcast.showTrackInfo(audioItem, listenerStats);
	}

	static int resetTrackInfoScroll(Podcast32773 podcast)
	{
		podcast.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackItem(Podcast32773 podcast)
	{
		podcast.gettingTrackInfo = null;
		return null;
	}

	static AudioLoadTask clearTrackInfoTask(Podcast32773 podcast)
	{
		podcast.trackInfoTask = null;
		return null;
	}

	/**
	 * True while the info dialog has content to show; its OK button and cancel reset it, and
	 * onSaveInstanceState saves it as "ShowingTrackInfo".
	 */
	boolean trackInfoReady;
	/**
	 * Applies the repeat mode to the service, to the local playlist and to the "REPEAT_MODE"
	 * preference. A toast is shown only for a non-empty message; the menu paths pass null to stay
	 * silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// The service, the local playlist and the preference are each updated only when present,
		// so a missing service still changes the playlist and the stored choice.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// The preference goes to a named file opened in private mode (0), and commit writes it
		// synchronously before returning.
		SharedPreferences prefs = getSharedPreferences("ae.mivotro.AnasheedMishariAlafasyMp3.SoundBoardActivity", 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			if (toastMessage != null && toastMessage.length() > 0)
			{
				// A single Toast is reused, so quick repeated taps replace the text instead of
				// stacking toasts.
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null)
				{
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * The same listener handles both buttons; the listener itself tells them apart by the `which`
	 * value (BUTTON_POSITIVE or otherwise).
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener mySaveFileListener,
	                               DialogInterface.OnCancelListener mySaveFileCanceller)
	{
		// OK and Cancel share one listener, while a back press or an outside tap goes to the
		// cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok,
			mySaveFileListener).setNegativeButton(android.R.string.cancel, mySaveFileListener).setOnCancelListener(mySaveFileCanceller).create().show();
	}

	/**
	 * Its callbacks arrive on the main thread after bindService in onStart or playTrack.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
		                               IBinder service)
		{
			// The service is reached through a weak reference, so it may come back null. Every use
			// below is guarded against that.
			ServiceBinder binder = (ServiceBinder) service;
			// The binder is cast to ServiceBinder, so this connection only works with a service
			// that returns that binder type.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// With no playlist yet, none of the adoption or auto-play below runs; refreshAdapter
			// does the auto-play once the playlist arrives.
			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				// If the service has no playlist, or an empty one, it takes ours. If it already
				// plays an equal playlist, we adopt the service's instance instead, so the current
				// index and state are shared. A different, non-empty playlist is left alone.
				if (audioPlaylist == null || audioPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					// Both adoption branches set the same player type and the active flag on the
					// service.
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else if (playlist.isSamePlaylist(audioPlaylist))
				{
					playlist = audioPlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);
					// The adapter is switched to the service's instance as well, so the rows show
					// the shared current index.
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null)
					{
						playlistAdapter.setPlaylist(audioPlaylist);
					}
				}

				// The cache is resynced on every connect, because the playback state it records
				// may have changed while unbound.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
				{
					cacheSyncTask.execute();
				}

				// An explicit AutoPlayTrack from the launching intent wins over the generic
				// auto-play of track 0. Both flags are cleared so the track is played only once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// The options menu is rebuilt so that goto_current_track's visibility follows the new
			// service state.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// The platform calls this when the connection drops, for example when the service's
			// process dies; a later bind can connect again.
			serviceBound = false;
		}
	};

	/**
	 * Returns true only for a non-null uri that differs from errorPath. A null uri returns
	 * false, so onPrepareDialog shows empty stats instead of fetching.
	 */
	private boolean isNewFailedHtml(String playlistSource)
	{
		if (playlistSource != null)
		{
			// While errorPath is null, every non-null uri counts as new.
			if (!playlistSource.equals(errorPath))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks that the cached file is still on disk. It is false whenever the cache service is
	 * unbound or the name is null or empty.
	 */
	private boolean cachedFileExists(String fileName)
	{
		// The checks short-circuit, so no File is created for a null or empty name or while the
		// cache service is unbound.
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(fileName).exists();
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
		                               IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBoundFlag = true;
			// The shared cache file must be switched to before this screen's file is merged into
			// it. In the other order the merge would land in whichever cache was active before.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast32773_cache.dat");
			// Re-marks the service active only when it still plays this screen's playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setActive(true);
			}

			// Handing the cache API to the adapter lets each row read its download state.
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null)
			{
				playlistAdapter.setCacheApi(audioCacheService);
			}

			// A fresh sync runs after every bind, because the switch and merge above may have
			// changed the records.
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
			{
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// The adapter drops its cache reference so that rows stop querying a dead service.
			cacheServiceBoundFlag = false;
			cacheStatusListener = null;

			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null)
			{
				playlistAdapter.setCacheApi((AudioCacheApi) null);
			}
		}
	};

	/**
	 * Each run flips the time label between visible and invisible, which makes it blink.
	 */
	private BlinkController blinkTask = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Example: starting from false, the first run hides the label and sets the flag
				// true, and the second run shows it again.
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and the elapsed time. It reposts itself every 1000 ms only while the
	 * service is playing, so it stops on pause or stop without explicit removal.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// A position of -1 means the position is unknown. The bar still receives -1,
					// but the label shows "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						if (currentTimeView == null)
						{
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null)
						{
							currentTimeView.setText(TimeFormatter.formatTime(position));
						}
					}
					else
					{
						seekBar.setProgress(position);
						if (currentTimeView == null)
						{
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null)
						{
							currentTimeView.setText("0:00");
						}
					}

					if (audioService.isPlaying())
					{
						// The repost is queued on the seek bar; once onStop sets seekBar to null,
						// the next run skips everything and stops reposting.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * statusText is saved in onSaveInstanceState so the title survives recreation. The view is
	 * looked up lazily because titleView is nulled in onStop and in playTrack.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(trackTitle);
		}
	}

	/**
	 * Writing system settings needs the user to grant it on a Settings screen, not through a
	 * runtime dialog. Request code 50 returns to onActivityResult, which retries with the same
	 * kind and position pair.
	 */
	private void setRingtoneAfterSettingsPermission(int ringtoneType, int itemIndex)
	{
		this.pendingItemIndex = ringtoneType;
		this.pendingRingtoneType = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// ACTION_MANAGE_WRITE_SETTINGS with a package uri opens the
							// write-settings page for this app only.
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:ae.mivotro.AnasheedMishariAlafasyMp3"));
							startActivityForResult(intent, 50);
							break;
						default:
							pendingItemIndex = -1;
							pendingRingtoneType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingItemIndex = -1;
					pendingRingtoneType = -1;
				}
			});
	}

	// Adopts the service's playlist state when it is playing an equivalent playlist.
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing unless the service is bound and a new playlist is given. The new playlist
		// is handed to the service in every case, even when the service had none.
		if (audioService != null && newPlaylist != null)
		{
			// Example: the service plays instance A and a reload delivers equal instance B. If A's
			// index 4 holds the service's current item, B gets index 4; otherwise B is searched
			// for that item, then for its uri.
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null)
			{
				// When the service's playlist is another instance of the new one, the current track
				// is carried across. First the service's own index
				// is used, then the item identity, then the uri. An index that stays invalid is
				// not applied.
				if (audioPlaylist != newPlaylist)
				{
					if (!audioPlaylist.isSamePlaylist(newPlaylist))
					{
						// A different playlist ends the method here, so neither the index, the
						// state nor the service's playlist changes.
						return;
					}

					int audioPlaylistIndex = audioPlaylist.getCurrentIndex();
					if (audioPlaylistIndex == -1 ||
						!AudioItem.isSameItem(audioPlaylist.getItem(audioPlaylistIndex), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							audioPlaylistIndex = newPlaylist.indexOf(audioItem);
							if (audioPlaylistIndex == -1)
							{
								audioPlaylistIndex = newPlaylist.indexOf(audioItem.uri);
							}
						}
						else
						{
							// With no current item the index stays -1, which isValidIndex rejects,
							// so the new playlist keeps its own index.
							audioPlaylistIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(audioPlaylistIndex))
					{
						newPlaylist.setCurrentIndex(audioPlaylistIndex);
					}
				}

				// The playback state is copied only when the service had a playlist.
				newPlaylist.state = audioService.getState();
			}

			// Player type 2 is the value stamped on every command this screen sends.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	@Override
	public final void onEpisodeClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
		{
			return;
		}

		Intent intent = new Intent(this, Podcast32773_Episode.class);
		// CLEAR_TOP finishes the activities above an existing episode screen in the task and
		// delivers this intent to it, so repeated taps do not stack episode screens.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);

		// The episode screen reads the playlist from this static holder instead of from the
		// intent, so it has to be set before the activity starts. The start is deferred until an
		// interstitial is shown or skipped.
		Podcast32773_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.showInterstitial(this, new IntentRunnable(this, intent));
	}

	/**
	 * The playlist index is set even when the service is unbound, so the choice is remembered for
	 * the next bind.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			// The item comes from the adapter, so position must index the adapter's playlist; a
			// missing item ends the method after the index update.
			item = (AudioItem) adapter.getItem(position);
		}

		final Context context = this;
		if (item != null && audioService != null)
		{
			// The service takes this playlist before the PLAY command, so TRACK_INDEX refers to
			// this list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());
			intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", position);
			// When the cache has a stored index for this uri, it goes as SEEK_TO so playback
			// resumes there instead of starting over.
			if (audioCacheService != null)
			{
				// A negative result means no stored position; a stored 0 is still sent as SEEK_TO
				// 0.
				int itemIndex = audioCacheService.getItemIndex(item.uri);
				if (itemIndex >= 0)
				{
					intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", itemIndex);
				}
			}

			startService(intent);
			// The cached title view is dropped so the next setTrackTitle looks it up again.
			titleView = null;
			// Binding here covers a tap made before onStart's bind completed. serviceBindRequested
			// stops onStart from binding a second time.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				// Binding with the PLAY intent reaches the same service class that onStart binds
				// with its START intent.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks run in order: external storage, playlist, a valid index, not a live stream, and for a
	 * plain ringtone a phone radio. The first failure shows a toast and nothing is sent to
	 * SetRingtoneService.
	 */
	private void setAsRingtone(final int id, final int ringtoneType)
	{
		// Example: with external storage unmounted, an alarm request shows the no-external-storage
		// toast naming the alarm sound, and nothing else runs.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(id))
				{
					audioItem = playlist.getItem(id);
				}

				if (audioItem != null)
				{
					if (audioItem.source.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Only TYPE_RINGTONE needs a phone radio; notification and alarm sounds pass
					// this check on devices without one.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}

					// The item, the playlist folder and the RingtoneManager type go to
					// SetRingtoneService, whose result broadcast reaches SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
					intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.RINGTONE_TYPE",
						ringtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				ringtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for any type other than the three RingtoneManager kinds used here.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		// Used only for the toasts in setAsRingtone, whose callers pass one of the three supported
		// types.
		int stringId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(stringId);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast32773_activity_title);
	}

	private static String buildAnalyticsEventName()
	{
		// Lower-cases the literal, giving "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from the resource arrays in the manager service and saves the result
	 * to JSON. The placeholder set here lets the manager read the playlist settings. The result
	 * arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		// The application context is used, so the service intent holds no reference to this
		// activity.
		Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32773.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Podcast32773_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The same id is used by the direct build in onCreate.
		builder.id = "Podcast32773/podcast_playlist_15";
		builder.continueMode = Playlist.ContinueMode.MANUAL;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32773_Episode";
		Podcast32773_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast32773_track_files);
		intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast32773_track_titles);
		intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast32773_track_descriptions);
		intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast32773_track_types);
		intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME",
			"Podcast32773_playlist.json");
		// SAVE_AFTER_EXPANDING has the manager write the JSON file itself, which is why the
		// PLAYLIST_EXPANDED handler does not call savePlaylist.
		intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING stops it, or until onStop
		// does.
		startRefreshSpinner();
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	/**
	 * Creates the adapter on first use, otherwise updates it. Auto-play then runs only once both
	 * the playlist and the service exist, so it may happen here or in onServiceConnected,
	 * whichever comes last.
	 */
	private void refreshAdapter()
	{
		// Nothing happens before onCreate has found the list view.
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			// The adapter starts with whatever cache service is bound, possibly null; the cache
			// connection supplies it later through setCacheApi.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, audioCacheService, R.layout.podcast_list_row_podcast32773));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
				{
					adapter.setCacheApi(audioCacheService);
				}
			}
		}

		// The saved row is restored after every data change, so a refresh or a reload returns to
		// the row saved by onPause or by the refresh item.
		restoreScrollPosition();
		if (playlist != null && audioService != null)
		{
			boolean autoPlay = false;
			// Example: AutoPlayTrack 5 with a stopped service plays track 5 and resets the field
			// to -1; with no AutoPlayTrack and no pendingAutoPlay the method returns here.
			if (autoPlayTrack >= 0)
			{
				autoPlay = true;
			}
			else if (!pendingAutoPlay)
			{
				return;
			}

			boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			// Auto-play never interrupts this playlist while it plays or is paused. It starts only
			// from a stopped service, or takes over a paused different playlist.
			if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
			{
				if (autoPlay)
				{
					playTrack(autoPlayTrack);
				}
				else
				{
					playTrack(0);
				}
			}

			// Both requests are cleared even when the service state blocked playback, so they are
			// dropped rather than retried.
			if (autoPlay)
			{
				autoPlayTrack = -1;
			}
			pendingAutoPlay = false;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	private Playlist.ShuffleMode getPlaybackOrder()
	{
		// Returns SEQUENTIAL, which both playlist builds and PlaylistManagerReceiver apply as the
		// shuffle mode.
		Playlist.ShuffleMode playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
		if (playbackOrder == null)
		{
			if (playlist != null)
			{
				playbackOrder = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playbackOrder = audioService.getShuffleMode();
			}
			else
			{
				playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playbackOrder;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent screen class names come from the activity_000_classes array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	private void restoreScrollPosition()
	{
		int position;
		// getPreferences(0) opens this activity's own private preferences file, the same one
		// saveScrollPosition writes.
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			// Falls back to row 0 when nothing was saved.
			position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
	}

	protected LinearLayoutManager layoutManager;

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, together with the player
	 * state and the current track. restoreScrollPosition reads "listIndex" back.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			// Example: with rows 3 to 9 fully visible, 3 is saved; a row taller than the screen
			// leaves none fully visible, and 0 is saved.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}

			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						// The playback state is stored by its enum name, next to the current
						// index.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
	 * blocks setting a ringtone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Example: a device reporting PHONE_TYPE_NONE returns false; any other phone type, or no
		// manager at all, returns true.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		// Only a full read-write mount counts; a read-only mount fails this check.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The refresh action view exists only after onCreateOptionsMenu. Until then the request is
	 * kept in progressWhenReady, which is also saved across recreation.
	 */
	private void startRefreshSpinner()
	{
		boolean startWhenReady;
		if (refreshMenuItem != null)
		{
			// The action view replaces the item's icon with an indeterminate progress layout until
			// stopRefreshSpinner sets it back to null.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startWhenReady = false;
		}
		else
		{
			// The menu item is not there yet, so start once the options menu is created.
			startWhenReady = true;
		}

		// Example: called during onCreate, before the menu exists, this stores true, and
		// onCreateOptionsMenu starts the spinner later.
		progressWhenReady = startWhenReady;
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		progressWhenReady = false;
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when both exist and the service's playlist counts as the same as this one.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 comes back from the write-settings screen. If the permission is still missing,
		// the pending pair is dropped.
		switch (requestCode)
		{
			case 50:
			{
				// resultCode is not read; the permission is checked live through canWriteSettings
				// instead.
				if (canWriteSettings())
				{
					if (pendingItemIndex != -1 && pendingRingtoneType != -1)
					{
						// The retry passes through the storage permission check, so granting write
						// settings can still lead to a second permission prompt.
						this.setRingtoneWithPermission(pendingItemIndex, pendingRingtoneType);
					}
				}
				else
				{
					pendingItemIndex = -1;
					pendingRingtoneType = -1;
				}

				break;
			}
		}

		// The superclass sees every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before API 23 the permission is granted at install time, so the answer is always true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// From API 23 the grant is read live, since the user can change it on the Settings
			// screen at any time.
			return Settings.System.canWrite(this);
		}

		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();
		// The ids come from the player layout; an id not listed below is ignored.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The service takes this playlist before the PLAY command, even if it was playing
				// another one.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				// Resumes at the local current index, or at track 0 without a playlist.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
				startService(intent);
				buildAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				// Pause and stop are sent whatever playlist the service is playing.
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// Prev and next go to the service only while it plays this playlist. Otherwise they
			// just move the local cursor and redraw, without starting playback.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// A missing playlist or repeat mode counts as OFF, so the first tap then asks for
			// ONE_TRACK; taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own
			// toast.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
				? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * The menu item id is the playlist position and the group id is the action, matching the
	 * menu.add calls in onCreateContextMenu. An id of -1 is passed to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position != -1)
		{
			switch (item.getGroupId())
			{
				case 4:
				{
					if (shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String listeningTo = buildListeningText(audioItem);
								// The app name stands in when the built text is empty.
								if (listeningTo.length() == 0)
								{
									listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this,
										colorTheme));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				}
				case 1:
				{
					// Each ringtone kind acts only when its permission flag is set. Without the
					// write-settings permission it goes through the Settings screen first.
					if (needsRingtonePermission)
					{
						// The write-settings check comes first; the storage permission is checked
						// afterwards inside setRingtoneWithPermission.
						if (canWriteSettings())
						{
							this.setRingtoneWithPermission(1, position);
						}
						else
						{
							this.setRingtoneAfterSettingsPermission(1, position);
						}
					}
					break;
				}
				case 2:
				{
					if (needsNotificationPermission)
					{
						if (canWriteSettings())
						{
							this.setRingtoneWithPermission(2, position);
						}
						else
						{
							this.setRingtoneAfterSettingsPermission(2, position);
						}
					}
					break;
				}
				case 3:
				{
					if (needsAlarmPermission)
					{
						if (canWriteSettings())
						{
							this.setRingtoneWithPermission(3, position);
						}
						else
						{
							this.setRingtoneAfterSettingsPermission(3, position);
						}
					}
					break;
				}
				case 6:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// The item must be stored before showDialog(3), because
							// onPrepareDialog reads it for dialog 3 to start the fetch.
							gettingTrackInfo = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				default:
				{
					Intent intent;
					switch (item.getGroupId())
					{
						case 11:
						{
							if (playlist != null)
							{
								AudioItem audioItem = playlist.getItem(position);
								// Download-and-play applies only to remote, non-live items. The
								// PendingIntent is what starts playback once the download
								// finishes.
								if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream())
								{
									// Each download-and-play gets a fresh request code, so
									// concurrent requests keep their own track index.
									int pendingIntentId = IdGenerator.nextId();
									final PendingIntent pendingIntent = createPlayIntent(this, playlist,
										position, audioItem.title, pendingIntentId);
									if (pendingIntent != null)
									{
										// When the cache service is unbound, the same request goes
										// out as a DOWNLOAD intent, which starts the service.
										if (audioCacheService != null)
										{
											audioCacheService.enqueueDownload(audioItem.uri, false, true,
												pendingIntent);
										}
										else
										{
											// The DOWNLOAD intent starts the cache service with
											// the same uri and carries the play PendingIntent as
											// AUTOPLAY_INTENT.
											intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
											intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI",
												audioItem.uri);
											intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY",
												true);
											intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY_INTENT",
												pendingIntent);
											startService(intent);
										}

										buildAnalyticsEventName();
										getActivityTitleForAnalytics();
									}
									else
									{
										// A null PendingIntent only shows this toast.
										Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
									}
								}
							}
							break;
						}
						case 12:
						{
							if (playlist != null)
							{
								AudioItem audioItem = playlist.getItem(position);
								if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream())
								{
									if (audioCacheService != null)
									{
										// A plain download carries no play intent; the unbound
										// path sends AUTOPLAY false instead.
										audioCacheService.downloadFile(audioItem.uri, false);
									}
									else
									{
										intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI",
											audioItem.uri);
										intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY",
											false);
										startService(intent);
									}
								}
							}
							break;
						}
						case 13:
						{
							if (playlist != null && audioCacheService != null)
							{
								AudioItem audioItem = playlist.getItem(position);
								if (audioItem != null)
								{
									// Cancelling needs a bound cache service; without one nothing
									// is sent.
									audioCacheService.cancelDownload(audioItem.uri);
								}
							}
							break;
						}
						case 14:
						case 15:
						{
							// Stream (14) and play (15) both go through playTrack.
							playTrack(position);
							buildAnalyticsEventName();
							getActivityTitleForAnalytics();
							break;
						}
						// Pause, stop and rewind act on the service only when the tapped row is
						// the current track of the playlist the service plays.
						case 16:
						{
							if (audioService != null && playlist != null)
							{
								// Example: pause on row 3 while the service plays this playlist at
								// row 5 does nothing, because row 3 is not current.
								boolean isService = playlist.isSamePlaylist(audioService.getPlaylist());
								boolean isPlaying = playlist.isCurrent(position);
								if (isService && isPlaying)
								{
									audioService.playerType = 2;
									audioService.setActive(true);
									startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
								}
							}
							break;
						}
						case 17:
						{
							if (audioService != null && playlist != null)
							{
								boolean isService = playlist.isSamePlaylist(audioService.getPlaylist());
								boolean isPlaying = playlist.isCurrent(position);
								if (isService && isPlaying)
								{
									audioService.playerType = 2;
									audioService.setActive(true);
									startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
								}
							}
							break;
						}
						case 18:
						{
							if (audioService != null && playlist != null)
							{
								boolean isService = playlist.isSamePlaylist(audioService.getPlaylist());
								boolean isPlaying = playlist.isCurrent(position);
								boolean redrawNeeded = false;
								if (isService && isPlaying)
								{
									audioService.playerType = 2;
									audioService.setActive(true);
									// The live position and the stored resume position both go to
									// 0, so the next playTrack sends SEEK_TO 0.
									audioService.seekTo(0);
									if (audioCacheService != null)
									{
										audioCacheService.setItemIndex(playlist.getItemUri(position), 0);
									}
									redrawNeeded = true;
								}
								else if (audioCacheService != null)
								{
									// A row that is not playing only has its stored position
									// reset, which needs a bound cache service.
									audioCacheService.setItemIndex(playlist.getItemUri(position), 0);
									redrawNeeded = true;
								}

								if (redrawNeeded)
								{
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null)
									{
										adapter.notifyDataSetChanged();
									}
								}
							}
							break;
						}
						case 19:
						{
							if (playlist != null)
							{
								AudioItem audioItem = playlist.getItem(position);
								if (audioItem != null)
								{
									if (audioCacheService != null)
									{
										// Deletion goes to the service directly when it is bound,
										// otherwise as a DELETE intent that starts it.
										audioCacheService.deleteItem(audioItem.uri);
									}
									else
									{
										Intent intent1 = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
										intent1.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI",
											audioItem.uri);
										startService(intent1);
									}
								}
							}
							break;
						}
						default:
						{
							// Groups not built by this class fall through to the superclass.
							return super.onContextItemSelected(item);
						}
					}
				}
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}

		// Every group handled above reports true, even when a guard stopped the action.
		return true;
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		// Fetched here, before onStart registers any receiver with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast32773_activity_title);
		recyclerView = (android.support.v7.widget.RecyclerView) findViewById(R.id.recycler);
		// The list view's own size does not depend on its contents, so RecyclerView can skip
		// relayout of the container when items change.
		recyclerView.setHasFixedSize(true);
		// Kept in a field so the scroll save and restore methods can query and move the list.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (colorTheme == -1)
		{
			colorTheme = AppInfo.getAccentColor(this);
		}

		boolean isShowingTrackInfo = false;
		// The restored state brings back the track info dialog and the spinner flags. A saved
		// GettingTrackInfo means the metadata fetch was still running, so it is treated as
		// showing.
		if (bundle != null)
		{
			isShowingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			// The system shows a managed dialog again after recreation, so the flag is restored
			// here for onPrepareDialog to refill it.
			trackInfoReady = isShowingTrackInfo;

			errorPath = bundle.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null)
			{
				isShowingTrackInfo = true;
			}
			trackTitle = bundle.getString("TrackInfoTitle");
			trackAlbum = bundle.getString("TrackInfoAlbum");
			trackArtist = bundle.getString("TrackInfoArtist");
			trackYear = bundle.getString("TrackInfoYear");
			trackComment = bundle.getString("TrackInfoShoutcast");
			trackLocation = bundle.getString("TrackInfoDescription");
			// Defaults to 0 when no scroll offset was saved.
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null)
			{
				// Going through setTrackTitle both writes the text into the view and keeps
				// statusText for the next save.
				setTrackTitle(statusText);
			}
			progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		Intent intent2 = getIntent();
		if (intent2 != null)
		{
			// -1 when the launching intent has no AutoPlayTrack extra.
			autoPlayTrack = intent2.getIntExtra("AutoPlayTrack", -1);
			intent2.getBooleanExtra("fromNotification", false);
		}

		// Auto-play of track 0 is disabled here; only an explicit AutoPlayTrack starts playback.
		pendingAutoPlay = false;
		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so none is built here. The refresh spinner is resumed if an expand is under
		// way.
		if (!Podcast32773_PlaylistManager.isLoading(this))
		{
			// Expandability is decided from the track types and track files arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast32773_track_types,
				R.array.Podcast32773_track_files);
			if (playlistExpandable)
			{
				// The toolbar keeps its refresh item whenever the playlist can be expanded.
				needRefreshAction = true;
				// While the track info dialog is being restored, maxAge is 0 to force a fresh
				// load. Otherwise a copy up to 24 hours old is accepted.
				loadPlaylist(!trackInfoReady && !isShowingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// Non-expandable playlists are built straight from resources, with no manager
				// service round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast32773/podcast_playlist_15";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Podcast32773_track_files,
					R.array.Podcast32773_track_titles,
					R.array.Podcast32773_track_descriptions,
					R.array.Podcast32773_track_types);
				resourceBuilder.continueMode = Playlist.ContinueMode.MANUAL;
				resourceBuilder.shuffleMode = getPlaybackOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.activityClassName = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32773_Episode";
				// Building here makes the playlist available at once, before any service binds, so
				// refreshAdapter can fill the list during onCreate.
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		else
		{
			// On recreation the bundle has already restored playlistExpandable and
			// needRefreshAction, so they are computed only on a fresh start.
			if (bundle == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast32773_track_types,
					R.array.Podcast32773_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast32773_PlaylistManager.isExpanding(this))
			{
				// An expand already running gets its spinner back; PLAYLIST_EXPANDED or an
				// ERROR_EXPANDING status stops it.
				startRefreshSpinner();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation is recorded at creation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// The value is one of the Surface rotation constants.
			rotation = display.getRotation();
		}
	}

	/**
	 * Dialog 2 shows the track info and is filled in onPrepareDialog. Dialog 3 is the progress
	 * dialog shown while metadata loads; cancelling it stops the task.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in trackInfoView because onPrepareDialog and onSaveInstanceState look up
				// its rows later.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Clearing the flag keeps a later recreation from bringing back a
							// dismissed dialog.
							trackInfoReady = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						trackInfoReady = false;
					}
				}).create();
			}
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				// Indeterminate, because the fetch reports no progress.
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel does nothing once the task has finished, because showTrackInfo
						// clears trackInfoTask first.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							// removeDialog also discards the cached progress dialog, so the next
							// showDialog(3) builds a new one.
							removeDialog(id);
						}
					}
				});
				return progressDialog;
			}
			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu paramMenu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, paramMenu);
		// Example: with shareMenuVisible false the share item is removed; when true it is forced
		// into the toolbar with the share icon.
		if (shareMenuVisible)
		{
			MenuItem shareItem = paramMenu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			paramMenu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. A spinner requested before the
		// menu existed is started now.
		if (needRefreshAction)
		{
			// Holding the item lets the spinner methods replace its view later.
			refreshMenuItem = paramMenu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			// With the item nulled, later spinner requests are only stored instead of touching a
			// removed item.
			refreshMenuItem = null;
			paramMenu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, paramMenu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// The metadata task is cancelled so its callback cannot post into a destroyed activity.
		if (trackInfoTask != null)
		{
			// cancel(true) also interrupts the worker if it is running, and the task then reports
			// isCancelled as true.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		// The service reference is dropped here; the binding itself was already released in
		// onStop.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Cases that set intent are started after the switch, in one place.
		Intent intent = null;
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					// handled stays false without a playlist, so the superclass then sees the
					// item.
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.preferences:
			{
				// Preferences opens as a separate screen; onStart reads the play mode again on
				// return.
				intent = new Intent(this, PodcastPreferences.class);
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll row is saved before the expand, so refreshAdapter restores it when
				// PLAYLIST_EXPANDED arrives.
				saveScrollPosition();
				expandPlaylist();
				buildAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				boolean showNoCurrentTrackToast = true;
				// The current-track entry needs the service to play this same playlist with a
				// valid index. Otherwise a toast explains that there is none.
				if (playlist != null && audioService != null)
				{
					boolean isSameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					int current = playlist.getCurrentIndex();
					if (isSameTrack && current != -1)
					{
						intent = new Intent(this, Podcast32773_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", current);
						// The episode screen reads the playlist from the holder, so it is set
						// before the intent starts after the switch.
						Podcast32773_PlaylistManager.setCurrentPlaylist(playlist);
						showNoCurrentTrackToast = false;
					}
				}

				if (showNoCurrentTrackToast)
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				// The toolbar stop is sent whatever playlist the service plays.
				handled = true;
				break;
			}
			case R.id.share:
			{
				String listeningTo = "";
				// While the service is active, its now-playing text and the item uri are shared.
				// The "no track" placeholder is not treated as a title.
				if (audioService != null && audioService.isActive())
				{
					String title = audioService.getCurrentTitle();
					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
					{
						listeningTo = getString(R.string.listening_to, title);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null)
					{
						if (listeningTo.length() > 0)
						{
							listeningTo += " ";
						}
						listeningTo += item2.uri;
					}
				}
				else if (playlist != null)
				{
					// Without an active service, the share text comes from the local playlist's
					// current row, if it has one.
					if (playlist.getCurrentIndex() != -1)
					{
						listeningTo = buildListeningText(playlist.getCurrentItem());
					}
				}
				// When there is nothing to share, the app name is used instead.
				if (listeningTo.length() == 0)
				{
					listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this,
						colorTheme));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
				// The share intent is started directly, without a chooser.
				startActivity(shareIntent);
				handled = true;
				break;
			}
		}

		if (intent != null)
		{
			startActivity(intent);
		}

		// Unhandled items, and repeat choices made without a playlist, go to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saving on every pause keeps the list position in preferences for the next
		// restoreScrollPosition, even after the process ends.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		// Dialog 2 rows are shown only when their text is non-empty; empty rows have the heading,
		// the divider line and the text all set to GONE.
		if (dialogId == 2)
		{
			// Nothing is filled while trackInfoReady is false, so the dialog keeps its previous
			// contents.
			if (trackInfoReady)
			{
				if (trackInfoView != null)
				{
					TextView view;

					view = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (view != null)
					{
						// A missing or empty title shows the "no title" string instead of hiding
						// the row.
						view.setText((trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title)));
					}

					View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					view = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0)
					{
						if (artistLabelView != null)
						{
							artistLabelView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.VISIBLE);
						}

						if (view != null)
						{
							view.setText(trackArtist);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistLabelView != null)
						{
							artistLabelView.setVisibility(View.GONE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					view = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0)
					{
						if (albumLabelView != null)
						{
							albumLabelView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.VISIBLE);
						}

						if (view != null)
						{
							view.setText(trackAlbum);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumLabelView != null)
						{
							albumLabelView.setVisibility(View.GONE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					view = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0)
					{
						if (yearLabelView != null)
						{
							yearLabelView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.VISIBLE);
						}

						if (view != null)
						{
							view.setText(trackYear);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearLabelView != null)
						{
							yearLabelView.setVisibility(View.GONE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					View shoutcastLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					// This row appears only for live streams with statistics, since showTrackInfo
					// leaves trackComment empty otherwise.
					if (trackComment != null && trackComment.length() > 0)
					{
						if (shoutcastLabelView != null)
						{
							shoutcastLabelView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.VISIBLE);
						}

						if (view != null)
						{
							view.setText(trackComment);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastLabelView != null)
						{
							shoutcastLabelView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					View descriptionLabelView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					view = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackLocation != null && trackLocation.length() > 0)
					{
						if (descriptionLabelView != null)
						{
							descriptionLabelView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.VISIBLE);
						}

						if (view != null)
						{
							view.setText(trackLocation);
							view.setVisibility(View.VISIBLE);
							// The scroll view is looked up only when the description row is shown,
							// so the saved offset is reapplied only then.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after layout. Scrolling earlier
								// would be clamped to 0.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										// trackInfoScrollY is read when the runnable runs, after
										// the layout pass.
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionLabelView != null)
						{
							descriptionLabelView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (dialogId == 3)
		{
			// Dialog 3 starts a new fetch each time it is prepared; the result or failure returns
			// through the callback objects built below.
			AudioItem item = this.gettingTrackInfo;
			if (item != null)
			{
				// Live streams fetch stream stats only for a uri that is new according to
				// isNewFailedHtml. Otherwise empty stats are shown at once.
				if (item.source.isLiveStream())
				{
					if (isNewFailedHtml(item.uri))
					{
						this.gettingTrackInfo = item;
						// The callback holds this activity and the item, and MetadataTask fetches
						// from the stream uri.
						Podcast32773Closure15 callback = new Podcast32773Closure15(this, item);
						MetadataTask task = new MetadataTask(callback);
						this.trackInfoTask = task;
						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, ListenerStats.empty());
					}
				}
				else
				{
					this.gettingTrackInfo = item;
					Podcast32773Closure16 callback = new Podcast32773Closure16(this, item);
					// Local assets are read through a file descriptor; every other non-live item
					// goes through RemoteMetadataTask.
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						this.trackInfoTask = task;

						AssetFileDescriptor assetFileDescriptor = null;
						try
						{
							String fileName = item.uri;
							// Asset paths are resolved inside the playlist's audio folder when one
							// is set.
							String prefix = playlist != null ? playlist.folder : null;
							if (prefix != null && !"".equals(prefix))
							{
								fileName = prefix + "/" + fileName;
							}

							// openFd works only for assets stored uncompressed; a compressed or
							// missing asset throws an IOException, handled below.
							assetFileDescriptor = this.getAssets().openFd(fileName);
							task.execute(assetFileDescriptor);
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the pending state is cleared and
							// the failure handler is posted, so the progress dialog does not hang.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.gettingTrackInfo = null;
							if (this.handler != null)
							{
								this.handler.post(new Podcast32773Closure17(this, item));
							}
						}
					}
					else
					{
						// Remote items are fetched by their uri.
						RemoteMetadataTask task = new RemoteMetadataTask(callback);
						this.trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				if (this.handler != null)
				{
					this.handler.post(new Podcast32773Closure18(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu paramMenu)
	{
		// The same test as the goto_current_track handler decides visibility, so the item appears
		// exactly when choosing it would open the episode screen.
		MenuItem goToCurrentTrack = paramMenu.findItem(R.id.goto_current_track);
		if (goToCurrentTrack != null)
		{
			boolean isTrackVisible = false;
			if (playlist != null && audioService != null)
			{
				boolean isSameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				if (isSameTrack && current != -1)
				{
					isTrackVisible = true;
				}
			}
			goToCurrentTrack.setVisible(isTrackVisible);
		}

		return super.onPrepareOptionsMenu(paramMenu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults)
	{
		// The request code is the ringtone kind and pendingRingtoneType holds the position, as
		// stored by setRingtoneWithPermission. The pair is cleared for every result, granted or
		// not.
		switch (requestCode)
		{
			case 1:
			{
				// An empty grantResults array means the request was interrupted, and it counts as
				// not granted.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default:
			{
				// Other codes go to the superclass, yet the pending pair below is still cleared.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		this.pendingItemIndex = -1;
		this.pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return, an expandable playlist is refreshed again according to the last saved status.
		// A saved copy is reloaded if it is under 24 hours old.
		if (playlistExpandable)
		{
			// The ad refresh happens only for expandable playlists.
			AdManager.refresh();
			PlaylistStatus status = Podcast32773_PlaylistManager.getStatus(this);
			// Example: status EXPANDED expands again and shows the spinner, SAVED reloads the JSON
			// copy, and any other status does nothing.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle paramBundle)
	{
		super.onRestoreInstanceState(paramBundle);
	}

	/**
	 * Hands the playlist to the manager through its static holder, then asks it to write
	 * Podcast32773_playlist.json.
	 */
	private void savePlaylist()
	{
		// Load, expand and save all name the same JSON file, so one file backs all three
		// operations.
		final Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32773.PlaylistManager.action.SAVE",
			null, this, Podcast32773_PlaylistManager.class);
		intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME",
			"Podcast32773_playlist.json");
		Podcast32773_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Called while the activity is recreated for a configuration change, so the flag marks
		// that case.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The item being fetched is saved so that onCreate can treat the info dialog as still in
		// progress after recreation.
		if (gettingTrackInfo != null)
		{
			// Only a non-null item is stored; onCreate then reads null for a missing key.
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		// errorPath is saved under "LastBad7Html" even when null.
		savedInstanceState.putString("LastBad7Html", errorPath);
		savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoReady);
		if (trackInfoReady)
		{
			if (trackInfoView != null)
			{
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null)
				{
					// The offset is read from the live view, so the dialog reopens at the same
					// place after recreation.
					trackInfoScrollY = view.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackComment);
		savedInstanceState.putString("TrackInfoDescription", trackLocation);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Read on every start, so a change made in PodcastPreferences applies on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Bind to local service
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.START",
				null, this, AudioService.class);
			// PLAYER_TYPE 2 goes with the START action as well, matching the type stamped on later
			// commands.
			intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBoundFlag && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.START",
				null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// BIND_IMPORTANT is added for the cache service because downloads run in it.
			// startService keeps it alive after unbind.
			bindService(intent, cacheServiceConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBoundFlag && audioCacheService != null)
		{
			// Reached only while still bound; onStop clears both flags, so a normal restart binds
			// anew and the connection callback does the switch and merge.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast32773_cache.dat");
		}

		// Receivers are registered only when null. onStop unregisters them and nulls them, so each
		// start registers exactly once.
		if (cacheReceiver == null)
		{
			// The cache filter lists every action AudioCacheServiceReceiver handles.
			IntentFilter ifilter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED");
			ifilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE");
			ifilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			ifilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED");
			ifilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.LOADED");
			ifilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED");
			ifilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR");
			ifilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, ifilter);
			}
		}

		if (audioServiceReceiver == null)
		{
			// State, now-playing text, position, track change and error broadcasts from
			// AudioService.
			IntentFilter ifilter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED");
			ifilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			ifilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED");
			ifilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED");
			ifilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR");
			ifilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, ifilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			// Success and error results from SetRingtoneService.
			IntentFilter ifilter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.RINGTONE_SET");
			ifilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.ERROR");
			ifilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ifilter);
			}
		}

		if (playlistReceiver == null)
		{
			// The playlist manager's answers for load, save, expand and error.
			IntentFilter ifilter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32773.PlaylistManager.broadcast.PLAYLIST_LOADED");
			ifilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			ifilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32773.PlaylistManager.broadcast.PLAYLIST_SAVED");
			ifilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32773.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			ifilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32773.PlaylistManager.broadcast.ERROR");
			ifilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, ifilter);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Podcast32773_PlaylistManager.isSaving(this))
		{
			// Saving happens before the unbinds below, while the playlist field is still current.
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			// Cancelling ends the loop at its next isCancelled check and keeps onPostExecute from
			// redrawing.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			// Unbinding only when bound; serviceBindRequested is reset with it so the next onStart
			// binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (playlistAdapter != null)
		{
			// The adapter drops the cache API before the cache service is unbound.
			playlistAdapter.setCacheApi((AudioCacheApi) null);
		}

		// The cache is saved before unbinding, while the service reference is still valid.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);
		if (cacheServiceBoundFlag)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBoundFlag = false;
			cacheBindRequested = false;
			// With the reference nulled, every cache-dependent path falls back to intents or does
			// nothing until the next bind.
			audioCacheService = null;
		}

		if (cacheReceiver != null)
		{
			// Each receiver is unregistered and nulled, which lets onStart register a fresh one
			// next time.
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped, so later updates either look them up again or skip.
		titleView = null;
		seekBar = null;
		// Stops the spinner and clears any stored start request.
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int colorAccent, int colorBackground)
	{
		// -1 leaves toolbarColor unchanged.
		if (colorAccent != -1)
		{
			toolbarColor = colorAccent;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int itemIndex)
	{
		// Menu entries depend on the cache state. Remote, uncached items get download, cancel,
		// stream, pause, stop and rewind options. Cached or local items get play, pause, stop,
		// rewind and delete. The share entry is added in both cases.
		if (playlist != null && playlist.isValidIndex(itemIndex))
		{
			// The header shows the item title, or a generic title when the item is null.
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Without a bound cache service, no playback or download entries are added, and only
			// share can appear.
			if (audioCacheService != null)
			{
				// This branch covers remote items that are neither local files nor cached yet.
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri))
				{
					if (downloadOptionsEnabled)
					{
						// Example: state NONE offers download-and-play and download, state
						// STREAMING offers download only, and QUEUED offers neither.
						CacheItem.CacheState downloadState = audioCacheService.getItemStatus(item.uri);
						// Download is offered only when the item is not queued, downloading,
						// downloaded or playing. Download-and-play is also hidden while it
						// streams.
						boolean canDownload = downloadState != CacheItem.CacheState.QUEUED &&
							downloadState != CacheItem.CacheState.DOWNLOADING &&
							downloadState != CacheItem.CacheState.DOWNLOADED &&
							downloadState != CacheItem.CacheState.PLAYING;
						if (canDownload)
						{
							if (audioCacheService.getItemStatus(item.uri) != CacheItem.CacheState.STREAMING)
							{
								menu.add(11,
									itemIndex, 0, R.string.audio_context_menu_download_and_play);
							}

							menu.add(12,
								itemIndex, 0, R.string.audio_context_menu_download);
						}
					}

					// Cancel appears only while the download runs, not while it is queued.
					if (audioCacheService.getItemStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
					{
						menu.add(13,
							itemIndex, 0, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheState streamState = audioCacheService.getItemStatus(item.uri);
					// Stream is hidden while the item is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = streamState != CacheItem.CacheState.STREAMING &&
						streamState != CacheItem.CacheState.DOWNLOADING &&
						streamState != CacheItem.CacheState.DOWNLOADED &&
						streamState != CacheItem.CacheState.PLAYING;
					if (canStream)
					{
						menu.add(14,
							itemIndex, 0, R.string.audio_context_menu_stream);
					}

					// isService means the service plays this playlist; isPlaying also needs this
					// row to be its current item.
					boolean isService = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isPlaying = isService && playlist.isCurrent(itemIndex);
					if (isPlaying && audioService.isPlaying())
					{
						menu.add(16,
							itemIndex, 0, R.string.audio_context_menu_pause);
					}

					if (isPlaying && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17,
							itemIndex, 0, R.string.audio_context_menu_stop);

						// Rewind shows for the current item only past position 0, and for any
						// other row only when its stored position is above 0.
						if (audioService != null && audioService.getCurrentPosition() > 0)
						{
							menu.add(18,
								itemIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getItemIndex(item.uri) > 0)
					{
						menu.add(18,
							itemIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					// Cached or local items use the playlist's own state instead of asking the
					// service.
					boolean isService = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isPlaying = isService && playlist.isCurrent(itemIndex);
					AudioService.PlaybackState playbackState = playlist.state;
					// Example: the current row while Playing hides Play and shows Pause and Stop;
					// a paused current row shows Play, Stop and, past position 0, Rewind.
					if (!isPlaying || playbackState != AudioService.PlaybackState.Playing)
					{
						menu.add(15,
							itemIndex, 0, R.string.audio_context_menu_play);
					}

					if (isPlaying &&
						(playbackState == AudioService.PlaybackState.Playing ||
							playbackState == AudioService.PlaybackState.Preparing))
					{
						menu.add(16,
							itemIndex, 0, R.string.audio_context_menu_pause);
					}

					if (isPlaying && playbackState != AudioService.PlaybackState.Stopped)
					{
						menu.add(17,
							itemIndex, 0, R.string.audio_context_menu_stop);
					}

					if (isPlaying)
					{
						if (audioService != null && audioService.getCurrentPosition() > 0)
						{
							menu.add(18,
								itemIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getItemIndex(item.uri) > 0)
					{
						menu.add(18,
							itemIndex, 0, R.string.audio_context_menu_rewind);
					}

					// Delete appears only for items in the cache.
					if (item != null && audioCacheService.isCached(item.uri))
					{
						menu.add(19,
							itemIndex, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled)
			{
				// Group 4 holds the share entry; every item id here is the row index, which
				// onContextItemSelected reads back.
				menu.add(4,
					itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void setContentView()
	{
		// audio_main is the layout whose ids onCreate and the click handlers look up.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles the cache records with the files on disk and with the playback state. For
	 * example, a record marked downloaded whose file is gone is reset to not downloaded. It
	 * returns true when anything changed, so the list is redrawn.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * An AsyncTask runs only once, which is why every resync creates a new instance.
		 */
		public CacheSyncTask()
		{
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean changesMade = false;
			// The service reference is copied once, so the null check holds for the whole run even
			// if the field changes; playlist and audioService are still read live.
			final AudioCacheService audioCacheService = Podcast32773.this.audioCacheService;
			if (playlist != null && audioCacheService != null)
			{
				// Both policy answers are read once per run; with shouldMaintainCache false every
				// downloaded record is marked as not downloaded.
				boolean stillCached =
					NetworkPolicy.shouldMaintainCache();
				boolean continuePending =
					NetworkPolicy.isAutoDownloadEnabled();
				if (audioService != null)
				{
					// With another playlist playing, every PLAYING or STREAMING mark in this list
					// is reset below.
					boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

					CacheItem.CacheState cacheState;
					AudioItem nowPlayingItem;
					if (playlistPlaying)
					{
						nowPlayingItem = audioService.getCurrentItem();
					}
					else
					{
						// With another playlist playing, an empty item stands in so that no row
						// matches as the now-playing one.
						nowPlayingItem = AudioItem.empty();
					}

					AudioItem audioItem;
					String uri;
					int count = playlist.size();
					for (int i = 0; i < count; i++)
					{
						// Cancellation is checked on each item, so onStop can end the loop early.
						if (isCancelled())
						{
							break;
						}
						audioItem = playlist.getItem(i);
						if (audioItem != null)
						{
							uri = audioItem.uri;
							boolean isPlayingItem = audioItem.isSameItem(nowPlayingItem);
							if (audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// Example: a record flagged downloaded whose file is gone loses
								// the flag; a record in state DOWNLOADED without the flag gains it
								// when its file exists, or drops to NONE when not.
								if (cacheItem.downloaded)
								{
									if (!stillCached ||
										!cachedFileExists(cacheItem.fileName))
									{
										audioCacheService.setItemDownloaded(uri, false);
										changesMade = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (stillCached &&
											cachedFileExists(cacheItem.fileName))
										{
											audioCacheService.setItemDownloaded(uri, true);
										}
										else
										{
											audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										changesMade = true;
									}
								}

								cacheState = cacheItem.state;
								// Queued downloads are resumed only when NetworkPolicy allows it,
								// and only for remote, non-live items.
								if (continuePending &&
									cacheState == CacheItem.CacheState.QUEUED)
								{
									// A queued download is resumed only for remote, non-live
									// items.
									if (audioItem.isRemote() && !audioItem.source.isLiveStream())
									{
										audioCacheService.downloadFile(audioItem.uri, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING mark is left over when that item is
									// no longer the one playing, so it becomes STOPPED.
									if (!playlistPlaying || !isPlayingItem)
									{
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changesMade = true;
									}
								}
							}
							// The row that is playing right now gets STREAMING, PLAYING or PAUSED
							// from the live service state.
							if (playlistPlaying && isPlayingItem)
							{
								// Example: the current item streaming while playing becomes
								// STREAMING, playing from cache becomes PLAYING, and paused
								// becomes PAUSED; a stopped current item keeps its mark.
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changesMade = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changesMade = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound AudioService only the files are reconciled; play marks and
					// queued downloads are left alone.
					AudioItem audioItem;
					String uri;
					int count = playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}
						audioItem = playlist.getItem(i);
						if (audioItem != null)
						{
							uri = audioItem.uri;
							if (audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									if (stillCached &&
										cachedFileExists(cacheItem.fileName))
									{
										// A downloaded record whose file is present is the normal
										// case and needs no write.
										continue;
									}
									audioCacheService.setItemDownloaded(uri, false);
									changesMade = true;
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (stillCached &&
										cachedFileExists(cacheItem.fileName))
									{
										audioCacheService.setItemDownloaded(uri, true);
									}
									else
									{
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changesMade = true;
								}
							}
						}
					}
				}
			}

			return changesMade;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean changesMade)
		{
			// A cancelled task never touches the adapter, even if it has finished.
			if (!this.isCancelled() && changesMade && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Runs on the main thread, since LocalBroadcastManager delivers through the main looper, so it
	 * can touch views directly.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Any status change redraws all rows rather than one.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null)
				{
					playlist.indexOf(uri);
				}
			}
			else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null)
				{
					// The toast shows only when the deleted uri belongs to this playlist.
					int itemIndex = playlist.indexOf(uri);
					if (itemIndex != -1)
					{
						Toast.makeText(Podcast32773.this, R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILENAME");
				// Only reloads of the two cache files used by this screen trigger a resync.
				if (fileName != null &&
					(fileName.equals("audio_cache.dat") ||
						fileName.equals("Podcast32773_cache.dat")))
				{
					// A reloaded cache file may hold different records, so a resync runs and the
					// list is also redrawn at once, before the sync finishes.
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null)
					{
						cacheSyncTask.execute();
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					// The toast shows whatever message the service sends; an empty message is
					// skipped.
					Toast.makeText(Podcast32773.this, errorMessage,
						Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Delivered on the main thread through LocalBroadcastManager, like the cache receiver.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Events from the service are ignored while it plays another playlist.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATE");
				intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 0);
				// State changes redraw the list so that the rows follow the new service state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing SEEK_POSITION extra reads as 0.
					int position = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null)
					{
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null)
					{
						currentTimeView.setText(TimeFormatter.formatTime(position));
					}
				}
			}
			else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
				if (message != null)
				{
					// Error messages replace the title text and are kept in statusText for the
					// next save.
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Registered for the two SetRingtoneService results.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				return;
			}

			if ("ae.mivotro.AnasheedMishariAlafasyMp3.SetRingtoneService.ERROR".equals(action))
			{
				return;
			}
		}
	}

	/**
	 * Handles the manager's answers on the main thread, so the playlist, adapter and menu can be
	 * updated directly.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean restartPlayer;
			if ("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32773.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// restartPlayer is computed before the playlist field is replaced, because it
				// compares against the old one.
				restartPlayer = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));
				// Every loaded or expanded playlist starts with repeat OFF and the shuffle mode
				// from getPlaybackOrder, whatever it carried before.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				// The manager leaves its result in the static holder; an empty holder leaves this
				// screen unchanged.
				Playlist readOnlyPlaylist = Podcast32773_PlaylistManager.getCurrentPlaylist();
				if (readOnlyPlaylist != null)
				{
					playlist = readOnlyPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The sync runs before refreshAdapter, so auto-play sees the playlist already
					// handed to the service.
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					// A loaded playlist is saved back right away. Expanding already saves
					// (SAVE_AFTER_EXPANDING).
					savePlaylist();
					if (restartPlayer)
					{
						// Example: a service with no playlist had restartPlayer true and now gets
						// the loaded one; a service playing a different playlist keeps it.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved copy exists, so the playlist is rebuilt from resources.
				expandPlaylist();
			}
			else if ("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32773.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as the LOADED case, except that nothing is saved here, since expanding
				// already saved.
				restartPlayer = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist readOnlyPlaylist = Podcast32773_PlaylistManager.getCurrentPlaylist();
				if (readOnlyPlaylist != null)
				{
					playlist = readOnlyPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					if (restartPlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				// The spinner stops on every PLAYLIST_EXPANDED, even when the holder was empty.
				stopRefreshSpinner();
			}
			else if ("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32773.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32773.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The status string must be a PlaylistStatus name, because valueOf throws for
					// anything else.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						// Only an expand error stops the spinner; other statuses are ignored.
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
					}
				}
			}
		}
	}
}
