/*
 * Setters store each value exactly as given, with no checks, so a null string or a negative
 * duration reaches the native reader unchanged.
 */
package com.zennolor.avc.diga.musicstreaming.controlpoint;

/**
 * Details of a local file passed to addContentDMS. Java only writes it; the native side reads
 * the fields. The duration is in seconds. Strings stay null and the duration 0 until set.
 */
public class DmsContentDetail {

    private String mTitle = null;
    private String mArtist = null;
    private String mAlbum = null;
    private long mDuration = 0;

    public void setTitle(String str) { mTitle = str; }
    public void setArtist(String str) { mArtist = str; }
    public void setAlbum(String str) { mAlbum = str; }
    public void setDuratin(long duration) { mDuration = duration; }
}
