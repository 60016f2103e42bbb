/*
 * Holds the transport state, status and speed reported for actionGetTransportInfo. Unlike the
 * other Dmc result classes it has setters, so it can be filled through them, and each value stays
 * null until its setter runs.
 */
package com.zennolor.avc.diga.musicstreaming.controlpoint;

public class DmcTransportInfoRes {

    private String mCurrentTransportState = null;
    private String mCurrentTransportStatus = null;
    private String mCurrentSpeed = null;

    public void setCurrentTransportState(String str) { mCurrentTransportState = str; }
    public void setCurrentTransportStatus(String str) { mCurrentTransportStatus = str; }
    public void setCurrentSpeed(String str) { mCurrentSpeed = str; }

    public String getCurrentTransportState() { return mCurrentTransportState; }
    public String getCurrentTransportStatus() { return mCurrentTransportStatus; }
    public String getCurrentSpeed() { return mCurrentSpeed; }
}
