package com.zennolor.avc.diga.musicstreaming.util;

/*
* Music Streaming
* configure parameter file
*/

public class Configure {

	/**
	 * true : for developer<br />
	 * false : for user
	 */
	public static final boolean DEVELOPER_MODE = false;

}
