/*
 * Each setter replaces its field and each getter returns it as stored; nothing here parses or
 * checks the strings.
 */
package com.zennolor.avc.diga.musicstreaming.controlpoint;

/**
 * Mutable holder for the ConnectionManager GetProtocolInfo result; both strings stay null until
 * a setter is called. Sink is a comma-separated list of protocolInfo entries.
 */
public class DmcProtocolInfoRes {

    private String mSource = null;
    private String mSink = null;

    public void setSource(String str) { mSource = str; }
    public void setSink(String str) { mSink = str; }

    public String getSource() { return mSource; }
    public String getSink() { return mSink; }
}
