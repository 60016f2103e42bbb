/*
 * Shows the now-playing screen: track title, an "album / artist" line, album art, and a
 * tap-to-toggle pair of overlay panels. init binds the views and registers this activity as touch
 * listener on the art and both panels, and onResume fills them from the Defines.dmsContentList
 * entry at Defines.getNewPlayingPos(). setPlayDisp and setStopDisp refill the same views from
 * explicit arguments. When the last system type is SYSTEM_TYPE_NONE, art is a local file path
 * shown by Uri. Otherwise it is a URL downloaded on a worker thread and handed back to the UI
 * thread through mHandler. The back key opens a confirm dialog that can stop the renderer and
 * finish the activity.
 */
package com.zennolor.avc.diga.musicstreaming;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.avc.diga.chmusicstreaming.R;
import com.zennolor.avc.diga.musicstreaming.controlpoint.ControlPoint;
import com.zennolor.avc.diga.musicstreaming.util.MyLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Views are touched only on the UI thread; worker threads reach them solely through runnables
 * posted to mHandler.
 */
public class WirelessSpeakerPlayingActivity
        extends WirelessSpeakerMusicControlActivity
        implements View.OnTouchListener
{
    private static final String TAG = WirelessSpeakerPlayingActivity.class
            .getSimpleName();
    private static final boolean DEBUG = false;
    
    // ネットLinear選択検知
    private boolean mLinearTouchFlag = false;
    /**
     * The status and button panels are always shown or hidden together by onTouch, and their
     * touches only set mLinearTouchFlag.
     */
    private LinearLayout mStatusLinear;
    private LinearLayout mButtonLinear;
    
    private TextView mTextTopTitle;
    private TextView mTextViewTitle;
    private TextView mTextViewArtist;
    private ImageView mImageViewArt;
    
    /**
     * Created on the thread that constructs the activity, so runnables posted from the art
     * download threads run on that thread and may update views.
     */
    private Handler mHandler = new Handler();

    @Override
    protected int getLayout()
    {
        // Both layouts must contain every view id looked up in redrawPlayerInfo, or the
        // findViewById casts return null and the setOnTouchListener calls fail.
        return Funcs.isTablet(this) ? R.layout.tablet_playinfo : R.layout.playinfo;
    }
    
    @Override
    protected void init(Bundle savedInstance)
    {
        super.init(savedInstance);
        // Assigns the view fields that setSongInfo, setPlayDisp and setStopDisp dereference, so
        // those rely on this having run first.
        redrawPlayerInfo();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshed on every resume, so coming back to the screen shows whatever entry the current
        // playing position points at.
        setSongInfo();
    }
    
    @Override
    protected void onDestroy()
    {        
        super.onDestroy();
        // Detaching the listeners drops the views' references to this activity once it is
        // destroyed.
        mImageViewArt.setOnTouchListener(null);
        mStatusLinear.setOnTouchListener(null);
        mButtonLinear.setOnTouchListener(null);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Only delegates; rotation gets no extra handling here.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * このクラスの最初の画面の初期表示<br>
     * 
     * 最初の画面の呼び出しからの呼び出し用
     */
    private void redrawPlayerInfo()
    {
        // All three touch targets share this activity as listener; onTouch tells them apart by
        // view id.
        mTextTopTitle = (TextView) findViewById(R.id.TextViewTopTitle);
        mTextViewTitle = (TextView) findViewById(R.id.TextViewTitle);
        mTextViewArtist = (TextView) findViewById(R.id.TextViewArtist);

        mImageViewArt = (ImageView) findViewById(R.id.ImageViewAlbum);
        mImageViewArt.setOnTouchListener(this);
        
        mStatusLinear = (LinearLayout) findViewById(R.id.play_status_linear);
        mStatusLinear.setOnTouchListener(this);
        
        mButtonLinear = (LinearLayout) findViewById(R.id.play_button_linear);
        mButtonLinear.setOnTouchListener(this);
    }

    /**
     * Activityの表示状態の更新
     */
    private void setSongInfo()
    {
        int pos = Defines.getNewPlayingPos();
        // A negative position leaves every view as it was, so the screen keeps showing the
        // previous track.
        if (pos < 0)
        {
            // 配列にINDEXにアクセスできていない
            MyLog.e(DEBUG, TAG, "<<setSongInfo>> pos is err");
            return;
        }
        
        if (Defines.dmsContentList == null || Defines.dmsContentList.isEmpty())
        {
            MyLog.e(DEBUG, TAG, "<<setSongInfo>> dmsContentList.isEmpty");
            return;
        }
        
        BrowseData contentInfo = Defines.dmsContentList.get(pos);
        
        // 表示内容の設定
        // 表示ラベルの設定
        mTextTopTitle.setText(getPreferencesLastContentTitle());
        // 0: タイトル
        mTextViewTitle.setText(contentInfo.getName());
        // 1: アーティスト
        // 取得
        String albumartist = getAlbumArtist(contentInfo.getAlbum(), contentInfo.getArtist());
        // getAlbumArtist returns null only when both album and artist are null; in that case the
        // artist line keeps its old text.
        if (albumartist != null)
        {
            mTextViewArtist.setText(albumartist);
        }
        // Album Art
        String strCover = null;
        // Local playback looks the art up in MediaStore by the content id and keeps the path only
        // if the file exists; any other system type takes the art string from BrowseData as a URL.
        if(Defines.getLastSystemType() == Defines.SYSTEM_TYPE_NONE)
        {
            String tmpCover = getAlbumArtWithMediaId(contentInfo.getId());
            if(tmpCover == null)
            {
                strCover = null;
            }
            else
            {
                File file = new File(tmpCover);
                if(file.exists())
                {
                    strCover = tmpCover;
                }
            }
        }
        else
        {
            strCover = contentInfo.getArt();
        }
        // A null or empty art string shows the placeholder illustration without starting a
        // download.
        if (strCover == null || strCover.length() == 0)
        {
            mImageViewArt.setImageResource(R.drawable.r_play_illust);
        }
        else
        {
            if(Defines.getLastSystemType() == Defines.SYSTEM_TYPE_NONE)
            {
                // The local art value is a plain file path, and Uri.parse passes it to setImageURI
                // unchanged.
                mImageViewArt.setImageURI(Uri.parse(strCover));
            }
            else
            {
                final String s = strCover;
                // The download runs off the UI thread with 3000 ms connect and read timeouts. A
                // timeout surfaces as an IOException, and both that and an undecodable body
                // (decodeStream returns null) end with the placeholder.
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            URL url = new URL(s);
                            URLConnection conn = url.openConnection();
                            conn.setReadTimeout(3000);
                            conn.setConnectTimeout(3000);
                            conn.connect();
                            InputStream istream = conn.getInputStream();
                            final Bitmap bitmap = BitmapFactory.decodeStream(istream);
                            mHandler.post(new Runnable()
                            {
                                public void run()
                                {
                                    if (bitmap == null)
                                        mImageViewArt.setImageResource(R.drawable.r_play_illust);
                                    else
                                        mImageViewArt.setImageBitmap(bitmap);
                                    mImageViewArt.invalidate();
                                }
                            });
                            // Closing after the post is fine because decodeStream has already read
                            // and decoded the whole stream.
                            istream.close();
                        }
                        catch (IOException e)
                        {
                            System.out.println("nuu: " + e);
                            mHandler.post(new Runnable()
                            {
                                public void run()
                                {
                                    mImageViewArt.setImageResource(R.drawable.r_play_illust);
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }
    
    @Override
    protected void setPlayDisp(String album, String title, String artist, String artUri)
    {
        // Unlike setSongInfo, the artist line is set even when getAlbumArtist yields null.
        mTextViewTitle.setText(title);
        String albumartist = getAlbumArtist(album, artist);
        mTextViewArtist.setText(albumartist);
        // Same two-way art choice as setSongInfo, but driven by the artUri argument; here a
        // missing local file falls back to the placeholder explicitly.
        if(Defines.getLastSystemType() == Defines.SYSTEM_TYPE_NONE)
        {
            String strCover;
            if(artUri == null)
            {
                strCover = null;
            }
            else
            {
                File file = new File(artUri);
                if(file.exists())
                {
                    strCover = artUri;
                }
                else
                {
                    strCover = null;
                }
            }
            if(strCover == null)
            {
                mImageViewArt.setImageResource(R.drawable.r_play_illust);
            }
            else
            {
                mImageViewArt.setImageURI(Uri.parse(strCover));
            }
        }
        else
        {
            final String art = artUri;
            // Null or empty URL: placeholder right away, no thread started.
            if(art != null && art.length() > 0)
            {
                // Identical fetch-decode-post sequence to setSongInfo's network branch, with the
                // same 3000 ms timeouts and placeholder fallbacks.
                new Thread(new Runnable()
                {
                    public void run()
                    {
                    try
                    {
                        URL url = new URL(art);
                        URLConnection conn = url.openConnection();
                        conn.setReadTimeout(3000);
                        conn.setConnectTimeout(3000);
                        conn.connect();
                        InputStream istream = conn.getInputStream();
                        final Bitmap bitmap = BitmapFactory.decodeStream(istream);
                        mHandler.post(new Runnable()
                        {
                            public void run()
                            {
                                if (bitmap == null)
                                    mImageViewArt.setImageResource(R.drawable.r_play_illust);
                                else
                                    mImageViewArt.setImageBitmap(bitmap);
                                mImageViewArt.invalidate();
                            }
                        });
                        istream.close();
                    }
                    catch (IOException e)
                    {
                        System.out.println("nuu: " + e);
                        mHandler.post(new Runnable()
                        {
                            public void run()
                            {
                                mImageViewArt.setImageResource(R.drawable.r_play_illust);
                            }
                        });
                    }
                    }
                }).start();
            }
            else
            {
                mImageViewArt.setImageResource(R.drawable.r_play_illust);
            }
        }
    }
    
    @Override
    protected void setStopDisp(String album, String title, String artist, String artUri)
    {
        mTextViewTitle.setText(title);
        String albumartist = getAlbumArtist(album, artist);
        mTextViewArtist.setText(albumartist);
        // The stop display has no system-type branch: any non-empty artUri goes straight to
        // setImageURI, with no file-existence check and no network download.
        if (artUri != null && artUri.length() > 0)
        {
            mImageViewArt.setImageURI(Uri.parse(artUri));
        }
        else
        {
            mImageViewArt.setImageResource(R.drawable.r_play_illust);
        }
    }
    
    /**
     * Album と Artist のデータを表記用に取得する
     * 
     * @param album
     *            アルバム名
     * @param artist
     *            アーティスト名
     * 
     * @return String Album / Artist で、アーティストがnullの場合は Album、アルバムがnullの場合は Artist
     * 
     */
    private String getAlbumArtist (String album, String artist)
    {
        // Examples: ("A", "B") gives "A / B", (null, "B") gives "B", ("A", null) gives "A", and
        // (null, null) gives null.
        String albumartist = album;
        if(album == null)
        {
            if(artist != null)
            {
                albumartist = artist;
            }
        }
        else
        {
            if(artist != null)
            {
                albumartist = albumartist + " / " + artist;
            }
        }
        return albumartist;
    }
    
    /**
     * 引数のMediaIdからAlbumArtの取得(Android端末内の音楽再生の場合)
     * @param mediaId 曲のID
     * @return String アートワークがある場合、文字列を、ない場合はnullを返す
     */
    private String getAlbumArtWithMediaId(String mediaId)
    {
        // Takes two lookups. The media row found by _ID supplies album_key, and the album row with
        // that key supplies the album_art column. Every path closes the cursors it opened, and the
        // result stays null unless both rows are found and the title check passes.
        String albStr = null;
        
        // 曲の情報を取得
        Cursor cursor = getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
                null, 
                MediaStore.Audio.Media._ID+" = ?", 
                new String[]{mediaId}, 
                null);
        // A null or empty media cursor means the id is unknown to MediaStore, so the method
        // returns null.
        if(cursor != null && cursor.getCount() != 0)
        {
            cursor.moveToFirst();
            // 曲から Album Keyを取得
            String albStrKey = cursor.getString(cursor.getColumnIndex("album_key"));

            // アルバム情報を取得
            Cursor albCursor = getContentResolver().query(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, 
                    null, 
                    MediaStore.Audio.Albums.ALBUM_KEY+" = ?", 
                    new String[]{albStrKey}, 
                    null);
            if(albCursor != null && albCursor.getCount() > 0)
            {
                albCursor.moveToFirst();
                // ハングアウト着うたが鳴る場合は、表示しない
                String songTitle = cursor.getString(cursor.getColumnIndex("title"));
                // Tracks titled "Join Hangout" (any case) get no art, so the caller falls back to
                // the placeholder.
                if(songTitle.equalsIgnoreCase("Join Hangout"))
                {
                    albCursor.close();
                    cursor.close();
                }
                else
                {
        
                    // The value is a file path or null; setSongInfo checks that the file exists
                    // before using it.
                    albStr = albCursor.getString(albCursor.getColumnIndex("album_art"));
                    albCursor.close();
                    cursor.close();
                }
            }
            else
            {
                MyLog.e(DEBUG, TAG, "getArtWithPos() with albumkey: cursor is null.");
                if(albCursor != null)
                {
                    albCursor.close();
                }
                cursor.close();
            }
        }
        else
        {
            MyLog.e(DEBUG, TAG, "gotoMusicPlayInfo() with albumkey: cursor is null.");
            if(cursor != null)
            {
                cursor.close();
            }
        }
        
        return albStr;
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent e)
    {
    
        // Only the release of the back key is consumed. Presses go to super, and returning true on
        // ACTION_UP keeps the default back behaviour, which acts on release, from finishing the
        // activity.
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            if (e.getAction() == KeyEvent.ACTION_UP)
            {
                // ダイアログの表示
                MyLog.d(DEBUG, TAG, "dispatchKeyEvent");
                displayFinishDialog();
                return true;
            }
        }
        return super.dispatchKeyEvent(e);
    }

    
    /**
     * アプリ終了ダイアログの表示
     */
    private void displayFinishDialog()
    {

        
        // OK stops playback only in DMC mode, and only if the stored renderer UUID can be
        // selected; it then marks the app as finishing and closes this activity. Cancel just
        // dismisses.
        CustomDialog.DialogButtonListener dialogCallback = new CustomDialog.DialogButtonListener(){
            
            // OK処理
            @Override
            public void onSelected1()
            {
                // Action: Stop
                ControlPoint mCtrlPoint = ControlPoint.getInstance();
                if (Defines.getLastSystemType() == Defines.SYSTEM_TYPE_DMC)
                {
                    boolean boolRet = mCtrlPoint.setMediaRenderer(getPreferencesLastRenderUuid());
                    if (boolRet == true)
                    {
                        mCtrlPoint.actionStop();
                    }
                }
                
                // The finishing flag is set before finish(), so it is already set when the
                // lifecycle callbacks triggered by finish() run.
                Funcs.setIsFinishing(true);
                finish();
            }

            // キャンセル処理
            @Override
            public void onSelected2()
            {
                // 何もしない
            }
        };
        
        // ダイアログの表示
        CustomDialog dialog = new CustomDialog(
                this,
                getString(R.string.ms_7_9_error),
                2,
                getString(R.string.ms_7_1_ok),
                getString(R.string.ms_7_2_cancel),
                dialogCallback);
        
        // The dialog keeps this activity as its context; nothing happens until a button callback
        // fires.
        dialog.show();
    }

    
    @Override
    public boolean onTouch(View v, MotionEvent ev)
    {
        // A touch on either panel sets mLinearTouchFlag. The next art event then skips the toggle
        // and clears the flag, so only the tap after that one toggles. Every event on all three
        // views is consumed.
        int id = v.getId();
        switch(id)
        {
            case R.id.ImageViewAlbum:
                // Masking strips the pointer-index bits, so multi-touch variants of ACTION_UP
                // compare correctly.
                switch (ev.getAction() & MotionEvent.ACTION_MASK) 
                {
                    case MotionEvent.ACTION_UP:
                        if(mLinearTouchFlag == true)
                        {
                            // 何もしない
                        }
                        else
                        {
                            // Linearボタンがタッチされているのでそのなかでタッチイベントが発生した場合は、何もしないため
                            // 上記条件のループに入らない。
                            if(mStatusLinear.getVisibility() == View.INVISIBLE)
                            {
                                // The status panel's visibility alone decides the direction, and
                                // the button panel is set to match it.
                                mStatusLinear.setVisibility(View.VISIBLE);
                                mButtonLinear.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                mStatusLinear.setVisibility(View.INVISIBLE);
                                mButtonLinear.setVisibility(View.INVISIBLE);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        break;
                }
                // Cleared after every art event, DOWN and MOVE included, so a panel touch
                // suppresses at most one art event.
                mLinearTouchFlag = false;
                break;
            case R.id.play_status_linear:
                mLinearTouchFlag = true;
                break;
            case R.id.play_button_linear:
                mLinearTouchFlag = true;
                break;
        }
        return true;
    }
}
