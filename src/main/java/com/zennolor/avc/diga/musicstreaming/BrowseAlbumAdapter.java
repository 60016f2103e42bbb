/*
 * Binds a MediaStore album cursor to album_row views, putting the album name in album_text and the
 * artist in artist_text. On tablets, newView measures both text views' default sizes through
 * Funcs.getDispFontSize and stores them in fields that bindView applies. bindView therefore relies
 * on newView having run at least once before it.
 */
package com.zennolor.avc.diga.musicstreaming;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.zennolor.avc.diga.chmusicstreaming.R;

/***
* アルバム一覧で使用するアダプタクラス
***/
public class BrowseAlbumAdapter extends CursorAdapter{

	private static final String TAG = BrowseAlbumAdapter.class.getSimpleName();
	private static final boolean DEBUG = false;

	private LayoutInflater mInflater = null;
	/**
	 * Set only on tablets, by newView. Each new row overwrites them with the sizes measured from
	 * its freshly inflated layout.
	 */
	private float mAlbumFontSize; 
	private float mArtistFontSize; 

	/**
	* コンストラクタ
	*/
	public BrowseAlbumAdapter(Context context, Cursor c) {
		super(context,c);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	/*
	* 再利用可能な新しいビューを返却
	*/
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.album_row, null);
		
	      if(Funcs.isTablet(context)) {
	        TextView setTextSize = (TextView)view.findViewById(R.id.album_text);
	        mAlbumFontSize = Funcs.getDispFontSize(context, setTextSize.getTextSize());

	        setTextSize = (TextView)view.findViewById(R.id.artist_text);
	        mArtistFontSize = Funcs.getDispFontSize(context, setTextSize.getTextSize());
	      }
		return view;
	}

	/**
	* Cursor を利用してビューにアルバム情報をバインド
	*/
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	      // With a null or empty cursor the row is left unchanged, so a recycled view keeps its
	      // previous text.
	      if(cursor == null || cursor.getCount() <= 0)
	        return;
		
		String value;
		//アルバム名の表示
		TextView title = (TextView) view.findViewById(R.id.album_text);
		TextView summary = (TextView) view.findViewById(R.id.artist_text);			    	
		
		//アルバム名を取得
		value = cursor.getString( cursor.getColumnIndex( MediaStore.Audio.Albums.ALBUM ) );
	      if(Funcs.isTablet(context)) {
	        title.setTextSize(mAlbumFontSize);
	        summary.setTextSize(mArtistFontSize);
	      }

		title.setText(value);
					
		//アーティスト名を取得
		value = cursor.getString( cursor.getColumnIndex( MediaStore.Audio.Albums.ARTIST) );
		summary.setText(value);	
	}
}
