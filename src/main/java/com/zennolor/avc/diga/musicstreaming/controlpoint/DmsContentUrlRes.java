/*
 * Mutable holder pairing a content URL with its protocol info string; both start null and change
 * only through their setters.
 */
package com.zennolor.avc.diga.musicstreaming.controlpoint;

public class DmsContentUrlRes {

	private String contentUrl = null;

	private String protocolInfo = null;

	public void setContentUrl(String str) {
		contentUrl = str;
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public void setProtocolInfo(String str) {
		protocolInfo = str;
	}

	public String getProtocolInfo() {
		return protocolInfo;
	}
}
