/*
 * Binds a MediaStore cursor to browse_row views, showing each row's artist name in
 * TextViewFolderName and making the row image visible on every bind. On tablets, newView measures
 * the title's default size into a field, and bindView applies that field on the same kind of
 * device.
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

/***
* アーティスト一覧で使用するアダプタクラス
***/
public class BrowseArtistAdapter extends CursorAdapter{

	private static final String TAG = BrowseArtistAdapter.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	private LayoutInflater mInflater = null;
	/**
	 * Stays 0 until newView has inflated a row on a tablet. Each later inflation overwrites it.
	 */
	private float mTitleFontSize; 

	/**
	* コンストラクタ
	*/
	public BrowseArtistAdapter(Context context, Cursor c) {
		super(context,c);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	* 再利用可能な新しいビューを返却
	*/
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.browse_row, null);
		
	      if(Funcs.isTablet(context)) {
	        TextView setTextSize = (TextView)view.findViewById(R.id.TextViewFolderName);
	        mTitleFontSize = Funcs.getDispFontSize(context, setTextSize.getTextSize());
	      }
		return view;
	}

	/**
	* Cursor を利用してビューにアーティスト情報をバインド
	*/
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	      // A null or empty cursor returns before any view is touched, so a recycled row keeps its
	      // old text.
	      if(cursor == null || cursor.getCount() <= 0)
	        return;
		ImageView playingImg = (ImageView)view.findViewById(R.id.ImageViewSongPlayAndStop);
		
		String value;
		
		//アーティスト名の表示			    	
		TextView title = (TextView) view.findViewById(R.id.TextViewFolderName);

		//アーティスト名を取得
		value = cursor.getString( cursor.getColumnIndex( MediaStore.Audio.Media.ARTIST ) );
	      if(Funcs.isTablet(context)) {
	        title.setTextSize(mTitleFontSize);
	      }
		title.setText(value);
		
		playingImg.setVisibility(View.VISIBLE);
	}
}
