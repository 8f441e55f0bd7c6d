/*
 * Stateless helpers; time texts always use Locale.US digits, while size texts come from the
 * platform's short file size formatter.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times and download sizes, and the int scale the progress bars count bytes in.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on; negative times count as 0. */
    public static String formatTime(int ms) {
        // Milliseconds are truncated: 3,725,999 ms is 3725 s, that is 1 h, 2 min and 5 s, printed
        // "1:02:05"; 65,000 ms prints "1:05", with minutes unpadded.
        int totalSeconds = Math.max(ms, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /** A duration given in seconds, in the form of formatTime. */
    public static String formatSeconds(int seconds) {
        // The product is int arithmetic and wraps for inputs above 2,147,483 seconds.
        return formatTime(seconds * 1000);
    }

    /** Fills fmt with the sizes done and total, such as "1.2 MB" and "3.4 MB". */
    public static String formatByteProgress(Context context, long done, long total, String fmt) {
        // fmt must take two string arguments, done then total.
        return String.format(fmt, Formatter.formatShortFileSize(context, done),
                Formatter.formatShortFileSize(context, total));
    }

    /** Fills fmt with the size done, when the total is unknown. */
    public static String formatBytes(Context context, long done, String fmt) {
        return String.format(fmt, Formatter.formatShortFileSize(context, done));
    }

    /** Bytes in kilobytes, for a progress bar's max and progress alike. */
    public static int toProgressUnits(long bytes) {
        // Truncates to whole KiB, so 70,000 bytes give 68; using one unit for max and progress
        // keeps their ratio.
        return (int) (bytes / 1024);
    }
}
