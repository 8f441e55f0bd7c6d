/*
 * Runs every download request through one single-thread executor, so downloads happen strictly in
 * arrival order while onStartCommand returns at once. State shared by the main thread and the
 * worker links them: cancelTimes and destroyed decide when a download stops, pending and
 * lastStartId decide when the service stops itself. download() checks its inputs, cancellation and
 * an existing file before any network work, then streams to "<TO_PATH>.part" and renames it on
 * success. Each request ends with exactly one of CANCELLED, ERROR or DOWNLOADED, possibly after
 * DOWNLOADING and PROGRESS.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after the other on a worker thread, and
 * tells about it in local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that
 * carry all extras of the request. A CANCEL request stops the downloads of its FROM_URI that were
 * asked for up to its TIMESTAMP. The file is written under a temporary name and takes its own
 * name only when complete.
 */
public class FileDownloader extends Service {

    private static final String PREFIX = "ae.mivotro.AnasheedMishariAlafasyMp3.";
    public static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = PREFIX + "FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = PREFIX + "FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = PREFIX + "FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = PREFIX + "FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = PREFIX + "FileDownloader.broadcast.ERROR";
    public static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Latest cancel time per FROM_URI, written on the main thread and read by the worker, hence
     * the concurrent map. Entries stay after use, so each later request for the same uri is judged
     * by its own timestamp against them.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Requests queued or running; it is incremented before submitting, so a cancel arriving
     * meanwhile does not stop the service under them.
     */
    private final AtomicInteger pending = new AtomicInteger();
    private volatile int lastStartId;
    private volatile boolean destroyed;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null) {
                // A cancel without its own timestamp counts as now, reaching every request of that
                // uri made before it.
                cancelTimes.put(fromUri, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP,
                        System.currentTimeMillis()));
            }
            if (pending.get() == 0) {
                stopSelf(startId);
            }
        } else {
            pending.incrementAndGet();
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    if (pending.decrementAndGet() == 0) {
                        // stopSelf(int) stops only if the id is the newest start, so a command
                        // arriving after lastStartId was read keeps the service alive; the latest
                        // id is used because the task's own start may be long past.
                        stopSelf(lastStartId);
                    }
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Set first so any running or queued download finds itself cancelled at its next check;
        // shutdown() still lets queued tasks run, and they end with CANCELLED.
        destroyed = true;
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean isCancelled(String fromUri, long requestTime) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A cancel at 1500 stops requests timed 1000 or 1500 but not one timed 2000; a request
        // without EXTRA_TIMESTAMP counts as 0 and is stopped by any cancel of its uri.
        return destroyed || (cancelTime != null && cancelTime >= requestTime);
    }

    private void broadcast(String action, Intent request, String errorMessage) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all request extras lets receivers tell downloads apart by FROM_URI, TO_PATH or
        // their own extras.
        broadcast.putExtras(request);
        if (errorMessage != null) {
            broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        long requestTime = request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0L);
        if (fromUri == null || toPath == null) {
            broadcast(BROADCAST_ERROR, request, getString(R.string.download_error_no_source));
            return;
        }
        File target = new File(toPath);
        if (isCancelled(fromUri, requestTime)) {
            broadcast(BROADCAST_CANCELLED, request, null);
            return;
        }
        // An existing file counts as done, with no request made, unless EXTRA_OVERWRITE is set.
        if (target.exists()
                && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            broadcast(BROADCAST_DOWNLOADED, request, null);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, request, null);
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        String errorMessage = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String mimeType = connection.getContentType();
            // Only the lowercased media type is compared: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg".
            mimeType = mimeType == null ? ""
                    : mimeType.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> badTypes =
                    request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Any 2xx passes, 206 included; 404 gives 4 and an HTTP error message.
            if (code / 100 != 2) {
                errorMessage = getString(R.string.download_error_http, code,
                        connection.getResponseMessage());
            } else if (badTypes != null && badTypes.contains(mimeType)) {
                errorMessage = getString(R.string.download_error_mime_type, mimeType);
            } else {
                // An unknown length (-1) becomes 0, which leaves only the 64 KB step in force.
                long total = Math.max(0, connection.getContentLength());
                File parent = part.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    long reported = 0;
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        // Checked after each read, so the chunk just read is dropped and at most
                        // one more read happens after a cancel.
                        if (isCancelled(fromUri, requestTime)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                        done += count;
                        // Progress is told at most about every 64 KB or 1% of the file.
                        if (done - reported >= Math.max(65536, total / 100) || done == count) {
                            reportProgress(request, done, total);
                            reported = done;
                        }
                    }
                    // Sends the final byte count when the last chunks fell below the step, so
                    // receivers end on the full count.
                    if (!cancelled && reported != done) {
                        reportProgress(request, done, total);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (!cancelled) {
                    if (target.exists()) {
                        target.delete();
                    }
                    if (!part.renameTo(target)) {
                        errorMessage = getString(R.string.download_error_write, toPath);
                    }
                }
            }
        } catch (IOException | RuntimeException ex) {
            // Falls back to the exception's own text when it has no message, so ERROR always
            // carries one.
            errorMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // On success the part was renamed away; otherwise it is removed so no partial file is left
        // under that name.
        if (cancelled || errorMessage != null) {
            part.delete();
        }
        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, request, null);
        } else if (errorMessage != null) {
            broadcast(BROADCAST_ERROR, request, errorMessage);
        } else {
            broadcast(BROADCAST_DOWNLOADED, request, null);
        }
    }

    private void reportProgress(Intent request, long done, long total) {
        Intent broadcast = new Intent(BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, done);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(broadcast);
    }
}
