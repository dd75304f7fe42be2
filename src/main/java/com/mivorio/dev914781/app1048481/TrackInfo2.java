package com.mivorio.dev914781.app1048481;

/** A live stream's status as its server reports it; empty() is the shared "no data" instance. */
public class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    /** 0 = offline, else online. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    TrackInfo2(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners,
               int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The current song, "" when none. */
    public String getSongTitle() {
        return songTitle;
    }
}
