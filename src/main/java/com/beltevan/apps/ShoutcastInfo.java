package com.beltevan.apps;

/**
 * A stream server's figures from its status page.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while the stream has a source, 0 while it is down. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** kbit/s */
    public final int bitrate;
    private final String songTitle;

    public ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                         int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * No stream data. Always the same instance, so it can be told apart by reference.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }
}
