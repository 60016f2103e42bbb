/*
 * Loads a bitmap off the UI thread: doInBackground returns a cached image for the URL, or fetches
 * it, falling back to a bundled resource, and caches the result; onPostExecute then sets it only
 * if the ImageView still carries the tag captured when the task was built.
 */
package com.zennolor.avc.diga.musicstreaming;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.zennolor.avc.diga.musicstreaming.util.MyLog;

public class DownloadTask extends AsyncTask<String, Void, Bitmap> {
	
	private Resources mRes;
	private ImageView mImageView;
	private String mTag;
	private int mId;
	
	private static final String TAG = DownloadTask.class.getSimpleName();
	private static final boolean DEBUG = false;
	

	public DownloadTask(final Resources res,
			final ImageView imageView, final int resourceId) {
		super();
		mRes = res;
		mImageView = imageView;
		// The view must already carry a tag; it is captured now so a recycled view with a new tag
		// is not overwritten later.
		mTag = imageView.getTag().toString();
		mId = resourceId;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		
		Bitmap bitmap = null;
		
		bitmap = ImageCache.getImage(params[0]);
		if (bitmap == null) {
			bitmap = Funcs.getBitmapFromURL(mRes, params[0]);
			ImageCache.setImage(params[0], bitmap);
			
			// 取得できなければ既定の画像を使う
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(mRes, mId);
				ImageCache.setImage(params[0], bitmap);
			}
		}
		
		return bitmap;
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		// Matches only when the view's current tag equals the captured string.
		if (mTag.equals(mImageView.getTag())) {
			mImageView.setImageBitmap(result);
			MyLog.d(DEBUG, TAG, "<<onPostExecute>> same. koko.");
		} else {
			MyLog.d(DEBUG, TAG, "<<onPostExecute>> disparity.");
		}
	}
}
