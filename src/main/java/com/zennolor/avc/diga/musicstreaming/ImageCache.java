/*
 * Keeps bitmaps in one static HashMap keyed by string, shared by every caller; getImage returns
 * null on a miss, and setImage replaces any image already stored under the key.
 */
package com.zennolor.avc.diga.musicstreaming;

import android.graphics.Bitmap;

import com.zennolor.avc.diga.musicstreaming.util.MyLog;

import java.io.Serializable;
import java.util.HashMap;

public class ImageCache implements Serializable {

	private static final boolean DEBUG = false;
	private static final String TAG = ImageCache.class.getSimpleName();

	private static HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
	
	/**
	 * キャッシュを返す。
	 * @param key キー
	 * @return キャッシュされた画像。null の場合はキャッシュミス。
	 */
	public static Bitmap getImage(final String key) {
		Bitmap tmp = null;
		
		// A key stored with a null bitmap also returns null, the same as a miss.
		if(cache.containsKey(key)) {
			MyLog.d(DEBUG, TAG, "cache hit!");
			tmp = cache.get(key);
		}
		return tmp;
	}
	
	/**
	 * キャッシュをセットする
	 * @param key キー
	 * @param image セットする画像
	 */
	public static void setImage(final String key, final Bitmap image) {
		cache.put(key, image);
	}

}
