/*
 * Holds the reply passed to actionGetMediaInfo: track count, duration, and current and next URI
 * with their metadata. It has only getters, so every field stays 0 or null unless set from outside
 * Java code.
 */
package com.zennolor.avc.diga.musicstreaming.controlpoint;

public class DmcMediaInfoRes {
    private int mTrackNum;
    private String mDuration;
    private String mCurrentUri;
    private String mCurrentUriMetaData;
    private String mNextUri;
	private String mNextUriMetaData;
	
	public int getTrackNum(){return mTrackNum;}
    public String getDuration(){return mDuration;}
    public String getCurrentUri(){return mCurrentUri;}
    public String getCurrentUriMetaData(){return mCurrentUriMetaData;}
    public String getNextUri(){return mNextUri;}
    public String getNextUriMetaData(){return mNextUriMetaData;}
}
