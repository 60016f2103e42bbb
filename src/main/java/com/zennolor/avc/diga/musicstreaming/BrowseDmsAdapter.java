/*
 * Fills browse-list rows from BrowseData items: getView recycles rows through a ViewHolder kept in
 * each view's tag, then shows either a folder row with only its name or a song row with title, an
 * album/artist line, a formatted duration and a playing icon. On tablets, when the constructor
 * flag is set, each text size is converted once from the first inflated row, cached in the fields
 * and applied to each later inflated row. Folder visibility and the playing icon depend on static
 * state in Defines: the control flag, the playing position and dmsContentList.
 */
package com.zennolor.avc.diga.musicstreaming;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.avc.diga.chmusicstreaming.R;

import java.util.ArrayList;

public class BrowseDmsAdapter extends ArrayAdapter<BrowseData> {

	// デバッグ用
	@SuppressWarnings("unused")
	private static final String TAG = BrowseDmsAdapter.class.getSimpleName();
	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;

	// タブレット用フォントサイズ
	private float mTitleFintSize = 0;
	/**
	 * As with the title size, zero means not computed yet; each size is set once from the first
	 * inflated row and then reused.
	 */
	private float mDurationFontSize = 0;
	private float mArtistFontSize = 0;
	private float mFolderFontSize = 0;

	private Context mContext;
	private LayoutInflater mLayoutInflater = null;

	private boolean mChangeSizeFlag = false; // タブレットのFont変更フラグ

	/**
	 * changeSizeFlag only matters on tablets, where getView checks it together with
	 * Funcs.isTablet; the items passed here back getItem.
	 */
	public BrowseDmsAdapter(final Context context,
			final ArrayList<BrowseData> datas, final boolean changeSizeFlag) {
		super(context, R.layout.browse_dms_row, datas);
		this.mLayoutInflater = LayoutInflater.from(context);
		this.mContext = context;

		mChangeSizeFlag = changeSizeFlag;
	}

	public BrowseDmsAdapter(final Context context,
			final BrowseData[] objects, final boolean changeSizeFlag) {
		super(context, R.layout.browse_dms_row, objects);
		this.mLayoutInflater = LayoutInflater.from(context);
		this.mContext = context;

		mChangeSizeFlag = changeSizeFlag;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		final ViewHolder holder;

		// A new row and holder are built only when no recycled view is passed in; otherwise the
		// holder comes back from the view's tag.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.browse_dms_row, null);

			holder = new ViewHolder();

			holder.songLinear = (LinearLayout) convertView.findViewById(R.id.dms_song_linear);
			holder.songStateImage = (ImageView) convertView.findViewById(R.id.dms_songstate_image);
			holder.titleText = (TextView) convertView.findViewById(R.id.dms_title_text);
			holder.durationText = (TextView) convertView.findViewById(R.id.dms_duration_text);
			holder.artistText = (TextView) convertView.findViewById(R.id.dms_artist_text);
			holder.browseLinear = (LinearLayout) convertView.findViewById(R.id.dms_browse_linear);
			holder.folderText = (TextView)convertView.findViewById(R.id.dms_folder_text);

			// タブレット自サービスのみ
			if (Funcs.isTablet(mContext) && mChangeSizeFlag) {
				// タブレットでのフォントサイズ変更
				if (mTitleFintSize == 0) {
					// getTextSize gives the layout's size in pixels; once converted, the value is
					// kept so later rows skip the conversion.
					mTitleFintSize = Funcs.getDispFontSize(mContext, holder.titleText.getTextSize());
				}
				holder.titleText.setTextSize(mTitleFintSize);

				if (mDurationFontSize == 0) {
					mDurationFontSize = Funcs.getDispFontSize(mContext, holder.durationText.getTextSize());
				}
				holder.durationText.setTextSize(mDurationFontSize);

				if (mArtistFontSize == 0) {
					mArtistFontSize = Funcs.getDispFontSize(mContext, holder.artistText.getTextSize());
				}
				holder.artistText.setTextSize(mArtistFontSize);

				if (mFolderFontSize == 0) {
					mFolderFontSize = Funcs.getDispFontSize(mContext, holder.folderText.getTextSize());
				}
				holder.folderText.setTextSize(mFolderFontSize);
			}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		BrowseData browseData = getItem(position);
		// A false item flag is handled as a folder, so only the folder part and its name are
		// shown.
		if (!browseData.getItemFlag()) {
			if (Funcs.isTablet(getContext()) && Defines.getControlAct()) {
				// フォルダは非表示
				holder.browseLinear.setVisibility(View.GONE);
				holder.songLinear.setVisibility(View.GONE);
			} else {
				holder.browseLinear.setVisibility(View.VISIBLE);
				// INVISIBLE rather than GONE keeps the song part's space in the layout while
				// hiding it.
				holder.songLinear.setVisibility(View.INVISIBLE);

				holder.folderText.setText(browseData.getName());
			}
		} else {
			holder.browseLinear.setVisibility(View.INVISIBLE);
			holder.songLinear.setVisibility(View.VISIBLE);

			holder.titleText.setText(browseData.getName());

			// The artist line is "album / artist", or whichever one is non-null; album "A" with
			// artist "B" gives "A / B". If both are null, the line is emptied.
			String artistString;
			if ((artistString = browseData.getAlbum()) == null) {
				if (browseData.getArtist() != null) {
					artistString = browseData.getArtist();
				}
			} else {
				if (browseData.getArtist() != null) {
					artistString += " / " + browseData.getArtist();
				}
			}

			// Clearing the text stops a recycled row from showing the previous item's album or
			// artist.
			if (artistString != null) {
				holder.artistText.setText(artistString);
			} else {
				holder.artistText.setText("");
			}

			// Only the first resource entry supplies the duration; a null duration shows the
			// player_time string instead.
			String durationString = browseData.getResData().get(0).getDuration();
			if (durationString != null) {
				durationString = Funcs.makeDurationWithBrowse(getContext(), durationString);
				holder.durationText.setText(durationString);
			} else {
				holder.durationText.setText(getContext().getString(R.string.player_time));
			}

			String nowPlanyingId = null;
			String browseId = browseData.getId();
			// -1 means nothing is playing; any other value indexes Defines.dmsContentList to get
			// the playing item's id, which is then compared with this row's id.
			int playingPos =  Defines.getNewPlayingPos();
			if (playingPos != -1) {
				if (Defines.dmsContentList != null) {
					nowPlanyingId = (Defines.dmsContentList.get(playingPos)).getId();
				}
			}

			if (nowPlanyingId == null) {
				holder.songStateImage.setImageResource(R.drawable.r_output_music);
			} else if (browseId.equals(nowPlanyingId)) {
				holder.songStateImage.setImageResource(R.drawable.r_play_now);
			} else {
				holder.songStateImage.setImageResource(R.drawable.r_output_music);
			}
		}

		return convertView;
	}

	public static class ViewHolder {
		LinearLayout songLinear;
		ImageView songStateImage;
		TextView titleText;
		TextView artistText;
		TextView durationText;
		LinearLayout browseLinear;
		TextView folderText;
	}
}
