/*
 * Holds the reply passed to actionGetPositionInfo: track number, duration, metadata and URI, plus
 * relative and absolute time and count as strings. Only getters exist, so a fresh instance reports
 * 0 and null values.
 */
package com.zennolor.avc.diga.musicstreaming.controlpoint;

public class DmcPositionInfoRes {
	
    private int Track ;
    private String TrackDuration ;
    private String TrackMetaData ;
    private String TrackURI ;
    private String RelTime ;
    private String AbsTime ;
    private String RelCount ;
    private String AbsCount ;
    
    public int getTrack() {
		return Track;
	}
	public String getTrackDuration() {
		return TrackDuration;
	}
	public String getTrackMetaData() {
		return TrackMetaData;
	}
	public String getTrackURI() {
		return TrackURI;
	}
	public String getRelTime() {
		return RelTime;
	}
	public String getAbsTime() {
		return AbsTime;
	}
	public String getRelCount() {
		return RelCount;
	}
	public String getAbsCount() {
		return AbsCount;
	}
}
