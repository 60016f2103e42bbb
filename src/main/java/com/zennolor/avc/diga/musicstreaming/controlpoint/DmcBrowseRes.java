/*
 * Holds one Browse reply: result string, returned and total match counts, update ID and thumbnail
 * URL. It has no setters in Java, so a fresh instance reports null and zero until its fields are
 * filled from outside Java code.
 */
package com.zennolor.avc.diga.musicstreaming.controlpoint;

public class DmcBrowseRes {

    private String mResult = null;

    /** number returned in response */
    private int mNumberReturned = 0;

    /** total number */
    private int mTotalMatches = 0;

    /** update id */
    private int mUpdateID = 0;

    /** thumbnail url */
    private String mThumbnailUrl = null;

    public String getResult() { return mResult; }
    public int getNumberReturned() { return mNumberReturned; }
    public int getTotalMatches() { return mTotalMatches; }
    public int getUpdateID() { return mUpdateID; }
    public String getThumbnailUrl() { return mThumbnailUrl; }

}
