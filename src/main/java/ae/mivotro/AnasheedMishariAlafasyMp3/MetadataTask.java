/*
 * Runs one request per task: doInBackground fetches the stats page, parse() turns it into a
 * ListenerStats or null, and errorCode records why null was returned. uri and errorCode are set on
 * the worker thread and read in onPostExecute on the UI thread. Only the first uri passed to
 * execute is used.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the listener stats of a live stream from its server's stats page ("/7.html" on the
 * stream's host: "current,status,peak,max,unique,bitrate,title" inside the page's body).
 * The listener hears on the UI thread: onTrackResult with the stats, or, when they cannot be had,
 * onError with the stream uri and a code and then onTrackResult with ListenerStats.empty().
 * Codes: -1 the page is no stats page and -3 the server refused it (both lasting, so the screens
 * skip that stream later), -2 the server could not be reached (may pass).
 */
public class MetadataTask extends AudioLoadTask<String> {

    public interface TrackListener {
        void onTrackResult(ListenerStats stats);

        void onError(String uri, int code);
    }

    private static final int TIMEOUT = 15000;

    private final TrackListener listener;
    /**
     * Kept from doInBackground so onPostExecute can pass it to onError.
     */
    private String uri;
    private int errorCode;

    public MetadataTask(TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // The server answers only browsers with the page; players get the audio.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 counts as refused.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -3;
                return null;
            }
            ListenerStats stats = parse(read(connection.getInputStream()));
            if (stats == null) {
                errorCode = -1;
            }
            return stats;
        } catch (IOException e) {
            // A malformed uri, a timeout and an unreachable host all arrive here, since each is an
            // IOException.
            errorCode = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object stats) {
        // onError runs before onTrackResult, so a listener can note the failing stream before it
        // handles the empty stats.
        if (stats == null) {
            listener.onError(uri, errorCode);
            stats = ListenerStats.empty();
        }
        listener.onTrackResult((ListenerStats) stats);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Stops once about 64 KB have been collected, which bounds memory for a page that is
            // not a stats page.
            while ((n = in.read(buffer)) > 0 && out.size() < 65536) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static ListenerStats parse(String page) {
        // Tags are stripped, then the text is split into at most seven fields so commas in the
        // title stay: "<body>12,1,30,100,25,128,Song, Part 2</body>" gives 12 current, status 1,
        // peak 30, max 100, 25 unique, 128 kbit/s and the title "Song, Part 2".
        String[] values = page.replaceAll("(?s)<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the page is not a stats page, which the caller reports as
        // -1.
        if (values.length < 7) {
            return null;
        }
        try {
            ListenerStats stats = new ListenerStats();
            stats.currentListeners = Integer.parseInt(values[0].trim());
            stats.status = Integer.parseInt(values[1].trim());
            stats.peakListeners = Integer.parseInt(values[2].trim());
            stats.maxListeners = Integer.parseInt(values[3].trim());
            stats.uniqueListeners = Integer.parseInt(values[4].trim());
            stats.bitrate = Integer.parseInt(values[5].trim());
            stats.streamTitle = values[6].trim();
            return stats;
        } catch (NumberFormatException e) {
            // A number field that does not parse also leads to -1.
            return null;
        }
    }
}
