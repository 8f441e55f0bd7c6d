/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, rewind,
 * share, download, cancel or delete it. The activity binds to AudioService for playback and to
 * AudioCacheService for cached files and saved positions. It listens to local broadcasts from
 * those services and from the file downloader, and uses them to keep the seek bar, time labels,
 * status text and menu items in step. onStart creates the bindings and receivers and onStop
 * removes them, so the service fields can turn null between calls and almost every method checks
 * them first. showTrack picks the episode, and most other methods find the item through
 * currentTrackIndex.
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

import ae.mivotro.AnasheedMishariAlafasyMp3.AudioService.PlaybackState;
import ae.mivotro.AnasheedMishariAlafasyMp3.CacheItem.CacheState;

import java.util.Date;

public class Podcast32775_Episode extends AndromoActivity {
   /**
    * Shared by every instance of the activity; isParentReachable asks it whether up-navigation has
    * a parent to go to.
    */
   private static ParentChecker navigationHelper = new ParentChecker();

   /**
    * Stays -1 until onCreate resolves it through AppInfo; showTrack then uses it to look up the
    * activity name.
    */
   int resourceId = -1;
   /**
    * A private static that nothing in this class assigns, so it stays false; while false,
    * onPrepareOptionsMenu hides the download, cancel and delete items and onCreateContextMenu adds
    * no download entries.
    */
   private static boolean downloadsEnabled = false;
   private LocalBroadcastManager broadcastManager = null;
   /**
    * Index into playlist of the episode on screen, or -1 when none has been shown yet; showTrack
    * sets it only after getItem returns an item, and onCreate can restore it from the saved
    * "Track" value.
    */
   private int currentTrackIndex = -1;
   private TextView statusText = null;
   private SeekBar seekBar = null;
   private TextView totalTimeText = null;
   private TextView currentTimeText = null;
   private boolean shareEnabled = false;
   private ImageButton playButton = null;
   private ImageButton pauseButton = null;
   private View buttonsView = null;
   /**
    * Flipped by blinkTask on each run, so the current-time label alternates between shown and
    * hidden while playback is paused.
    */
   private boolean blinkVisible = false;
   private Playlist playlist = null;
   /**
    * Mode handed to startPlayback by the play button and the "play" context entry; onStart
    * replaces the STREAM default with the user's preference each time the activity starts.
    */
   private PlayerType playbackMode = PlayerType.STREAM;
   /**
    * These four menu items are cached by onCreateOptionsMenu and stay null until the options menu
    * exists, which is why updateGotoItem and updateDownloadMenu check them before use.
    */
   private MenuItem gotoCurrentTrackItem = null;
   private MenuItem downloadItem = null;
   private MenuItem cancelDownloadItem = null;
   private MenuItem deleteItem = null;
   private ProgressBar downloadProgress = null;
   /**
    * Runs the delayed status refresh that follows a DELETED broadcast on the main thread.
    */
   private final Handler handler = new Handler();
   private int toolbarTextColor = -536870913;
   private int toolbarColor = 0;

   /**
    * Both listeners are created once and reused; updateControlButtons moves one or the other onto
    * the buttons area depending on whether this track is playing.
    */
   private Podcast32775_Episode.PlayClickListener playClickListener = new Podcast32775_Episode.PlayClickListener();
   private Podcast32775_Episode.PauseClickListener pauseClickListener = new Podcast32775_Episode.PauseClickListener();

   private AudioService audioService = null;
   /**
    * Becomes true only when onServiceConnected receives a non-null service; startAudioService and
    * onStart read it to decide whether to bind again.
    */
   private boolean audioServiceConnected = false;

   // AudioService connection monitor
   private ServiceConnection audioConnection = new ServiceConnection() {
      // Reconciles this activity's playlist with the one the player already holds. If the player
      // has none, this list is installed. If it is the same list, the player's instance replaces
      // the local one so both share one current index and state. If it differs, it is replaced
      // only when the player is not preparing, playing or paused, so playback started elsewhere
      // keeps running. With no local playlist, the player's list is adopted when it belongs to
      // this activity class.
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder) {
         // The binder carries a reference to the service; when it yields null the connection flag
         // stays false and nothing else in this callback runs.
         audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

         if (audioService == null) {
            return;
         } else {
            audioServiceConnected = true;
         }

         // setupSeekBar returns early while audioService is null, so it is repeated here now that
         // the service is known, to load duration, position and button state.
         setupSeekBar();

         if (playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
               audioService.setPlaylist(playlist);
               // The same player-type value 2 that the STATE_CHANGED receiver and the branch below
               // compare against, marking the playlist as installed by this kind of screen.
               audioService.playerType = 2;
            } else if (playlist.isSamePlaylist(currentPlaylist)) {
               // Taking the player's instance keeps getCurrentIndex in step with the track the
               // player actually moves to.
               playlist = currentPlaylist;
            } else if ((currentPlaylist.state != PlaybackState.Preparing) &&
                  (currentPlaylist.state != PlaybackState.Playing) &&
                  (currentPlaylist.state != PlaybackState.Paused)) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
            }

            // The playlist may have changed, so the options menu is rebuilt and
            // onPrepareOptionsMenu recomputes the "go to current track" item.
            supportInvalidateOptionsMenu();

            // When the player is paused on the very item shown here, the time label starts
            // blinking at once instead of waiting for the next STATE_CHANGED broadcast.
            if ((audioService != null) && (playlist.getCurrentIndex() == currentTrackIndex)) {
               if (audioService.state == PlaybackState.Paused) {
                  AudioItem item = playlist.getCurrentItem();

                  if ((item != null) && (item.isSameItem(audioService.getCurrentItem()))) {
                     startBlinking();
                  }
               }
            }
         } else {
            // No playlist of our own yet, for example after the activity was recreated without
            // one; the player's list is only taken when it is non-empty.
            Playlist currentPlaylist = audioService.getPlaylist();

            if ((currentPlaylist != null) && (currentPlaylist.size() > 0)) {
               // Only playlists installed with the player-type value 2 are candidates, so lists
               // set up by other kinds of screens are left alone.
               if (audioService.getPlayerType() == 2) {
                  String activityClass = Podcast32775_Episode.this.getClass().getName();

                  // The player's list is claimed when its recorded activity class equals this
                  // class name, or when this class name contains the stored fragment of a class
                  // name.
                  if (activityClass.equals(currentPlaylist.activityClassName) ||
                        activityClass.contains(currentPlaylist.classNameFragment)) {
                     playlist = currentPlaylist;

                     showTrack(playlist.getCurrentIndex());
                  }
               }
            }
         }
      }  // onServiceConnected

      // Fired when the service process goes away unexpectedly; the fields are cleared so later
      // calls fall back to their null-service paths.
      @Override
      public void onServiceDisconnected(ComponentName className) {
         audioServiceConnected = false;
         audioService = null;
      }  // onServiceDisconnected
   }; // audioConnection

   /**
    * Set just before bindService so onStart and startAudioService do not bind twice while a
    * connection is still being made; onStop clears it only if the binding had completed.
    */
   private boolean audioBindPending = false;

   // Cache service connection monitor
   private boolean cacheServiceBound = false;
   /**
    * Same role as audioBindPending for the cache service; onStart sets it and onStop clears it.
    */
   private boolean cacheBindPending = false;
   private AudioCacheService audioCacheService = null;
   /**
    * Once connected, the cache service is pointed at the shared cache file, this podcast's own
    * cache file is merged in, and the status, saved position and download menu for the shown
    * episode are refreshed.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
         cacheServiceBound = true;

         if (audioCacheService != null) {
            // switchCache runs before mergeCacheFile, so the podcast's entries are merged into the
            // shared cache rather than into whatever cache was open before.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast32775_cache.dat");

            if (playlist != null) {
               AudioItem item = playlist.getItem(currentTrackIndex);

               if (item != null) {
                  updateCacheStatus(item.uri);

                  // When the player is on this playlist and track, its live position is the one to
                  // show, so the saved cache position is not restored over it.
                  boolean playerIsCurrent = audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.currentTrackIndex == currentTrackIndex;

                  if (!playerIsCurrent) {
                     restoreCacheProgress(item.uri);
                  }
               }

               updateDownloadMenu();
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         cacheServiceBound = false;
         audioCacheService = null;
      }
   }; // cacheConnection

   /**
    * Starts the shown episode in the preferred playback mode.
    */
   class PlayClickListener implements View.OnClickListener {
      @Override
      public void onClick(View view) {
         startPlayback(playbackMode);
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Pauses only when the player holds this playlist and track; pausePlayback performs that check
    * itself.
    */
   class PauseClickListener implements View.OnClickListener {
      @Override
      public void onClick(View view) {
         pausePlayback();
      }
   }

   /**
    * Chooses one of four paths for the item at currentTrackIndex. Local files and assets play at
    * once. Live streams and non-remote items are ignored. Cached remote items play from the cache.
    * Uncached remote items stream in STREAM mode and otherwise start a download, provided their
    * cache state allows one and external storage is available. Every play path sends the seek
    * bar's progress as SEEK_TO and stores it in the cache, so playback resumes where the slider
    * stands.
    */
   private void startPlayback(PlayerType playerType) {
      if (playlist == null || !playlist.isValidIndex(currentTrackIndex)) {
         return;
      }

      // The playlist is installed on the service before the PLAY intent is sent, so the
      // TRACK_INDEX in that intent refers to this list.
      if (audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 2;
         audioService.setActive(true);
      }

      AudioItem item = playlist.getItem(currentTrackIndex);

      if (item == null) {
         return;
      }

      // Items that need no caching are played directly
      if (item.isLocalFile() || item.isAsset()) {
         Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
         intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", currentTrackIndex);
         intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);

         // The seek bar's max is set in milliseconds (item.duration * 1000 in showTrack), so a
         // slider at 90000 asks the player to start at 1:30; getSeekPosition returns 0 when there
         // is no seek bar.
         int progress = getSeekPosition();
         intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", progress);

         // Local items do not need the cache service, so it may be unbound here; the position is
         // stored only when it is available.
         if (audioCacheService != null) {
            audioCacheService.setItemIndex(item.uri, progress);
         }

         // Local items have no streaming or download state, so the label is always PLAYING.
         showCacheStatus(CacheState.PLAYING);

         startAudioService(intent);
         return;
      }

      // Live streams cannot be cached and non-remote items have no remote copy, so neither has a
      // path below and the tap does nothing.
      if (item.isLiveStream() || !item.isRemote()) {
         return;
      }

      // Every remaining path reads or writes the cache, so without the bound service the user gets
      // a toast and nothing starts.
      if (audioCacheService == null) {
         Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
         return;
      }

      // See if we've already got the file in the cache
      if (audioCacheService.isCached(item.uri)) {
         // The file is already in the cache, so the PLAY intent is sent right away with the same
         // extras as the local-file path.
         Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
         intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", currentTrackIndex);
         intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);

         int progress = getSeekPosition();
         intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", progress);

         audioCacheService.setItemIndex(item.uri, progress);

         // If the player is already streaming this same file the label stays STREAMING; otherwise
         // it reads PLAYING because the cached copy is used.
         boolean itemIsPlaying = audioService != null &&
               isCurrentFile(audioService.getCurrentItem().uri) &&
               audioService.isStreaming();
         CacheState status = itemIsPlaying ? CacheState.STREAMING : CacheState.PLAYING;
         showCacheStatus(status);

         startAudioService(intent);
      } else if (playerType == PlayerType.STREAM) {
         // Uncached remote item in STREAM mode: the player is told to stream it while the chosen
         // position is still saved in the cache.
         Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
         intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", currentTrackIndex);
         intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);

         int progress = getSeekPosition();
         intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", progress);

         audioCacheService.setItemIndex(item.uri, progress);

         // The reverse of the cached case: only when the player is already on this file and
         // playing it from a local copy does the label read PLAYING; otherwise it reads STREAMING.
         final boolean itemIsPlaying = audioService != null &&
               isCurrentFile(audioService.getCurrentItem().uri) &&
               audioService.isPlayingLocalFile();
         final CacheState status = itemIsPlaying ? CacheState.PLAYING : CacheState.STREAMING;
         showCacheStatus(status);

         startAudioService(intent);
      } else if (isDownloadable(item.uri)) {
         // Download path: isDownloadable excluded items that are queued, downloading, downloaded
         // or playing, so repeated taps do not enqueue the same file again.
         String uri = item.uri;

         if (uri != null && uri.length() > 0) {
            // The position is stored before downloading so that playback can begin from it once
            // the file arrives; without external storage only a toast is shown.
            if (NetworkPolicy.isExternalStorageAvailable()) {
               audioCacheService.setItemIndex(item.uri, getSeekPosition());

               // A false result means the cache service did not start the download, and the user
               // is told so.
               boolean downloadStarted = audioCacheService.downloadFile(uri, true);

               if (!downloadStarted) {
                  Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
         }
      }
   }

   /**
    * startService keeps the player running even after the activity unbinds. A new binding is made
    * only when not connected; when already connected onServiceConnected will not fire again, so
    * the seek bar is refreshed directly.
    */
   private void startAudioService(Intent intent) {
      startService(intent);

      if (!audioServiceConnected) {
         audioBindPending = true;
         bindService(intent, audioConnection, BIND_AUTO_CREATE);
      } else {
         setupSeekBar();
      }
   }

   /**
    * Context menus are built from scratch through several checks that may select the same entry,
    * so an id already present is not added a second time.
    */
   private static void addMenuItemIfMissing(ContextMenu menu, int menuItemId, int resourceId) {
      if (menu.findItem(menuItemId) != null) {
         return;
      }

      menu.add(Menu.NONE, menuItemId, Menu.NONE, resourceId);
   }

   /**
    * Shows exactly one of the play and pause buttons and gives the surrounding buttons area the
    * matching action. Views are looked up lazily, and each may be absent from the layout.
    */
   private void updateControlButtons(boolean isPlaying) {
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }

      if (buttonsView == null) {
         buttonsView = findViewById(R.id.buttons);
      }

      if (buttonsView != null) {
         buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
      }

      if (playButton != null) {
         playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
      }

      if (pauseButton != null) {
         pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * True when the player holds the same playlist as this screen, whatever track it is on.
    */
   private boolean isPlaylistActive() {
      return (audioService != null) &&
            (playlist != null) &&
            (playlist.isSamePlaylist(audioService.getPlaylist()));
   }

   /**
    * Compares the playlist's own current index with the shown track; it does not ask the player.
    */
   private boolean isCurrentTrack() {
      return ((playlist != null) && (playlist.getCurrentIndex() == currentTrackIndex));
   }

   /**
    * Strictest of the three checks: same playlist and the player's track index equals the shown
    * index.
    */
   private boolean isPlayingThisTrack() {
      return ((audioService != null) &&
            (playlist != null) &&
            (playlist.isSamePlaylist(audioService.getPlaylist())) &&
            (audioService.currentTrackIndex == currentTrackIndex));
   }

   /**
    * True for any cache state other than the four listed, for example NONE, CANCELLED or ERROR;
    * false whenever the cache service is unbound.
    */
   private boolean isDownloadable(String filename) {
      if (audioCacheService == null) {
         return false;
      } else {
         CacheState status = audioCacheService.getItemStatus(filename);

         return ((status != CacheState.QUEUED) &&
               (status != CacheState.DOWNLOADING) &&
               (status != CacheState.DOWNLOADED) &&
               (status != CacheState.PLAYING));
      }
   }

   /**
    * Used to offer "cancel download" for files that are waiting in the queue as well as ones
    * already transferring.
    */
   private boolean isQueuedOrDownloading(String filename) {
      if (audioCacheService == null) {
         return false;
      } else {
         CacheState status = audioCacheService.getItemStatus(filename);

         return ((status == CacheState.QUEUED) || (status == CacheState.DOWNLOADING));
      }
   }

   /**
    * Narrower than isQueuedOrDownloading: a queued file does not count.
    */
   private boolean isDownloading(String filename) {
      if (audioCacheService == null) {
         return false;
      } else {
         CacheState status = audioCacheService.getItemStatus(filename);

         return (status == CacheState.DOWNLOADING);
      }
   }

   /**
    * Refreshes the slider and current time once a second while the player plays. It reschedules
    * itself only while isPlaying is true, so pausing or stopping ends the loop; setupSeekBar
    * starts it again. Positions are applied only when the player holds this playlist and track.
    */
   private Runnable positionUpdater = new Runnable() {
      @Override
      public void run() {
         if ((seekBar == null) || (audioService == null)) {
            return;
         } else {
            // A stopped or idle player has no meaningful position, so the run ends without
            // rescheduling.
            boolean playingOrPaused = audioService.isPlaying() || audioService.isPaused();

            if (!playingOrPaused) {
               return;
            }
         }

         Playlist currentPlaylist = playlist;
         boolean playerIsCurrent = (currentPlaylist != null) &&
               (playlist.isSamePlaylist(audioService.getPlaylist()));
         boolean trackIsCurrent = (audioService.currentTrackIndex == currentTrackIndex);
         boolean currentTrack = playerIsCurrent && trackIsCurrent;

         if (currentTrack) {
            int pos = audioService.getCurrentPosition();

            // Zero or negative positions are shown as the start of the track, 0:00.
            if (pos > 0) {
               seekBar.setProgress(pos);
               setCurrentTime(TimeFormatter.formatTime(pos));
            } else {
               seekBar.setProgress(0);
               setCurrentTime("0:00");
            }
         }

         // Posting on the seek bar ties the callback to that view; each pass schedules at most one
         // more.
         if (audioService.isPlaying()) {
            seekBar.postDelayed(positionUpdater, 1000);
         }
      }
   }; //positionUpdater

   /**
    * Returns 0 when the seek bar cannot be found, so callers always send a valid SEEK_TO.
    */
   private int getSeekPosition() {
      int result = 0;

      if (getSeekBar() != null) {
         result = seekBar.getProgress();
      }

      return result;
   }

   /**
    * Fills the seek bar from one of two sources. A prepared player on this track supplies the real
    * duration and live position, and the one-second updater is started. Otherwise the position
    * saved in the cache for the item is shown. The seek-change listener and the play or pause
    * button state are set in either case.
    */
   private void setupSeekBar() {
      SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
      // The view is looked up again on every call because onStop clears the field.
      this.seekBar = seekBar;

      // Without the player the method stops here, which is why onServiceConnected calls it again
      // after binding.
      if ((seekBar == null) || (audioService == null)) {
         return;
      }

      Playlist currentPlaylist = playlist;
      boolean playerIsCurrent = ((currentPlaylist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
      boolean trackIsCurrent = (audioService.currentTrackIndex == currentTrackIndex);
      boolean currentTrack = playerIsCurrent && trackIsCurrent;

      // Duration and position are only valid once the player is prepared and holds this track;
      // otherwise the saved cache position is used.
      boolean canGetData = audioService.isPrepared() && currentTrack;

      if (canGetData) {
         int duration = audioService.getDuration();

         seekBar.setMax(duration);

         int pos = audioService.getCurrentPosition();

         if (pos > 0) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.formatTime(pos));
         } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
         }

         // The duration is read again for the total-time label; values of zero or less are shown
         // as 0:00.
         duration = audioService.getDuration();

         if (duration > 0) {
            setTotalTime(TimeFormatter.formatTime(duration));
         } else {
            setTotalTime("0:00");
         }

         if (audioService.isPlaying()) {
            seekBar.postDelayed(positionUpdater, 1000);
         }
      } else {
         AudioItem item = null;

         if (playlist != null) {
            item = playlist.getItem(currentTrackIndex);
         }

         // The cache service keeps the last position per uri, so a track left at 2:15 reopens with
         // the slider at 135000.
         if ((audioCacheService != null) && (item != null)) {
            int progress = audioCacheService.getItemIndex(item.uri);

            if (progress > 0) {
               seekBar.setProgress(progress);
               setCurrentTime(TimeFormatter.formatTime(progress));
            } else {
               seekBar.setProgress(0);
               setCurrentTime("0:00");
            }
         } else {
            seekBar.setProgress(0);
         }
      }

      // Only moves made by the user act: the player seeks if it holds this track, and the position
      // is always saved in the cache so the next play starts from it.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
               if (audioService != null) {
                  Playlist currentPlaylist = playlist;
                  boolean playerIsCurrent = ((currentPlaylist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
                  boolean trackIsCurrent = (audioService.currentTrackIndex == currentTrackIndex);
                  boolean currentTrack = playerIsCurrent && trackIsCurrent;

                  if (currentTrack) {
                     audioService.seekTo(progress);
                  }

                  setCurrentTime(TimeFormatter.formatTime(progress));

                  if (audioCacheService != null) {
                     audioCacheService.setItemIndex(getCurrentUri(), progress);
                  }
               }
            }
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {
            // Unused interface method
         }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
            // Unused interface method
         }
      });

      // Pause is shown only when the player is playing this very track; any other case shows play.
      boolean itemIsPlaying = audioService.isPlaying() && currentTrack;
      updateControlButtons(itemIsPlaying);
   }

   /**
    * Handles player broadcasts. STATE_CHANGED updates buttons, blinking, seek bar and status when
    * the broadcast concerns the shown track, and resets them otherwise. POSITION_CHANGED moves the
    * slider and saves the position for the shown file. TRACK_CHANGED follows the player to another
    * track of this playlist, and ERROR shows an error status.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();

         if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATE");
            int playerTypeInt = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = intent.getParcelableExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.CURRENT_ITEM");

            boolean playingThisList = false;

            // The broadcast counts as this screen's only with player-type value 2, a playlist
            // whose current index equals the shown track, and a broadcast item equal to that
            // playlist's current item.
            if (playerTypeInt == 2) {
               if ((playlist != null) && (currentItem != null)) {
                  boolean playerIsThisPlaylist = (playlist.getCurrentIndex() == currentTrackIndex);

                  if (playerIsThisPlaylist) {
                     boolean playerTrackIsThisTrack = currentItem.isSameItem(playlist.getCurrentItem());

                     if (playerTrackIsThisTrack) {
                        playingThisList = true;
                     }
                  }
               }
            }

            if (playingThisList) {
               // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
               PlaybackState state = PlaybackState.valueOf(stateString);
               boolean itemIsPlaying = (state == PlaybackState.Playing);
               updateControlButtons(itemIsPlaying);

               CacheState status;

               // resolveCacheStatus keeps a more specific cache state on screen, such as
               // DOWNLOADED, and falls back to PLAYING or STOPPED only when the cache reports
               // NONE.
               if (state == PlaybackState.Playing) {
                  setupSeekBar();
                  stopBlinking();
                  status = resolveCacheStatus(getCurrentUri(), CacheState.PLAYING);
               } else if (state == PlaybackState.Paused) {
                  startBlinking();
                  status = CacheState.PAUSED;
               } else if (state == PlaybackState.Stopped) {
                  resetSeekBar();
                  stopBlinking();
                  status = resolveCacheStatus(getCurrentUri(), CacheState.STOPPED);
               } else {
                  // Preparing shows "buffering" only for a remote item that is not cached yet,
                  // since a cached file starts without network buffering.
                  if (state == PlaybackState.Preparing) {
                     stopBlinking();

                     if (playlist != null) {
                        AudioItem item = playlist.getItem(currentTrackIndex);

                        if ((item != null) && (item.isRemote())) {
                           if ((audioCacheService == null) || (!audioCacheService.isCached(item.uri))) {
                              showStatusMessage(getString(R.string.buffering));
                           }
                        }
                     }
                  }

                  // The early return skips showCacheStatus so the buffering text is not
                  // overwritten; other states produce no update here.
                  return;
               }

               showCacheStatus(status);

               // When playback starts, the "go to current track" item is re-evaluated because the
               // player's track may now differ from the shown one.
               if (state == PlaybackState.Playing) {
                  updateGotoItem();
               }
            } else {
               // The broadcast is about another playlist or track, so this screen's controls go
               // back to the idle look.
               resetSeekBar();
               updateControlButtons(false);
               stopBlinking();
            }
         } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED".equals(action)) {
            String filename = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILE");

            // isCurrentFile rejects null or empty names, so a broadcast without a FILE extra never
            // moves this slider.
            boolean file = isCurrentFile(filename);

            if (file) {
               int position = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_POSITION", 0);

               if (getSeekBar() != null) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.formatTime(position));
               }

               // Saving every reported position means the slider can be restored from the cache
               // after the activity is recreated.
               if (audioCacheService != null) {
                  audioCacheService.setItemIndex(filename, position);
               }
            }
         } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED".equals(action)) {
            int index = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", -1);

            // The screen follows the player to its new track of this playlist, but only when it
            // differs from the one shown.
            if (isPlaylistActive() && (index != currentTrackIndex)) {
               showTrack(index);
            }
         } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR".equals(action)) {
            // The error status is shown only while bound to the player; no check is made of which
            // track failed.
            if (audioService != null) {
               CacheState status = CacheState.ERROR;

               showCacheStatus(status);
            }
         }
      }
   }

   /**
    * BlinkController drives blinkTask; starting it is harmless when it is already running.
    */
   private void startBlinking() {
      if (blinkTimer != null) {
         blinkTimer.start();
      }
   }

   /**
    * After stopping, the label is forced visible so it is never left hidden halfway through a
    * blink.
    */
   private void stopBlinking() {
      if ((blinkTimer != null) && (currentTimeText != null)) {
         blinkTimer.stop();
         currentTimeText.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Handles cache-service broadcasts. Every branch acts only when the broadcast's uri equals the
    * shown episode's uri, so downloads of other episodes leave this screen untouched. The branches
    * update the status text, the download progress bar, the download menu and the stored cache
    * state.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Refreshes the download menu after one of the two cache files this screen uses has been
         // loaded.
         if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.LOADED".equals(action)) {
            String cacheFilename = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILENAME");

            if ((cacheFilename != null) && (cacheFilename.equals("audio_cache.dat") ||
                  cacheFilename.equals("Podcast32775_cache.dat"))) {
               updateDownloadMenu();
            }
            return;
         } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String url = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");

            if ((url != null) && (url.length() > 0) && (url.equals(getCurrentUri()))) {
               updateDownloadMenu();
            }
         } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED".equals(action)) {
            String url = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");

            // A finished download hides the progress bar and records DOWNLOADED together with the
            // player's position when it is on this track.
            if ((url != null) && (url.length() > 0) && (url.equals(getCurrentUri()))) {
               hideDownloadProgress();
               updateDownloadMenu();

               CacheState status = CacheState.DOWNLOADED;
               showCacheStatus(status);

               // saveCacheState writes the position only when the player holds this track, and
               // otherwise changes just the status.
               saveCacheState(url, CacheState.DOWNLOADED);
            }
         } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String url = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");

            if ((url != null) && (url.length() > 0) && (url.equals(getCurrentUri()))) {
               hideDownloadProgress();
               updateDownloadMenu();

               CacheState status = CacheState.DOWNLOADED;
               showCacheStatus(status);

               saveCacheState(url, CacheState.DOWNLOADED);
            }
         } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED".equals(action)) {
            String url = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");

            if ((url != null) && (url.length() > 0) && (url.equals(getCurrentUri()))) {
               showStatusMessage(context.getString(R.string.status_deleted));

               // The "deleted" message stays for 4.5 seconds, then is replaced by the current
               // state: PLAYING or PAUSED from the player, or else the cache's state for the item.
               if (handler != null) {
                  final long DELAY_MS = 4500;

                  handler.postDelayed(new Runnable() {
                     @Override
                     public void run() {
                        // The state is re-read when the delayed task runs, not when it is posted,
                        // so it reflects any change made in the meantime.
                        if (audioService != null) {
                           if (audioService.isPlaying()) {
                              CacheState status = CacheState.PLAYING;
                              showCacheStatus(status);
                           } else if (audioService.isPaused()) {
                              CacheState status = CacheState.PAUSED;
                              showCacheStatus(status);
                           } else {
                              if (audioCacheService != null) {
                                 CacheState status = audioCacheService.getItemStatus(getCurrentUri());
                                 showCacheStatus(status);
                              }
                           }
                        } else {
                           if (audioCacheService != null) {
                              CacheState status = audioCacheService.getItemStatus(getCurrentUri());
                              showCacheStatus(status);
                           }
                        }

                        updateDownloadMenu();
                     }
                  }, DELAY_MS);
               }

               // The toast is shown at once, alongside the status text that the delayed task will
               // later replace.
               String toastMessage = context.getString(R.string.downloaded_file_deleted);

               Toast.makeText(Podcast32775_Episode.this, toastMessage, Toast.LENGTH_LONG).show();
            }
         } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
            String url = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");

            if ((url != null) && (url.length() > 0) && (url.equals(getCurrentUri()))) {
               CacheState status = CacheState.CANCELLED;
               showCacheStatus(status);

               updateDownloadMenu();
            }
         } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR".equals(action)) {
            String url = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");

            if ((url != null) && (url.length() > 0) && (url.equals(getCurrentUri()))) {
               String error = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");

               // A non-empty error message from the service is shown in the status line; otherwise
               // the generic ERROR label is used.
               if (error != null && error.length() > 0) {
                  showStatusMessage(context.getString(R.string.error_message, error));
               } else {
                  CacheState status = CacheState.ERROR;
                  showCacheStatus(status);
               }

               updateDownloadMenu();
            }
         } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            String filename = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILE");

            if ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentUri()))) {
               String statusString = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATUS");

               if (statusString != null) {
                  // valueOf throws if the STATUS extra is not a CacheState name; a missing extra
                  // is skipped by the null check above.
                  CacheState status = CacheState.valueOf(statusString);
                  showCacheStatus(status);
                  updateDownloadMenu();
               }
            }
         }
      }
   }

   /**
    * Handles downloader broadcasts for the shown episode: PROGRESS updates the byte text and
    * progress bar, while CANCELLED and ERROR set the status and hide the bar. Every branch also
    * refreshes the download menu.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String url = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");

            if ((url != null) && (url.length() > 0) && (url.equals(getCurrentUri()))) {
               long current = intent.getLongExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PROGRESS_BYTES", 0);
               long total = intent.getLongExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TOTAL_BYTES", 0);

               // With a known total, "x of y" is shown together with a progress bar; a total of 0
               // means the size is unknown, and only the bytes received so far are shown.
               if (total > 0) {
                  showStatusMessage(
                        TimeFormatter.formatByteProgress(
                              context,
                              current,
                              total,
                              context.getString(R.string.downloading_x_of_y_bytesize)
                        )
                  );

                  // Both byte counts go through the same conversion into the int values
                  // ProgressBar accepts.
                  int progress = TimeFormatter.toProgressUnits(current);
                  int max = TimeFormatter.toProgressUnits(total);

                  if (downloadProgress == null) {
                     downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                  }

                  if (downloadProgress != null) {
                     downloadProgress.setMax(max);
                     downloadProgress.setProgress(progress);
                     // The bar hides itself once progress reaches max, so a finished download
                     // leaves no bar on screen even before DOWNLOADED arrives.
                     downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                  }
               } else {
                  showStatusMessage(
                        TimeFormatter.formatBytes(
                              context,
                              current,
                              context.getString(R.string.downloading_x_bytesize)
                        )
                  );
               }

               updateDownloadMenu();
            }
         } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String url = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");

            if ((url != null) && (url.length() > 0) && (url.equals(getCurrentUri()))) {
               CacheState status = CacheState.CANCELLED;
               showCacheStatus(status);

               hideDownloadProgress();
               updateDownloadMenu();
            }
         } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.ERROR".equals(action)) {
            String url = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");

            if ((url != null) && (url.length() > 0) && (url.equals(getCurrentUri()))) {
               String error = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");

               if (error != null && error.length() > 0) {
                  showStatusMessage(context.getString(R.string.error_message, error));
               } else {
                  CacheState status = CacheState.ERROR;
                  showCacheStatus(status);
               }

               hideDownloadProgress();
               updateDownloadMenu();
            }
         }
      }
   }

   /**
    * The three receivers are null whenever they are not registered; onStart creates and registers
    * them and onStop unregisters and clears them.
    */
   private AudioServiceReceiver audioReceiver;

   private AudioCacheServiceReceiver audioCacheReceiver;

   private FileDownloaderReceiver fileDownloaderReceiver;

   /**
    * The status view is looked up lazily because onStop clears the cached reference.
    */
   private void showStatusMessage(String message) {
      if (statusText == null) {
         statusText = (TextView) findViewById(R.id.status_text);
      }

      if (statusText != null) {
         statusText.setText(message);
      }
   }

   /**
    * No cache service means no state to show, so the status text is left as it is.
    */
   private void updateCacheStatus(String filename) {
      if (audioCacheService == null) {
         return;
      }

      CacheState status = audioCacheService.getItemStatus(filename);

      showCacheStatus(status);
   }

   /**
    * Null or empty names never match, so missing extras in broadcasts are not mistaken for the
    * shown episode.
    */
   private boolean isCurrentFile(String filename) {
      if ((filename == null) || (filename.length() <= 0)) {
         return false;
      } else {
         return (filename.equals(getCurrentUri()));
      }
   }

   /**
    * Returns NONE while the cache service is unbound, so callers can treat "unknown" and "nothing
    * cached" alike.
    */
   private CacheState getCacheStatus(String filename) {
      return audioCacheService != null ?
            audioCacheService.getItemStatus(filename) :
            CacheState.NONE;
   }

   /**
    * Example: a cached track that starts playing resolves to DOWNLOADED rather than PLAYING, and
    * an uncached one with state NONE resolves to the default.
    */
   private CacheState resolveCacheStatus(String filename, CacheState defaultStatus) {
      CacheState result = getCacheStatus(filename);

      if (result != CacheState.NONE) {
         return result;
      }

      return defaultStatus;
   }

   /**
    * STOPPED and READY clear the status line; every other state shows the text that
    * CacheState.getLabel gives for it.
    */
   private void showCacheStatus(CacheState status) {
      if (statusText == null) {
         statusText = (TextView) findViewById(R.id.status_text);
      }

      if (statusText != null) {
         if ((status == CacheState.STOPPED) ||
               (status == CacheState.READY)) {
            statusText.setText("");
         } else {
            String message = status.getLabel(this);

            statusText.setText(message);
         }
      }
   }

   // Stores the current playback position (if known) together with the new status
   private void saveCacheState(String uri, CacheState status) {
      // A position of -1 means no bound player on this track. In that case only the status is
      // written and any saved position is left as is.
      if ((uri != null) && (audioCacheService != null) && (playlist != null)) {
         // -1 is used as the "no position" marker, since a real position from the player is zero
         // or more.
         int position;

         if (isPlayingThisTrack()) {
            position = audioService.getCurrentPosition();
         } else {
            position = -1;
         }

         if (position != -1) {
            audioCacheService.setItemIndexAndStatus(uri, position, status);
            return;
         }

         audioCacheService.setItemStatus(uri, status);
      }
   }

   /**
    * Looks the bar up lazily and simply hides it; the next PROGRESS broadcast makes it visible
    * again.
    */
   private void hideDownloadProgress() {
      if (downloadProgress == null) {
         downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
      }

      if (downloadProgress != null) {
         downloadProgress.setVisibility(View.GONE);
      }
   }

   /**
    * Only positive saved positions are applied; 0 or no entry leaves the slider as it is.
    */
   private void restoreCacheProgress(String filename) {
      if (audioCacheService == null) {
         return;
      }

      int position = audioCacheService.getItemIndex(filename);

      if (position > 0) {
         if (getSeekBar() != null) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.formatTime(position));
         }
      }
   }

   /**
    * Lazily looks up the seek bar, since onStop clears the field; returns null if the layout has
    * none.
    */
   private SeekBar getSeekBar() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }

      return seekBar;
   }

   /**
    * Returns an empty string when there is no playlist or no item at currentTrackIndex, so callers
    * comparing uris get no match rather than a null.
    */
   private String getCurrentUri() {
      String filename = "";

      if (playlist != null) {
         AudioItem item = playlist.getItem(currentTrackIndex);

         if (item != null) {
            filename = item.uri;
         }
      }

      return filename;
   }

   /**
    * Supplies the analytics title from this podcast's title resource.
    */
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Podcast32775_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Podcast Episode";
   }

   /**
    * Activity classes that count as parents of this screen, read from a string-array resource.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Up-navigation is offered only when the helper finds a parent for the "material" style.
    */
   @Override
   protected boolean isParentReachable() {
      return navigationHelper.isReachable(this, "material");
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isDetailActivity() {
      return true;
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_episode_main);
   }

   /**
    * Inflates the playback controls from their ViewStub, wires the play and pause buttons and
    * registers them and the buttons area for the context menu. It then resolves the activity id,
    * restores the saved track index, loads the content ad, routes the volume keys to music and
    * applies the toolbar text color. Binding to the services is left to onStart.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Podcast32775_activity_title);

      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

      if (stub != null) {
         stub.setLayoutResource(R.layout.episode_controls);
         // With NO_ID the inflated controls keep the id they have in their own layout instead of
         // taking a new one.
         stub.setInflatedId(View.NO_ID);

         View controlsView = stub.inflate();

         // If inflation yields nothing, the stub is hidden so it takes no space.
         if (controlsView == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }

      if (playButton != null) {
         playButton.setOnClickListener(playClickListener);
         // A long press on either button opens the context menu built in onCreateContextMenu.
         registerForContextMenu(playButton);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }

      if (pauseButton != null) {
         pauseButton.setOnClickListener(pauseClickListener);
         registerForContextMenu(pauseButton);
      }

      if (buttonsView == null) {
         buttonsView = findViewById(R.id.buttons);
      }

      if (buttonsView != null) {
         registerForContextMenu(buttonsView);
      }

      if (resourceId == -1) {
         resourceId = AppInfo.getActivityId(this, "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32775");
      }

      if (savedInstanceState != null) {
         // The restored index lets onStart call showTrack for the same episode after recreation.
         currentTrackIndex = savedInstanceState.getInt("Track");

         if ((playlist != null) && (currentTrackIndex != -1)) {
            showTrack(currentTrackIndex);
         }
      }

      if ((playlist != null) && (currentTrackIndex == -1)) {
         Intent intent = getIntent();

         if (intent != null) {
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            playlist = Podcast32775_PlaylistManager.getCurrentPlaylist();
            showTrack(trackIndex);
         }
      }

      LinearLayout contentAdFrame = (LinearLayout) findViewById(R.id.contentAdLayout);

      AdManager.loadContentAd(this, contentAdFrame);

      // Volume keys adjust the music stream even when nothing is playing.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // -1 asks applyToolbarColor to derive the text color from the toolbar theme.
      applyToolbarColor(-1);
   }

   /**
    * Loads the content ad again when the base activity signals a delayed ad load.
    */
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      LinearLayout contentAdFrame = (LinearLayout) findViewById(R.id.contentAdLayout);

      AdManager.loadContentAd(this, contentAdFrame);
   }

   @Override
   public void onDestroy() {

      super.onDestroy();
   }

   @Override
   public void onPause() {
      super.onPause();
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Saves the shown track index under "Track" for onCreate to restore.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      outState.putInt("Track", currentTrackIndex);
   }

   /**
    * Loads the shared playlist and shows the episode, then binds to the player and cache services
    * and registers the three broadcast receivers. The playlist is loaded before binding so
    * onServiceConnected can reconcile it with the player's list. The method ends with
    * setupSeekBar, which completes fully only once the player is bound.
    */
   @Override
   public void onStart() {
      super.onStart();

      // The playlist manager holds the list chosen on the previous screen; a list kept from an
      // earlier start is not replaced.
      if (playlist == null) {
         playlist = Podcast32775_PlaylistManager.getCurrentPlaylist();
      }

      // A known index (restored or from an earlier start) wins over the TRACK_INDEX extra of the
      // launching intent.
      if (playlist != null) {
         if (currentTrackIndex != -1) {
            showTrack(currentTrackIndex);
         } else {
            Intent intent = getIntent();

            if (intent != null) {
               final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

               if (trackIndex != -1) {
                  showTrack(trackIndex);
               }
            }
         }
      }

      // Read on every start, so a change made in the preferences screen applies when the user
      // returns.
      playbackMode = PodcastPreferences.getDefaultPlayMode(this);

      // Binding without startService lets the player stop with its last client unless playback has
      // started it; the pending flag prevents a second bind.
      if (!audioServiceConnected && !audioBindPending) {
         audioBindPending = true;

         Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.START", null, getApplicationContext(), AudioService.class);
         intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);

         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      // The cache service is started as well as bound, so it outlives this binding while downloads
      // run; BIND_IMPORTANT raises its priority while bound.
      if (!cacheServiceBound && !cacheBindPending) {
         cacheBindPending = true;

         Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
         startService(intent);

         bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      } else if (cacheServiceBound && (audioCacheService != null)) {
         // Already bound from an earlier start: the shared cache and this podcast's cache file are
         // selected again in the same order as in onServiceConnected.
         audioCacheService.switchCache("audio_cache.dat");
         audioCacheService.mergeCacheFile("Podcast32775_cache.dat");
      }

      // Each receiver is registered only when not already present, so a repeated onStart without
      // onStop does not register it twice.
      if (audioReceiver == null) {
         IntentFilter filter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED");
         filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED");
         filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED");
         filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioReceiver = new AudioServiceReceiver();

         if (audioReceiver != null) {
            broadcastManager.registerReceiver(audioReceiver, filter);
         }
      }

      if (fileDownloaderReceiver == null) {
         IntentFilter filter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.PROGRESS");
         filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.CANCELLED");
         filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         fileDownloaderReceiver = new FileDownloaderReceiver();

         if (fileDownloaderReceiver != null) {
            broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
         }
      }

      if (audioCacheReceiver == null) {
         IntentFilter filter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED");
         filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED");
         filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioCacheReceiver = new AudioCacheServiceReceiver();

         if (audioCacheReceiver != null) {
            broadcastManager.registerReceiver(audioCacheReceiver, filter);
         }
      }

      // Finds the seek bar; the full setup happens only if the player is already bound and is
      // otherwise repeated from onServiceConnected.
      setupSeekBar();
   }

   /**
    * Saves the cache, unbinds both services, unregisters the receivers and clears cached views.
    * Resetting the pending flags lets the next onStart bind again.
    */
   @Override
   public void onStop() {
      super.onStop();

      // Saving runs first because audioCacheService is cleared further down.
      AudioCacheService.saveCacheIfChanged(this, audioCacheService);

      if (audioServiceConnected) {
         unbindService(audioConnection);

         audioServiceConnected = false;
         audioBindPending = false;
         audioService = null;
      }

      if (cacheServiceBound) {
         unbindService(cacheConnection);
         cacheServiceBound = false;
         cacheBindPending = false;
         audioCacheService = null;
      }

      if (audioReceiver != null) {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if (fileDownloaderReceiver != null) {
         broadcastManager.unregisterReceiver(fileDownloaderReceiver);
         fileDownloaderReceiver = null;
      }

      if (audioCacheReceiver != null) {
         broadcastManager.unregisterReceiver(audioCacheReceiver);
         audioCacheReceiver = null;
      }

      // Cleared so the lazy lookups find the views again after the activity restarts.
      statusText = null;

      seekBar = null;
   }

   /**
    * Inflates the episode menu and keeps the items that updateGotoItem and updateDownloadMenu
    * toggle later; the share item is pinned to the toolbar when sharing is enabled and removed
    * otherwise.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_episode_options_menu, menu);

      gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
      downloadItem = menu.findItem(R.id.download);
      cancelDownloadItem = menu.findItem(R.id.cancel_download);
      deleteItem = menu.findItem(R.id.delete);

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

      // The extra arguments go to an overload in AndromoActivity.
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   /**
    * Recomputes item visibility whenever the menu is invalidated; the same rules are applied
    * incrementally by updateGotoItem and updateDownloadMenu.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      boolean result = true;

      if (gotoCurrentTrackItem != null) {
         if ((playlist != null) && (audioService != null)) {
            boolean playerIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            int currentPlaylistTrackIndex = playlist.getCurrentIndex();

            // Example: player on this playlist at index 3 while index 5 is shown makes "go to
            // current track" visible; at index 5, or with index -1, it stays hidden.
            gotoCurrentTrackItem.setVisible(
                  playerIsCurrent && (currentPlaylistTrackIndex != -1) && (currentPlaylistTrackIndex != currentTrackIndex)
            );
         } else {
            gotoCurrentTrackItem.setVisible(false);
         }
      }

      // Download items are shown only with downloads enabled, a bound cache service and a
      // playlist; otherwise all three are hidden.
      if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
         String filename = getCurrentUri();
         AudioItem item = playlist.getItem(currentTrackIndex);
         boolean isDownloadableType = (item != null) && item.isRemote();
         boolean isDownloaded = audioCacheService.isCached(filename);
         // A remote item that is not yet cached can be downloaded; download appears only if its
         // state allows one, and cancel while it is queued or downloading.
         boolean isDownloadable = isDownloadableType && !isDownloaded;

         if (downloadItem != null) {
            downloadItem.setVisible(isDownloadable && isDownloadable(filename));
         }

         if (cancelDownloadItem != null) {
            cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(filename));
         }

         // Delete is offered for remote items that are in the cache.
         if (deleteItem != null) {
            deleteItem.setVisible(isDownloadableType && audioCacheService.isCached(getCurrentUri()));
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

      result = super.onPrepareOptionsMenu(menu);

      return result;
   }

   /**
    * Handles the options menu. Download and delete fall back to starting the cache service with an
    * intent when it is not bound; cancel needs the bound service. Stop acts only when the player
    * holds this playlist, rewind only when it plays this track. Share builds a text line from the
    * episode's fields.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case R.id.preferences:
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            break;
         case R.id.download:
            if (audioCacheService != null) {
               audioCacheService.downloadFile(getCurrentUri(), false);
            } else {
               // The intent carries the uri and AUTOPLAY false, so the started service downloads
               // without playing.
               Intent downloadIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               downloadIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
               downloadIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", false);

               startService(downloadIntent);
            }
            break;

         case R.id.delete:
            if (audioCacheService != null) {
               audioCacheService.deleteItem(getCurrentUri());
            } else {
               Intent deleteIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
               deleteIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());

               startService(deleteIntent);
            }
            break;
         // Cancelling needs the bound service; with none bound the selection does nothing.
         case R.id.cancel_download:
            if (audioCacheService != null) {
               audioCacheService.cancelDownload(getCurrentUri());
            }
            break;
         case R.id.stop:
            if (isPlaylistActive()) {
               Intent stopIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
               startService(stopIntent);
            }
            break;
         // Jumps to the playlist's current index; -1 means no track is current and a toast says
         // so.
         case R.id.goto_current_track:
            if (playlist != null) {
               int currentTrack = playlist.getCurrentIndex();

               if (currentTrack != -1) {
                  showTrack(currentTrack);
               } else {
                  Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
         // Rewind acts only when the player holds this track, then resets the player, the saved
         // cache position and the slider to zero.
         case R.id.rewind:
            if (isPlayingThisTrack()) {
               // The stored position is reset for the track on screen, only when it is the
               // playing one.
               audioService.seekTo(0);

               if ((audioCacheService != null) && (playlist != null)) {
                  AudioItem audioItem = playlist.getItem(currentTrackIndex);

                  if (audioItem != null) {
                     audioCacheService.setItemIndex(audioItem.uri, 0);
                  }
               }

               if (getSeekBar() != null) {
                  boolean currentTrack = isPlayingThisTrack();

                  if (currentTrack) {
                     seekBar.setProgress(0);
                     setCurrentTime("0:00");
                  }
               }
            }
            break;
         // Builds "title (author, subtitle, date) uri". Example: title T, author A and subtitle S
         // give "T (A, S) " followed by the uri; with no author, subtitle or date it is "T " plus
         // the uri. Dates are shown abbreviated, and one that cannot be parsed is left out.
         case R.id.share:
            String itemText = "";
            String text = getTitle().toString();

            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(currentTrackIndex);

               if (audioItem != null) {
                  String title = audioItem.title;
                  String author = audioItem.author;
                  String subtitle = audioItem.subtitle;
                  String date = audioItem.date;
                  boolean hasAuthor = (author != null) && (author.length() > 0);
                  boolean hasSubtitle = (subtitle != null) && (subtitle.length() > 0);
                  boolean hasDate = (date != null) && (date.length() > 0);

                  // The parentheses appear only when at least one of author, subtitle or date is
                  // non-empty.
                  if (hasAuthor || hasSubtitle || hasDate) {
                     title += " (";

                     if (hasAuthor) {
                        title += author;

                        if (hasSubtitle) {
                           title += ", " + subtitle;
                        }

                        if (hasDate) {
                           Date jDate = DateParser.parse(date);

                           if (jDate != null) {
                              String formattedDate = DateUtils.formatDateTime(this, jDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                              title += ", " + formattedDate;
                           }
                        }
                     } else if (hasSubtitle) {
                        title += subtitle;

                        if (hasDate) {
                           Date jDate = DateParser.parse(date);

                           if (jDate != null) {
                              String formattedDate = DateUtils.formatDateTime(this, jDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                              title += ", " + formattedDate;
                           }
                        }
                     } else if (hasDate) {
                        Date jDate = DateParser.parse(date);

                        if (jDate != null) {
                           title += DateUtils.formatDateTime(this, jDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                     }

                     title += ")";
                  }

                  title += " ";
                  itemText = title + audioItem.uri;
               }

               text = itemText;
            }

            // The listening_to string wraps the built text before it goes to a plain-text
            // ACTION_SEND.
            String trackText = getString(R.string.listening_to, text);
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackText);
            startActivity(intent);
            break;
         default:
            return super.onOptionsItemSelected(item);
      }

      return true;
   }

   /**
    * A background of -1 means no swatch color, and the controls and header keep their background;
    * the text color is applied in every case.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
      if (backgroundColor != -1) {
         toolbarColor = backgroundColor;
         LinearLayout podcastControls = (LinearLayout) findViewById(R.id.music_controls);

         if (podcastControls != null) {
            podcastControls.setBackgroundColor(toolbarColor);
         }

         LinearLayout podcastHeader = (LinearLayout) findViewById(R.id.episode_header);

         if (podcastHeader != null) {
            podcastHeader.setBackgroundColor(toolbarColor);
         }
      }

      applyToolbarColor(textColor);
   }

   /**
    * With -1 the color comes from the toolbar theme's text color, adjusted for icons; otherwise
    * the given color is used. If the theme cannot be resolved the previous toolbarTextColor stays.
    * The result tints the play and pause icons and colors the time, status, track and date texts.
    */
   private void applyToolbarColor(int textColor) {
      if (textColor == -1) {
         int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

         if (toolbarTheme != 0) {
            int themeHeaderTextColor = ThemeUtils.getThemeTextColor(this, toolbarTheme);
            int bestTextColor = ThemeUtils.toIconColor(themeHeaderTextColor);
            textColor = bestTextColor;
            toolbarTextColor = bestTextColor;
         }
      } else {
         toolbarTextColor = textColor;
      }

      ImageView playImage = (ImageView) findViewById(R.id.play);

      if (playImage != null) {
         playImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseImage = (ImageView) findViewById(R.id.pause);

      if (pauseImage != null) {
         pauseImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
      }

      TextView currentTimeText = (TextView) findViewById(R.id.time_current);

      if (currentTimeText != null) {
         currentTimeText.setTextColor(toolbarTextColor);
      }

      TextView statusText = (TextView) findViewById(R.id.status_text);

      if (statusText != null) {
         statusText.setTextColor(toolbarTextColor);
      }

      TextView totalTimeText = (TextView) findViewById(R.id.time_total);

      if (totalTimeText != null) {
         totalTimeText.setTextColor(toolbarTextColor);
      }

      TextView trackText = (TextView) findViewById(R.id.track_text);

      if (trackText != null) {
         trackText.setTextColor(toolbarTextColor);
      }

      TextView dateText = (TextView) findViewById(R.id.date_text);

      if (dateText != null) {
         dateText.setTextColor(toolbarTextColor);
      }
   }

   /**
    * A repeated launch reuses this activity: the intent is stored for later getIntent calls, the
    * shared playlist is reloaded, and the requested track is shown.
    */
   @Override
   public void onNewIntent(Intent intent) {
      if (intent != null) {
         setIntent(intent);

         Playlist list = Podcast32775_PlaylistManager.getCurrentPlaylist();

         if (list != null) {
            playlist = list;
         }

         // -1 means no TRACK_INDEX extra, and the episode already shown stays.
         int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

         if (trackIndex != -1) {
            showTrack(trackIndex);
         }
      }
   }

   /**
    * The ids 11 to 19 match the entries that onCreateContextMenu adds; others go to the
    * superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      boolean result = true;

      switch (item.getItemId()) {
         // Download-and-play hands the cache service a PendingIntent that opens this episode
         // again, directly when bound and otherwise through a DOWNLOAD intent with AUTOPLAY true.
         case 11: { // download and play
            if (playlist != null) {
               AudioItem itemData = playlist.getItem(currentTrackIndex);

               if (itemData != null) {
                  // A fresh request code keeps this PendingIntent distinct, so Android does not
                  // reuse an earlier one for another episode.
                  final int requestCode = IdGenerator.nextId();
                  String itemName = itemData.title;

                  PendingIntent pendingIntent = Podcast32775.buildPendingIntent(this, playlist, currentTrackIndex, itemName, requestCode);

                  if (audioCacheService != null) {
                     audioCacheService.enqueueDownload(getCurrentUri(), false, true, pendingIntent);
                  } else {
                     Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
                     intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", true);
                     intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY_INTENT", pendingIntent);

                     startService(intent);
                  }

                  getActivityTitleForAnalytics();
               }
            }
            break;
         }
         case 12: { // download
            if (audioCacheService != null) {
               audioCacheService.downloadFile(getCurrentUri(), false);
            } else {
               Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
               intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", false);

               startService(intent);
            }
            break;
         }
         case 13: { // cancel download
            if (audioCacheService != null) {
               audioCacheService.cancelDownload(getCurrentUri());
            }
            break;
         }
         // Stream forces the STREAM path of startPlayback whatever the preferred mode is.
         case 14: { // stream
            startPlayback(PlayerType.STREAM);
            getActivityTitleForAnalytics();
            break;
         }
         case 15: { // play
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
            break;
         }
         // Pause is forwarded only when the player holds this track.
         case 16: { // pause
            if (isPlayingThisTrack()) {
               pausePlayback();
            }
            break;
         }
         case 17: { // stop
            if (isPlaylistActive()) {
               Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
               startService(intent);
            }
            break;
         }
         // Same rewind steps as the options menu: player, saved cache position, then slider.
         case 18: { // rewind
            if (isPlayingThisTrack()) {
               audioService.seekTo(0);

               if ((audioCacheService != null) && (playlist != null)) {
                  AudioItem audioItem = playlist.getItem(currentTrackIndex);

                  if (audioItem != null) {
                     audioCacheService.setItemIndex(audioItem.uri, 0);
                  }
               }

               if ((getSeekBar() != null) && isPlayingThisTrack()) {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
            }
            break;
         }
         case 19: { // delete
            if (audioCacheService != null) {
               audioCacheService.deleteItem(getCurrentUri());
            } else {
               Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());

               startService(intent);
            }
            break;
         }
         default: {
            result = super.onContextItemSelected(item);
         }
      }

      return result;
   }

   /**
    * Builds the long-press menu for the play, pause and buttons views. Nothing is added unless the
    * cache service is bound and a playlist is loaded. A remote uncached item gets download,
    * cancel, stream, pause and stop entries as its state allows; any other item gets play, pause
    * and stop. Rewind is added when the slider is past zero and delete when the file is cached.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);

      if (menu == null) {
         return;
      }

      menu.setHeaderTitle(R.string.audio_context_menu_title);

      if (audioCacheService != null && playlist != null) {
         AudioItem itemData = playlist.getItem(currentTrackIndex);

         // Menu items for a remote item that is not currently cached
         if ((itemData != null) && itemData.isRemote() && !audioCacheService.isCached(getCurrentUri())) {
            if (downloadsEnabled && isDownloadable(getCurrentUri())) {
               addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
               addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentUri())) {
               addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // Streaming is offered only when the item is not already streaming, downloading,
            // downloaded, playing or paused.
            boolean itemIsStreamable = false;

            if (audioCacheService != null) {
               CacheState status = audioCacheService.getItemStatus(getCurrentUri());

               itemIsStreamable = ((status != CacheState.STREAMING) &&
                     (status != CacheState.DOWNLOADING) &&
                     (status != CacheState.DOWNLOADED) &&
                     (status != CacheState.PLAYING) &&
                     (status != CacheState.PAUSED));
            }

            if (itemIsStreamable) {
               addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
            }

            // Pause and stop require the player to be on this track; stop also covers a paused
            // player.
            if (isPlayingThisTrack() && audioService.isPlaying()) {
               addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
               addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }
         } else {
            // Item is local, non-remote or already cached, so play controls are offered instead of
            // download ones.
            boolean playerIsNull = (audioService == null);

            // With no player, isPlayingThisTrack is false, so this branch always adds "play".
            if (playerIsNull) {
               boolean currentTrackPlaying = isPlayingThisTrack() && audioService.isPlaying();

               if (!currentTrackPlaying) {
                  addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
               }
            } else {
               boolean currentTrackPlaying = isPlayingThisTrack() && audioService.isPlaying();

               if (!currentTrackPlaying) {
                  addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
               }

               if (currentTrackPlaying) {
                  addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
               }

               boolean currentPlaylistPlaying = isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused());

               if (currentPlaylistPlaying) {
                  addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
               }
            }
         }

         // Rewind makes sense only once the slider has moved past the start.
         if ((seekBar != null) && (seekBar.getProgress() > 0)) {
            addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
         }

         if (audioCacheService.isCached(getCurrentUri())) {
            addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
         }
      }
   }

   /**
    * Calls finish before the default back handling.
    */
   @Override
   public void onBackPressed() {
      finish();

      super.onBackPressed();
   }

   /**
    * Lazily looks up the current-time label; it may be missing from the layout.
    */
   private void setCurrentTime(String time) {
      if (currentTimeText == null) {
         currentTimeText = (TextView) findViewById(R.id.time_current);
      }

      if (currentTimeText != null) {
         currentTimeText.setText(time);
      }
   }

   private void setTotalTime(String time) {
      if (totalTimeText == null) {
         totalTimeText = (TextView) findViewById(R.id.time_total);
      }

      if (totalTimeText != null) {
         totalTimeText.setText(time);
      }
   }

   /**
    * Each run flips the label between visible and invisible; BlinkController decides when the runs
    * happen.
    */
   private Runnable blinkTask = new Runnable() {
      @Override
      public void run() {
         if (currentTimeText != null) {
            currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   }; // blinkTask

   /**
    * Built at field initialization, so blinkTask must be declared above it to be non-null when
    * passed in.
    */
   private BlinkController blinkTimer = new BlinkController(blinkTask);

   /**
    * Shows the item at currentIndex. An index with no item leaves everything, including
    * currentTrackIndex, unchanged. It fills title, "x of y", relative date, description and cache
    * status, restores the saved position and total time, and then refreshes menus and playback
    * state. Later calls to currentTrackIndex-based helpers depend on the assignment made here.
    */
   private void showTrack(int currentIndex) {
      if (playlist != null) {
         AudioItem item = playlist.getItem(currentIndex);

         if (item != null) {
            currentTrackIndex = currentIndex;

            String title = item.title;
            String description = item.description;
            String date = "";

            // An empty or missing date hides the date view; a date that cannot be parsed is shown
            // as given.
            if ((item.date != null) && (item.date.length() > 0)) {
               Date jDate = DateParser.parse(item.date);
               Date now = new Date();

               if (jDate != null) {
                  // Relative text such as "5 min. ago" with one-minute resolution (60 * 1000 ms),
                  // measured against the current time.
                  date = DateUtils.getRelativeTimeSpanString(jDate.getTime(), now.getTime(), 60 * 1000, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
               } else {
                  date = item.date;
               }
            }


            TextView titleText = (TextView) findViewById(R.id.title_text);

            if (titleText != null) {
               titleText.setText(title);
            }

            TextView trackText = (TextView) findViewById(R.id.track_text);

            if ((currentTrackIndex != -1) && (playlist != null)) {
               // Displayed numbers are one-based: index 0 in a list of 12 reads "1 of 12".
               int trackIndex = currentTrackIndex + 1;
               String trackStatus = getString(R.string.x_of_y, trackIndex, playlist.size());

               if (trackText != null) {
                  trackText.setText(trackStatus);
                  trackText.setVisibility(View.VISIBLE);
               }
            } else {
               if (trackText != null) {
                  trackText.setVisibility(View.GONE);
               }
            }

            TextView dateText = (TextView) findViewById(R.id.date_text);

            if ((date == null) || (date.length() <= 0)) {
               if (dateText != null) {
                  dateText.setVisibility(View.GONE);
               }
            } else {
               if (dateText != null) {
                  dateText.setText(date);
                  dateText.setVisibility(View.VISIBLE);
               }
            }

            TextView descriptionText = (TextView) findViewById(R.id.description_text);

            if (descriptionText != null) {
               // A null description shows the no_description text; an empty one is shown as is.
               String descriptionTextString = (description == null) ? getString(R.string.no_description) : description;
               descriptionText.setText(descriptionTextString);
            }

            TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
            View artistLine = findViewById(R.id.artist_line);
            TextView artistText = (TextView) findViewById(R.id.artist_text);
            String artist = "";

            if (artist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if (artistText != null) {
                  artistText.setText(artist);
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

            updateCacheStatus(item.uri);

            CacheState status = getCacheStatus(item.uri);

            // Any progress bar left from a download is hidden unless this episode is itself
            // downloading.
            if (status != CacheState.DOWNLOADING) {
               hideDownloadProgress();
            }

            // The saved cache position is applied before the duration sets the seek bar's max.
            restoreCacheProgress(item.uri);

            // The feed duration is in seconds while the seek bar counts milliseconds: 300 s gives
            // a max of 300000. setupSeekBar replaces it with the player's duration once the player
            // is prepared on this track.
            if (item.duration > 0) {
               setTotalTime(TimeFormatter.formatSeconds(item.duration));

               if (getSeekBar() != null) {
                  seekBar.setMax(item.duration * 1000);
               }
            }

            // The track has changed, so the go-to item, the download items and the play or pause
            // display are all brought up to date.
            updateGotoItem();
            updateDownloadMenu();
            syncPlaybackState();

            getActivityTitleForAnalytics();
            new StringBuilder("Podcast (").append(AppInfo.getActivityName(this, resourceId)).append(")");
         }
      }
   }

   /**
    * Shows "go to current track" when the player holds this playlist but its current index differs
    * from the shown track; the menu is invalidated only when visibility actually changes.
    */
   private void updateGotoItem() {
      if (gotoCurrentTrackItem != null) {
         boolean oldVisible = gotoCurrentTrackItem.isVisible();
         boolean newVisible = (audioService != null) &&
               (currentTrackIndex != -1) && isPlaylistActive() &&
               !isCurrentTrack();

         if (oldVisible != newVisible) {
            gotoCurrentTrackItem.setVisible(newVisible);

            supportInvalidateOptionsMenu();
         }
      }
   }

   /**
    * Applies the same visibility rules as onPrepareOptionsMenu, except that cancel shows only
    * while the file is DOWNLOADING. Each item is compared with its current visibility, and the
    * menu is invalidated once and only if something changed.
    */
   private void updateDownloadMenu() {
      boolean refreshNeeded = false;

      if ((audioCacheService != null) && (playlist != null)) {
         String filename = getCurrentUri();
         AudioItem item = playlist.getItem(currentTrackIndex);
         // Only remote items can be downloaded or deleted; local files and assets never show these
         // items.
         boolean isDownloadableType = (item != null) && item.isRemote();
         boolean isDownloaded = audioCacheService.isCached(filename);
         boolean isDownloadable = isDownloadableType && !isDownloaded;

         if (downloadItem != null) {
            boolean oldVisible = downloadItem.isVisible();
            boolean newVisible = isDownloadable && isDownloadable(filename);

            if (oldVisible != newVisible) {
               downloadItem.setVisible(newVisible);
               refreshNeeded = true;
            }
         }

         if (cancelDownloadItem != null) {
            boolean oldVisible = cancelDownloadItem.isVisible();
            boolean newVisible = isDownloadable && isDownloading(filename);

            if (oldVisible != newVisible) {
               cancelDownloadItem.setVisible(newVisible);
               refreshNeeded = true;
            }
         }

         if (deleteItem != null) {
            boolean oldVisible = deleteItem.isVisible();
            boolean newVisible = isDownloadableType && audioCacheService.isCached(getCurrentUri());

            if (oldVisible != newVisible) {
               deleteItem.setVisible(newVisible);
               refreshNeeded = true;
            }
         }
      } else {
         // Without the cache service or a playlist, any visible download item is hidden.
         if (downloadItem != null && downloadItem.isVisible()) {
            downloadItem.setVisible(false);
            refreshNeeded = true;
         }

         if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
            cancelDownloadItem.setVisible(false);
            refreshNeeded = true;
         }

         if (deleteItem != null && deleteItem.isVisible()) {
            deleteItem.setVisible(false);
            refreshNeeded = true;
         }
      }

      if (refreshNeeded) {
         supportInvalidateOptionsMenu();
      }
   }

   /**
    * Brings buttons, blinking, seek bar and status into line with the player's current state; it
    * does nothing when the player is unbound. Preparing may show "buffering" and otherwise returns
    * early, as in the STATE_CHANGED handler.
    */
   private void syncPlaybackState() {
      if (audioService != null) {
         updateControlButtons(audioService.isPlaying());

         // Same mapping as the STATE_CHANGED branch of AudioServiceReceiver, but taken from the
         // service's state at call time.
         PlaybackState state = audioService.getState();
         CacheState status;

         if (state == PlaybackState.Playing) {
            setupSeekBar();
            stopBlinking();
            status = resolveCacheStatus(getCurrentUri(), CacheState.PLAYING);
         } else if (state == PlaybackState.Paused) {
            startBlinking();
            status = CacheState.PAUSED;
         } else if (state == PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinking();
            status = resolveCacheStatus(getCurrentUri(), CacheState.STOPPED);
         } else {
            if (state == PlaybackState.Preparing) {
               stopBlinking();

               if (playlist != null) {
                  AudioItem item = playlist.getItem(currentTrackIndex);

                  if (item != null) {
                     if (item.isRemote()) {
                        if ((audioCacheService == null) || (!audioCacheService.isCached(item.uri))) {
                           showStatusMessage(getString(R.string.buffering));
                        }
                     }
                  }
               }
            }

            return;
         }

         showCacheStatus(status);
      }
   }

   /**
    * Looks the seek bar up if needed, sets it to zero and shows 0:00.
    */
   private void resetSeekBar() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }

      if (seekBar != null) {
         seekBar.setProgress(0);
      }

      setCurrentTime("0:00");
   }

   /**
    * Sends PAUSE only when the player holds this playlist and this track, so pausing from this
    * screen cannot stop another episode.
    */
   private void pausePlayback() {
      boolean currentItem = audioService != null && playlist != null &&
            (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  (audioService.currentTrackIndex == currentTrackIndex));

      if (!currentItem) {
         return;
      }

      // The cache state is set to PAUSED before the intent goes out, so status refreshes made
      // before the player's broadcast already read paused.
      if (audioCacheService != null) {
         audioCacheService.setItemStatus(getCurrentUri(), CacheState.PAUSED);
      }

      Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
      startService(intent);
   }
}
