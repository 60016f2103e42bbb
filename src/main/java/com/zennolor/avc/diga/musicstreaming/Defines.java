/*
 * Keeps process-wide static state and constants shared across the app: system type, play modes,
 * renderer volume, mute and transport status, the current track URI, the browsed content list with
 * the playing position and id, assorted flags, and codec lists. Most values go through static
 * getters and setters, though several fields are public and can be written directly. The track
 * URI, server uuid and playing id are read and written under their own lock objects; the playing
 * position and MAC address use the class monitor through synchronized static methods, and the
 * remaining flags use no locking.
 */
package com.zennolor.avc.diga.musicstreaming;

import java.util.ArrayList;

public class Defines {

	private static final String TAG = Defines.class.getSimpleName();
	private static final boolean DEBUG = false;

	public static final int SYSTEM_TYPE_NONE = 0;
	public static final int SYSTEM_TYPE_DMC = 1; // dmc control
	public static final int SYSTEM_TYPE_DMR = 2; // dmr render
	public static final int SYSTEM_TYPE_DMP = 3; // dmp play
	public static final int SYSTEM_TYPE_DMS = 4; // dms video/audio/photo
	/**
	 * Starts as SYSTEM_TYPE_NONE; setLastSystemType stores any int without checking it against the
	 * SYSTEM_TYPE values.
	 */
	private static int lastSystemType = SYSTEM_TYPE_NONE;

	// プレイモード
	public static final int PLAY_ONE_REPEAT = 0; // 順次再生（一曲リピート）
	public static final int PLAY_ALL = 1; // 順次再生（全部再生）
	public static final int PLAY_ALL_REPEAT = 2; // 順次再生（全曲リピート）
	public static final int PLAY_RANDAM = 3; // ランダム再生（全部再生）
	public static final int PLAY_RANDAM_REPEAT = 4; // ランダム再生（全曲リピート）
	public static final int PLAY_RANDAM_ONE = 5; // ランダム再生（一曲再生）
	/**
	 * Starts as PLAY_ALL; public, so it is read and written directly rather than through
	 * accessors.
	 */
	public static int lastPlayMode = PLAY_ALL;

	/**
	 * Public like renderarTransportStatus, so direct writes and setVolumeRender both change it.
	 */
	public static int volumeRender = 0;  // render volume
	private static int muteRender = 0;  // render mute
	public static int renderarTransportStatus = 0; // render transport status

	// レンダラーに設定したURIを保存する。
	private static String CurrentTrackURI = "";  // set render uri(streaming)
	/**
	 * Both getCurrentTrackURI and setCurrentTrackURI synchronize on this object.
	 */
	private static final Object lockCurrentTrackURI = new Object();

	// DMS
	public static ArrayList<BrowseData> dmsContentList = null; // dms content list
	/**
	 * -1 means no position; BrowseDmsAdapter uses any other value as an index into dmsContentList
	 * to find the playing item's id.
	 */
	private static int newPlayingPos = -1;
	/**
	 * Null means no playing id; BrowseSongAdapter compares it with each row's MediaStore _ID to
	 * pick the playing icon.
	 */
	private static String newPlayingId = null;
	private static final Object lockNewPlayingId = new Object();
	
	// 再生ステータス
	public static final int PLAY_NOT_ITEM = 0;
	/**
	 * PLAY_SUCC is 1, PLAY_NOT_ITEM is 0 and each error code is negative, from -1 down to -4.
	 */
	public static final int PLAY_SUCC = 1;
	public static final int PLAY_ERR = -1;
	public static final int PLAY_AVT_ERR = -2;
	public static final int PLAY_CODEC_ERR = -3;
	public static final int PLAY_NO_INFO = -4;

	private static boolean isDispTop = false; // DMS dispose top dir
	private static boolean isPlayHead = false; // DMS play head
	private static boolean isLastWake =  false; // last wake flag
	private static boolean isSongSelect = false; // last select flag
	private static boolean wifiEnable = false; // wifi

	public static final int SEARCH_TYPE_RENDERER = 0; // search devide type
	public static final int SEARCH_TYPE_SERVER = 1;

	/**
	 * Starts at -1 until setResNum is called.
	 */
	private static int resNum = -1; // type of music file start

	private static String selectServerUuid = ""; // dms uuid
	private static final Object lockSelectServerUuid = new Object();

	private static boolean isSubscribe = false; // browse isSubscribe
	/**
	 * When set on a tablet, BrowseDmsAdapter hides folder rows entirely.
	 */
	private static boolean isControlAct = false; // when self float(isTablet)

	private static String macAddr = null; // mac address

	private static boolean dialogDisable = false; // dms dialog disable

	// 自サービスで配下フォルダ判断に使う固定値
	public static final int SELF_FOLDER_ARTIST = 0; // folder is artist
	public static final int SELF_FOLDER_ALBUM = 1; // folder is album
	public static final int SELF_FOLDER_SONG = 2; // folder is song

	// プログレスダイアログ表示時間
	public static final int TIME_PROGRESS_DIALOG_DISPLAY = 60 * 1000;

	// Codecの優先順位順のコード一覧
	public static final String[] CodecPriority = { 
			  "audio/alac",  // Apple Lossless
			  "audio/x-alac", // Apple Lossless
			  "audio/flac", // FLAC
			  "audio/x-flac", // FLAC
			  "audio/L16;rate=44100;channels=2:DLNA.ORG_PN=LPCM", // LPCM 44.1kHz
			  "audio/L16;rate=48000;channels=2:DLNA.ORG_PN=LPCM", // LPCM 48kHz
			  "audio/L16;rate=44100;channels=1:DLNA.ORG_PN=LPCM", // LPCM 44.1kHz
			  "audio/L16;rate=48000;channels=1:DLNA.ORG_PN=LPCM", // LPCM 48kHz
			  "audio/L16", // L16
			  "audio/wav", // WAV
			  "audio/x-wav", // WAV
			  "audio/aac", // AAC
			  "audio/x-aac", // AAC
			  "audio/vnd.dlna.adts:DLNA.ORG_PN=AAC_ADTS_320", // AAC
			  "audio/3gpp:DLNA.ORG_PN=AAC_ISO_320", // AAC
			  "audio/mp4:DLNA.ORG_PN=AAC_ISO_320", // AAC
			  "audio/mp4", // MP4
			  "audio/x-ms-wma:DLNA.ORG_PN=WMAFULL", // WMA
			  "audio/x-ms-wma:DLNA.ORG_PN=WMABASE", // WMA
			  "audio/x-ms-wma", // WMA
			  "audio/mpeg" }; // MP3

	// codec states
	// 自サービスの対応codec検索
	public static final String[] SelfCodecPriority11 = { 
			  "audio/wav", // WAV
			  "audio/x-wav", // WAV
			  "audio/aac", // AAC
			  "audio/x-aac", // AAC
			  "audio/ogg",
			  "audio/3gpp:DLNA.ORG_PN=AAC_ISO_320", // AAC
			  "audio/mp4:DLNA.ORG_PN=AAC_ISO_320", // AAC
			  "audio/mp4", // MP4
			  "audio/m4a",
			  "audio/x-m4a",
			  "audio/mpeg", // MP3
			  "audio/mp3",
              "audio/midi"};
	
	/**
	 * Holds the same entries as SelfCodecPriority11 in the same order, with the two FLAC types
	 * placed first.
	 */
	public static final String[] SelfCodecPriority12 = { 
			  "audio/flac", // FLAC
			  "audio/x-flac", // FLAC
			  "audio/wav", // WAV
			  "audio/x-wav", // WAV
			  "audio/aac", // AAC
			  "audio/x-aac", // AAC
			  "audio/ogg",
			  "audio/3gpp:DLNA.ORG_PN=AAC_ISO_320", // AAC
			  "audio/mp4:DLNA.ORG_PN=AAC_ISO_320", // AAC
			  "audio/mp4", // MP4
			  "audio/m4a",
			  "audio/x-m4a",
			  "audio/mpeg", // MP3
	          "audio/mp3",
              "audio/midi"};

	// Transport Status
	public static final int STOPPED = 0;
	/**
	 * Transport states run 0 STOPPED, 1 paused, 2 PLAYING; renderarTransportStatus starts at 0,
	 * matching STOPPED.
	 */
	public static final int PAUSED_PALYBACK = 1;
	public static final int PLAYING = 2;

	public static final int DMC_FIRST_PLAY = 0;
	public static final int DMC_PREV = 1;
	public static final int DMC_PLAY_AGAIN = 2;
	public static final int DMC_FF = 3;
	public static final int DMC_CHANGE = 4;
	public static final int DMC_STOP = 5;

	// Felicaのボタンの状態
	private static boolean isFelicaButton = false;
	
	private static String smartAppMac;

	/**
	 * speakerModeAudo (0) and speakerModeManual (1) are plain static ints, not final constants.
	 */
	public static int speakerModeAudo = 0;

	public static int speakerModeManual = 1;

	public static void setLastSystemType(int lastSystemType) {
		Defines.lastSystemType = lastSystemType;
	}

	public static int getLastSystemType() {
		return lastSystemType;
	}

	public static void setVolumeRender(int volume) {
		volumeRender = volume;
	}

	public static int getVolumeRender() {
		return volumeRender;
	}

	public static void setMuteRender(int isMute) {
		muteRender = isMute;
	}

	public static int getMuteRender() {
		return muteRender;
	}

	public static void setRendererTransportStatus(final int transportStatus) {
		renderarTransportStatus = transportStatus;
	}

	public static int getRendererTransportStatus() {
		return Defines.renderarTransportStatus;
	}

	public static String getCurrentTrackURI() {
		synchronized (lockCurrentTrackURI) {
			return CurrentTrackURI;
		}
	}

	public static void setCurrentTrackURI(final String currentTrackURI) {
		synchronized (lockCurrentTrackURI) {
			CurrentTrackURI = currentTrackURI;
		}
	}

	/**
	 * Synchronized static methods lock Defines.class, so reads and writes of the position are
	 * serialized.
	 */
	public synchronized static void setNewPlayingPos(final int num) {
		newPlayingPos = num;
	}

	public synchronized static int getNewPlayingPos() {
		return newPlayingPos;
	}

	/**
	 * Both setter and getter take the class monitor first and then lockNewPlayingId, in that
	 * order.
	 */
	public synchronized static void setNewPlayingId(final String id) {
		synchronized (lockNewPlayingId) {

			newPlayingId = id;
		}
	}

	public synchronized static String getNewPlayingId() {
		synchronized (lockNewPlayingId) {
			return newPlayingId;
		}
	}

	/**
	 * isDispTop and the other boolean flags below start false and are plain statics without
	 * locking.
	 */
	public static void setBrowseDispTop(final boolean isTop) {
		isDispTop = isTop;
	}

	public static boolean getBrowseDispTop() {
		return isDispTop;
	}

	public static void setPlayHead(final boolean mPlayHead) {
		isPlayHead = mPlayHead;
	}

	public static boolean getPlayHead() {
		return isPlayHead;
	}

	public static void setLastWake(final boolean last) {
		isLastWake = last;
	}

	public static boolean getLastWake() {
		return isLastWake;
	}

	public static void setSongSelect(final boolean songSelect) {
		isSongSelect = songSelect;
	}

	public static boolean getSongSelect() {
		return isSongSelect;
	}

	public static void setWifiState(final boolean state) {
		wifiEnable = state;
	}

	public static boolean getWifiState() {
		return wifiEnable;
	}

	public static void setResNum(final int num) {
		resNum = num;
	}

	public static int getResNum() {
		return resNum;
	}

	/**
	 * The uuid is guarded by lockSelectServerUuid in both accessors.
	 */
	public static void setSelectServerUuid(final String uuid) {
		synchronized (lockSelectServerUuid) {

			selectServerUuid = uuid;
		}
	}

	public static String getSelectServerUuid() {
		synchronized (lockSelectServerUuid) {
			return selectServerUuid;
		}
	}

	public static void setSubscribeState(final boolean state) {
		isSubscribe = state;
	}

	public static boolean getSubscribeState() {
		return isSubscribe;
	}

	public static void setControlAct(final boolean flag) {
		isControlAct = flag;
	}

	public static boolean getControlAct() {
		return isControlAct;
	}

	/**
	 * A null argument is never stored, so after any call getMacAddr returns a non-null string;
	 * before the first call it returns null.
	 */
	public synchronized static void setMacAddr(final String mac) {
		if (mac == null) {
			macAddr = "00:00:00:00:00:00";
		} else {
			macAddr = mac;
		}
	}

	public synchronized static String getMacAddr() {
		return macAddr;
	}

	public static void setDialogDisable(final boolean flag) {
		dialogDisable = flag;
	}

	public static boolean getDialogDisable() {
		return dialogDisable;
	}

	public static void setUseFelicaButton(boolean isUses) {
		isFelicaButton = isUses;
		
	}

	public static boolean isUsedFelicaButton() {
		return isFelicaButton;
		
	}

	/**
	 * Unlike macAddr, smartAppMac is stored as given, null included, with no locking.
	 */
	public static void setSmartAppMac(String macAddress) {
		smartAppMac = macAddress;
	}

	public static String getSmartAppMac() {
		return smartAppMac;
	}
}
