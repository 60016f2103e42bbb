/*
 * Holds one resource of a browse item, its duration text, protocol info and URL, set once by the
 * constructor and read through getters.
 */
package com.zennolor.avc.diga.musicstreaming;

import java.io.Serializable;

public class BrowseResData implements Serializable {

	private String duration;
	private String protocolInfo;
	private String url;
	
	public BrowseResData(final String duration, final String protocolInfo, final String url) {
		this.duration = duration;
		this.protocolInfo = protocolInfo;
		this.url = url;
	}
	
	public String getDuration() {
		return duration;
	}
	
	public String getProtocolInfo() {
		return protocolInfo;
	}
	
	public String getUrl() {
		return url;
	}
}
