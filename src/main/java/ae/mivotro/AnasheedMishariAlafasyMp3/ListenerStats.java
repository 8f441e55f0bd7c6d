/*
 * Plain holder of the numbers one stats read yields; MetadataTask fills a new instance per
 * successful read and hands out the shared empty one otherwise.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

/**
 * The listener figures of a live stream, as its server's stats page gives them. The instance
 * returned by empty() stands for "no stats" and is recognised by identity.
 */
public class ListenerStats {

    /**
     * Every empty() call returns this one object, so writing its fields would change "no stats"
     * for every caller.
     */
    private static final ListenerStats EMPTY = new ListenerStats();

    /** 0 when the stream is offline, anything else when it is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** kbit/s. */
    public int bitrate;
    String streamTitle = "";

    public static ListenerStats empty() {
        return EMPTY;
    }

    /** The title the stream is playing now; "" when there is none. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
