/*
 * Wraps android.util.Log so each call logs only when the caller's enable flag is true and the
 * build is not a release. Because RELEASE is the constant true, isRelease always returns true and
 * every method here returns without logging, whatever flag is passed. The public DEBUG constants
 * are per-area flags for callers to pass as enable, and all are false.
 */
package com.zennolor.avc.diga.musicstreaming.util;

import android.util.Log;

public class MyLog {

	/**
	 * The single switch: set to false, enabled calls reach Log.
	 */
	private static final boolean RELEASE = true;

	private static boolean isRelease() {
		return RELEASE;
	}

	private static final boolean SAVE_LOG = false;

	// full log
	public static final boolean CONTROLPOINT_CLASS_DEBUG = false;
	public static final boolean DEVICE_CLASS_DEBUG = false;
	public static final boolean SSDP_CALLBAK_DEBUG = false;
	public static final boolean CP_MSEARCH_UUID_DEBUG = false;
	public static final boolean FUNCS_CHK_CON_PRCOL_DEBUG = false;
	public static final boolean BROWSE_RES_XML_PASER_DEBUG = false;
	public static final boolean NOTIFY_SUB_CALLBACK_DEBUG = false;
	public static final boolean FUNCS_PROGRESS_DIALOG_DEBUG = false;
	public static final boolean DEVICE_LIST_CALLBACK_DEBUG = false;

	public static void v(boolean enable, String tag, String msg) {
		// Both conditions must hold; the same guard repeats in every method below.
		if ((!isRelease()) && enable) {
			Log.v(tag, msg);
		}
	}

	public static void d(boolean enable, String tag, String msg) {
		if ((!isRelease()) && enable) {
			Log.d(tag, msg);
		}
	}

	public static void i(boolean enable, String tag, String msg) {
		if ((!isRelease()) && enable) {
			Log.i(tag, msg);
		}
	}

	public static void w(boolean enable, String tag, String msg) {
		if ((!isRelease()) && enable) {
			Log.w(tag, msg);
		}
	}

	public static void e(boolean enable, String tag, String msg) {
		if ((!isRelease()) && enable) {
			Log.e(tag, msg);
		}
	}

	/**
	 * Overloads taking a Throwable hand it to Log so its stack trace is logged with the message.
	 */
	public static void v(boolean enable, String tag, String msg, Throwable tr) {
		if ((!isRelease()) && enable) {
			Log.v(tag, msg, tr);
		}
	}

	public static void d(boolean enable, String tag, String msg, Throwable tr) {
		if ((!isRelease()) && enable) {
			Log.d(tag, msg, tr);
		}
	}

	public static void i(boolean enable, String tag, String msg, Throwable tr) {
		if ((!isRelease()) && enable) {
			Log.i(tag, msg, tr);
		}
	}

	public static void w(boolean enable, String tag, String msg, Throwable tr) {
		if ((!isRelease()) && enable) {
			Log.w(tag, msg, tr);
		}
	}

	/**
	 * This overload has no message and passes only the throwable to Log.w.
	 */
	public static void w(boolean enable, String tag, Throwable tr) {
		if ((!isRelease()) && enable) {
			Log.w(tag, tr);
		}
	}

	public static void e(boolean enable, String tag, String msg, Throwable tr) {
		if ((!isRelease()) && enable) {
			Log.e(tag, msg, tr);
		}
	}

}
