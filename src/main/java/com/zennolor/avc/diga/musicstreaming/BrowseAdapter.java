/*
 * Renders BrowseData entries as list rows from the browse_row layout, showing each entry's name
 * and showing the row image only when the entry's item flag is false. Row views are recycled, with
 * their child views cached in a ViewHolder stored as the view tag. On tablets, the title font size
 * is computed once and reused for every newly inflated row.
 */
package com.zennolor.avc.diga.musicstreaming;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.avc.diga.chmusicstreaming.R;

public class BrowseAdapter extends ArrayAdapter<BrowseData> {
	
	private LayoutInflater mLayoutInflater = null;
	/**
	 * Zero means the tablet font size has not been computed yet. The first row inflated on a
	 * tablet sets it.
	 */
	private float mFontSize = 0;
	private Context mContext;
	
	public BrowseAdapter(Context context, BrowseData[] list) {
		super(context, R.layout.browse_row, list);
		mLayoutInflater = LayoutInflater.from(context);
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Reuse existing view.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.browse_row, null);

			holder = new ViewHolder();
			holder.playingImg = (ImageView)convertView.findViewById(R.id.ImageViewSongPlayAndStop);
			holder.titleText = (TextView)convertView.findViewById(R.id.TextViewFolderName);
			convertView.setTag(holder);
			// Only freshly inflated rows get the size here; recycled rows already carry it.
			if(Funcs.isTablet(mContext)){
				if(mFontSize == 0){
					mFontSize = Funcs.getDispFontSize(mContext, holder.titleText.getTextSize());
				}
				holder.titleText.setTextSize(mFontSize);
			}
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}

		// Get and set string for every rows.
		BrowseData bd = getItem(position);
		String folderName = bd.getName();
		
		holder.titleText.setText(folderName);
		
		// The item flag must be non-null, because comparing the Boolean with false unboxes it.
		if(bd.getItemFlag() == false){
			holder.playingImg.setVisibility(View.VISIBLE);
		}else{
			holder.playingImg.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	public static class ViewHolder {
		ImageView playingImg;
		TextView titleText;
	}
}
