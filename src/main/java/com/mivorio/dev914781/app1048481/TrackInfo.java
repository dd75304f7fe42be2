package com.mivorio.dev914781.app1048481;

/** Tags of a file as the $17-style track-info helpers take them. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
