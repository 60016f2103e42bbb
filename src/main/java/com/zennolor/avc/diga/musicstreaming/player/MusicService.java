/*
 * Plays audio through one MediaPlayer, either from rows of a media-store Cursor (system mode
 * SYSTEM_TYPE_NONE) or from the shared list Defines.dmsContentList (SYSTEM_TYPE_DMP). Bound
 * clients call the IMusicService stub, which forwards to req* methods. Those methods move a
 * position according to mPlayMode, then call reqReset and reqStart to load and start a URI. A
 * cursor row is prepared synchronously, while a list entry uses prepareAsync and onPrepared starts
 * it. mPlayerState, mPlayMode, mSystemMode and the random order array are shared by every path.
 * Results go back to registered callbacks through RemoteCallbackList broadcasts. Phone-call,
 * audio-focus, completion and error callbacks re-enter the same req* methods. For local play, a
 * reqOpen* method must open mCursor first, and reqMakeRandamPos must build the order before the
 * random modes index it.
 */
package com.zennolor.avc.diga.musicstreaming.player;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio.Media;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zennolor.avc.diga.chmusicstreaming.R;
import com.zennolor.avc.diga.musicstreaming.BrowseData;
import com.zennolor.avc.diga.musicstreaming.Defines;
import com.zennolor.avc.diga.musicstreaming.Funcs;
import com.zennolor.avc.diga.musicstreaming.WirelessSpeakerTopActivity;
import com.zennolor.avc.diga.musicstreaming.util.MyLog;

import java.io.IOException;

/**
 * The service is itself the completion, prepared and error listener; createMediaPlayer registers
 * this instance for all three on every new MediaPlayer.
 */
public class MusicService extends Service implements OnCompletionListener,
        OnPreparedListener, OnErrorListener {

    private static final String TAG = MusicService.class.getSimpleName();
    private static final boolean DEBUG = true;

	//mPlayer用ステータス
    private static final int MP_STATUS_STOP = 1;
    /**
     * The status codes are only ever compared for equality, so their numeric order carries no
     * meaning. PLAY is set after start(), PREPARE after prepareAsync(), RETRY after the first
     * failed load, INIT by reqSetWithPos, ERR by errProc, and STOP by reqPause and reqStop.
     */
    private static final int MP_STATUS_PLAY = 3;
    private static final int MP_STATUS_INIT = 0;
    private static final int MP_STATUS_ERR = -1;
    private static final int MP_STATUS_PREPARE = 2;
    private static final int MP_STATUS_RETRY = 4;
    /**
     * reqReset and reqRelease leave this value untouched, so after a reset it still shows the last
     * state that reqStart, reqPause, reqStop, reqSetWithPos or errProc wrote.
     */
    private int mPlayerState = MP_STATUS_STOP;		//状態
    
    
    //Play結果応答
    private static final int PLAY_ERR = -1;
    /**
     * Of these codes, dmpCheckAndplay returns PLAY_SUCC, PLAY_NOT_ITEM or PLAY_CODEC_ERR, and its
     * callers branch on those three.
     */
    private static final int PLAY_AVT_ERR = -2;
    private static final int PLAY_CODEC_ERR = -3;
    private static final int PLAY_NOT_ITEM = 0;
    private static final int PLAY_SUCC = 1;

    /*
     * ユーザデータ
     */
    private Cursor mCursor;					// DBカーソル

    /**
     * Non-null only while reqPlayWithUri runs. reqStart checks it before the cursor row or the
     * list entry, so it overrides both sources for that one call.
     */
    private String mPlayUri;				// 　Uri
    /**
     * Holds the album key or artist key that reqOpenAlbum or reqOpenArtist binds into the "= ?"
     * selection of the media-store query.
     */
    private String mDBKey;					// 　アルバム,アーティスト
    
    /*
     * Activity/Service間通信
     */
    //共有情報
    private SharedPreferences mSharedPreferences;
    
    //Callback登録
    private final RemoteCallbackList<IMusicServiceCallback> mCallbackList
            = new RemoteCallbackList<IMusicServiceCallback>();
    
	/*
	 * 基本システム関連
	 */
	private MediaPlayer mPlayer = null;		//MediaPlayerインスタンス
    /**
     * Used only to request and abandon audio focus with mAudioFocusListener.
     */
    private AudioManager mAudioManager = null;
    /**
     * Set when a ringing call pauses active playback. Cleared when the call goes idle and playback
     * is resumed. It stays set if the player is in ERR at that point.
     */
    private Boolean mIsPauseofTelephon = false;
    
    /*
     * 再生/をランダムで再生
     */
    private int[] mRandamPlayOder = null;	//ランダム再生用
    /**
     * Index into mRandamPlayOder, not a track index; the track actually played is
     * mRandamPlayOder[mRandamPlayPos]. -1 or 0 means random play has not advanced yet. For
     * example, with order {2,0,1}, position 1 plays track 0.
     */
    private int mRandamPlayPos = 0;			//ランダム再生Pos
    
    /*
     * 再生/をDMPで再生
     */
   private int mDmsPlayPos = -1;			//DMS 再生Pos

   
   /*
    * プレイモード、およびシステムモード(0 : ローカル, 1 : dmc, 3 : dmp)
    */
   private int mPlayMode = Defines.PLAY_ALL;
   
   /**
    * Loaded from Defines.getLastSystemType at create time, and reloaded on a "SystemMode"
    * preference change and on every playWithPos call. Only NONE and DMP have playback paths here:
    * reqPlayWithPos rejects other modes, and DMC completion only logs.
    */
   private int mSystemMode = Defines.SYSTEM_TYPE_NONE;
   
   /*
    *  シーク
    */
   private int mAfterSeek = -1;
   
   /*
    * prepare
    */
   private boolean mStatePrapare = false;
   
   //再生するリソース番号
   private int resNum = 0;
   
   /**
    * Every bind gets the same IMusicService stub, so all clients share one player and one callback
    * list.
    */
   @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    /**
     * Adds nothing to a started request; the service is driven through binding.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Listeners are registered before the modes are read, so later preference changes reach
     * mListener. onDestroy unregisters each of them in turn.
     */
    @Override
    public void onCreate() {
        super.onCreate();
		//Telephon接受用listener設定
        TelephonyManager telmanager = 
        		(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Lets mTelListener pause playback on a ringing call and resume it when the call goes
        // idle.
        telmanager.listen(mTelListener, PhoneStateListener.LISTEN_CALL_STATE);

        mAudioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);

        //共有情報取得
        mSharedPreferences = getSharedPreferences("WSPrefer", MODE_PRIVATE);
        // Play-mode and system-mode changes written to "WSPrefer" by other components reach this
        // service through mListener.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(mListener);

        //システムモードチェック
        mSystemMode = Defines.getLastSystemType();
        // The system mode comes from Defines, not from the preferences file; only the play mode is
        // read from "PlayerMode", with PLAY_ALL as the default.
        MyLog.e(DEBUG, TAG, "<<onCreate>> getPreferSystemMode:" + mSystemMode);
        
        //共有情報からプレイモード取得
        mPlayMode = mSharedPreferences.getInt("PlayerMode", Defines.PLAY_ALL);
        MyLog.e(DEBUG, TAG, "<<onCreate>> mPlayMode: " + mPlayMode + "mSysMode:" + mSystemMode);
	}

    /**
     * Teardown undoes onCreate and current playback: it stops listening, closes the cursor,
     * releases the player, abandons focus and drops foreground status.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
        		.listen(mTelListener, PhoneStateListener.LISTEN_NONE);
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(mListener);
        reqCursorClose();
        reqRelease();
        releaseAudioResource();
  		//ノーティフィケーションバー削除
        notifyOff();
        MyLog.e(DEBUG, TAG, "<<onDestroy>>");
    }
    
    /**
     * The mp argument is ignored and mPlayer is used instead. Clearing the song-select flag makes
     * later failures in errProc count as continuous play, so errProc skips forward rather than
     * showing the error dialog.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
    	MyLog.d(DEBUG, TAG, "<<onCompletion>>");
    	if (mPlayer == null) {
    		MyLog.e(DEBUG ,TAG, "onCmpletion: mPlayer is null.");
    	} else {
    		//ノーティフィケーションバー削除
    		notifyOff();
    		
            //連続再生チェック用をリセット
            MyLog.i(DEBUG, TAG, "<<onComplete>> setSongSelete false!");
            Defines.setSongSelect(false);
            
	        switch (mSystemMode) {
	        case Defines.SYSTEM_TYPE_NONE:		//ローカル
	            completeForNone();
	        	break;
	        case Defines.SYSTEM_TYPE_DMC:		//DMC
	            completeForDmc();
	        	break;
	        case Defines.SYSTEM_TYPE_DMP:		//DMP
	            // In DMP mode completion goes through reqNextForDmp with isComplete true, so
	            // reaching the end of a non-repeating list parks on the first playable entry
	            // instead of playing it.
	            reqNextForDmp(true);
	        	break;
	        default:
	        	MyLog.e(DEBUG, TAG, "<<onCompletion>> mSystemMode:" + mSystemMode);
	        	break;
	        }
    	}

    }
    
    /**
     * Completion in DMC mode only logs; no track is advanced.
     */
    private void completeForDmc() {
    	MyLog.d(DEBUG, TAG, "completeForDmc");
    }
    
    /**
     * Advances mDmsPlayPos, or mRandamPlayPos in the random modes, from the service's own fields
     * rather than from Defines.getNewPlayingPos. It then stores the resulting track index and
     * refreshes clients. Repeat-one modes simply call start() on the finished player.
     */
    private void completeForDmp() {
    	MyLog.d(DEBUG, TAG, "completeForDmp");
    	int pos;
        switch (mPlayMode) {
		case Defines.PLAY_ONE_REPEAT:		//一曲リピート
		case Defines.PLAY_RANDAM_ONE:
			MyLog.d(DEBUG, TAG, "次の曲/一曲リピ：再生位置先頭へ戻る");
        	mPlayer.start();
			break;
		case Defines.PLAY_ALL:	//全曲再生
        	// In PLAY_ALL the last entry wraps the position to 0 without restarting playback. For
        	// example, with 5 entries and position 4, 4+1 >= 5 gives 0.
        	if ((mDmsPlayPos + 1) >= Defines.dmsContentList.size()) {
    			MyLog.d(DEBUG, TAG, "曲終了/全曲再生：ラスト曲なので先頭曲へ遷移、再生しなくていい");
    			mDmsPlayPos = 0;		//先頭曲
        	} else {
    			MyLog.d(DEBUG, TAG, "曲終了/全曲再生：次の曲へ");
    			mDmsPlayPos++;
	        	int resetId = -1;
        		resetId = Funcs.getRenewableUrlForSelf(mDmsPlayPos);
	        	if (resetId < 0) {
	        		reqReset();
	        		reqStart(true);
	        	}
        	}
			break;
		case Defines.PLAY_ALL_REPEAT:	//全曲リピート
    		if (mDmsPlayPos < 0) {
    			MyLog.d(DEBUG, TAG, "曲終了/全曲リピ：Pos -1 先頭曲から再生");
    			mDmsPlayPos = 0;		//先頭曲
    		} else if ((mDmsPlayPos + 1) >= Defines.dmsContentList.size()) {
    			MyLog.d(DEBUG, TAG, "曲終了/全曲リピ：ラスト曲なので先頭曲で遷移");
    			mDmsPlayPos = 0;		//先頭曲
    		} else {
    			MyLog.d(DEBUG, TAG, "曲終了/全曲リピ：次の曲へ");
    			mDmsPlayPos++;
    		}
	        reqReset();
	        reqStart(true);
			break;
		case Defines.PLAY_RANDAM:	//ランダム再生
    		// Random play starts at order index 0 when not yet begun. At the last order index, for
    		// example index 4 of 5 entries, it wraps to 0 and only seeks, without playing.
    		if (mRandamPlayPos < 0) {
    			MyLog.d(DEBUG, TAG, "曲終了/ランダム再生：今からランダム再生");
    			mRandamPlayPos = 0;		//先頭曲
                reqReset();
                pos = mRandamPlayOder[mRandamPlayPos];
                reqPlayWithPos(pos);
    		} else if (mRandamPlayPos >= Defines.dmsContentList.size() - 1) {
    			MyLog.d(DEBUG, TAG, "曲終了/ランダム再生：ラスト曲なのでランダム順の先頭へ遷移 再生しなくていい");
    			mRandamPlayPos = 0;
                mPlayer.seekTo(0);
    		} else {
    			MyLog.d(DEBUG, TAG, "曲終了/ランダム再生：次の曲へ");
    			mRandamPlayPos++;
    			MyLog.d(DEBUG, TAG, "reqPrev: playpos: " + mRandamPlayPos + "playOder: " + mRandamPlayOder[mRandamPlayPos]);
                reqReset();
                pos = mRandamPlayOder[mRandamPlayPos];
                reqPlayWithPos(pos);
    		}
			break;
		case Defines.PLAY_RANDAM_REPEAT:	//ランダムリピート
    		// Random repeat always plays: the order index wraps from the last index back to 0 and
    		// reqPlayWithPos loads that track.
    		if (mRandamPlayPos < 0) {
    			MyLog.d(DEBUG, TAG, "曲終了/ランダムリピ：今からランダム再生");
    			mRandamPlayPos = 0;		//先頭曲
    		} else if (mRandamPlayPos >= Defines.dmsContentList.size() - 1) {
    			MyLog.d(DEBUG, TAG, "曲終了/ランダムリピ：ラスト曲なのでランダムの先頭曲へ遷移");
    			mRandamPlayPos = 0;
    		} else {
    			MyLog.d(DEBUG, TAG,"曲終了/ランダムリピ：ランダムの次の曲へ");
    			mRandamPlayPos++;
    		}
            reqReset();
            pos = mRandamPlayOder[mRandamPlayPos];
            reqPlayWithPos(pos);
			MyLog.d(DEBUG, TAG, "reqPrev: playpos: " + mRandamPlayPos + "playOder: " + mRandamPlayOder[mRandamPlayPos]);
			break;
		default:
			return;
        }
        
        //再生位置をPreferに保存
        if (mPlayMode == Defines.PLAY_RANDAM || mPlayMode == Defines.PLAY_RANDAM_REPEAT) {
        	Defines.setNewPlayingPos(mRandamPlayOder[mRandamPlayPos]);
        }
        else {
        	Defines.setNewPlayingPos(mDmsPlayPos);
        }
        
        reqUpdate();
    }
    
 
    /*
     * DMPリクエスト用
     */
    private boolean reqPrevForDmp() {
    	// The current entry comes from Defines.getNewPlayingPos, not mDmsPlayPos. Except in the
    	// repeat-one modes, more than 3000 ms into a track just rewinds it; otherwise the position
    	// steps back one entry (or one order index) with wraparound, is stored, and
    	// dmpCheckAndplay loads it. Returns true when something was rewound or started.
    	boolean ret = false;
        int playpos = Defines.getNewPlayingPos();
        if (Defines.dmsContentList == null || Defines.dmsContentList.size() <= 0) {
			MyLog.e(DEBUG, TAG, "<<reqNextForDmp>> no dmsContentList data.");
        } else {
            
            switch(mPlayMode) {
            case Defines.PLAY_ONE_REPEAT:		//一曲リピート
            case Defines.PLAY_RANDAM_ONE:
                MyLog.d(DEBUG, TAG, "前の曲/一曲リピ：再生位置先頭へ戻る");
            	// Repeat-one refreshes the resource choice for the current entry. A negative
            	// result shows the error dialog and returns false; otherwise the same track
            	// restarts from 0.
            	int ret1 = Funcs.getRenewableUrlForSelf(playpos);
            	if (ret1 < 0) {
            		MyLog.e(DEBUG, TAG, "<<playDMSContent>> getRenewableUrlForSelf err.");
            		//エラーダイアログ
            		reqDispErr();
            		return ret;
            	} else {
            		mPlayer.start();
            		mPlayer.seekTo(0);
            		return true;
            	}
        	case Defines.PLAY_ALL:			//全曲再生
            {
            	int pos = 0;
            	// The current playback position is read only from a live, non-ERR player.
            	// Otherwise it counts as 0, which forces a real step back instead of a rewind.
            	if ((mPlayer != null) && (mPlayerState != MP_STATUS_ERR)) {
            		pos = mPlayer.getCurrentPosition();		
            	}
                // 3000 ms threshold: at 4500 ms, prev rewinds the same track; at 2000 ms, it moves
                // to the previous entry.
                if (pos > 3000) {
                    MyLog.d(DEBUG, TAG, "前の曲/全曲再生：3秒越え、再生位置先頭へ戻る");
                    mPlayer.seekTo(0);
                    return true;
                } else {
                	// Wraparound: position 0 (or -1) goes to the last entry, and an out-of-range
                	// position is clamped to the last. For example, with 5 entries both 0 and 7
                	// become 4; 3 becomes 2.
                	if (playpos <= 0) {
                		//先頭曲かどうかチェック
                		MyLog.d(DEBUG, TAG, "前の曲/全曲再生：Pos -1 ラスト曲から再生");
                		playpos = Defines.dmsContentList.size() - 1;
                	} else if (playpos >= Defines.dmsContentList.size()) {
                        MyLog.d(DEBUG, TAG, "前の曲/全曲再生：ラスト曲超えてるのでラストへ");
                        playpos = Defines.dmsContentList.size() - 1;
                	} else {
                		MyLog.d(DEBUG, TAG, "前の曲/全曲再生：前の曲へ");
                		playpos--;
                	}
                	Defines.setNewPlayingPos(playpos);
                }
            }
           	break;
        	case Defines.PLAY_ALL_REPEAT:		//全曲リピート
            {
            	int pos = 0;
            	if ((mPlayer != null) && (mPlayerState != MP_STATUS_ERR)) {
            		pos = mPlayer.getCurrentPosition();
            	}
                if (pos > 3000) {
                    MyLog.d(DEBUG, TAG, "前の曲/全曲再生：3秒越え、再生位置先頭へ戻る");
                    mPlayer.seekTo(0);
                    return true;
                } else {
                	if (playpos <= 0) {
                		//先頭曲かどうかチェック
                		MyLog.d(DEBUG, TAG, "前の曲/全曲リピ：Pos -1 ラスト曲から再生");
                		playpos = Defines.dmsContentList.size() - 1;
                	} else if (playpos >= Defines.dmsContentList.size()) {
                		MyLog.d(DEBUG, TAG, "前の曲/全曲リピ：ラスト曲超えてるのでラスト曲で遷移");
                		playpos = Defines.dmsContentList.size() - 1;
                	} else {
                		MyLog.d(DEBUG, TAG, "前の曲/全曲リピ：前の曲へ");
                		playpos--;
                	}
                	Defines.setNewPlayingPos(playpos);
                }        			
           	}
           	break;
        	case Defines.PLAY_RANDAM:			//ランダム再生
           	{
            	int pos = 0;
            	if ((mPlayer != null) && (mPlayerState != MP_STATUS_ERR)) {
            		pos = mPlayer.getCurrentPosition();
            	}
                if (pos > 3000) {
                    MyLog.d(DEBUG, TAG, "前の曲/全曲再生：3秒越え、再生位置先頭へ戻る");
                    mPlayer.seekTo(0);
                    return true;
                } else {
                	// Random modes step back through the order array, then translate the order
                	// index into the track index that is stored. For example, with order
                	// {3,1,0,2}, index 1 becomes 0 and track 3 is stored.
                	if (mRandamPlayPos <= 0) {
                		//先頭曲かどうかチェック
                		MyLog.d(DEBUG, TAG, "前の曲/ランダム再生：ラストからランダム再生");
                		mRandamPlayPos = Defines.dmsContentList.size() - 1;
                	} else if (mRandamPlayPos >= Defines.dmsContentList.size()) {
                		MyLog.d(DEBUG, TAG, "前の曲/ランダム再生：ラスト曲なのでランダム順のラストへ遷移");
                		mRandamPlayPos = Defines.dmsContentList.size() - 1;
                	} else {
                		MyLog.d(DEBUG, TAG, "前の曲/ランダム再生：前の曲へ");
                		mRandamPlayPos--;
                		MyLog.d(DEBUG, TAG, "reqPrev: playpos: " + mRandamPlayPos 
                				+ "playOder: " + mRandamPlayOder[mRandamPlayPos]);
                	}
                	playpos = mRandamPlayOder[mRandamPlayPos];
                	Defines.setNewPlayingPos(playpos);
                }        			
           	}
           	break;
        	case Defines.PLAY_RANDAM_REPEAT:		//ランダムリピート
        	{
            	int pos = 0;
            	if ((mPlayer != null) && (mPlayerState != MP_STATUS_ERR)) {
            		pos = mPlayer.getCurrentPosition();
            	}
                if (pos > 3000) {
                    MyLog.d(DEBUG, TAG, "前の曲/全曲再生：3秒越え、再生位置先頭へ戻る");
                    mPlayer.seekTo(0);
                    return true;
                } else {
                	if (mRandamPlayPos <= 0) {
                		//先頭曲かどうかチェック
                		MyLog.d(DEBUG, TAG, "前の曲/ランダムリピ：今からランダム再生");
                		mRandamPlayPos = Defines.dmsContentList.size() - 1;
                	} else if (mRandamPlayPos >= Defines.dmsContentList.size()) {
                		MyLog.d(DEBUG, TAG, "前の曲/ランダムリピ：ラスト曲超えてるラスト曲へ遷移");
                		mRandamPlayPos = Defines.dmsContentList.size() - 1;
                	} else {
                		MyLog.d(DEBUG, TAG, "前の曲/ランダムリピ：ランダムの前の曲へ");
                		mRandamPlayPos--;
                	}
                	MyLog.d(DEBUG, TAG, "reqPrev: playpos: " + mRandamPlayPos 
            				+ "playOder: " + mRandamPlayOder[mRandamPlayPos]);
                	playpos = mRandamPlayOder[mRandamPlayPos];
                	Defines.setNewPlayingPos(playpos);
                }        			
           	}
        	break;
        	default:
				return ret;
            }
            // Clearing mDmsPlayPos makes dmpCheckAndplay treat the target as a new track, so it
            // resets the player and reqPlayWithPos restarts from the data source instead of
            // resuming.
            if ((mPlayer != null) && mPlayer.isPlaying()) {
            	mPlayer.seekTo(0);
            	mPlayer.stop();
            	mDmsPlayPos = -1;
            }

            // An entry that is not a playable item is skipped by recursing to step back again from
            // the newly stored position.
            int ret1 = dmpCheckAndplay(Defines.getNewPlayingPos());
            if (ret1 == PLAY_NOT_ITEM) {
    			reqPrevForDmp();
            } else if (ret1 == PLAY_CODEC_ERR) {
            	//コーデックエラー、エラーダイアログ
        		preferSongInfo();

        		reqDispErr();
            } else {
            	ret = true;
            }
        }
        return ret; 
    }
    
    /**
     * isComplete is true when called from completion, from errProc or from reqStart with no URI,
     * and false for a user's next request. With true, reaching the end in PLAY_ALL or PLAY_RANDAM
     * parks on the first playable entry without playing; with false, it wraps and plays. The
     * chosen track is written to Defines.setNewPlayingPos before loading.
     */
    private boolean reqNextForDmp(boolean isComplete) {
    	boolean ret = false;
        int playPos = Defines.getNewPlayingPos();
        // A null list and an empty list both return false without touching the player.
        if (Defines.dmsContentList == null) {
			MyLog.e(DEBUG, TAG, "<<reqNextForDmp>> no dmsContentList data.");
			return false;
        } else if (Defines.dmsContentList.isEmpty() || (Defines.dmsContentList.size() <= 0)) {
			MyLog.e(DEBUG, TAG, "<<reqNextForDmp>> no dmsContentList data.");
			return ret;
        }
        
        switch(mPlayMode) {
        case Defines.PLAY_ONE_REPEAT:		    		//一曲リピート
        case Defines.PLAY_RANDAM_ONE:
        {
        	// Same as in reqPrevForDmp: a negative resource refresh shows the error dialog;
        	// otherwise the track restarts and the notification is shown again.
        	int ret1 = Funcs.getRenewableUrlForSelf(playPos);
        	if (ret1 < 0) {
        		MyLog.e(DEBUG, TAG, "<<playDMSContent>> getRenewableUrlForSelf err.");
        		//エラーダイアログ
        		reqDispErr();
        		return ret;
        	} else {
                MyLog.d(DEBUG, TAG, "次の曲/一曲リピ：再生位置先頭へ戻る");
            	mPlayer.start();
                mPlayer.seekTo(0);
                notifyOn();
        		return true;
        	}
        }
    	case Defines.PLAY_ALL:					//全曲再生
        {
        	// At the end of the list the first entry whose item flag is set becomes the new
        	// position. If none has the flag, tmpPos ends equal to the list size. For example,
        	// with 3 entries and position 2, 3 >= 3 triggers the scan.
        	if ((playPos + 1) >= Defines.dmsContentList.size()) {
                MyLog.d(DEBUG, TAG, "曲終了/全曲再生：ラスト曲なので先頭曲へ遷移、再生しなくていい");
                //先頭から再生可能なアイテムを探す
	            int tmpPos;
	            for (tmpPos = 0; tmpPos < Defines.dmsContentList.size() ;tmpPos++) {
	                if (Defines.dmsContentList.get(tmpPos).getItemFlag() == true) {
	                	break;
	                }
	            }
	            playPos = tmpPos;
        		// On completion, the scan result is stored and clients refreshed without the
        		// notification, and the method returns before anything is loaded.
        		if (isComplete) {
        			if ((mPlayer != null) && (mPlayerState != MP_STATUS_ERR)) {
        				mPlayer.seekTo(0);
        			}
        			Defines.setNewPlayingPos(playPos);
           	        updatePosInfo(false);
        			return true;
        		}
        	} else {
                MyLog.d(DEBUG, TAG, "曲終了/全曲再生：次の曲へ");
        		playPos++;
        	}
        	Defines.setNewPlayingPos(playPos);
        }
		break;
    	case Defines.PLAY_ALL_REPEAT:		//全曲リピート
        {
        	// Repeat-all always advances: -1 and the last entry both go to 0; any other position
        	// adds one.
        	if (playPos < 0) {
        		//先頭曲かどうかチェック
        		MyLog.d(DEBUG, TAG, "曲終了/全曲リピ：Pos -1 先頭曲から再生");
        		playPos = 0;		//先頭曲
        	} else if ((playPos + 1) >= Defines.dmsContentList.size()) {
        		MyLog.d(DEBUG, TAG, "曲終了/全曲リピ：ラスト曲なので先頭曲で遷移");
        		playPos = 0;		//先頭曲
        	} else {
        		MyLog.d(DEBUG, TAG, "曲終了/全曲リピ：次の曲へ");
        		playPos++;
        	}
        	Defines.setNewPlayingPos(playPos);
        }        			
		break;
    	case Defines.PLAY_RANDAM:					//ランダム再生
       	{
    		if (mRandamPlayPos < 0) {
    			MyLog.d(DEBUG, TAG, "曲終了/ランダム再生：今からランダム再生");
    			mRandamPlayPos = 0;		//先頭曲
    		} else if (mRandamPlayPos >= Defines.dmsContentList.size() - 1) {
        		MyLog.d(DEBUG, TAG, "曲終了/ランダム再生：ラスト曲なのでランダム順の先頭へ遷移 再生しなくていい");
        		//ランダム順の先頭から再生可能なアイテムを探す
    			int tmpPos;
            	// The scan walks order indexes, testing the track each one maps to, so
            	// mRandamPlayPos ends at the first order index whose track is a playable item.
            	for (tmpPos = 0; tmpPos < Defines.dmsContentList.size(); tmpPos++) {
            		if (Defines.dmsContentList.get(mRandamPlayOder[tmpPos]).getItemFlag() == true) {
            			break;
        			}
            	}
            	mRandamPlayPos = tmpPos;
            	if (isComplete) {
	    			if ((mPlayer != null) && (mPlayerState != MP_STATUS_ERR)) {
	    				mPlayer.seekTo(0);
	    			}
	    			Defines.setNewPlayingPos(mRandamPlayOder[mRandamPlayPos]);
	       	        updatePosInfo(false);
	    			return true;
            	}
    		} else {
    			MyLog.d(DEBUG, TAG, "曲終了/ランダム再生：次の曲へ");
    			mRandamPlayPos++;
    			MyLog.d(DEBUG, TAG, "reqPrev: playpos: " + mRandamPlayPos 
        				+ "playOder: " + mRandamPlayOder[mRandamPlayPos]);
    		}
        	// The stored playing position is the track index taken from the order array, not the
        	// order index itself.
        	playPos = mRandamPlayOder[mRandamPlayPos];
           	Defines.setNewPlayingPos(playPos);
       	}
       	break;
    	case Defines.PLAY_RANDAM_REPEAT:			//ランダム再生リピート
       	{
    		if (mRandamPlayPos < 0) {
    			MyLog.d(DEBUG, TAG, "曲終了/ランダムリピ：今からランダム再生");
    			mRandamPlayPos = 0;		//先頭曲
    		} else if (mRandamPlayPos >= Defines.dmsContentList.size() - 1) {
        		MyLog.d(DEBUG, TAG, "曲終了/ランダムリピ：ラスト曲なのでランダムの先頭曲へ遷移");
           		mRandamPlayPos = 0;		//先頭曲
    		} else {
    			MyLog.d(DEBUG, TAG, "曲終了/ランダムリピ：ランダムの次の曲へ");
    			mRandamPlayPos++;
    		}
    		MyLog.d(DEBUG, TAG, "reqPrev: playpos: " + mRandamPlayPos 
    				+ "playOder: " + mRandamPlayOder[mRandamPlayPos]);
    		
            playPos = mRandamPlayOder[mRandamPlayPos];
           	Defines.setNewPlayingPos(playPos);
    	}
        break;
    	default:
        	return ret;
        }
        
        // A player in ERR is not stopped, but mDmsPlayPos is still cleared so the chosen entry is
        // loaded fresh.
        if ((mPlayer != null) && mPlayer.isPlaying()) {
        	if (mPlayerState != MP_STATUS_ERR) {
        		mPlayer.seekTo(0);
        		mPlayer.stop();
        	}
        	mDmsPlayPos = -1;
        }
        // Re-read because each mode branch above stored its choice only through
        // Defines.setNewPlayingPos.
        playPos = Defines.getNewPlayingPos();

    	// A non-item entry is skipped by recursing with the same isComplete flag. This call
    	// returns false whatever the recursive call achieves.
    	int ret1 = dmpCheckAndplay(playPos);
    	if (ret1 == PLAY_NOT_ITEM) {
    		if (isComplete) {
    			reqNextForDmp(true);
    		} else {
    			reqNextForDmp(isComplete);
    		}
    		return false;
		} else {
            if (ret1 == PLAY_CODEC_ERR) {
            	// On completion, a codec error keeps skipping forward until the position is back
            	// at the first entry (playPos 0 in modes 1 and 2, mRandamPlayPos 0 in modes 3
            	// and 4). There the chain ends without a dialog.
            	if (isComplete) {
                    if (((mPlayMode == Defines.PLAY_ALL) 
                    		|| (mPlayMode == Defines.PLAY_ALL_REPEAT))
                    		&& (playPos == 0)) {
		                MyLog.d(DEBUG, TAG, "<<complete>> over");
                	} else if (((mPlayMode == Defines.PLAY_RANDAM) 
                			|| (mPlayMode == Defines.PLAY_RANDAM_REPEAT))
                			&& (mRandamPlayPos == 0)) {
		                MyLog.d(DEBUG, TAG, "<<complete>> over");
                	} else {
                		reqNextForDmp(true);
                		MyLog.d(DEBUG, TAG, "<<complete>> nextForDmc");
                		return false;
                	}
            	} else {
    	        	//コーデックエラー、エラーダイアログ
            		preferSongInfo();

    	        	// Codec errors from a user's next request are reported: the entry is saved to
    	        	// preferences, then clients get notifyErr.
    	        	reqDispErr();
    	        	return false;
            	}
            } 

            // Reached on success, or when a completion-time codec error has wrapped to the first
            // entry and the skipping chain stops.
            ret = true;
        }
        return ret;
    }
    
    /*
     * リクエスト用同じな部分
     */
    
    //mPlayer動作確認
    private int dmpCheckAndplay(int playpos) {
        // The entry must carry the item flag, otherwise PLAY_NOT_ITEM. getRenewableUrlForSelf
        // stores the resource index in resNum, which getDmsUriWithPos then reads; a negative value
        // means PLAY_CODEC_ERR. playpos must index inside dmsContentList.
        MyLog.e(DEBUG, TAG, "<<dmpCheckAndplay>> mPlayState:" + mPlayerState);
    	if (Defines.dmsContentList.get(playpos).getItemFlag() == true) {
    		//再生するリソース番号を取得
        	resNum = Funcs.getRenewableUrlForSelf(playpos);
        	if (resNum < 0) {
        		return PLAY_CODEC_ERR;
        	} else {
        		// The player is reset only when switching to a different track and not in ERR; a
        		// player recreated by errProc needs no reset. An actively playing player also gets
        		// stop and notification removal through reqReset; otherwise only reset() is
        		// called.
        		if ((mDmsPlayPos != playpos) && (mPlayerState != MP_STATUS_ERR)) {
        			if ((mPlayer != null) && (mPlayerState != MP_STATUS_STOP) && mPlayer.isPlaying()) {
                        MyLog.e(DEBUG, TAG, "<<dmpCheckAndplay>> ResetOnly");
    		            reqReset();
        			} else {
                        MyLog.e(DEBUG, TAG, "<<dmpCheckAndplay>> Reset");
                        reqResetOnly();
        			}
        		}

				//flag=trueで初期化を行う
				reqPlayWithPos(playpos);
				// Saves the entry, refreshes clients and shows the notification right away, even
				// though DMP playback starts later in onPrepared.
				updatePosInfo(true);
    			return PLAY_SUCC;
        	}
    	}
    	return PLAY_NOT_ITEM;
    }
    
    /**
     * Always saves the current entry to preferences and broadcasts updateView; the notification is
     * added only when isAddMenu is true.
     */
    private void updatePosInfo(boolean isAddMenu) {
        //共有情報に保存
    	preferSongInfo();

    	reqUpdate();
    	if (isAddMenu) {
    		//ノーティフィケーションバー表示
    		notifyOn();
    	}
    }
   
    //共有情報に保存
    private void preferSongInfo() {
    	// Writes the id and date of the entry at Defines.getNewPlayingPos under "LastContentId"
    	// and "LastContentDate", each with its own commit. The position must be a valid list
    	// index.
    	int playpos = Defines.getNewPlayingPos();
        
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("LastContentId", Defines.dmsContentList.get(playpos).getId());
        editor.commit();
        editor = mSharedPreferences.edit();
        editor.putString("LastContentDate", Defines.dmsContentList.get(playpos).getDate());
        editor.commit();
    }
    
    /*
     * SD再生をCompleteFunc
     */
    private void completeForNone() {
    	// Does nothing without an open cursor. Each mode moves the cursor row (or the random order
    	// index) and restarts playback, then broadcasts updateView. Only the modes that wrap
    	// without playing leave the finished player paused at 0.
    	if (mCursor != null) {
    		switch (mPlayMode) {
    		case Defines.PLAY_ALL:	//全曲再生
    			if (mCursor.moveToNext()) {
    				MyLog.d(DEBUG, TAG, "曲終了/全曲再生：次の曲へ");
    	       		// setDataSource is reached here without a reqReset. If the finished player
    	       		// rejects it with IllegalStateException, reqStart resets the player and
    	       		// retries once.
    	       		reqStart(true);
    			} else {
    				// At the last row of PLAY_ALL the cursor returns to the first row and the
    				// player seeks to 0 but is not started.
    				MyLog.d(DEBUG, TAG, "曲終了/全曲再生：ラスト曲なので先頭曲へ遷移、再生しなくていい");
    		          mCursor.moveToFirst();
    		          mPlayer.seekTo(0);
    			}
    			break;
    		case Defines.PLAY_ALL_REPEAT:	//全曲リピート
    			if (mCursor.moveToNext()) {
    				MyLog.d(DEBUG, TAG, "曲終了/全曲リピ：次の曲へ");
    	       		reqStart(true);
    			} else if (mCursor.moveToFirst()) {
    				MyLog.d(DEBUG, TAG, "曲終了/全曲リピ：ラスト曲なので先頭曲で遷移");
    	            reqReset();
    	       		reqStart(true);
    			} else {
    				MyLog.d(DEBUG, TAG, "曲終了/全曲リピ：不明");
	    			return;
    			}
    			break;
    		case Defines.PLAY_ONE_REPEAT:		//一曲リピート
    		case Defines.PLAY_RANDAM_ONE:
    			MyLog.d(DEBUG, TAG, "次の曲/一曲リピ・ランダム：再生位置先頭へ戻る、再生");
    			// Calling start() on a player that has completed plays the same track again from
    			// the beginning.
    			mPlayer.start();
        		notifyOn();
    			break;
    		case Defines.PLAY_RANDAM:		//ランダム再生
    			MyLog.d(DEBUG, TAG, "曲終了/ランダム再生： mRandamPlayPos: " + mRandamPlayPos);
    			// reqPlayWithPos decides between resume and full restart by comparing the target
    			// row with the cursor's current row.
    			if (mRandamPlayPos < 0) {
    				MyLog.d(DEBUG, TAG, "曲終了/ランダム再生：今からランダム再生");
    				mRandamPlayPos = 0;		//先頭曲
    		        reqPlayWithPos(mRandamPlayOder[mRandamPlayPos]);
    			} else if (mRandamPlayPos >= mCursor.getCount() - 1) {
    				MyLog.d(DEBUG, TAG, "曲終了/ランダム再生：ラスト曲なのでランダム順の先頭へ遷移 再生しなくていい");
    				mRandamPlayPos = 0;
    				mCursor.moveToPosition(mRandamPlayOder[mRandamPlayPos]);
    				mPlayer.seekTo(0);
    			} else {
    				MyLog.d(DEBUG, TAG, "曲終了/ランダム再生：次の曲へ");
    				mRandamPlayPos++;
    				MyLog.d(DEBUG, TAG, "reqPrev: playpos: " + mRandamPlayPos 
    						+ "playOder: " + mRandamPlayOder[mRandamPlayPos]);
    		        reqPlayWithPos(mRandamPlayOder[mRandamPlayPos]);
    			}
    			break;
    		case Defines.PLAY_RANDAM_REPEAT:		//ランダムリピート
    			if (mRandamPlayPos < 0) {
    				MyLog.d(DEBUG, TAG, "曲終了/ランダムリピ：今からランダム再生");
    				mRandamPlayPos = 0;		//先頭曲
    		        reqPlayWithPos(mRandamPlayOder[mRandamPlayPos]);
    			} else if (mRandamPlayPos >= mCursor.getCount() - 1) {
    				MyLog.d(DEBUG, TAG, "曲終了/ランダムリピ：ラスト曲なのでランダムの先頭曲へ遷移");
    				mRandamPlayPos = 0;		//先頭曲
    		        reqPlayWithPos(mRandamPlayOder[mRandamPlayPos]);
    			} else {
    				MyLog.d(DEBUG, TAG, "曲終了/ランダムリピ：ランダムの次の曲へ");
    				mRandamPlayPos++;
    				MyLog.d(DEBUG, TAG, "reqPrev: playpos: " + mRandamPlayPos 
    						+ "playOder: " + mRandamPlayOder[mRandamPlayPos]);
    		        reqPlayWithPos(mRandamPlayOder[mRandamPlayPos]);
    			}
    			break;
    		default:
    			return;
    		}
    		//アップデート
    		reqUpdate();
    	}
    }
    
    /**
     * Handles a user's previous request for cursor playback. It needs an open cursor and creates
     * the player if missing. Except in the repeat-one modes, more than 3000 ms into a track
     * rewinds it; otherwise the previous row (or order index) is played with wraparound. Returns
     * true unless there is no cursor, the mode is unknown or the cursor is empty.
     */
    public boolean reqPrev() {
    	boolean ret = false;
    	if (mCursor != null) {
            if (mPlayer == null) {
                //mPlayerの初期化
                createMediaPlayer();
            }
    		switch (mPlayMode) {
    		case Defines.PLAY_ONE_REPEAT:			//一曲リピート
    		case Defines.PLAY_RANDAM_ONE:
    			mPlayer.start();
    			mPlayer.seekTo(0);
  				MyLog.d(DEBUG, TAG, "前の曲/一曲リピ：再生位置先頭へ戻る");
    			break;
    		case Defines.PLAY_ALL:		//全曲再生
    			if ((mPlayer.getCurrentPosition() > 3000) && (mPlayerState != MP_STATUS_ERR)) {
    				MyLog.d(DEBUG, TAG, "前の曲/全曲再生：3秒越え、再生位置先頭へ戻る");
    				mPlayer.seekTo(0);
    				break;
    			}
    			// moveToPrevious fails on the first row (or before it), so the list wraps to the
    			// last row. If moveToLast also fails, the cursor is empty.
    			if (mCursor.moveToPrevious()) {
    				MyLog.d(DEBUG, TAG, "前の曲/全曲再生：一曲前");
    				reqReset();
    				reqStart(true);
    			} else if (mCursor.moveToLast()) {
    				MyLog.d(DEBUG, TAG, "前の曲/全曲再生：先頭曲なのでラストへ遷移");
    				reqReset();
    				reqStart(true);
    			} else {
    				MyLog.d(DEBUG, TAG, "前の曲/全曲再生：不明");
    				return ret;
    			}
    			break;
    		case Defines.PLAY_ALL_REPEAT:	//全曲リピート
    			if ((mPlayer.getCurrentPosition() > 3000) && (mPlayerState != MP_STATUS_ERR)) {
    				MyLog.d(DEBUG, TAG, "前の曲/全曲リピ：3秒越え、位置");
    				mPlayer.seekTo(0);
    				break;
    			}
    			if (mCursor.moveToPrevious()) {
    				MyLog.d(DEBUG, TAG, "前の曲/全曲リピ：一曲前");
    				reqReset();
    				reqStart(true);
    			} else if (mCursor.moveToLast()) {
    				MyLog.d(DEBUG, TAG, "前の曲/全曲リピ：先頭曲なのでラストへ遷移");
    				reqReset();
    				reqStart(true);
    			} else {
    				MyLog.d(DEBUG, TAG, "前の曲/全曲リピ：不明");
    				return ret;
    			}
	    		break;
    		case Defines.PLAY_RANDAM:		//ランダム再生
    			if ((mPlayer.getCurrentPosition() > 3000) && (mPlayerState != MP_STATUS_ERR)) {
    				MyLog.d(DEBUG, TAG, "前の曲/ランダム再生：3秒越え、再生位置先頭へ戻る");
    				mPlayer.seekTo(0);
    				break;
    			}
    			// Random back-step: order index 0 or less wraps to count-1. A larger value is
    			// first clamped to count, then decremented. For example, with 5 rows, 7 becomes 5
    			// then 4, and 0 becomes 4.
    			if (mRandamPlayPos <= 0) {
    				MyLog.d(DEBUG, TAG, "前の曲/ランダム再生：先頭曲かまだ始まってないのでラスト曲へ戻る");
    				mRandamPlayPos = mCursor.getCount() - 1;
    			} else {
    				if (mRandamPlayPos > mCursor.getCount()) {
        				mRandamPlayPos = mCursor.getCount();
    				}
    				MyLog.d(DEBUG, TAG, "前の曲/ランダム再生：一曲前");
    				mRandamPlayPos--;
    				MyLog.d(DEBUG, TAG, "reqPrev: playpos: " + mRandamPlayPos 
    						+ "playOder: " + mRandamPlayOder[mRandamPlayPos]);
    			}
                //ここではreset+start(true)は内部で行われる
                reqPlayWithPos(mRandamPlayOder[mRandamPlayPos]);
    			break;
    		case Defines.PLAY_RANDAM_REPEAT:	//ランダムリピート
    			if ((mPlayer.getCurrentPosition() > 3000) && (mPlayerState != MP_STATUS_ERR)) {
    				MyLog.d(DEBUG, TAG, "前の曲/ランダムリピ：3秒越え、再生位置先頭へ戻る");
    				mPlayer.seekTo(0);
    				break;
    			}
    			if (mRandamPlayPos <= 0) {
    				MyLog.d(DEBUG, TAG, "前の曲/ランダムリピ：先頭曲かまだ始まってないので、ランダムラストへ遷移");
    				mRandamPlayPos = mCursor.getCount() - 1;
    			} else {
    				if (mRandamPlayPos > mCursor.getCount()) {
        				mRandamPlayPos = mCursor.getCount();
    				}
    				MyLog.d(DEBUG, TAG, "前の曲/ランダムリピ：一曲前");
    				mRandamPlayPos--;
    			}
        		MyLog.d(DEBUG, TAG, "reqPrev: playpos: " + mRandamPlayPos 
        				+ "playOder: " + mRandamPlayOder[mRandamPlayPos]);
                //ここではreset+start(true)は内部で行われる
                reqPlayWithPos(mRandamPlayOder[mRandamPlayPos]);
	    		break;
    		default:
    			return ret;
    		}
    		//アップデート
    		reqUpdate();
    		ret = true;
    	}
    	
        return ret; 
    }
    
    /**
     * Handles a user's next request for cursor playback. Unlike completion, PLAY_ALL here wraps to
     * the first row and plays it. Random modes move the cursor straight to the mapped row and
     * always reload instead of going through reqPlayWithPos.
     */
    private boolean reqNext() {
    	boolean ret = false;
    	if (mCursor != null) {
            if (mPlayer == null) {
                //mPlayerの初期化
                createMediaPlayer();
            }
	    	switch (mPlayMode) {
			case Defines.PLAY_ONE_REPEAT:			//一曲リピート
			case Defines.PLAY_RANDAM_ONE:
				//再生位置先頭へ戻って、再生
				MyLog.d(DEBUG, TAG, "次の曲/一曲リピ：再生位置先頭へ戻る");
            	mPlayer.start();
                mPlayer.seekTo(0);
				break;
			case Defines.PLAY_ALL:		//全曲再生
				if (mCursor.moveToNext()) {
					MyLog.d(DEBUG, TAG, "曲終了/全曲再生：次の曲へ");
				    reqReset();
                    reqStart(true);
				} else if (mCursor.moveToFirst()) {
					// getDuration is read here only for the log line.
					MyLog.d(DEBUG, TAG, "次の曲/全曲再生：ラスト曲なので先頭曲へ遷移 ×" + mPlayer.getDuration());
    				reqReset();
    				reqStart(true);
				} else {
					MyLog.d(DEBUG, TAG, "次の曲/全曲再生：不明");
					return ret;
				}
				break;
			case Defines.PLAY_ALL_REPEAT:	//全曲リピート
				if (mCursor.moveToNext()) {
					MyLog.d(DEBUG, TAG, "曲終了/全曲リピ：次の曲へ");
				    reqReset();
                    reqStart(true);
				} else if (mCursor.moveToFirst()) {
					MyLog.d(DEBUG, TAG, "曲終了/全曲リピ：ラスト曲なので先頭曲で遷移");
       				reqReset();
   		       		reqStart(true);
				} else {
					MyLog.d(DEBUG, TAG, "曲終了/全曲リピ：不明");
					return ret;
				}
				break;
			case Defines.PLAY_RANDAM:		//ランダム再生
				MyLog.d(DEBUG, TAG, "曲終了/ランダム再生： mRandamPlayPos: " + mRandamPlayPos);
				// Order index below 0 starts at 0; the last order index (count-1) wraps to 0. Each
				// branch resets before reloading the mapped row.
				if (mRandamPlayPos < 0) {
					MyLog.d(DEBUG, TAG, "曲終了/ランダム再生：今からランダム再生");
					mRandamPlayPos = 0;		//先頭曲
    				reqReset();
    	    		mCursor.moveToPosition(mRandamPlayOder[mRandamPlayPos]);
    		        reqStart(true);
				} else if (mRandamPlayPos >= mCursor.getCount() - 1) {
					MyLog.d(DEBUG, TAG, "曲終了/ランダム再生：ラスト曲なのでランダム順の先頭へ遷移");
					mRandamPlayPos = 0;		//先頭曲
    				reqReset();
    	    		mCursor.moveToPosition(mRandamPlayOder[mRandamPlayPos]);
    		        reqStart(true);
				} else {
					MyLog.d(DEBUG, TAG, "曲終了/ランダム再生：次の曲へ");
					mRandamPlayPos++;
					MyLog.d(DEBUG, TAG, "reqPrev: playpos: " + mRandamPlayPos 
							+ "playOder: " + mRandamPlayOder[mRandamPlayPos]);
    				reqReset();
    	    		mCursor.moveToPosition(mRandamPlayOder[mRandamPlayPos]);
    		        reqStart(true);
				}
				break;
			case Defines.PLAY_RANDAM_REPEAT:		//ランダムリピート
				if (mRandamPlayPos < 0) {
					MyLog.d(DEBUG, TAG, "曲終了/ランダムリピ：今からランダム再生");
					mRandamPlayPos = 0;		//先頭曲
				} else if (mRandamPlayPos >= mCursor.getCount() - 1) {
					MyLog.d(DEBUG, TAG, "曲終了/ランダムリピ：ラスト曲なのでランダムの先頭曲へ遷移");
					mRandamPlayPos = 0;		//先頭曲
				} else {
					MyLog.d(DEBUG, TAG, "曲終了/ランダムリピ：ランダムの次の曲へ");
					mRandamPlayPos++;
					MyLog.d(DEBUG, TAG, "reqPrev: playpos: " + mRandamPlayPos 
							+ "playOder: " + mRandamPlayOder[mRandamPlayPos]);
				}
                reqReset();
    	        mCursor.moveToPosition(mRandamPlayOder[mRandamPlayPos]);
    	        reqStart(true);
    	        break;
			default:
				return ret;
	    	}
            //アップデート
	    	reqUpdate();
	    	ret = true;
    	}
    	
        return ret; 
    }
    
    /*
     *　１．リクエスト(IMusicService.aidlを使用、当サマリも記載)
     *  ２．プレイヤー操作
     *  ３．コールバック(IMusicServiceCallback.aidlを使用、当サマリも記載)
     *  ４．その他
     */
   
    /*
     * リクエスト
     */
    public boolean reqOpenAlbum(String dbKey) {
        // Closes any previous cursor and releases the player before querying external audio whose
        // ALBUM_KEY matches dbKey, sorted by track number. A null query result returns false and
        // leaves mCursor null.
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        mDBKey = dbKey;
		//Playリソース開放
        reqRelease();
    	//カーソルオープン
		mCursor = getContentResolver().query(
				Media.EXTERNAL_CONTENT_URI, null,
				Media.ALBUM_KEY + " = ?",  new String[]{mDBKey},
				Media.TRACK);

		//cursorがnullの場合
		if (mCursor == null) {
			MyLog.e(DEBUG, TAG, "reqOpenAlbum cursor in null.");
			return false;
		}

		
		//カーソル初期化
		mCursor.moveToPosition(-1);
		// The cursor is placed before the first row so the first moveToNext lands on row 0.
		return true;
    }
    
    /**
     * Builds a new random order sized to the cursor row count (local) or the list size (DMC/DMP),
     * passing the current playing position to Funcs. Clients are then told through setPlayOder.
     * mRandamPlayPos is not reset here.
     */
    public void reqMakeRandamPos() {
    	int num = 0;
    	int pos = Defines.getNewPlayingPos();
        switch (mSystemMode) {
        case Defines.SYSTEM_TYPE_NONE:		//ローカル
        	// Local mode requires an open cursor here.
        	num = mCursor.getCount();
    		//ランダムPos作成
    		mRandamPlayOder = Funcs.reqMakeRandamPos(mSystemMode, num, pos);
            reqSetPlayOder();
	    	break;
        case Defines.SYSTEM_TYPE_DMC:		//DMC
        	//ランダムPos作成
    		mRandamPlayOder = Funcs.reqMakeRandamPos(mSystemMode, Defines.dmsContentList.size(), pos);
            reqSetPlayOder();
        	break;
        case Defines.SYSTEM_TYPE_DMP:		//DMP
    		//ランダムPos作成
    		mRandamPlayOder = Funcs.reqMakeRandamPos(mSystemMode, Defines.dmsContentList.size(), pos);
            reqSetPlayOder();
        	break;
        default:
        	MyLog.e(DEBUG, TAG, "<<reqMakeRandamPos>> systemMode:" + mSystemMode);
        	break;       	
        }
    }
    
    /**
     * Same as reqOpenAlbum but matches ARTIST_KEY and sorts by title.
     */
    public boolean reqOpenArtist(String dbKey) {
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        mDBKey = dbKey;
		//Playリソース開放
        reqRelease();
    	//カーソルオープン
		mCursor = getContentResolver().query(
				Media.EXTERNAL_CONTENT_URI, null,
				Media.ARTIST_KEY + " = ?", new String[]{mDBKey}, 
				Media.TITLE.trim());

		//cursorがnullの場合
		if (mCursor == null) {
			MyLog.e(DEBUG, TAG, "reqOpenArtist cursor in null.");
			return false;
		}
		
		//カーソル初期化
		mCursor.moveToPosition(-1);
		return true;
    }

    /**
     * Opens every external audio row with no selection, sorted by title, after closing the old
     * cursor and releasing the player.
     */
    public boolean reqOpenAll() {
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
		//Playリソース開放
        reqRelease();
    	//カーソルオープン
		mCursor = getContentResolver().query(
				Media.EXTERNAL_CONTENT_URI, null,
				null, null,
				Media.TITLE.trim());

		//cursorがnullの場合
		if (mCursor == null) {
			MyLog.e(DEBUG, TAG, "reqOpenAll cursor in null.");
			return false;
		}

		//カーソル初期化
		mCursor.moveToPosition(-1);
		return true;
    }
    
    /**
     * Rewinds 3000 ms, clamped at 0. For example, 7000 ms goes to 4000 and 2500 ms goes to 0.
     * Returns false only when there is no player.
     */
    public boolean reqRew() {
    	boolean ret = false;
    	if(mPlayer != null){
    		if(mPlayer.getCurrentPosition() >= 3000){
    			mPlayer.seekTo(mPlayer.getCurrentPosition()-3000);
    		}else{
    			mPlayer.seekTo(0);
    		}
        	reqUpdate();
        	ret = true;
    	}
    	return ret;
    }
    
    /**
     * mPlayUri is set only around the reset and load so reqStart picks this URI ahead of the
     * cursor or list, then cleared.
     */
    public void reqPlayWithUri(String oprnKey) {
    	mPlayUri = oprnKey;
        reqReset();
        reqStart(true);
        mPlayUri = null;
        reqUpdate();
    }
    
    private boolean getAudioResource() {
    	boolean ret = false;
    	// Requests permanent focus for the music stream; true only when granted. Callers in this
    	// class ignore the result and play anyway.
    	int result = mAudioManager.requestAudioFocus(mAudioFocusListener,
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
		switch(result){
		default:
		case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
			break;
		case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
			ret = true;
			break;	
		}
		return ret;
    }
    
    /**
     * Abandons focus held through mAudioFocusListener; true only when the request is granted.
     */
    private boolean releaseAudioResource(){
		boolean ret = false;
		int result = mAudioManager.abandonAudioFocus(mAudioFocusListener);
		switch(result){
		default:
		case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
			break;
		case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
			ret = true;
			break;
		}
		return ret;
	}
    
    /**
     * Plays position pos in the current system mode. Local mode needs a non-empty cursor; DMP
     * needs the list; other modes return early. Focus is requested before either path.
     */
    public void reqPlayWithPos(int pos) {
    	if (mSystemMode == Defines.SYSTEM_TYPE_NONE) {
    		if ((mCursor == null) || (mCursor.getCount() <= 0)) {
    			MyLog.e(DEBUG, TAG, "reqPlayWithPos.mCursor is null");
    			return;
    		}
    	} else if (mSystemMode == Defines.SYSTEM_TYPE_DMP){
    		if (Defines.dmsContentList == null) {
    			MyLog.e(DEBUG, TAG, "reqPlayWithPos. dmsContentList is null");
    			return;
    		}
    	} else {
    		MyLog.e(DEBUG, TAG, "reqPlayWithPos mSystemMode err: " + mSystemMode);
    		return;
    	}
    	
    	getAudioResource();
	    switch (mSystemMode) {
	    // Resumes without reloading only if the cursor is already on pos, the player is neither
	    // ERR nor INIT, and either the mode is not PLAY_RANDAM or PLAY_ALL, or the playback
	    // position is non-zero. For example, in PLAY_ALL on row 3 at 12000 ms it resumes; at 0 ms
	    // it reloads.
	    case Defines.SYSTEM_TYPE_NONE:		//ローカル
	    	//同じ曲で再生途中なら再開のみ
	    	if ((mCursor.getPosition() >= 0) && (pos == mCursor.getPosition())
	    			&& (mPlayerState != MP_STATUS_ERR) && (mPlayerState != MP_STATUS_INIT)
	    			&& (((mPlayMode != Defines.PLAY_RANDAM) && (mPlayMode != Defines.PLAY_ALL)) || (mPlayer.getCurrentPosition() != 0))) {
	    		reqStart(false);
	    	} else {
	            //mPlayer未初期化
	            reqReset();
	            //mCursor
	            if (pos < 0) {
	            	// A negative position falls back to row 0.
	            	mCursor.moveToPosition(0);
	            } else {
	            	mCursor.moveToPosition(pos);
	            }    		
	            //mPlayer初期化
	            reqStart(true);
	    	}
	    	reqUpdate();
	    	break;
	    case Defines.SYSTEM_TYPE_DMP:		//DMP
	             // DMP resumes when pos is already the loaded entry and the state is not INIT.
	             // Otherwise it records pos and loads it without resetting first, so callers such
	             // as dmpCheckAndplay reset beforehand.
	             if (mDmsPlayPos == pos &&
	            		 mPlayerState != MP_STATUS_INIT) {
	     			//再生のみを行う
	             	reqStart(false);
		    	 } else {
		        	 //再生位置先頭へ戻って、再生
		        	 mDmsPlayPos = pos;
		    		 reqStart(true);
	    		 }
	    	break;
	    default:
        	MyLog.e(DEBUG, TAG, "reqPlayWithPos mSystemMode err: " + mSystemMode);
        	break;
		}  
    }
    
    /**
     * Selects a position without playing. The INIT state makes the next reqPlayWithPos reload and
     * makes getCurrentPosition report 0. Only local mode moves the cursor and creates the player;
     * other modes change only the state.
     */
    public void reqSetWithPos(int pos) {
        mPlayerState = MP_STATUS_INIT;

        if (mSystemMode == Defines.SYSTEM_TYPE_NONE) {
            //mCursor
            if (pos < 0) {
            	mCursor.moveToPosition(0);
            } else {
            	mCursor.moveToPosition(pos);
            }    		
            if (mPlayer == null) {
                //mPlayer未初期化
           		createMediaPlayer();
            }
        }
    }
    
    /**
     * Skips ahead 3000 ms from the current position with no upper bound applied here; false only
     * when there is no player.
     */
    public boolean reqFf(){
    	boolean ret = false;
    	if(mPlayer == null){
    		ret = false;
    	}else{
    		mPlayer.seekTo(mPlayer.getCurrentPosition()+3000);
        	reqUpdate();
    		ret = true;
    	}
    	return ret;
    }
    
    /**
     * Errors from stop are swallowed so release always runs. mPlayer becomes null, and the next
     * reqStart creates a fresh player in STOP.
     */
    public void reqRelease() {
    	if (mPlayer != null) {
    		try{
	    		mPlayer.stop();
        	} catch (Exception e) {
        		//null or state err
        	}
    		mPlayer.release();
    		mPlayer = null;
    	}
   		//ノーティフィケーションバー削除
        notifyOff();
    }
    
    /**
     * Focus is abandoned before stopping. The state becomes STOP and clients are refreshed even
     * when there is no player.
     */
    public void reqStop() {
    	if (mPlayer != null) {
            releaseAudioResource();
            try {
	    		mPlayer.stop();
        	} catch (Exception e) {
        		//IllegalStateException, NullPointerException
    		}
    	}
    	mPlayerState = MP_STATUS_STOP;
   		//ノーティフィケーションバー削除
        notifyOff();
       	reqUpdate();
    }
 
    public void reqSeek(int msec) {
    	//Errはシークしない、Prepare中は完了後にシーク
    	if ((mPlayer != null) && (mPlayerState != MP_STATUS_ERR)) {
    		// While preparing, the seek target is held in mAfterSeek and applied by onPrepared
    		// once playback has started.
    		if (mPlayerState != MP_STATUS_PREPARE) {
                MyLog.d(DEBUG, TAG, "<<reqSeek>> mPlayer:" + mPlayerState + " seekTo msec:" + msec);
                mPlayer.seekTo(msec);
    		} else {
    			mAfterSeek = msec;
                MyLog.d(DEBUG, TAG, "<<reqSeek>> wait.");
    		}
    	}
    }
    
    /**
     * Pause is recorded as STOP, so a later start resumes with reqStart(false). In ERR the return
     * inside the try leaves the state as ERR and skips notification removal and the client
     * refresh, though focus is already abandoned.
     */
    public void reqPause() {
    	if (mPlayer != null) {
            //AudioFocusをリリース
            releaseAudioResource();
            try {
	    		//mPlayerStateチェック
	    		if(mPlayerState == MP_STATUS_ERR){
	    			//Err状態ではpauseを呼ばずにそのまま返す
	    			return;
	    		}
	    		mPlayer.pause();
        	} catch (Exception e) {
        		//IllegalStateException, NullPointerException
        	}
        }
    	mPlayerState = MP_STATUS_STOP;
   		//ノーティフィケーションバー削除
        notifyOff();
        reqUpdate();
    }
    
    /**
     * Re-requests focus, because pausing abandoned it. Any exception from resuming is swallowed.
     */
    public void reqStartAfterPause() {
        try {
	        if ((mPlayer != null) && (mPlayerState != MP_STATUS_ERR)) {
	        	getAudioResource();
	    		reqStart(false);
	        }
		} catch (Exception e) {
		}
    }
    
    /**
     * stop and reset share one try, so if stop throws, reset is skipped. The notification is
     * removed either way, and mPlayerState is unchanged.
     */
    public void reqReset() {
    	if (mPlayer != null) {
    		try {
	    		mPlayer.stop();
	    		mPlayer.reset();
        	} catch (Exception e) {
        		//IllegalStateException, NullPointerException
        	}
    	}
   		//ノーティフィケーションバー削除
        notifyOff();
    }
    
    /**
     * Resets without stopping and without touching the notification; used when the player is not
     * actively playing.
     */
    public void reqResetOnly() {
    	if (mPlayer != null) {
    		try {
    			mPlayer.reset();
        	} catch (Exception e) {
        		//IllegalStateException, NullPointerException
        	}
    	}
    }
    
    /**
     * Does nothing if a player exists; a new player gets the three listeners and looping off,
     * since repeat is handled by the play modes.
     */
    private void createMediaPlayer() {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setLooping(false);
        }
    }

    /**
     * flag true loads a new source and starts it; flag false only starts the already loaded source
     * and marks PLAY.
     */
    public void reqStart(boolean flag) {
		Uri uri;
		//mPlayerInit
        if (mPlayer == null) {
            createMediaPlayer();
            // A freshly created player is marked STOP so the checks below treat it as idle.
            mPlayerState = MP_STATUS_STOP;
        }
         
    	if (flag) {
    		//uri生成
    		if (mPlayUri != null) {
    			// Source priority is an explicit URI first, then the current cursor row's _ID
    			// appended to the external media URI, then the list entry at mDmsPlayPos.
    			uri = Uri.parse(mPlayUri);
    		} else if (mSystemMode == Defines.SYSTEM_TYPE_NONE) {
    	    	// Play Music(dbKey)
    			String mediaKey = mCursor.getString(mCursor.getColumnIndex(BaseColumns._ID));
    			uri = Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, mediaKey);
    		} else if (mSystemMode == Defines.SYSTEM_TYPE_DMP || mSystemMode == Defines.SYSTEM_TYPE_DMC) {
                // For list playback a still-playing player is stopped before its source is
                // replaced.
                if ((mPlayer != null) && (mPlayerState != MP_STATUS_STOP)) {
					if (mPlayer.isPlaying()) {
					    //再生中なら停止
					    mPlayer.stop();
					}
                }
	        	// The resource chosen by the last getRenewableUrlForSelf call, held in resNum,
	        	// picks which URL of the entry is used.
	        	uri = getDmsUriWithPos(mDmsPlayPos);
	        	mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    		} else {
    			MyLog.e(DEBUG, TAG, "reqStart err.");
    			return;
    		}
    		
    		// A null URI in DMP mode means the entry is not a playable item, so playback skips
    		// forward as if the track had completed.
    		if (uri == null) {
	        	if (mSystemMode == Defines.SYSTEM_TYPE_NONE) {
	            	MyLog.e(DEBUG, TAG, "<<reqStart>> None:uri null.");
	        	} else if (mSystemMode == Defines.SYSTEM_TYPE_DMP) {
	        		//再生可能なものがない場合は次へ
	        		reqNextForDmp(true);
	        	} else {
	        		MyLog.e(DEBUG, TAG, "<<reqStart>> systemMode err.");
	        	}
        	} else {
                mStatePrapare = false;
                // A load requested while a prepare is still pending is deferred: onPrepared sees
                // mStatePrapare, resets and calls reqStart again.
                if (mPlayerState == MP_STATUS_PREPARE) {
                	//Prepare中はonPreparedでリセットしてから再スタート
                	mStatePrapare = true;
                } else {
                	try {
                		mPlayer.setDataSource(getApplicationContext(), uri);
                	} catch (IllegalArgumentException e) {
                		e.printStackTrace();
                	} catch (IllegalStateException e) {
                    	//reset後に再読み込み
                    	mPlayer.reset();
                		// IllegalStateException gets exactly one retry after reset, marked by
                		// RETRY; a second failure goes to errProc.
                		if (mPlayerState == MP_STATUS_RETRY) {
                			//リトライも失敗
                			errProc();
                			return;
                		}
                    	mPlayerState = MP_STATUS_RETRY;
                		reqStart(true);
                		return;
                	} catch (IOException e) {
                		e.printStackTrace();
            			//リトライしない
            			errProc();
            			return;
                	} 
                		
                	// Cursor sources are prepared synchronously and started at once; list sources
                	// are prepared asynchronously and started by onPrepared.
                	if (mSystemMode == Defines.SYSTEM_TYPE_NONE) {
                    	try {
                    		mPlayer.prepare();
                    	} catch (IllegalStateException e1) {
                    		e1.printStackTrace();
                    		errProc();
                    		return;
                    	} catch (IOException e1) {
                    		e1.printStackTrace();
                    		errProc();
                    		return;
                    	}
                		mPlayer.start();
                		mPlayerState = MP_STATUS_PLAY;
                		//ノーティフィケーションバー表示
                		notifyOn();
                        //ここでアップデート
                		reqUpdate();
                	} else {
                    	try {
                        	// Clients get notifyPrepareStart before the asynchronous prepare;
                        	// notifyPrepareEnd follows from onPrepared or errProc.
                        	if (mSystemMode != Defines.SYSTEM_TYPE_NONE) {
                        		reqPrepareStart();
                        	}
                			mPlayer.prepareAsync();
                    	} catch (Exception e) {
                        	//reset後に再読み込み
                        	mPlayer.reset();
                    		if (mPlayerState == MP_STATUS_RETRY) {
                    			//リトライも失敗
                    			errProc();
                    			return;
                    		}
                        	mPlayerState = MP_STATUS_RETRY;
                    		reqStart(true);
                    		return;
                    	}
                		//ここでPrepare状態に切り替え
                    	mPlayerState = MP_STATUS_PREPARE;
                	}
	    		}
        	}
    	} else {
    		//mPlayerStart
    		mPlayer.start();
    		// Starting without a new source does no state check, so callers must ensure the player
    		// holds a prepared or paused source.
    		mPlayerState = MP_STATUS_PLAY;
    		//ノーティフィケーションバー表示
    		notifyOn();
    		reqUpdate();
    	}
    }
    
    /**
     * Blocks the calling thread on the service's monitor for up to time milliseconds; an
     * interruption just ends the wait early.
     */
    public synchronized void sleep(long time) {
        try {
            wait(time);
          } catch(InterruptedException e) {
          }
    }
    
    /**
     * Returns null for entries without the item flag. An out-of-range resNum falls back to
     * resource 0; for example, with 2 resources, resNum 3 or -1 uses index 0.
     */
    private Uri getDmsUriWithPos(int pos) {
    	Uri oPrnUri = null;
    	BrowseData oCon = Defines.dmsContentList.get(pos);
        if (oCon.getItemFlag() == true) {
        	int resSize = oCon.getResData().size();
        	//リソース番号が範囲外なら先頭のリソースを使う
        	if (resNum >= resSize || resNum < 0) {
        		oPrnUri = Uri.parse(oCon.getResData().get(0).getUrl());
			} else {
				oPrnUri = Uri.parse(oCon.getResData().get(resNum).getUrl());
			}
        }
        MyLog.d(DEBUG, TAG, "<<getDmsUriWithPos>> uri:" + oPrnUri);
        return oPrnUri;
    }
    
    /*
     * プレイヤー
     */
    public String reqGetMediaKey() {

    	// Returns the _ID of the current cursor row, or null if there is no cursor, no player, or
    	// the cursor is before the first row.
    	String ret = null;
    	// mCursorとmPlayerをチェック
    	if ((mCursor != null) && (mPlayer != null)) {
    		if (mCursor.getPosition() >= 0) {
    			ret = mCursor.getString(mCursor.getColumnIndex(BaseColumns._ID));
    		}
    	}
    	return ret;
    }
    
	/*
	 * コールバック
	 */
    public synchronized void reqUpdate() {
        // beginBroadcast must be closed by finishBroadcast before another begins, so every
        // broadcast method is synchronized on the service. RemoteExceptions from dead clients are
        // ignored.
        int n = mCallbackList.beginBroadcast();//ブロードキャスト開始
        for (int i = 0 ; i < n ; i++) {//リスナーのリストをループ 
            try {
	            mCallbackList.getBroadcastItem(i).updateView();
            } catch (RemoteException e) {
			}
        }
        mCallbackList.finishBroadcast();
    }
    
    public synchronized void reqSetPlayOder() {
    	int n = mCallbackList.beginBroadcast();//ブロードキャスト開始
        for (int i = 0 ; i < n ; i++) {//リスナーのリストをループ 
            try {
	            mCallbackList.getBroadcastItem(i).setPlayOder();
            } catch (RemoteException e) {
            }
        }
        mCallbackList.finishBroadcast();
    }
    
    public synchronized void reqSetPlayPos() {
    	int n = mCallbackList.beginBroadcast();//ブロードキャスト開始
        for (int i = 0 ; i < n ; i++) {//リスナーのリストをループ 
            try {
	            mCallbackList.getBroadcastItem(i).setPlayPos();
            } catch (RemoteException e) {
            }
        }
        mCallbackList.finishBroadcast();
    }
    
    public synchronized void reqDispErr() {
    	int n = mCallbackList.beginBroadcast();//ブロードキャスト開始
        for (int i = 0 ; i < n ; i++) {//リスナーのリストをループ 
            try {
	            mCallbackList.getBroadcastItem(i).notifyErr();
            } catch (RemoteException e) {
            }
        }
        mCallbackList.finishBroadcast();
    }
    
    public synchronized void reqPrepareStart() {
    	int n = mCallbackList.beginBroadcast();//ブロードキャスト開始
        for (int i = 0 ; i < n ; i++) {//リスナーのリストをループ 
            try {
	            mCallbackList.getBroadcastItem(i).notifyPrepareStart();
            } catch (RemoteException e) {
            }
        }
        mCallbackList.finishBroadcast();
    }
    
    public synchronized void reqPrepareEnd() {
    	int n = mCallbackList.beginBroadcast();//ブロードキャスト開始
        for (int i = 0 ; i < n ; i++) {//リスナーのリストをループ 
            try {
	            mCallbackList.getBroadcastItem(i).notifyPrepareEnd();
            } catch (RemoteException e) {
            }
        }
        mCallbackList.finishBroadcast();
    }
    
    // カーソルを開放
    public void reqCursorClose() {
		// Closing the cursor leaves reqPlayWithPos, reqPrev and reqNext with no local source until
		// a reqOpen* call.
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
    }
    
    /*
     * listener
     */
    //MediaPlayer callbacks
    @Override
	public void onPrepared(MediaPlayer mp) {
		// Runs when an asynchronous prepare finishes. A load requested meanwhile (mStatePrapare)
		// resets and reloads with RETRY set instead of starting the stale source.
		MyLog.d(DEBUG, TAG, "<<onPrepared>>");
		//Prepare中に再スタート要求があった場合はリセットして再スタート
    	if (mStatePrapare == true) {
    		mPlayer.reset();
			mPlayerState = MP_STATUS_RETRY;
			reqStart(true);
		} else {
			//Prepare Endビュー開放
            if (mSystemMode != Defines.SYSTEM_TYPE_NONE) {
            	// Mirrors reqStart, which broadcasts prepare-start only outside local mode.
            	reqPrepareEnd();
            }
        
			// Only the current player is started, so a callback from a player replaced in the
			// meantime changes nothing.
			if (mp == mPlayer) {
				mPlayer.start();
				MyLog.d(DEBUG, TAG, "onPrepared ok!!!");
			    mPlayerState = MP_STATUS_PLAY;
				
				// Applies a seek requested while preparing, then clears the pending value.
				if(mAfterSeek != -1){
					mPlayer.seekTo(mAfterSeek);
					mAfterSeek = -1;
				}
				
        		//ノーティフィケーションバー表示
        		notifyOn();
				reqUpdate();
			}
		}
	}
    
    /**
     * All player errors go through errProc, which releases and recreates mPlayer.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        MyLog.e(DEBUG, TAG, "onError!");
        errProc();
        return false;
    }
    
    /**
     * Puts the service in ERR: it drops the notification and the prepare indicator, forgets
     * mDmsPlayPos, and swaps in a fresh player while the state stays ERR. Continuous play with the
     * Wi-Fi flag on skips to the next track; a chosen song or Wi-Fi off shows the error dialog.
     * mPlayer must be non-null on entry.
     */
    private void errProc() {
        //Errへ移動
        notifyOff();
    	//Prepare Endビュー開放
        reqPrepareEnd();
        // ERR outlives the recreated player, so seek, pause, position queries and the reset in
        // dmpCheckAndplay skip the new player until reqStart sets a new state.
        mPlayerState = MP_STATUS_ERR;
        mDmsPlayPos = -1;
        mPlayer.release();
		mPlayer = null;
        //mPlayer再生成
   		createMediaPlayer();
       	//連続再生時はCompleteの処理を行う
		if ((Defines.getSongSelect() == false) 
				&& Defines.getWifiState() == true) {
			MyLog.i(DEBUG, TAG, "<<errProc>> 連続再生時はスキップ、次へ");
			switch (mSystemMode) {
			case Defines.SYSTEM_TYPE_NONE:		//ローカル
				completeForNone();
				break;
			case Defines.SYSTEM_TYPE_DMC:		//DMC
				completeForDmc();
				break;
			case Defines.SYSTEM_TYPE_DMP:		//DMP
				reqNextForDmp(true);
				break;
			default:
				MyLog.e(DEBUG, TAG, "<<onCompletion>> mSystemMode:" + mSystemMode);
				break;
			}
		} else {
			MyLog.i(DEBUG, TAG, "<<errProc>> 曲指定かWifiOff時エラー出す");
			reqDispErr();
		}
    }

    /**
     * Text comes from the current cursor row's album and title in local mode, or from the list
     * entry at Defines.getNewPlayingPos otherwise. It returns early without a cursor, list or
     * position.
     */
    public void notifyOn() {
    	//ノーティフィケーションバー表示
    	String trackDisp;
    	String title;
    	
    	if (mSystemMode == Defines.SYSTEM_TYPE_NONE) {
    		if (mCursor == null) {
    			MyLog.e(DEBUG, TAG, "<<notifyOn>> curosur null. no info.");
    			return;
    		}
            trackDisp = mCursor.getString(mCursor.getColumnIndex(Media.ALBUM));
            title = mCursor.getString(mCursor.getColumnIndex(Media.TITLE));
    	} else {
            int pos = Defines.getNewPlayingPos();
            if ((Defines.dmsContentList != null) && (pos != -1)) {
            	BrowseData data = Defines.dmsContentList.get(pos);

                trackDisp = data.getAlbum();
                title     = data.getName();
            } else {
    			MyLog.e(DEBUG, TAG, "<<notifyOn>> contentList or pos. no info.");
            	return;
            }
    	}

        Notification notification =
            new Notification(R.drawable.notification_icon, title, System.currentTimeMillis());
        // The notification cannot be swiped away and is shown as ongoing while the service is in
        // the foreground.
        notification.flags = Notification.FLAG_NO_CLEAR
            | Notification.FLAG_ONGOING_EVENT;

        // Tapping the notification opens the top activity in a new task.
        Intent intent = new Intent(this, WirelessSpeakerTopActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        
        notification.setLatestEventInfo(this, getString(R.string.app_name),
            trackDisp + "/" + title, contentIntent);
        
        // startForeground uses the app-name resource id as the notification id; notifyOff removes
        // it again through stopForeground(true).
        startForeground(R.string.app_name, notification);
    }
    
    public void notifyOff() {
    	//ノーティフィケーションバー削除
    	stopForeground(true);
    }
    
    //SharedPreferences.OnSharedPreferenceChangeListener
    private OnSharedPreferenceChangeListener mListener = new OnSharedPreferenceChangeListener() {
        // Switching from a non-random mode to either random mode starts a fresh order at index 0,
        // sized by the cursor in local mode or the list otherwise. Moving between random modes
        // keeps the current order. The new order is broadcast only in DMC and DMP modes.
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
        		String key) {
        	int playmode;
            MyLog.d(DEBUG, TAG, "onSharedPreferenceChanged key: " + key);
            int pos = Defines.getNewPlayingPos();
            if (key.equalsIgnoreCase("PlayerMode")) {
        		// Changes are handled only when they come from the preferences object this service
        		// opened.
        		if (sharedPreferences.equals(mSharedPreferences)) {
                    playmode = mSharedPreferences.getInt("PlayerMode", Defines.PLAY_ALL);
                    MyLog.d(DEBUG, TAG, "onSharedPreferenceChanged mPlaymode: " 
                    		+ mPlayMode + "playMode: " + playmode);
            		if ((mPlayMode != Defines.PLAY_RANDAM) 
            				&& (mPlayMode != Defines.PLAY_RANDAM_REPEAT)) {
            			if ((playmode == Defines.PLAY_RANDAM) 
            					|| (playmode == Defines.PLAY_RANDAM_REPEAT)) {
            	    		mRandamPlayPos = 0;
            	    		mRandamPlayOder = Funcs.reqMakeRandamPos(mSystemMode, (mSystemMode == Defines.SYSTEM_TYPE_NONE)
            	    				? mCursor.getCount() : Defines.dmsContentList.size(), pos);
            				if ((mSystemMode == Defines.SYSTEM_TYPE_DMC)
            						|| (mSystemMode == Defines.SYSTEM_TYPE_DMP)) {
            		            reqSetPlayOder();
       					}
            			}                			
            		}
            		mPlayMode = playmode;
        		}
            }
            if (key.equalsIgnoreCase("SystemMode")) {
        		if (sharedPreferences.equals(mSharedPreferences)) {
	            	// The new system mode is read from Defines, not from the changed preference
	            	// value.
	            	int systemmode = Defines.getLastSystemType();
	                MyLog.d(DEBUG, TAG, "<<onSharedPreferenceChanged>> systemmode: " 
	                		+ systemmode);
	            	if (mSystemMode != systemmode) {
	            		mSystemMode = systemmode;
	         		}
	                MyLog.d(DEBUG, TAG, "onSharedPreferenceChanged mSystemmode: " 
	                		+ mSystemMode);
        		}
            }
        }
    };
    
    //TelephonyManager
    private PhoneStateListener mTelListener = new PhoneStateListener() {
        // A ringing call pauses only active playback and records that fact. When the call goes
        // idle, playback resumes unless the player is in ERR, in which case the break exits before
        // the flag is cleared. OFFHOOK does nothing.
        @Override
        public void onCallStateChanged(int state, String number) {
            switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                MyLog.d(DEBUG, TAG, "PhoneStateListener: IDLE");
            	//着信でpauseしていた場合は再開
				if (mIsPauseofTelephon == true) {
					if ((mPlayer != null)) {
						try {
							//Errは再生しない
                            if (mPlayerState == MP_STATUS_ERR) {
                                break;
                            }
                            reqStart(false);
						} catch (Exception e) {
						}
					}
					mIsPauseofTelephon = false;
				}
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                MyLog.d(DEBUG, TAG, "PhoneStateListener: RINGING");
                //再生中の場合のみpause
				if ((mPlayer != null) && mPlayer.isPlaying()) {
					reqPause();
					mIsPauseofTelephon = true;
				}
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                MyLog.d(DEBUG, TAG, "PhoneStateListener: OFFHOOK");
                break;
            }
        }
    };
	
	 // オーディオフォーカス
    private OnAudioFocusChangeListener mAudioFocusListener = new OnAudioFocusChangeListener() {
        // Both permanent and temporary focus loss pause playback, and reqPause also abandons
        // focus. Other focus changes are ignored.
        @Override
        public void onAudioFocusChange(int focusChange) {
        	switch (focusChange) {
        	case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        	case AudioManager.AUDIOFOCUS_LOSS:
        		reqPause();
        		break;
        	}
        }
    };
    
    //IMusicService.aidl
    private IMusicService.Stub mBinder = new IMusicService.Stub() {
        // Each remote call runs the matching req* method of the service.
        @Override
        public boolean openAlbum(String dbKey) throws RemoteException {
    		return reqOpenAlbum(dbKey);
        }
    	
		@Override
		public boolean openArtist(String dbKey) throws RemoteException {
    		return reqOpenArtist(dbKey);
		}

		@Override
		public boolean openAll() throws RemoteException {
    		return reqOpenAll();
		}

		@Override
		public boolean rew() throws RemoteException {
    		return reqRew();
		}

		// Refreshes the system mode before dispatching. DMP play goes through dmpCheckAndplay and
		// shows the error dialog on any result but success. Other modes do nothing.
		@Override
		public void playWithPos(int pos) throws RemoteException {
                mSystemMode = Defines.getLastSystemType();
                MyLog.e(DEBUG, TAG, "<<playWithPos>> mSystemMode:" + mSystemMode);
                if(mSystemMode == Defines.SYSTEM_TYPE_NONE){
                    reqPlayWithPos(pos);
                } else if (mSystemMode == Defines.SYSTEM_TYPE_DMP) {
                    int ret = dmpCheckAndplay(pos);
                    MyLog.e(DEBUG, TAG, "<<playWithPos>> dmpCheckAndplay:" + ret);
                    //再生できなければエラーダイアログ
                    if (ret != PLAY_SUCC) {
                        reqDispErr();
                    }
                }
		}
		
		@Override
		public void setWithPos(int pos) throws RemoteException {
    		reqSetWithPos(pos);
		}
		
		@Override
		public void playWithUri(String uri) throws RemoteException {
    		reqPlayWithUri(uri);
		}

		@Override
		public boolean ff() throws RemoteException {
    		return reqFf();
		}
		
		@Override
		public void seek(int msec) throws RemoteException {
			reqSeek(msec);
		}
		
		@Override
		public void stop() throws RemoteException {
    		reqStop();
		}
		
		@Override
		public void pause() throws RemoteException {
    		reqPause();
		}
		
		@Override
		public void start() throws RemoteException {
			reqStartAfterPause();
		}
		
		// Reports 0 in ERR and INIT so clients never read a position from a failed or unloaded
		// player.
		@Override
		public int getCurrentPosition() throws RemoteException {
			//Err・初期状態は0
			return 
                    (mPlayer != null && mPlayerState != MP_STATUS_ERR && mPlayerState != MP_STATUS_INIT)?
                    mPlayer.getCurrentPosition() : 0;
		}
                
        // Returns the cursor row in local mode, mDmsPlayPos in DMP, and -1 otherwise or without a
        // cursor.
        @Override
        public int getPosition() throws RemoteException {
        	int ret = -1;
        	switch(mSystemMode){
        	case Defines.SYSTEM_TYPE_NONE:		//ローカル
	            if (mCursor != null) {
	                ret = mCursor.getPosition();
	            } else {
	    			MyLog.e(DEBUG, TAG, "<<getPostion>> mCursor is null");
	            }
	    		break;
        	case Defines.SYSTEM_TYPE_DMP:		//DMP
        		ret = mDmsPlayPos;
        		break;
        	default:
        		MyLog.e(DEBUG, TAG, "<<getPostion>> mSystemMode: " + mSystemMode);
        		break;
        	}
        	 return ret;
        }
        
        // In random modes the order index is mapped to a track index. An index past the list end
        // is reset to 0 and -1 is returned; for example, with 4 entries, index 4 gives -1.
        @Override
        public int getDmsPosition() throws RemoteException {
            int ret;
            MyLog.d(DEBUG, TAG, "<<getDmsPosition>> mPlayemode: " + mPlayMode);
            //ランダムだったら
            if ((mPlayMode == Defines.PLAY_RANDAM) || (mPlayMode == Defines.PLAY_RANDAM_REPEAT)) {
            	MyLog.d(DEBUG, TAG, "<<getDmsPosition>> is randam mode mDmsPlayPos:" + mDmsPlayPos);
            	if (mRandamPlayPos >= Defines.dmsContentList.size()) {
            		mRandamPlayPos = 0;
                	ret = -1;	
            	} else {
	        		ret = mRandamPlayOder[mRandamPlayPos];
            	}
            } else {
            	ret = mDmsPlayPos;
            }
            return ret;
        }
		
		@Override
		public boolean isPlaying() throws RemoteException {
			// A player in ERR is reported as not playing without being queried.
			return (mPlayer != null && mPlayerState != MP_STATUS_ERR) ? 
                    mPlayer.isPlaying() : false;
		}
		
		@Override
		public String getMediaKey() throws RemoteException {
    		return reqGetMediaKey();
		}

		// A client registered during playback gets an immediate updateView so it can show the
		// current state.
		@Override
		public void registerCallback(IMusicServiceCallback cb) throws RemoteException {
			mCallbackList.register(cb);
			if (isPlaying() == true) {
				cb.updateView();
			}
		}
		
		@Override
		public void unregisterCallback(IMusicServiceCallback cb) throws RemoteException {
	        mCallbackList.unregister(cb);
		}

		@Override
		public void makeRandamPos() throws RemoteException {
			reqMakeRandamPos();
		}

		@Override
		public int[] getPlayOder() throws RemoteException {
			// Hands out the service's own order array, or null before one is built.
			return (mRandamPlayOder != null) ? mRandamPlayOder : null;
		}
		
		@Override
		public void setNotifyOn() throws RemoteException {
			notifyOn();
		}

		@Override
		public void setNotifyOff() throws RemoteException {
			notifyOff();
		}

		@Override
		public boolean prev() throws RemoteException {
			// Only local and DMP modes handle previous; any other mode returns false.
			boolean ret = false;
        	if(mSystemMode == Defines.SYSTEM_TYPE_NONE){
				ret = reqPrev();
        	} else if (mSystemMode == Defines.SYSTEM_TYPE_DMP) {
        		MyLog.d(DEBUG, TAG, "DMP prev");
        		ret = reqPrevForDmp();
        	}
			return ret;
		}

		@Override
		public boolean next() throws RemoteException {
			boolean ret = false;
        	if(mSystemMode == Defines.SYSTEM_TYPE_NONE){
				ret = reqNext();
        	} else if (mSystemMode == Defines.SYSTEM_TYPE_DMP) {
        		// A user's next request passes isComplete false, so PLAY_ALL and PLAY_RANDAM wrap
        		// and play instead of parking.
        		ret = reqNextForDmp(false);
        	}
			return ret;
		}
		
		@Override
		public void reset() throws RemoteException {
    		reqReset();
		}
		
		@Override
		public void cursorClose() throws RemoteException {
    		reqCursorClose();
		}
		
		@Override
		public int getRandamPlayPos() throws RemoteException {
    		MyLog.d(DEBUG, TAG, "<<getRandamPlayPos>> mRandamPlayPos:" + mRandamPlayPos);
    		// This is the order index, not a track index; clients map it through getPlayOder.
    		return mRandamPlayPos;
		}

		@Override
		public void clearDmsPostion() throws RemoteException {
			// Forgetting the loaded entry makes the next DMP play of any position reload instead
			// of resuming.
			mDmsPlayPos = -1;
		}
		
	}; // IMusicService.aidl END

	
}
