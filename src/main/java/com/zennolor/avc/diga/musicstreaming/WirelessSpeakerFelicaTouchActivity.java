/*
 * Shows a screen that waits for an NFC tag touch, built on SmartGemini's tag detection. onCreate
 * shows a progress dialog, sizes the touch-mark image and binds the music service. onResume then
 * runs two waits at once: it checks NfcWrapper polling every 500 ms until polling runs, which
 * closes the progress, and checks every 100 ms until mNfcMode is 2, which starts detection. Each
 * wait and doFinish's 10-second retry uses a one-shot Timer whose task posts its work to mHandler;
 * onPause and onDestroy cancel the Timers. A successful A2DP connection in DMC mode hands playback
 * over to Bluetooth on a worker thread.
 */
package com.zennolor.avc.diga.musicstreaming;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.avc.diga.chmusicstreaming.R;
import com.zennolor.avc.diga.musicstreaming.controlpoint.ControlPoint;
import com.zennolor.avc.diga.musicstreaming.controlpoint.DmcPositionInfoRes;
import com.zennolor.avc.diga.musicstreaming.nfc.SmartGemini;
import com.zennolor.avc.diga.musicstreaming.player.IMusicService;
import com.zennolor.avc.diga.musicstreaming.player.MusicService;
import com.zennolor.avc.diga.musicstreaming.util.MyLog;
import com.zennolor.smart.gemini.NfcWrapper;

import java.util.Timer;
import java.util.TimerTask;

public class WirelessSpeakerFelicaTouchActivity extends SmartGemini {

	private static final String TAG = WirelessSpeakerFelicaTouchActivity.class.getSimpleName();
	private static final boolean DEBUG = false;
	private static final boolean DEBUG_IO = false;
	private static final boolean DEBUG_SAVE_LOG = false;

	/**
	 * ControlPoint singleton, fetched in onCreate and used by exitDmcAndBTPlay to stop and release
	 * the DMC renderer.
	 */
	private ControlPoint mCtrlPoint;
	/**
	 * Last message passed to super.showToast; showToast drops an immediate repeat of it. It is
	 * reset to empty on every resume, so the same message can show again.
	 */
	private String mPrevMessage = "";
	/**
	 * Pending retry from doFinish, or null when none is scheduled; like the two timers below, its
	 * task cancels and clears this field when it fires.
	 */
	private Timer mRetryWait = null;
	/**
	 * Pending 500 ms recheck of whether NFC polling has started.
	 */
	private Timer mFelicaConnectWait = null;
	/**
	 * Pending 100 ms check of whether tag detection may start.
	 */
	private Timer mStartTagWait = null;
	// Checks made by WaitStartTagDetectTask since the last resume; each retry is a new task.
	private int mStartTagWaitCount = 0;
	/**
	 * Seconds doFinish waits before restarting tag detection.
	 */
	private static final int LOOP_WAIT_SECOND = 10;
	private static final int PROGRESS_CHECK_WAIT = 500;
	/**
	 * Timeout in milliseconds handed to the progress dialog.
	 */
	private static final int PAUSE_PROGRESS_TIMEOUT = 10 * 1000;
	/**
	 * Main-thread handler; timer threads post to it so that UI and detection calls do not run on
	 * the timer thread.
	 */
	private Handler mHandler = null;
	private Context mContext = null;
	private SharedPreferences wsPrefers = null;

	/**
	 * Music service proxy. It is null until onServiceConnected runs and again after a disconnect,
	 * so each use checks for null.
	 */
	private IMusicService mMusicPlayer = null;
	private boolean mIsMusicBound = false;
	/**
	 * True once startTagDetection has run. onResume skips the start wait while it is set, and
	 * doFinish clears it.
	 */
	private boolean mIsStartTagDetect = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_felica_touch);

		// タブレットかどうかを判定し手縦横制御
		if (Funcs.isTablet(this)){
			// タブレット
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			// スマートフォン
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		mHandler = new Handler();
		mContext = this;
		mIsStartTagDetect = false;
		// プログレス表示
		showPauseProgress();
		
		Bitmap bitmapTouchmark;
		if (Funcs.isTablet(this)) {
			bitmapTouchmark = BitmapFactory.decodeResource(getResources(), R.drawable.r_felica_touchmark2_big);
		} else {
			bitmapTouchmark = BitmapFactory.decodeResource(getResources(), R.drawable.r_felica_touchmark2);
		}

		// 画面の短辺にフィットするようにスケールを調整する。
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		// Uses the display's short side, so the mark fits in either orientation.
		int  width = Math.min(disp.getWidth(), disp.getHeight());

		// For a 1080-pixel short side and a 540-pixel-wide bitmap, scale is 2.0: the view becomes
		// 1080 pixels wide and the height is doubled.
		float scale = (float)width / (float)bitmapTouchmark.getWidth();

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int)(bitmapTouchmark.getWidth() * scale),
				(int)(bitmapTouchmark.getHeight() * scale));

		ImageView imageview = (ImageView)findViewById(R.id.touchmark);
		imageview.setImageBitmap(bitmapTouchmark);
		imageview.setLayoutParams(params);
		// The image matrix is reset and rescaled so the drawn bitmap fills the enlarged layout
		// size.
		Matrix imageMatrix = imageview.getImageMatrix();
        imageMatrix.reset();
        imageMatrix.postScale(scale, scale);

		TextView touchText = (TextView)findViewById(R.id.touchtext);
        if (Funcs.isTablet(this)) {
        	touchText.setText(R.string.ms_A_8T_center_strings);
		} else {
			touchText.setText(R.string.ms_A_8_center_strings);
		}

		mCtrlPoint = ControlPoint.getInstance();
		
		// Private preferences file, also read by displayFinishDialog, holding SystemMode,
		// LastBluetooth and LastRendererUuid.
		wsPrefers = getSharedPreferences("WSPrefer", Context.MODE_PRIVATE);

		// Bound here and released only in onDestroy, so the binding lasts the activity's whole
		// life.
		doBindMusicService();

	}
	@Override
	protected void onResume() {
		START();
		// The fields are only cleared here; onPause has already cancelled any timer that was
		// running.
		mFelicaConnectWait = null;
		mRetryWait = null;
	    mPrevMessage = "";
		super.onResume();

		// FeliCaがつながるかチェック(すでによっている場合はタッチ待ちへ)
		waitFeliCaPollingStart();
		if (!mIsStartTagDetect) {
			// The retry count starts over on each resume that still has to start detection.
			mStartTagWaitCount = 0;
			waitStartTagDetect();
		}
		END();
	}

	/************************************************************************/
	/** startTagDetection()の実行待ち
	/************************************************************************/
	private void waitStartTagDetect() {
		// Each call makes a fresh one-shot Timer, because a cancelled Timer cannot be scheduled
		// again; the task fires after 100 ms.
		mStartTagWait = new Timer();
		mStartTagWait.schedule(new WaitStartTagDetectTask(), 100);
	}
	
	class WaitStartTagDetectTask extends TimerTask {

		@Override
		public void run() {
			// Cancelling the timer once its single task fires ends the timer thread, and clearing
			// the field keeps onPause from touching it.
			if (mStartTagWait != null) {
				mStartTagWait.cancel();
				mStartTagWait = null;
			}
			if (mHandler != null) {
				mHandler.post(
					new Runnable(){
						@Override
						public void run() {
							MyLog.d(false, TAG, "onResumeCheck!!");
							// mNfcMode is inherited from the superclass, and only the value 2 lets
							// detection start here.
							if (mNfcMode == 2) {
								MyLog.d(false, TAG, "ResumeCheck OK");
								startTagDetection();
							} else {
								// After about a hundred failed checks, at least ten seconds at 100
								// ms apart, control passes to doFinish, which retries after
								// another 10 seconds.
								if (mStartTagWaitCount >= 100) {
									// リトライオーバーの場合は終了処理へ
									doFinish();
								} else {
									MyLog.d(false, TAG, "ResumeCheck Retry");
									waitStartTagDetect();
								}
							}
						}
					}
				);
			}
			mStartTagWaitCount++;
		}
	}
	// startTagDetection()起動時の処理
	@Override
	public void startTagDetection() {
		super.startTagDetection();
		// Set after the superclass starts detection, so later resumes skip the start wait.
		mIsStartTagDetect = true;
	}

	@Override
	protected void onPause() {
		START();
		// All three timers are cancelled so that none of their tasks fires while the activity is
		// paused.
		if (mRetryWait != null) {
			mRetryWait.cancel();
			mRetryWait = null;
		}
		if (mFelicaConnectWait != null) {
			mFelicaConnectWait.cancel();
			mFelicaConnectWait = null;
		}
		if (mStartTagWait != null) {
			mStartTagWait.cancel();
			mStartTagWait = null;
		}
		super.onPause();
		END();
	}

	/***************************************************
	* プログレス表示／非表示
	***************************************************/	
	public void showPauseProgress() {
		START();
		// Only one progress dialog is shown at a time; Funcs tracks whether one is up.
		if (!Funcs.isShowDialog()) {
			Funcs.showProgressDialog(mContext, PAUSE_PROGRESS_TIMEOUT, getString(R.string.ms_A_1_error));
		}
		END();
	}
	private void closePauseProgress() {
		START();
		if (Funcs.isShowDialog()) {
			Funcs.dismissProgressDialog();
		}
		END();
	}
	/************************************************************************/
	/** ステータス受信
	*
	*	@param int : status
	*
	*	Smartgeminiに状態を引き渡す
	/************************************************************************/
	@Override
	public void onStatusReceived(int status) {
		START();
		switch (status) {
		case NfcWrapper.FELICA_AVAILABLE:
		case NfcWrapper.FELICA_ERROR_IN_USE:
		case NfcWrapper.FELICA_ERROR_LOCKED:
		case NfcWrapper.FELICA_ERROR_NOT_ACTIVATED:
		case NfcWrapper.FELICA_ERROR_NO_CHIP:
		case NfcWrapper.FELICA_ERROR_FAILURE:
			// The FeliCa statuses all end the connection wait and close the progress; only
			// FELICA_AVAILABLE shows no error toast. Every status, listed or not, still reaches the
			// superclass.
			if (status == NfcWrapper.FELICA_AVAILABLE) {
				MES("status FELICA_AVAILABLE");
			} else {
				MES("status FELICA_ERROR");
				// FeliCa端末がエラーの場合エラー表示
				showToast(getString(R.string.ms_A_1_error), true);
			}
			// Cancelling the recheck and closing the dialog both end the polling loop, which
			// reschedules only while a dialog is shown.
			if (mFelicaConnectWait != null) {
				mFelicaConnectWait.cancel();
				mFelicaConnectWait = null;
			}
			closePauseProgress();
		default:
			break;
		}
		super.onStatusReceived(status);
		END();
	}

	/************************************************************************/
	/**	FeliCa接続待ち
	*
	*	NfcWrapper.isFelicaPollingInProgress()がtrueになればプログレスを消す
    *	falseだったら、一定時間待って再チェックする
	/************************************************************************/
	private void waitFeliCaPollingStart() {
		// While polling has not begun, a recheck is scheduled 500 ms later; once it runs, the
		// progress closes.
		if (!NfcWrapper.isFelicaPollingInProgress()) {
			mFelicaConnectWait = new Timer();
			mFelicaConnectWait.schedule(new FeliCaPollingWait(), PROGRESS_CHECK_WAIT);
			MyLog.d(false, TAG, "retry wait!!");
		} else {
			MyLog.d(false, TAG, "Fixed FeliCa Setting");
			// すでに整ったのでここで、プログレス消す
			closePauseProgress();
		}
	}
	class FeliCaPollingWait extends TimerTask {
		@Override
		public void run() {
			if (mFelicaConnectWait != null) {
				mFelicaConnectWait.cancel();
				mFelicaConnectWait = null;
			}
			if (mHandler != null) {
				mHandler.post(
					new Runnable() {
						@Override
	                    public void run() {
	                        MyLog.d(false, TAG, "ConnectCheck!!");
	                        // If the dialog has been closed, the wait stops here and nothing is
	                        // rescheduled.
	                        if (Funcs.isShowDialog()) {
	                        	waitFeliCaPollingStart();
	                        }
	                    }
					}
				);
			}
		}
	}
	/************************************************************************/
	/** A2DP接続完了時の処理
	*
	*	@param boolean : result
	*
	*	レンダラモードだった場合はBluetooth再生へ移行する
	/************************************************************************/
	@Override
	public void onFinishConnectA2dp(boolean result) {
		if (result) {
			// Only a successful connection while the saved mode is SYSTEM_TYPE_DMC triggers the
			// switch, using the inherited mMacAddress; the superclass call runs in every case.
			if (getPreferencesSystemMode() == Defines.SYSTEM_TYPE_DMC) {
				exitDmcAndBTPlay(mMacAddress);
			}
		}
		super.onFinishConnectA2dp(result);
	}
	// 保存されているシステムモードの読み出し
	private int getPreferencesSystemMode() {
		// Falls back to SYSTEM_TYPE_NONE when the preferences are not loaded or hold no
		// SystemMode.
		int systemMode = Defines.SYSTEM_TYPE_NONE;
		if (wsPrefers != null) {
			systemMode = wsPrefers.getInt("SystemMode", Defines.SYSTEM_TYPE_NONE);
		}
		return systemMode;
	}
	// DMCモードからBluetooth再生への移行
	private void exitDmcAndBTPlay(final String bluetoothMac) {
		// Runs on a new thread so that the ControlPoint and service calls stay off the main
		// thread.
		new Thread(new Runnable(){
			public void run() {
				// The renderer's relative time is read before it is stopped, so playback can
				// resume from the same point.
				DmcPositionInfoRes getPos = mCtrlPoint.actionGetPositionInfo();
				String relTime = "";
				if (getPos != null) {
					relTime = getPos.getRelTime();
				}
				// An empty relTime is passed when no position info came back. The cast applies
				// before the multiply, so a value of 83 gives 83000, which is later passed to
				// seek.
				int duration = (int)Funcs.makeTimeLong(getApplicationContext(), relTime)*1000;
				// DMCからStop
				mCtrlPoint.actionStop();
				// rendererControlViewのNotify解除を行う
				if (mMusicPlayer != null) {
					try {
						mMusicPlayer.setNotifyOff();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				// Dropping the subscriptions, the search and the stored UUID stops the control
				// point from tracking the DMC renderer.
				mCtrlPoint.unRegSubscribeRenderingControl();
				mCtrlPoint.unRegSubscribeAVTransport();
				mCtrlPoint.stopMSearchMediaRendererUUID();
				mCtrlPoint.clearMediaRendererUUID();
				// Switches the mode to DMP and writes it to SystemMode below, so
				// getPreferencesSystemMode no longer reports DMC.
				Defines.setLastSystemType(Defines.SYSTEM_TYPE_DMP);
				// プリファレンスの書き込み
				SharedPreferences.Editor edit = wsPrefers.edit();
				edit.putInt("SystemMode", Defines.getLastSystemType());
				edit.commit();
				edit.putString("LastBluetooth", bluetoothMac);
				edit.commit();
				// Both LastBluetooth and LastRendererUuid receive the Bluetooth address.
				edit.putString("LastRendererUuid", bluetoothMac);
				edit.commit();
				// 再生位置を引き継いで再生
				if (mMusicPlayer != null && Defines.dmsContentList != null) {
					try {
						int playPos = Defines.getNewPlayingPos();
						mMusicPlayer.clearDmsPostion();
						mMusicPlayer.playWithPos(playPos);
						mMusicPlayer.seek(duration);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
    /**
     * Musicサービスとのバインド処理
     */
	private void doBindMusicService() {
		if (!mIsMusicBound){
			// BIND_AUTO_CREATE creates the service if needed. The flag is set at once, before
			// onServiceConnected arrives, so a second call does nothing.
			getApplicationContext().bindService(
					new Intent(this, MusicService.class), 
					mConnection,
					Context.BIND_AUTO_CREATE);
			mIsMusicBound = true;
		}
	}
    /**
     * Musicサービスとのアンバインド処理
     */
	private void doUnbindMusicService() {
		if (mIsMusicBound) {
			// Unbinds through the same application context that made the binding.
			getApplicationContext().unbindService(mConnection);
			mIsMusicBound = false;
		}
	}
	//MusicService接続コネクション設定時
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			mMusicPlayer = null; //nullにセットする
		}
		public void onServiceConnected(ComponentName name, IBinder service) {
			 // Wraps the binder in the IMusicService proxy used by exitDmcAndBTPlay.
			 mMusicPlayer = IMusicService.Stub.asInterface(service);
		}
	};
	@Override
	protected void onDestroy() {
		// Same timer cleanup as onPause, after which the binding made in onCreate is released.
		if (mRetryWait != null) {
			mRetryWait.cancel();
			mRetryWait = null;
		}
		if (mFelicaConnectWait != null) {
			mFelicaConnectWait.cancel();
			mFelicaConnectWait = null;
		}
		if (mStartTagWait != null) {
			mStartTagWait.cancel();
			mStartTagWait = null;
		}
		doUnbindMusicService();
		super.onDestroy();
	}
	/************************************************************************/
	/** 機能終了
	*
	*	10sec後にタッチ待ち状態へ戻す
	*
	/************************************************************************/
	@Override
	protected void doFinish() {
		START();
		int waitTime = LOOP_WAIT_SECOND * 1000;
		mRetryWait = new Timer();
		mRetryWait.schedule(new RetryTimerTask(), waitTime);
		// Cleared so that the next onResume runs the start wait again.
		mIsStartTagDetect = false;
		END();
	}
	// リトライ待ち終了時
	class RetryTimerTask extends TimerTask {
		@Override
		public void run() {
			if (mRetryWait != null) {
				mRetryWait.cancel();
				mRetryWait = null;
			}
			if (mHandler != null) {
				// Detection restarts on the main thread, and the override sets mIsStartTagDetect
				// again.
				mHandler.post(
						new Runnable() {
						public void run() {
                        MyLog.d(false, TAG, "GoodMorninng!!");
						// タッチ待ち状態へ(起動待ち)
						startTagDetection();
						}
					}
				);
			}
		}
	}
	/************************************************************************/
	/** メッセージ表示
	 *
	 *	@param String : メッセージ
	 *
	 *	同一文字の場合の場合連続して表示しない
	 */
	@Override
	protected void showToast (String strMsg, boolean shortLong) {
		// Only consecutive repeats are dropped: A, A, B shows A then B, and A may show again after
		// B.
		if (mPrevMessage.equals(strMsg)) {
			MyLog.d(false, TAG, "showToast(Hide): " + strMsg);
			return;
		}
		mPrevMessage = strMsg;
		super.showToast(strMsg, shortLong);
	}
	/*****************************************************************/
	/**
	 * キーイベント処理
	 * backキーが押されたら終了確認ダイアログを表示する
	 *
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
	boolean ret = true;
	// Only the release of Back is handled, and returning true keeps it from being passed on; every
	// other event, including the Back press, goes to the superclass.
	if ((e.getKeyCode() == KeyEvent.KEYCODE_BACK) && e.getAction() == KeyEvent.ACTION_UP){
			// [戻る]キーが押された場合の処理内容を以下に記述する。
			MyLog.d(DEBUG, TAG, "devicelist:setOnItemClick");
			displayFinishDialog();
		} else {
			ret = super.dispatchKeyEvent(e);
		}
		return ret;
	}
	/******************************************************************************/
	/** 終了確認ダイアログ
	 */
	private void displayFinishDialog(){
		CustomDialog.DialogButtonListener dialogCallback = new CustomDialog.DialogButtonListener() {
			@Override
			public void onSelected1() {
				// These locals shadow the fields and are read fresh from the preferences and the
				// singleton.
				SharedPreferences wsPrefers = getSharedPreferences("WSPrefer", Context.MODE_PRIVATE);
				String uuid = wsPrefers.getString("LastRendererUuid", null);
				ControlPoint mCtrlPoint = ControlPoint.getInstance();
				// In DMC mode the saved renderer is stopped before quitting, but only when
				// setMediaRenderer accepts the saved UUID.
				if (Defines.getLastSystemType() == Defines.SYSTEM_TYPE_DMC &&
					mCtrlPoint.setMediaRenderer(uuid)) {
					// Stopアクションを実行
					mCtrlPoint.actionStop();
				}
				Funcs.setIsFinishing(true);
				finish();
			}
			@Override
			public void onSelected2() {
			}
		};
		CustomDialog dialog = new CustomDialog (
				WirelessSpeakerFelicaTouchActivity.this,
				getString(R.string.ms_7_9_error),
				2,
				getString(R.string.ms_7_1_ok),
				getString(R.string.ms_7_2_cancel),
				dialogCallback);
				dialog.show();
	}
	/******************************************************************************/
	/** FeliCa設定無し表示用ダイアログ
	 */
	private void displayNoFelicaDialog(){
		CustomDialog.DialogButtonListener dialogCallback = new CustomDialog.DialogButtonListener() {
			@Override
			public void onSelected1() {
			}
			@Override
			public void onSelected2() {
			}
		};
		closePauseProgress();
		CustomDialog dialog = new CustomDialog (
			WirelessSpeakerFelicaTouchActivity.this,
			getString(R.string.ms_A_1_error),
			1,
			getString(R.string.ms_7_1_ok),
			null,
			dialogCallback);
		dialog.show();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * START, MES and END have empty bodies, so their calls throughout the class do nothing.
	 */
	private void START() {
	}
	private void MES(String str) {
	}
	private void END() {
	}
}
