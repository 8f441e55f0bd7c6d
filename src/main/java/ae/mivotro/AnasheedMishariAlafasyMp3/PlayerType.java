/*
 * Declaration order gives STREAM ordinal 0 and DOWNLOAD ordinal 1.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

/**
 * How a track is played: streamed from its source, or downloaded into the cache first.
 * Stored by name under the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
