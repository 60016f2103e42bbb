/*
 * Binds song rows from a MediaStore audio cursor: newView inflates an empty song_row and bindView
 * fills it with title, album/artist line, formatted duration and a playing icon chosen by
 * comparing the row's _ID with Defines.getNewPlayingId. On tablets with the constructor flag set,
 * text sizes are converted once from the first bound row and reused for later rows.
 */
package com.zennolor.avc.diga.musicstreaming;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.avc.diga.chmusicstreaming.R;

public class BrowseSongAdapter extends CursorAdapter {

	// デバッグ用
	@SuppressWarnings("unused")
	private static final String TAG = BrowseSongAdapter.class.getSimpleName();
	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;

	/** インフレーター */
	private LayoutInflater mInflater = null;

	/** タブレット用 */
	private boolean mChangeSizeFlag = false;
	private float mTitleFontSize = 0;
	private float mArtistFontSize = 0;
	private float mDurationFontSize = 0;

	/**
	 * コンストラクタ
	 *
	 * @param context
	 * @param c
	 */
	public BrowseSongAdapter(Context context, Cursor c, final boolean changeSizeFlag) {
		super(context, c);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mChangeSizeFlag = changeSizeFlag;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// With a null or empty cursor nothing is bound and the row keeps its current content.
		if (cursor != null && cursor.getCount() > 0) {
			ImageView imagePlaying = (ImageView) view.findViewById(R.id.songstate_image);
			TextView textViewTitle = (TextView) view.findViewById(R.id.title_text);
			TextView textViewArtist = (TextView) view.findViewById(R.id.artist_text);
			TextView textViewDuration = (TextView) view.findViewById(R.id.duration_text);

			// タブレットでのフォントサイズ変更
			if (Funcs.isTablet(context) && mChangeSizeFlag) {
				// Zero means the size is not computed yet, so each conversion runs once per
				// adapter.
				if (mTitleFontSize == 0) {
					mTitleFontSize = Funcs.getDispFontSize(context, textViewTitle.getTextSize());
				}
				textViewTitle.setTextSize(mTitleFontSize);

				if (mArtistFontSize == 0) {
					mArtistFontSize = Funcs.getDispFontSize(context, textViewArtist.getTextSize());
				}
				textViewArtist.setTextSize(mArtistFontSize);

				if (mDurationFontSize == 0) {
					mDurationFontSize = Funcs.getDispFontSize(context, textViewDuration.getTextSize());
				}
				textViewDuration.setTextSize(mDurationFontSize);
			}

			// 各カラムからデータを取得
			String mMediaId = cursor.getString(cursor.getColumnIndex(
			        MediaStore.Audio.Media._ID));
			String title = cursor.getString(cursor.getColumnIndex(
			        MediaStore.Audio.Media.TITLE));
			String artist = cursor.getString(cursor.getColumnIndex(
			        MediaStore.Audio.Media.ARTIST));
			String album = cursor.getString(cursor.getColumnIndex(
					MediaStore.Audio.Media.ALBUM));
			long duration = Funcs.getDURATION(cursor);

			// 再生中判定
			String playMusicId = Defines.getNewPlayingId();
			// 未連携の場合
	    	if (playMusicId == null) {
	    		imagePlaying.setImageResource(R.drawable.r_output_music);
	    	} else if (mMediaId.equals(playMusicId)) {
				// 再生中
				imagePlaying.setImageResource(R.drawable.r_play_now);
			} else {
				imagePlaying.setImageResource(R.drawable.r_output_music);
			}

			textViewTitle.setText(title);

			// Album and artist join as "album / artist"; with only one present it stands alone,
			// e.g. album null and artist "B" gives "B". With both null the artist text is left
			// unchanged.
			String artistString;
			if ((artistString = album) == null) {
				if (artist != null) {
					artistString = artist;
				}
			} else {
				if (artist != null) {
					artistString += " / " + artist;
				}
			}

			if (artistString != null) {
				textViewArtist.setText(artistString);
			}

			// Zero shows "--:--"; durations past 3599 whole seconds use makeTimeString2, e.g.
			// 3,600,000 divides to 3600 and takes it, while 3,599,999 divides to 3599 and uses
			// makeTimeString.
			if (duration == 0) {
				textViewDuration.setText("--:--");
			} else {
				if ((duration / 1000) > 3599) {
					textViewDuration.setText(Funcs.makeTimeString2(null, duration));
				} else {
					textViewDuration.setText(Funcs.makeTimeString(null, duration));
				}
			}
		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated with no parent; bindView then looks up the child views and fills them for each
		// cursor row.
		View view = mInflater.inflate(R.layout.song_row, null);
		return view;
	}

}
