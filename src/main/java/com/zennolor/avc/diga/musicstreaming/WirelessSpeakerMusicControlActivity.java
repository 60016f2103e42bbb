/*
 * Controls playback either through a bound music service (system types NONE and DMP) or on a
 * network renderer through ControlPoint (type DMC). onCreate binds the service and registers two
 * receivers; onResume attaches listeners and runs playContent and renewDispInfo, which
 * onServiceConnected repeats once binding completes. State is shared through static Defines
 * fields: system type, selected position, dmsContentList, renderer transport status and a
 * dialog-disabled flag that pauses polling. A one-second position watcher, a five-second transport
 * poller and a four-second song-end check post UI work to mHandler, while renderer track changes
 * run on worker threads that report to playHandler.
 */
package com.zennolor.avc.diga.musicstreaming;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennolor.avc.diga.chmusicstreaming.R;
import com.zennolor.avc.diga.musicstreaming.controlpoint.ControlPoint;
import com.zennolor.avc.diga.musicstreaming.controlpoint.DmcPositionInfoRes;
import com.zennolor.avc.diga.musicstreaming.controlpoint.DmsContentDetail;
import com.zennolor.avc.diga.musicstreaming.player.IMusicService;
import com.zennolor.avc.diga.musicstreaming.player.IMusicServiceCallback;
import com.zennolor.avc.diga.musicstreaming.player.MusicService;
import com.zennolor.avc.diga.musicstreaming.util.MyLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses provide the layout through getLayout and draw track metadata in setPlayDisp. Methods
 * read Defines.getLastSystemType when they run rather than caching it, so one instance follows
 * switches between local and renderer playback. The long-click listener drives continuous seeking
 * on the prev and next buttons, and the item-click listener serves the tablet song list.
 */
public abstract class WirelessSpeakerMusicControlActivity extends WirelessSpeakerPreferActivity
	implements View.OnLongClickListener, AdapterView.OnItemClickListener {

	private static final boolean DEBUG = true;

	private static final String TAG = WirelessSpeakerMusicControlActivity.class.getSimpleName();
	
	/**
	 * Action of the broadcast sent by prevForDmc and nextForDmc once a renderer track change or
	 * restart has been requested.
	 */
	public static final String DMC_MUSIC_CHANGE = "com.zennolor.avc.diga.musicstreaming.completeForDmc";
	
	/**
	 * Compared with the renderer's GetTransportInfo reply in WatcherTransportDataState: an
	 * ERROR_OCCURRED status drops the reading, PLAYING and PAUSED_PLAYBACK map to Defines states,
	 * TRANSITIONING is skipped, and any other state is treated as STOPPED.
	 */
	private static final String DMR_TRANSPORT_STATUS_OK				= "OK";
	private static final String DMR_TRANSPORT_STATUS_ERROR			= "ERROR_OCCURRED";
	private static final String DMR_TRANSPORT_STATE_STOP			= "STOP";
	private static final String DMR_TRANSPORT_STATE_PLAYING 		= "PLAYING";
	private static final String DMR_TRANSPORT_STATE_PAUSED_PLAYBACK= "PAUSED_PLAYBACK";
	private static final String DMR_TRANSPORT_STATE_TRANSITIONING 	= "TRANSITIONING";
	private static final String DMR_TRANSPORT_STATE_PAUSED_NO_MEDIA_PRESENT 	= "NO_MEDIA_PRESENT";

	/**
	 * Steps of PlayTask: SETAV sends the transport URI, PLAY starts playback.
	 */
	private static int PLAY_STATE_STOP = 0;
	private static int PLAY_STATE_SETAV = 1;
	private static int PLAY_STATE_PLAY = 2;
	/**
	 * Retry limit for PlayTask; a failed task whose count has reached this value shows the error
	 * dialog instead of retrying.
	 */
	private static int EXEC_COUNT = 10;
	/**
	 * Renderer volume scale, used as the volume bar maximum in DMC mode so bar progress maps
	 * one-to-one to actionSetVolume values.
	 */
	private static final int RENDERER_VOLUME_MAX = 100;
	/**
	 * WatcherTask asks the renderer for its position on every fourth one-second tick and adds 1000
	 * ms locally on the ticks in between.
	 */
	private static final int GET_POS_INTERVAL = 4;

	/**
	 * Singleton renderer controller, refetched by wakeupControlPoint on resume, on an IP change
	 * broadcast and by timer tasks that find it null.
	 */
	private ControlPoint mCtrlPoint;
	
	private AudioManager mAudioManager = null;
	private ImageButton mPlaybtn;
	private ImageButton mPrevBtn;
	private ImageButton mNextBtn;
	private ImageButton mStopBtn;
	private ImageButton mRepeatBtn;
	private ImageButton mRandamBtn;
	private SeekBar mSeekbarPlayStatus;
	private SeekBar mSeekbarVolumeStatus;
	private ListView mSongList;
	private TextView mPostxt;
	private TextView mLasttxt;
	
	/**
	 * Repeating one-second position timer; non-null only while running, which lets
	 * startWatchPosition skip a second start.
	 */
	private Timer mWatcherPosition = null;
	/**
	 * One-shot song-end check armed by delayWatchTaskStop near the end of a renderer track.
	 */
	private Timer mWatcherSongEnd = null;
	/**
	 * Five-second renderer transport poller, started only for DMC mode.
	 */
	private Timer mWatcherTransportData = null;
	private int mGetPositionCount = 0;
	/**
	 * Main-thread handler that timer tasks and service callbacks post their UI work to.
	 */
	private Handler mHandler = new Handler();    
	/**
	 * Playback position in milliseconds. In DMC it is an estimate advanced by WatcherTask between
	 * renderer queries; prevForDmc reads it to choose between restarting the current track (3000
	 * ms or more) and going to the previous one, and the seek bar listener sets it on release.
	 */
	private int mLocalPosition = 0;
	/**
	 * Milliseconds per seek bar step: the bar's maximum is 1000, so mDt is the duration in
	 * milliseconds divided by 1000. For a 240 s track mDt is 240, and a position of 60000 ms gives
	 * progress 250.
	 */
	private float mDt;
	/**
	 * Mode shown by the repeat and shuffle buttons; every press writes it to preferences, and the
	 * playback paths read the preference rather than this field.
	 */
	private int mPlaySetMode;
	/**
	 * Service proxy, null until onServiceConnected and again after onServiceDisconnected.
	 */
	private IMusicService mMusicPlayer = null;
	/**
	 * Set as soon as the bind is requested, so doUnbindMusicService unbinds even if the connection
	 * never completed.
	 */
	private boolean mIsMusicBound = false;
	/**
	 * Random play order received from the service; element i is an index into
	 * Defines.dmsContentList.
	 */
	private int[] mRandamPlayOder = null;
	/**
	 * Index into mRandamPlayOder of the renderer's current track in the random modes, reset to 0
	 * when a random mode starts in DMC.
	 */
	private int mRandamPlayDmcPos = 0;
	/**
	 * True while the song-end check is armed; updateRender only auto-advances from a STOPPED
	 * renderer when it is set, so a stop in mid-track just shows the play icon.
	 */
	private boolean mIsTransportInfoEnable = false;
	private boolean isSkipState = false;
	/**
	 * Set in onDestroy so that update, updateRender and nextForDmc ignore callbacks and timer
	 * posts that arrive after teardown.
	 */
	private boolean isEndFlg = false;

	/**
	 * Receives renderer events from ControlPoint: MESSAGE_UPDATE_VOLUME refreshes the volume bar,
	 * MESSAGE_UPDATE_STATUS the transport status.
	 */
	private final Handler mUpdateHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			
			if (msg.what == ControlPoint.MESSAGE_UPDATE_VOLUME){
				MyLog.d(DEBUG, TAG, "<<MESSAGE_UPDATE_VOLUME>> getMax:" + mSeekbarVolumeStatus.getMax()
					+ "vloume:" + Defines.volumeRender + "mute:" + Defines.getMuteRender());
				if(Defines.getMuteRender() != 1){
					Defines.getVolumeRender();
				}
				// The bar takes Defines.volumeRender directly; the mute check above only decides
				// whether Defines.getVolumeRender is called first.
				mSeekbarVolumeStatus.setProgress(Defines.volumeRender);
			}
			else if (msg.what == ControlPoint.MESSAGE_UPDATE_STATUS){
				MyLog.d(DEBUG, TAG, "<<MESSAGE_UPDATE_STATUS>> status:" + Defines.renderarTransportStatus);
				// updateRender redraws the screen from the current
				// Defines.renderarTransportStatus.
				updateRender();
			}
		}
	};

	/**
	 * Registers mUpdateHandler with the ControlPoint singleton so renderer volume and status
	 * messages reach this screen. Called on resume, on an IP change broadcast and from timer tasks
	 * whenever mCtrlPoint is null.
	 */
	private void wakeupControlPoint(){
		mCtrlPoint = ControlPoint.getInstance();
		mCtrlPoint.setHandlerPlaying(mUpdateHandler);
        
	}
	
	/**
	 * The layout must be set before init looks up the views, and the receivers registered here are
	 * unregistered in onDestroy, so the two must stay paired. Tablets are locked to landscape and
	 * phones to portrait.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(getLayout());

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		init(savedInstanceState);

		// Binding is asynchronous; mMusicPlayer stays null until onServiceConnected, which repeats
		// playContent and renewDispInfo.
		doBindMusicService();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.zennolor.avc.diga.musicstreaming.systemModeChange");
		registerReceiver(mModeChangeBreceiver, intentFilter);
		registerReceiver(mBreceiverIpChange, new IntentFilter("com.zennolor.avc.diga.musicstreaming.ipChange"));
		
		if(Funcs.isTablet(this) == true){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

	}
	
	
	/**
	 * Reconnects the screen each time it comes to the front: listeners, ControlPoint handler,
	 * volume range, play mode buttons, pending playback and the track display. In DMC the
	 * transport poller is started here and left running across onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		addLinstener();

		
		int volumeMax = 0;
		
		// Marks the control screen as active; onPause clears it.
		Defines.setControlAct(true);

		int systemMode = Defines.getLastSystemType();
		
		wakeupControlPoint();
		
		if(systemMode == Defines.SYSTEM_TYPE_DMC){
			volumeMax = RENDERER_VOLUME_MAX;
			
			startWatchTransportData();
		}
		else{
			// Local modes use the music stream's own maximum index as the bar's range.
			volumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}
		
		mPlaySetMode = getPreferencesPlayMode();
		
		setRepeatTxtAndImageWithPlayMode();
		
		mSeekbarVolumeStatus
		.setMax(volumeMax);
		// A delta of 0 only reads the current volume into the bar; in DMC no actionSetVolume is
		// sent for it.
		setVolumeSeekValue(0);
		
		setPlayButton();
		
		// Returns at once if the service is not bound yet; the connection callback runs it again.
		playContent();
		
		renewDispInfo();
		
		// In DMC the position watcher is started by the transport poller when the renderer reports
		// PLAYING, so only local playback starts it here.
		if(systemMode != Defines.SYSTEM_TYPE_DMC){
			try {
				if (mMusicPlayer != null && mMusicPlayer.isPlaying()) {
					startWatchPosition();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		// On tablets the song list shows browse results for the device library (NONE) or an
		// initialized DMS in DMC, and the network song adapter otherwise.
		if(Funcs.isTablet(this) == true){
			mSongList = (ListView) findViewById(R.id.song_list);
			mSongList.setOnItemClickListener(this);
			
			if(Defines.getLastSystemType() == Defines.SYSTEM_TYPE_DMC && mCtrlPoint.isInitDMS() ){
				mSongList.setAdapter(Funcs.getBrowseSongAdapter());
			}
			else if(Defines.getLastSystemType() == Defines.SYSTEM_TYPE_NONE){
				mSongList.setAdapter(Funcs.getBrowseSongAdapter());
			}
			else{
				mSongList.setAdapter(Funcs.getNetSongAdapter());
			}
			mSongList.invalidateViews();
		}

	}
	
	/**
	 * isEndFlg is raised before anything else so posts already queued see the screen as ended. All
	 * three timers are cancelled here whatever the mode, since onPause leaves them running in DMC.
	 */
	@Override
	protected void onDestroy() {
		
		
		MyLog.d(DEBUG, TAG, "onDestroy!");
		
		isEndFlg = true;
		
		super.onDestroy();
		
		doUnbindMusicService();
		
		cancelWatchPosition();

		cancelWatchTaskStop();

		cancelWatchTransportData();
		
		// Must match the two registerReceiver calls in onCreate; unregistering a receiver that is
		// not registered throws IllegalArgumentException.
		unregisterReceiver(mModeChangeBreceiver);
		unregisterReceiver(mBreceiverIpChange);

		mPrevBtn.setOnLongClickListener(null);
		mNextBtn.setOnLongClickListener(null);
		
		mSeekbarPlayStatus.setOnSeekBarChangeListener(null);
		mSeekbarVolumeStatus.setOnSeekBarChangeListener(null);	
		
		mRepeatBtn.setOnClickListener(null);
		mRandamBtn.setOnClickListener(null);

	}
	


	/**
	 * Loads the track set last chosen into the service. A null key is accepted only for type 2;
	 * any other type without a key shows the ms_7_4_error dialog and opens nothing. A type outside
	 * 0 to 2 that has a key opens nothing either.
	 */
	private void openDBSelfContent(){
	
		int contentType = getPreferencesLastContentType();
		String contentKye = getPreferencesLastContentKey();
	
		// content type: 0 artist, 1 album, 2 all
		if (contentKye == null && contentType != 2) {
			Funcs.showErrorDialog(this,
		  			getString(R.string.ms_7_4_error),
			  null,
			  null
			  );
		}
		else {
		
			try {
				if (contentType == 1) {
					mMusicPlayer.openAlbum(contentKye);
				}
				else if (contentType == 0) {
					mMusicPlayer.openArtist(contentKye);
				}
				else if (contentType == 2) {
					mMusicPlayer.openAll();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts local playback at Defines.getNewPlayingPos; playContent calls it after
	 * openDBSelfContent has loaded the track set.
	 */
	private void playSelfContent(){

		int playPos = Defines.getNewPlayingPos();
		
		try {

			MyLog.d(DEBUG, TAG, "<<jugeTabForModeNone>> play pos:" + playPos);
			mMusicPlayer.playWithPos(playPos);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	
	}

	/**
	 * Starts the selected dmsContentList entry. In DMP the service plays it after
	 * Funcs.getRenewableUrlForSelf has refreshed its URL. In DMC the saved renderer must still be
	 * found and accepted by setMediaRenderer, and the play itself runs on a worker thread. A DMC
	 * call without a reachable saved renderer ends in the ms_7_10_error dialog.
	 */
	private void playDMSContent(){
		
		int systemMode = Defines.getLastSystemType();
		
		int playPos = Defines.getNewPlayingPos();
		
		try {
		
				boolean renderExistFlag = false;
				String renderUuid = getPreferencesLastRenderUuid();
				MyLog.e(DEBUG, TAG, "<<playDMSContent>> !!! prefer renderUuid:" + renderUuid);
					
				if(systemMode == Defines.SYSTEM_TYPE_DMC){
					// Without a saved renderer UUID the existence check is skipped and the flag
					// stays false.
					if(renderUuid != null){
						renderExistFlag = Funcs.confirmDeviceExist(mCtrlPoint, 0, renderUuid);
					}
				}

				if(systemMode == Defines.SYSTEM_TYPE_DMP){
					if(Funcs.getRenewableUrlForSelf(playPos) < 0){
						MyLog.e(DEBUG, TAG, "<<playDMSContent>> getRenewableUrlForSelf err.");
						Funcs.showErrorDialog(this,
					  			getString(R.string.ms_7_4_error),
						  null,
						  null
						  );
					}
					else if (mMusicPlayer != null) {  

						// When the service already holds this position its stored DMS position is
						// cleared first, then playWithPos is called for the same index.
						int pos = mMusicPlayer.getDmsPosition();
						if(pos == playPos){
	
							mMusicPlayer.clearDmsPostion();
						}
						
						mMusicPlayer.playWithPos(playPos);
					
					}
					else {
						MyLog.e(DEBUG, TAG, "<<jugeTabForModeExternalServer>> mMusicPlayer is null. ");
					}
				}
				else if(systemMode == Defines.SYSTEM_TYPE_DMC && renderExistFlag == true ){
		
					if(mCtrlPoint.setMediaRenderer(renderUuid) == true){

						
						// The result comes back in playHandler as DMC_FIRST_PLAY.
						Defines.setDialogDisable(true);
						// The progress dialog stays up until playHandler dismisses it on the
						// DMC_FIRST_PLAY result.
						Funcs.showProgressDialog(this, Defines.TIME_PROGRESS_DIALOG_DISPLAY, getString(R.string.ms_7_4_error));
						
						final String prenderUuid = renderUuid;
					
						// checkProtoAndPlay runs off the UI thread; its result code is handed back
						// through playHandler, which was created on the main thread.
						new Thread(new Runnable(){
							public void run(){
								int playRes = Funcs.checkProtoAndPlay(getApplicationContext(), mCtrlPoint, prenderUuid, 0);
								
								Message msg = new Message();
								msg.what = Defines.DMC_FIRST_PLAY;
								msg.arg1 = playRes;
								playHandler.sendMessage(msg);
								
							}
						}
						).start();
					}
					else{
						MyLog.d(DEBUG, TAG, "<<jugeTabForModeExternalServer>> DMC mode, setDMR err");
					}	
				}
				else{
					MyLog.e(DEBUG, TAG, "<<jugeTabForModeExternalServer>> DMC mode, rendererExistFlag false");
					Funcs.showErrorDialog(this, 
							getString(R.string.ms_7_10_error),
							  null,
							  null
							  );
				}
		
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Replaces the renderer's track with the selected entry: Stop, a 500 ms pause,
	 * SetAVTransportURI with the chosen resource, another 500 ms pause, then Play, blocking the
	 * calling thread for at least a second. Returns 0 on success or a negative value, showing the
	 * ms_7_4_error dialog when any step fails.
	 */
	private int dmcPlay(){
		
		int actionRes = -1;
		
		int playPos = Defines.getNewPlayingPos();
		
		// Index of the resource in the entry's resData the renderer is to play; negative when none
		// was found.
		int resNum = Funcs.getRenewableUrl(mCtrlPoint, playPos, getPreferencesLastRenderUuid());
		if(resNum < 0){
			MyLog.e(DEBUG, TAG, "<<dmcPlay>> getRenewableUrl err.");
			Funcs.showErrorDialog(this,
		  			getString(R.string.ms_7_4_error),
			  null,
			  null
			  );
		}
		else {
		
			mCtrlPoint.actionStop();
			
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			
			String uri = Defines.dmsContentList.get(playPos).getResData().get(resNum).getUrl();
			actionRes = mCtrlPoint
			.actionSetAVTransportURI(Defines.dmsContentList.get(playPos).getId(),
					uri);
			if(actionRes < 0){
				MyLog.e(DEBUG, TAG, "<<SetAVT>> err" + actionRes);
				Funcs.showErrorDialog(this,
			  			getString(R.string.ms_7_4_error),
				  null,
				  null
				  );
			}
			else {

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}

				actionRes = mCtrlPoint.actionPlay();
				if (actionRes < 0) {
					MyLog.e(DEBUG, TAG, "<<actionPlay>> res:" + actionRes);
					Funcs.showErrorDialog(
							this, 
							getString(R.string.ms_7_4_error),
							
							null,
							null
							);
				}
				else {
					

					// Recorded so updateRender and WatcherTransportDataState can tell, through
					// isSameContent, whether the renderer is still on this track.
					Defines.setCurrentTrackURI(uri);
					
					if(mMusicPlayer != null){
						try {
							mMusicPlayer.setNotifyOn();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}

					// Renderer event subscriptions are made once and remembered in Defines, so
					// later tracks do not subscribe again.
					if(Defines.getSubscribeState() == false){
						mCtrlPoint.subscribeRenderingControl();
						mCtrlPoint.subscribeAVTransport();
						Defines.setSubscribeState(true);
					}


					actionRes = 0;
				}
			}
		}
		
		return actionRes;
		
	}

	
	/**
	 * Acts only when the service is bound and a new selection (playHead) or a restore (lastWake)
	 * is pending. Both flags are cleared as they are handled, so a second call from
	 * onServiceConnected after onResume does not start the track twice. A restore only positions
	 * the player without starting it; a new selection starts playback in the current mode.
	 */
	private void playContent(){

		if (mMusicPlayer == null) {
			return;
		}
		
		if(Defines.getPlayHead() || Defines.getLastWake()){

			Defines.setPlayHead(false);

			mLocalPosition = 0;

			int systemMode = Defines.getLastSystemType();

			if(systemMode == Defines.SYSTEM_TYPE_NONE){

				// Device-library mode reloads the service's track set from preferences before
				// either branch below uses it.
				openDBSelfContent();
			}
			
			int playMode = getPreferencesPlayMode();
			if(playMode == Defines.PLAY_RANDAM
				|| playMode == Defines.PLAY_RANDAM_REPEAT){
			
				try {
					// Random modes get a fresh shuffle from the service; the order reaches
					// mRandamPlayOder when the service calls setPlayOder.
					mMusicPlayer.makeRandamPos();
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				
				if(systemMode == Defines.SYSTEM_TYPE_DMC){
					// The renderer walk restarts at the first index of the new order.
					mRandamPlayDmcPos = 0;
				}
			}
			
			if(Defines.getLastWake()){

				Defines.setLastWake(false);

				if(systemMode == Defines.SYSTEM_TYPE_NONE){
					try {
						mMusicPlayer.setWithPos(Defines.getNewPlayingPos());
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}else if(systemMode == Defines.SYSTEM_TYPE_DMC){
					// In DMC a restore re-registers the content with the DMS for the saved
					// renderer, only when the DMS side is initialized.
					if (mCtrlPoint.isInitDMS() == true){
					
						String uuid = getPreferencesLastRenderUuid();
						
						Funcs.setContentDMS(getApplicationContext(), mCtrlPoint, uuid);
					}
					
				}
			}
			else{
		
				if(systemMode == Defines.SYSTEM_TYPE_NONE){
		
					playSelfContent();

				}
				else if((systemMode == Defines.SYSTEM_TYPE_DMP) || (systemMode == Defines.SYSTEM_TYPE_DMC)){

					playDMSContent();
				}
				else{
					MyLog.e(DEBUG, TAG, "<<playContent>> systemMode err");
				}
			}
		}
		else{
			MyLog.d(DEBUG, TAG, "<<playContent>> getPlayHead is false.");
		}
	}

	/**
	 * Moves the volume by a delta and mirrors it on the bar: +1 and -1 come from the hardware
	 * keys, 0 refreshes. The base is the renderer volume in DMC or the music stream index
	 * otherwise, and the sum is clamped to 0..bar maximum. Example in DMC: renderer at 99, max
	 * 100, +1 gives 100; another +1 gives 101, clamped to 100.
	 */
	private void setVolumeSeekValue(int value){

		int systemType = Defines.getLastSystemType();
		int max = mSeekbarVolumeStatus.getMax();
		int volume;

		if(systemType == Defines.SYSTEM_TYPE_DMC){
			volume = value + mCtrlPoint.actionGetVolume();
		}
		else if(systemType == Defines.SYSTEM_TYPE_DMP || systemType == Defines.SYSTEM_TYPE_NONE){
			volume = value + mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		else{
			MyLog.e(DEBUG, TAG, "<<setVolumeSeekValue>> systemType err.");
			return;
		}

		if (volume > max) {
			volume = max;
		}
		
		if (volume < 0) {
			volume = 0;
		}
		
		MyLog.d(DEBUG, TAG, "volume :" + volume + "max :" + max);
		
		if(systemType == Defines.SYSTEM_TYPE_DMC){
			// A zero delta sends nothing to the renderer; local modes write the stream volume even
			// then.
			if(value != 0){
				mCtrlPoint.actionSetVolume(volume);
			}
		}
		else if(systemType == Defines.SYSTEM_TYPE_DMP || systemType == Defines.SYSTEM_TYPE_NONE){
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		}
	
		mSeekbarVolumeStatus.setProgress(volume);	

	}


	/**
	 * Local modes stop all three timers while hidden; in DMC they keep running so the renderer's
	 * state keeps being tracked until onDestroy stops them.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		Defines.setControlAct(false);
		
		int systemMode = Defines.getLastSystemType();
		if(systemMode != Defines.SYSTEM_TYPE_DMC){
			cancelWatchPosition();

			cancelWatchTaskStop();
			cancelWatchTransportData();
		}
	}

	/**
	 * Binder connection for the music service. On connect the callback is registered before
	 * playContent and renewDispInfo run, since onResume may have run while mMusicPlayer was still
	 * null.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			mMusicPlayer = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			MyLog.d(DEBUG, TAG, "<<onServiceConnected>> success");
			mMusicPlayer = IMusicService.Stub.asInterface(service);
			if (mMusicPlayer != null) {
				try {
					mMusicPlayer.registerCallback(mCallback);
				} catch (Exception e) {
					e.printStackTrace();
				}
				playContent();
				renewDispInfo();
			}
		}
	};

	/**
	 * Binds through the application context; doUnbindMusicService unbinds through the same
	 * context, as Android requires the unbinding context to match.
	 */
	private void doBindMusicService() {
		
		getApplicationContext().bindService(new Intent(this,
				MusicService.class), mConnection, Context.BIND_AUTO_CREATE);
		
		mIsMusicBound = true;
	}

	/**
	 * Unregisters the callback before unbinding so the service stops calling into this activity;
	 * does nothing if no bind was requested.
	 */
	private void doUnbindMusicService() {
		if (mIsMusicBound) {
			if (mMusicPlayer != null) {
				try {
					mMusicPlayer.unregisterCallback(mCallback);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			getApplicationContext().unbindService(mConnection);
			mIsMusicBound = false;
		}
	}

	/**
	 * Service callbacks arrive on binder threads, so each one posts its work to mHandler to touch
	 * views on the main thread.
	 */
	private IMusicServiceCallback.Stub mCallback = new IMusicServiceCallback.Stub() {
		@Override
		public void updateView() throws RemoteException {
			mHandler.post(new Runnable() {
				public void run() {
					try {
						MyLog.d(DEBUG, TAG, "<<updateView>> receive update");
						update();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					// On tablets the list is redrawn so it reflects the new current track.
					if(Funcs.isTablet(WirelessSpeakerMusicControlActivity.this) == true){
						mSongList.invalidateViews();
					}
				}
			});
		}

		@Override
		public void setPlayOder() throws RemoteException {
			mHandler.post(new Runnable() {
				public void run() {
					try {
						setRandamPlayOder();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public void setPlayPos() throws RemoteException {
			mHandler.post(new Runnable() {
				public void run() {
					try {
						setRandamPlayPos();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public void notifyErr() throws RemoteException {
			mHandler.post(new Runnable() {
				public void run() {
					
					// On a service error the progress dialog and position watcher are stopped
					// before the error dialog, then the display and play button are redrawn from
					// the service's state.
					Funcs.dismissProgressDialog();
					
					cancelWatchPosition();
					
					Funcs.showErrorDialog(
							WirelessSpeakerMusicControlActivity.this,
							getString(R.string.ms_7_4_error),
							null,
							null
							);
					renewDispInfo();
					setPlayButton();
					
				}
			});
		}
		
		@Override
		public void notifyPrepareStart() throws RemoteException {
			
			mHandler.post(new Runnable() {
				public void run() {
					
					// The start of preparation shows a progress dialog that notifyPrepareEnd
					// removes.
					Funcs.showProgressDialog(WirelessSpeakerMusicControlActivity.this, Defines.TIME_PROGRESS_DIALOG_DISPLAY, getString(R.string.ms_7_4_error));
					
				}
			});
		}
		
		@Override
		public void notifyPrepareEnd() throws RemoteException {
			
			mHandler.post(new Runnable() {
				public void run() {
										
					Funcs.dismissProgressDialog();

				}
			});
		}
	};
	
	

	/**
	 * A changed network address refetches the ControlPoint and re-registers the update handler.
	 */
	private BroadcastReceiver mBreceiverIpChange = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.zennolor.avc.diga.musicstreaming.ipChange")) {
            	wakeupControlPoint();
            }
        }
    };

	/**
	 * Switching into DMC starts renderer polling; switching out stops it and any pending song-end
	 * check, leaving the position watcher as it is.
	 */
	private BroadcastReceiver mModeChangeBreceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.zennolor.avc.diga.musicstreaming.systemModeChange")) {
            	if(Defines.getLastSystemType() == Defines.SYSTEM_TYPE_DMC){
            		MyLog.e(DEBUG, TAG, "!!!!! <<mModeChangeBreceiver>> DMC");
					startWatchTransportData();
					
				}
				else{
					MyLog.e(DEBUG, TAG, "!!!!! <<mModeChangeBreceiver>> DMP or NONE");
					cancelWatchTransportData();
					cancelWatchTaskStop();
				}
            }
        }
    };

	// Result of a renderer play thread. what: 0 initial play, 1 previous, 2 play button, 3 next.
	final Handler playHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			
			// what names the step that started the thread, arg1 the result of
			// Funcs.checkProtoAndPlay.
			int what = msg.what;
			int res = msg.arg1;
			MyLog.e(DEBUG, TAG, "<<thread message>> what:" + what + " res:" + res);
			
			// msg.obj carries the Auto flag from nextForDmc; it is set only for DMC_FF.
			boolean flag = false;
			if(what == Defines.DMC_FF){
				flag = (Boolean) msg.obj;
			}
			
			// Every result first closes the progress dialog and clears the dialog-disabled flag,
			// which resumes transport polling, redraws and button handling.
			Funcs.dismissProgressDialog();
			Defines.setDialogDisable(false);
			
			// PLAY_CODEC_ERR shows the error for the first play, prev and play-again steps; for
			// next it shows the error only on a manual press.
			if(res == Defines.PLAY_CODEC_ERR){
				if(what == Defines.DMC_FIRST_PLAY || what == Defines.DMC_PREV || what == Defines.DMC_PLAY_AGAIN){
					Funcs.showErrorDialog(WirelessSpeakerMusicControlActivity.this,
							getString(R.string.ms_7_4_error),
							null,
							null
							);
				}
				else if(what == Defines.DMC_FF){
					if(!flag){
						Funcs.showErrorDialog(WirelessSpeakerMusicControlActivity.this,
								getString(R.string.ms_7_4_error),
								null,
								null
								);
					}
					else{
						int playMode = getPreferencesPlayMode();
						// An automatic advance that failed with PLAY_CODEC_ERR moves on to the following
						// track. The exception is when the position has already wrapped to the
						// start (item 0, or index 0 of the random order); that stop keeps a list
						// of unplayable tracks from looping without end.
						if(((playMode == Defines.PLAY_ALL || playMode == Defines.PLAY_ALL_REPEAT) && Defines.getNewPlayingPos() == 0)
								|| ((playMode == Defines.PLAY_RANDAM || playMode == Defines.PLAY_RANDAM_REPEAT) && mRandamPlayDmcPos == 0)){
							MyLog.d(DEBUG, TAG, "<<complete>> over");
						}
						else{
							nextForDmc(true);
							mLocalPosition = 0;
							MyLog.d(DEBUG, TAG, "<<complete>> nextForDmc");
							return;
						}
					}
				}
			}
			else if(res == Defines.PLAY_AVT_ERR || res == Defines.PLAY_ERR){
				Funcs.showErrorDialog(WirelessSpeakerMusicControlActivity.this,
						getString(R.string.ms_7_4_error),
						null,
						null
						);
			}
			else if(res == 0){
				// A result of 0 repeats prev and next: DMC_PREV calls prevForDmc again, DMC_FF
				// calls nextForDmc(true) whatever the original flag, and other steps show the
				// error. All three return before the STOPPED handling below.
				if(what == Defines.DMC_PREV){
					prevForDmc();
					return;
				}
				if(what == Defines.DMC_FF){
					nextForDmc(true);
					return;
				}
				Funcs.showErrorDialog(WirelessSpeakerMusicControlActivity.this,
						getString(R.string.ms_7_4_error),
						null,
						null
						);
				return;
			}
			else if(res == Defines.PLAY_NO_INFO){
				MyLog.i(DEBUG, TAG, "<<playHandler>> NO INFO!");
				Funcs.showErrorDialog(WirelessSpeakerMusicControlActivity.this,
						getString(R.string.ms_7_4_error),
						null,
						null
						);
			}
			
			// Any non-success result leaves the renderer marked STOPPED and redraws the track info
			// and play button.
			if(res != Defines.PLAY_SUCC){
				MyLog.e(DEBUG, TAG, "<<nextForDMC>> play:" + res);
				Defines.setRendererTransportStatus(Defines.STOPPED);
				renewDispInfo();
				setPlayButton();
			}
			else{
				// Successful prev and next steps store the new entry's id and date as the last
				// played content.
				if(what == Defines.DMC_PREV || what == Defines.DMC_FF){
					setPreferencesLastContentId(Defines.dmsContentList.get(Defines.getNewPlayingPos()).getId());
					setPreferencesLastContentDate(Defines.dmsContentList.get(Defines.getNewPlayingPos()).getDate());
				}
				
				if(mMusicPlayer != null){
					try {
						// The service notification is turned off and on again after a successful
						// renderer play.
						mMusicPlayer.setNotifyOff();
						mMusicPlayer.setNotifyOn();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				// The play button sets the status to playing directly. DMC_FIRST_PLAY needs no redraw
				// here, because onResume and onServiceConnected call renewDispInfo after
				// playContent.
				if(what == Defines.DMC_PLAY_AGAIN){
					Defines.renderarTransportStatus = Defines.PLAYING;
					updateRender();
				}
				else if(what != Defines.DMC_FIRST_PLAY){
					updateDispForDmc();
				}
			}
		}
	};

   

	/**
	 * Hardware volume keys move the volume one step per key-down. Key-up is consumed too, so
	 * neither half reaches the default volume handling in super.dispatchKeyEvent.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				setVolumeSeekValue(1);
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				setVolumeSeekValue(-1);
				return true;
			}
			break;
		case KeyEvent.ACTION_UP:
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				return true;
			}
			break;
		}
		return super.dispatchKeyEvent(event);
	}
	
	
	/**
	 * Looks up the control views, so setContentView must already have run. The tablet song list is
	 * looked up in onResume instead.
	 */
	protected void init(Bundle savedInstanceState) {
	
		mPlaybtn = (ImageButton) findViewById(R.id.ImageButtonPlayControlPlay);
		mPrevBtn = (ImageButton) findViewById(R.id.ImageButtonPlayControlRew);
		mNextBtn = (ImageButton) findViewById(R.id.ImageButtonPlayControlFf);
		mStopBtn = (ImageButton) findViewById(R.id.ImageButtonPlayControlStop);
		mPostxt = (TextView) findViewById(R.id.TextViewPlayStatusPassTime);
		mLasttxt = (TextView) findViewById(R.id.TextViewPlayStatusDuration);
		mSeekbarPlayStatus = (SeekBar) findViewById(R.id.SeekBarPlayStatus);
		mSeekbarVolumeStatus = (SeekBar) findViewById(R.id.SeekBarPlayControlVolume);
		mRepeatBtn = (ImageButton) findViewById(R.id.ButtonRepeat);
		mRandamBtn = (ImageButton) findViewById(R.id.ButtonRandam);
	
	}

	
	/**
	 * Attached on each onResume and detached in onDestroy.
	 */
	private void addLinstener() {

		mPrevBtn.setOnLongClickListener(this);
		mNextBtn.setOnLongClickListener(this);
		
	
		mSeekbarPlayStatus.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
				if (fromUser) {
					MyLog.d(DEBUG, TAG, "&&& <<seekBar>>" + mSeekbarPlayStatus.getProgress());
				}
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
			
			}
			
			// On release the bar position becomes the new playback position: progress 500 with mDt
			// 240 gives 120000 ms, sent through seek and shown at once.
			public void onStopTrackingTouch(SeekBar seekBar) {
				mLocalPosition = (int) (mSeekbarPlayStatus.getProgress() * mDt);
	
				seek(mSeekbarPlayStatus.getProgress());
				Funcs.setText(mPostxt, 
						Funcs.makeTimeStringCheck(WirelessSpeakerMusicControlActivity.this, mLocalPosition), 
						Layout.Alignment.ALIGN_NORMAL);
				
			}
				
		});	
	
		mSeekbarVolumeStatus.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
	
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
	
			// Only user drags change volume; the progress is passed as is, 0..100 to the renderer
			// in DMC or a stream index locally, because onResume set the bar maximum to match.
			public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
	
				if (fromUser) {
					if(Defines.getLastSystemType() == Defines.SYSTEM_TYPE_DMC){
						MyLog.d(DEBUG, TAG, "<<Volume. onProgressChanged>>" + progress + "max:" + mSeekbarVolumeStatus.getMax());
						mCtrlPoint.actionSetVolume(progress);
					}
					else{
						mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
					}
				}
			}
		});	
	
		// Cycles the repeat setting within the current shuffle family: ONE_REPEAT, ALL,
		// ALL_REPEAT, back to ONE_REPEAT, and RANDAM, RANDAM_REPEAT, RANDAM_ONE, back to RANDAM.
		// Unknown values fall back to ALL. The result is drawn and saved to preferences.
		mRepeatBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				switch(mPlaySetMode){
					case	Defines.PLAY_ONE_REPEAT:
						mPlaySetMode = Defines.PLAY_ALL;								
						break;
					case	Defines.PLAY_ALL:
						mPlaySetMode = Defines.PLAY_ALL_REPEAT;								
						break;
					case	Defines.PLAY_ALL_REPEAT:
						mPlaySetMode = Defines.PLAY_ONE_REPEAT;
						break;
					case	Defines.PLAY_RANDAM:
						mPlaySetMode = Defines.PLAY_RANDAM_REPEAT;								
						if(Defines.getLastSystemType() == Defines.SYSTEM_TYPE_DMC){
							// Entering random repeat in DMC restarts the walk through the random
							// order at index 0.
							mRandamPlayDmcPos = 0;
						}	
						break;
					case	Defines.PLAY_RANDAM_REPEAT:
						mPlaySetMode = Defines.PLAY_RANDAM_ONE;								
						break;
					case	Defines.PLAY_RANDAM_ONE:
						mPlaySetMode = Defines.PLAY_RANDAM;								
						break;
					default:
						mPlaySetMode = Defines.PLAY_ALL;
						break;
				}
				
				setRepeatTxtAndImageWithPlayMode();

				setPreferencesPlayMode(mPlaySetMode);

			}
		});

		// Toggles shuffle while keeping the repeat kind: ALL pairs with RANDAM, ALL_REPEAT with
		// RANDAM_REPEAT and ONE_REPEAT with RANDAM_ONE. Turning shuffle on from ALL or ALL_REPEAT
		// in DMC resets the random index.
		mRandamBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
	
				switch(mPlaySetMode){
					case	Defines.PLAY_ONE_REPEAT:
						mPlaySetMode = Defines.PLAY_RANDAM_ONE;								
						break;
					case	Defines.PLAY_ALL:
						mPlaySetMode = Defines.PLAY_RANDAM;
						
						if(Defines.getLastSystemType() == Defines.SYSTEM_TYPE_DMC){
							mRandamPlayDmcPos = 0;
						}	
						break;
					case	Defines.PLAY_ALL_REPEAT:
						mPlaySetMode = Defines.PLAY_RANDAM_REPEAT;
						
						if(Defines.getLastSystemType() == Defines.SYSTEM_TYPE_DMC){
							mRandamPlayDmcPos = 0;
						}	
						break;
					case	Defines.PLAY_RANDAM:
						mPlaySetMode = Defines.PLAY_ALL;								
						break;
					case	Defines.PLAY_RANDAM_REPEAT:
						mPlaySetMode = Defines.PLAY_ALL_REPEAT;								
						break;
					case	Defines.PLAY_RANDAM_ONE:
						mPlaySetMode = Defines.PLAY_ONE_REPEAT;								
						break;
					default:
						mPlaySetMode = Defines.PLAY_ALL;
						break;
				};
				
				setRepeatTxtAndImageWithPlayMode();
				
				setPreferencesPlayMode(mPlaySetMode);
			}
		});


	}


	/**
	 * The repeat icon shows off, one or all (highlighted), and the shuffle icon is highlighted for
	 * the three random modes.
	 */
	private void setRepeatTxtAndImageWithPlayMode(){

		switch(mPlaySetMode){
			case	Defines.PLAY_ONE_REPEAT:
				mRepeatBtn.setImageResource(R.drawable.r_repeat1_highlight);
				mRandamBtn.setImageResource(R.drawable.r_shuffle);
				break;
			case	Defines.PLAY_ALL:
				mRepeatBtn.setImageResource(R.drawable.r_repeatall);
				mRandamBtn.setImageResource(R.drawable.r_shuffle);
				break;
			case	Defines.PLAY_ALL_REPEAT:
				mRepeatBtn.setImageResource(R.drawable.r_repeatall_highlight);
				mRandamBtn.setImageResource(R.drawable.r_shuffle);
				break;
			case	Defines.PLAY_RANDAM:
				mRepeatBtn.setImageResource(R.drawable.r_repeatall);
				mRandamBtn.setImageResource(R.drawable.r_shuffle_highlight);
				break;
			case	Defines.PLAY_RANDAM_REPEAT:
				mRepeatBtn.setImageResource(R.drawable.r_repeatall_highlight);
				mRandamBtn.setImageResource(R.drawable.r_shuffle_highlight);
				break;
			case	Defines.PLAY_RANDAM_ONE:
				mRepeatBtn.setImageResource(R.drawable.r_repeat1_highlight);
				mRandamBtn.setImageResource(R.drawable.r_shuffle_highlight);
				break;
			default:
				MyLog.e(DEBUG, TAG, "playSetClick err.");
				break;
		
		}
	}
	
	/**
	 * In DMC each press first checks that the saved renderer is still on the network and selects
	 * it, stopping with the ms_7_10_error dialog otherwise. Presses are then ignored while a
	 * renderer play thread is pending (dialog disabled); otherwise the view id picks prev,
	 * play/pause, next or stop.
	 */
	public void onClickButton(View view) throws RemoteException {
				
		int systemMode = Defines.getLastSystemType();

		if(systemMode == Defines.SYSTEM_TYPE_DMC){
			
			String renderUuid = getPreferencesLastRenderUuid();
			boolean rendererExistFlag = Funcs.confirmDeviceExist(mCtrlPoint, 0, renderUuid);
			if(rendererExistFlag == false ){
				MyLog.e(DEBUG, TAG, "<<jugeTabForModeExternalServer>> DMC mode, rendererExistFlag false");
				Funcs.showErrorDialog(this, 
						getString(R.string.ms_7_10_error),
						  null,
						  null
						  );
				return;
			}
			else if(mCtrlPoint.setMediaRenderer(renderUuid) == false){
				MyLog.e(DEBUG, TAG, "<<jugeTabForModeExternalServer>> DMC mode, rendererExistFlag false");
				Funcs.showErrorDialog(this, 
						getString(R.string.ms_7_10_error),
						  null,
						  null
						  );
				return;
			}
		 }

		if(Defines.getDialogDisable()){
			MyLog.d(DEBUG, TAG, "<<onClickButton>> DialogDisable() == true");
		}
		else{		
		
			MyLog.i(DEBUG, TAG, "<<onClickButton>> setSongSelete true!");
			Defines.setSongSelect(true);
		
			if (view.getId() == R.id.ImageButtonPlayControlRew) {
		
				prev();
				MyLog.d(DEBUG, TAG, "onClickButton:prev");
			}
			else if (view.getId() == R.id.ImageButtonPlayControlPlay) {
				// In DMC the play button follows the renderer's status; locally it toggles on the
				// service's isPlaying.
				if(systemMode == Defines.SYSTEM_TYPE_DMC){
						
					actionForDmc();
		
				}else if (mMusicPlayer != null) {
					if (isPlaying()) {
						pause();
						MyLog.d(DEBUG, TAG, "<<onClickButton>>pause");
					}
					else {
						play();
						MyLog.d(DEBUG, TAG, "<<onClickButton>>play!!!");
					}
				}
			}
			else if (view.getId() == R.id.ImageButtonPlayControlFf) {
				next();
				MyLog.d(DEBUG, TAG, "!!!onClickButton:next");		
			}
			else if (view.getId() == R.id.ImageButtonPlayControlStop) {
					stop();
					MyLog.d(DEBUG, TAG, "!!!onClickButton:stop");
			}
		}
	}

	/**
	 * Toggles renderer playback from Defines.renderarTransportStatus: STOPPED starts the selected
	 * entry on a worker thread reporting DMC_PLAY_AGAIN, PAUSED resumes with Play and PLAYING
	 * pauses. updateRender then redraws, except after a failed action or an unknown status.
	 */
	private void actionForDmc(){
		
		
		// renderer status: 0 stopped, 1 paused, 2 playing
		switch(Defines.renderarTransportStatus){
		case Defines.STOPPED:
		
			
			Defines.setDialogDisable(true);
			
			Funcs.showProgressDialog(this, Defines.TIME_PROGRESS_DIALOG_DISPLAY, getString(R.string.ms_7_4_error));

			new Thread(new Runnable(){
				public void run(){
					
					String uuid = getPreferencesLastRenderUuid();
					
					
					int playRes = Funcs.checkProtoAndPlay(getApplicationContext(), mCtrlPoint, uuid, 0);
					
					
					Message msg = new Message();
					msg.what = Defines.DMC_PLAY_AGAIN;
					msg.arg1 = playRes;
					playHandler.sendMessage(msg);

				}
			
			}).start();
		
			// Set before the thread finishes; playHandler resets it to STOPPED on failure. Because
			// the dialog-disabled flag is set, the updateRender call below only logs.
			Defines.renderarTransportStatus = Defines.PLAYING;
		
			break;
		
		case Defines.PAUSED_PALYBACK:
		
			int actionRes = mCtrlPoint.actionPlay();
			if(actionRes < 0){
				Funcs.showErrorDialog(this,
					  			getString(R.string.ms_7_4_error),
					  null,
					  null
					  );
				MyLog.e(DEBUG, TAG, "<<actionForDmc>> koko!");
				
				mPlaybtn.setImageResource(R.drawable.r_play);
				Defines.renderarTransportStatus = Defines.STOPPED;
				
				return;
			}
			else{
				Defines.renderarTransportStatus = Defines.PLAYING;
			}
			break;
		
		case Defines.PLAYING:
			actionRes = mCtrlPoint.actionPause();
			if(actionRes < 0){
				return;
			}
			else{
				Defines.renderarTransportStatus = Defines.PAUSED_PALYBACK;
			}
			
			break;
		
		default:
			
			MyLog.e(DEBUG, TAG, "onClick renderStatus err: " + Defines.renderarTransportStatus);
			
			return;
		}

		updateRender();
		
	}
	
	/**
	 * Pause icon when the renderer status is PLAYING in DMC or when the service reports playing;
	 * play icon otherwise, including when the service is not bound.
	 */
	private void setPlayButton() {
	
		int systemMode = Defines.getLastSystemType();
		
		if(systemMode == Defines.SYSTEM_TYPE_DMC && Defines.getRendererTransportStatus() == Defines.PLAYING){
			mPlaybtn.setImageResource(R.drawable.r_pause_skip);
			MyLog.d(DEBUG, TAG, "button:DMC再生中：停止ボタン");
		}
		else{
			try {
				if (mMusicPlayer != null && mMusicPlayer.isPlaying()) {
					mPlaybtn.setImageResource(R.drawable.r_pause_skip);
					MyLog.d(DEBUG, TAG, "button:自端末再生中：停止ボタン");
				}
				else {
					mPlaybtn.setImageResource(R.drawable.r_play);
					MyLog.d(DEBUG, TAG, "button:停止ボタン");
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		
		}
	}

	/**
	 * Redraws track info, elapsed time, duration and seek bar from the current mode's source,
	 * needing the service bound (or DMC) and a non-empty dmsContentList. NONE reads the library
	 * row of the service's media key, DMP the selected entry with the service's or locally tracked
	 * position, and DMC the entry plus the renderer's reported position. mDt for the position
	 * watcher and seek is derived from the resulting duration.
	 */
	private void renewDispInfo() {
		

		String album = null;
		String title = null;
		String artist = null;
		long duration = 0;
		int current = 0;
		String artUri = null;

		int systemMode = Defines.getLastSystemType();

		if(mMusicPlayer != null || systemMode == Defines.SYSTEM_TYPE_DMC){

			MyLog.d(DEBUG, TAG, "renewDispInfo");

			if(Defines.dmsContentList == null
				|| Defines.dmsContentList.isEmpty()
				|| Defines.dmsContentList.size() <= 0){

				MyLog.i(DEBUG, TAG, "<<renewDispInfo>> dmsContentlist is null. don't renew");
				return;
			}
			
			Cursor cursor = null;

			switch(systemMode){

			case Defines.SYSTEM_TYPE_NONE:
				try {
					String mediaKey = mMusicPlayer.getMediaKey();
					setPreferencesLastContentId(mediaKey);
					Defines.setNewPlayingId(mediaKey);
					MyLog.d(DEBUG, TAG, "mediaKey:" + mediaKey);
	
					if (mediaKey != null) {
					  cursor = getContentResolver()
							.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
							  MediaStore.Audio.Media._ID + " = ?",
							  new String[] { mediaKey }, MediaStore.Audio.Media.TITLE);
		
						if (cursor != null && cursor.getCount() > 0) {
							int lPos = 0;
							// lPos becomes the index of the list row whose id equals the media
							// key, and is stored as the playing position.
							while(lPos < Defines.dmsContentList.size()){
								if(Defines.dmsContentList.get(lPos).getId().equals(mediaKey)){
									MyLog.e(DEBUG, TAG, "<<renewDispInfo>> setPlayPos" + lPos);
									break;
								}
								lPos = lPos + 1;
							}
							
							Defines.setNewPlayingPos(lPos);
						
							cursor.moveToFirst();
							album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
							title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
							artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
							String id = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
							artUri = getAlbumArtWithMediaId(id);
							current = mMusicPlayer.getCurrentPosition();
							
							duration = Funcs.getDURATION(cursor);
							// A library duration of 0 falls back to the list entry's first
							// resource duration, converted by Funcs.makeTimeLong and scaled by
							// 1000.
							if(duration == 0){
								
								duration = Funcs.makeTimeLong(getApplicationContext(), 
										Defines.dmsContentList.get(lPos).getResData().get(0).getDuration()) * 1000; 
							
							}
							String path = cursor
							.getString(cursor
							  .getColumnIndex(MediaStore.Audio.Media.DATA));
		

							
							
							ArrayList<BrowseResData> resData = new ArrayList<BrowseResData>();
			
							// With the DMS side initialized, the local file is registered with it,
							// and when the call succeeds the resources it returns replace the
							// entry's resData.
							if(mCtrlPoint.isInitDMS() == true){

								DmsContentDetail dmsCD = new DmsContentDetail();
								dmsCD.setTitle(title);
								dmsCD.setArtist(artist);
								dmsCD.setAlbum(album);
								dmsCD.setDuratin(duration / 1000);
								
								int resAddContent = mCtrlPoint.addContentDMS(path, null, null, dmsCD, resData);
								if(resAddContent >= 0){
								  
									Iterator<BrowseResData> iterator = resData.iterator();
									BrowseResData brd;
									while(iterator.hasNext()){
										brd = iterator.next();
										MyLog.d(DEBUG, TAG, "url :" + brd.getUrl());				
										MyLog.d(DEBUG, TAG, "dur :" + brd.getDuration());
										MyLog.d(DEBUG, TAG, "pro :" + brd.getProtocolInfo());
									}
				
									Defines.dmsContentList.get(lPos).setResData(resData);
								}
							}
				
						} else {
							MyLog.e(DEBUG, TAG, "setPlayDisp(): cursor is null.");
							return;
						}
				
					} else {
						int dmsPos = Defines.getNewPlayingPos();
						MyLog.d(DEBUG, TAG, "<<setPlayDisp>> err!!!: dmsPos:" + dmsPos);
						
						// Without a media key the selected list entry supplies the metadata; with
						// no selection the title and times are cleared.
						if(Defines.dmsContentList != null && dmsPos != -1){
							
							BrowseData data = Defines.dmsContentList.get(dmsPos);
							artUri = data.getArt();
							album = data.getAlbum();
							title = data.getName();
							artist = data.getArtist();
							if(mMusicPlayer != null && mMusicPlayer.isPlaying()){
								current = mMusicPlayer.getCurrentPosition();
							}
							duration = Long.parseLong(data.getResData().get(0).getDuration());
							
						}
						else{
							setTitle(getString(R.string.app_name));
							mPostxt.setText("");
							mLasttxt.setText("");
							mSeekbarPlayStatus.setProgress(0);
							return;
						}
					}
				
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally{
					if(cursor != null){
						cursor.close();
					}
				}
				break;
				
			case Defines.SYSTEM_TYPE_DMP:
				try {
					int dmsPos = Defines.getNewPlayingPos();
					MyLog.d(DEBUG, TAG, "<<setPlayDisp>> dmsPos:" + dmsPos);
					// Nothing selected (-1) or a non-track entry leaves the display unchanged.
					if(dmsPos == -1){
						return;
					}
					else{
					
						BrowseData data = Defines.dmsContentList.get(dmsPos);
						if(!data.getItemFlag()){
							return;
						}
						else{
							setPreferencesLastContentId(data.getId());
						}
						artUri = data.getArt();
						album = data.getAlbum();
						title = data.getName();
						artist = data.getArtist();
						if(mMusicPlayer != null && mMusicPlayer.isPlaying()){
							current = mMusicPlayer.getCurrentPosition();
						}
						else{
							MyLog.i(DEBUG, TAG, "### <<renewDispInfo>> mLocalPosition:" + mLocalPosition);
							// When the service is not playing, the last position known here is
							// shown instead.
							current = mLocalPosition;
						}
						
						int size = data.getResData().size();
						int resNum = Defines.getResNum();
						// The chosen resource index is used when it is valid for this entry, the
						// first resource otherwise; the same fallback appears in renewDispPlayErr,
						// updateRender and WatcherTask.
						if(resNum < size && resNum >= 0){
							duration = Funcs.makeTimeLong(getApplicationContext(), data.getResData().get(resNum).getDuration());
						}
						else{
							duration = Funcs.makeTimeLong(getApplicationContext(), data.getResData().get(0).getDuration());
						}
						
					}
				
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				MyLog.d(DEBUG, TAG, "setPlayDisp/ duration: " + duration);
				// The parsed duration is in seconds; the display works in milliseconds.
				duration = duration * 1000;
				break;

			case Defines.SYSTEM_TYPE_DMC:
				int playPos = Defines.getNewPlayingPos();
				setPreferencesLastContentId(Defines.dmsContentList.get(playPos).getId());
				boolean isItem = Defines.dmsContentList.get(playPos).getItemFlag();
				if(isItem == false){
					MyLog.e(DEBUG, TAG, "<<renewDispInfo>> is not Item.");
					return;
				}
				artUri = Defines.dmsContentList.get(playPos).getArt();
				album = Defines.dmsContentList.get(playPos).getAlbum();
				title = Defines.dmsContentList.get(playPos).getName();
				artist = Defines.dmsContentList.get(playPos).getArtist();
				String  relTime = "";
				if(mCtrlPoint != null){
					DmcPositionInfoRes getPos = mCtrlPoint.actionGetPositionInfo();
					if(getPos != null){
						relTime = getPos.getRelTime();
					}
				}
				// relTime is the renderer's elapsed-time string, left empty when no reply came; it
				// is converted to seconds and scaled to milliseconds.
				current = (int)Funcs.makeTimeLong(getApplicationContext(), relTime) * 1000;
				
				int resNum = Defines.getResNum();
				if(resNum < 0 || resNum >= Defines.dmsContentList.get(playPos).getResData().size()){
					resNum = 0;
				}
				
				if(mCtrlPoint.isInitDMS() == true){
					try{
						// A numeric duration is taken as is; when Long.parseLong fails or yields
						// 0, Funcs.makeTimeLong is used instead and its result scaled by 1000.
						duration = Long.parseLong(Defines.dmsContentList.get(playPos).getResData().get(resNum).getDuration());
					}
					catch(Exception e){
					}
					if(duration == 0){				
						duration = Funcs.makeTimeLong(getApplicationContext(), Defines.dmsContentList.get(playPos).getResData().get(resNum).getDuration());
						duration = duration * 1000;
					}
				}else{

					duration = Funcs.makeTimeLong(getApplicationContext(), 
							Defines.dmsContentList.get(playPos).getResData().get(resNum).getDuration());
					duration = duration * 1000;
				}
				break;
				
			default:
				MyLog.e(DEBUG, TAG, "setPlayDisp/systemMode err.");
				return;
					
			}
		
			setPlayDisp(album, title, artist, artUri);
			
			setTitle(album, title);
			
			
				// In DMC a zero position is not written, so a zero reading leaves the elapsed-time
				// text as it was.
				if(systemMode != Defines.SYSTEM_TYPE_DMC || (current != 0)  ){
					Funcs.setText(mPostxt, 
							Funcs.makeTimeStringCheck(WirelessSpeakerMusicControlActivity.this, current), 
							Layout.Alignment.ALIGN_NORMAL);
				}
				
				if(duration == 0){
					Funcs.setText(mLasttxt, "--:--", Layout.Alignment.ALIGN_OPPOSITE);
				}
				else{
					Funcs.setText(mLasttxt,
					Funcs.makeTimeStringCheck(WirelessSpeakerMusicControlActivity.this, duration), 
					Layout.Alignment.ALIGN_OPPOSITE);
				}
	

			// Example: duration 180000 ms gives mDt 180, and current 45000 ms gives progress 250
			// on the 1000-step bar. A zero duration leaves progress at 0.
			mDt = ((float) duration / 1000);
			int prog = 0;
			if(mDt != 0){
				prog = (int) (current / mDt);
			}
			if( systemMode != Defines.SYSTEM_TYPE_DMC || prog != 0 ){
				mSeekbarPlayStatus.setProgress(prog);
			}
			mSeekbarPlayStatus.setMax(1000);
			
			MyLog.d(DEBUG, TAG, "cur :" + current
					+ " dur :" + duration
					+ " mDt :" + mDt
					+ " Prog :" + prog);


		}
		
	}
	
	/**
	 * Shows the selected entry as stopped at 0:00 with the play icon and its full duration. It
	 * acts when the service is bound or in DMP, and only for a selection of 0 or more.
	 */
	private void renewDispPlayErr(){

		String album = null;
		String title = null;
		String artist = null;
		long duration = 0;
		int current = 0;
		String artUri = null;

		int systemMode = Defines.getLastSystemType();

		if(mMusicPlayer != null || systemMode == Defines.SYSTEM_TYPE_DMP){

			MyLog.d(DEBUG, TAG, "renewDispPlayErr");

			mPlaybtn.setImageResource(R.drawable.r_play);

			int dmsPos = Defines.getNewPlayingPos();
			MyLog.d(DEBUG, TAG, "<<setPlayDisp>> dmsPos:" + dmsPos);
			
			if(Defines.dmsContentList != null && dmsPos >= 0){
				BrowseData data = Defines.dmsContentList.get(dmsPos);
				artUri = data.getArt();
				album = data.getAlbum();
				title = data.getName();
				artist = data.getArtist();	
				int size = data.getResData().size();
				int resNum = Defines.getResNum();
				if(resNum < size && resNum >= 0){
					duration = Funcs.makeTimeLong(getApplicationContext(), data.getResData().get(resNum).getDuration());
				}
				else{
					duration = Funcs.makeTimeLong(getApplicationContext(), data.getResData().get(0).getDuration());
				}
				
				MyLog.d(DEBUG, TAG, "renewDispPlayErr/ duration: " + duration);
		
				duration = duration * 1000;
				
		
				setPlayDisp(album, title, artist, artUri);
				
				setTitle(album, title);
				
			
				Funcs.setText(mPostxt, 
						Funcs.makeTimeString(WirelessSpeakerMusicControlActivity.this, current), 
						Layout.Alignment.ALIGN_NORMAL);
				
				if(duration == 0){
					Funcs.setText(mLasttxt, "--:--", Layout.Alignment.ALIGN_OPPOSITE);
				}
				else{
					Funcs.setText(mLasttxt,
					Funcs.makeTimeStringCheck(WirelessSpeakerMusicControlActivity.this, duration), 
					Layout.Alignment.ALIGN_OPPOSITE);
				}
	

				mSeekbarPlayStatus.setProgress(0);
				mSeekbarPlayStatus.setMax(1000);
			}
			
        }

	}

	/**
	 * Window title made of the app name, " - ", then album and title separated by a slash.
	 */
	private void setTitle(String Album, String Title) {
		
		StringBuilder buf = new StringBuilder();
		buf.append(getString(R.string.app_name)).append(" - "); 
		buf.append(Album).append("/").append(Title);
		setTitle(buf.toString());
	}

	/**
	 * Two MediaStore lookups: the audio row for the id gives its ALBUM_KEY, and the album row with
	 * that key gives ALBUM_ART. Returns null when either lookup finds nothing; each cursor is
	 * closed on every path.
	 */
	private String getAlbumArtWithMediaId(String mediaId) {
		String albumStr = null;
		String albKey = "";

		Cursor cursor = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Audio.Media._ID + " = ?",
				new String[] { mediaId }, null);

		if (cursor != null && cursor.getCount() > 0) {
		
			cursor.moveToFirst();
			albKey = cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.Media.ALBUM_KEY));
			cursor.close();
		
			cursor = getContentResolver()
					.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
							null, MediaStore.Audio.Albums.ALBUM_KEY + " = ?",
							new String[] { albKey }, null);
		
			if (cursor != null && cursor.getCount() > 0) {
				if(cursor.getCount() == 0){
					cursor.close();
				}
				else{
					cursor.moveToFirst();
					albumStr = cursor
						.getString(cursor
					  .getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
					cursor.close();
				}
		
			} else {
				MyLog.e(DEBUG, TAG, "getArtWithPos() with albumkey: cursor is null.");
				if (cursor != null) {
					cursor.close();
				}
			}
		} else {
			MyLog.e(DEBUG, TAG, "gotoMusicPlayInfo() with albumkey: cursor is null.");
			if (cursor != null) {
				cursor.close();
			}
		}
		return albumStr;
	}

	/**
	 * pos is a seek bar step from 0 to 1000; multiplying by mDt gives milliseconds, e.g. step 250
	 * with mDt 240 is 60000 ms. The renderer receives it as a time string from
	 * Funcs.makeTimeString3, the service as milliseconds.
	 */
	private void seek(int pos) {
		int msec = (int) (pos * mDt);
		
		if(Defines.getLastSystemType() == Defines.SYSTEM_TYPE_DMC){
			mCtrlPoint.actionSeek(Funcs.makeTimeString3(getApplicationContext(), msec));
		}
		else if (mMusicPlayer != null) {
				
			try {
				MyLog.d(DEBUG, TAG, "<<seek>> msec:" + msec);
				mMusicPlayer.seek(msec);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
	}

	/**
	 * Resumes the service. In DMP, with no service position (-1) the selected entry is played
	 * directly; when the service holds a position other than the selection its DMS position is
	 * cleared before playWithPos uses the service's position.
	 */
	private void play() {

		if (mMusicPlayer != null) {
			try {
				if(Defines.getLastSystemType() == Defines.SYSTEM_TYPE_DMP){
					int dmsPos = mMusicPlayer.getPosition();
					if(dmsPos != -1 && dmsPos != Defines.getNewPlayingPos()){
						mMusicPlayer.clearDmsPostion();
					}
					
					if(dmsPos == -1){
						mMusicPlayer.playWithPos(Defines.getNewPlayingPos());
						return;
					}
				}
				
				mMusicPlayer.playWithPos(mMusicPlayer.getPosition());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * DMC stops the watchers and resets the bar and time to zero before sending Stop, then marks
	 * the renderer STOPPED. Locally the service is paused and rewound to 0.
	 */
	private void stop() {

		mLocalPosition = 0;
		
		if(Defines.getLastSystemType() == Defines.SYSTEM_TYPE_DMC){
			
			cancelWatchTaskStop();
			cancelWatchPosition();

			mPlaybtn.setImageResource(R.drawable.r_play);
			mSeekbarPlayStatus.setProgress(0);
			Funcs.setText(mPostxt, 
				Funcs.makeTimeStringCheck(WirelessSpeakerMusicControlActivity.this, 0), 
				Layout.Alignment.ALIGN_NORMAL);
			mCtrlPoint.actionStop();
			Defines.renderarTransportStatus = Defines.STOPPED;
		}
		else if (mMusicPlayer != null) {
			
			try {
				mMusicPlayer.pause();
				mMusicPlayer.seek(0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Watchers are stopped before the track changes, and mLocalPosition is reset only after
	 * prevForDmc has read it for the three-second restart rule.
	 */
	private boolean prev() {
		
		boolean retFlag = false;
		
		if(Defines.getLastSystemType() == Defines.SYSTEM_TYPE_DMC){
			
			cancelWatchTaskStop();
			cancelWatchPosition();
			
			prevForDmc();
			mLocalPosition = 0;
			retFlag = true;
		}
		else if (mMusicPlayer != null) {

			try {
				return mMusicPlayer.prev();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		return retFlag;
		
		
	}

	/**
	 * Steps the renderer back 3 s from its reported position, not below zero. Example: 00:01:10 is
	 * 70 s and becomes 67000 ms for makeTimeString3; 2 s becomes 00:00:00. Called each second
	 * while the prev button is held.
	 */
	private boolean rew() {

		int moveTime = 3;
		
		if(Defines.getLastSystemType() == Defines.SYSTEM_TYPE_DMC){
			
			String  relTime = "";
			DmcPositionInfoRes getPos = mCtrlPoint.actionGetPositionInfo();
			if(getPos != null){
				relTime = getPos.getRelTime();
			}
			int currentPos = (int) Funcs.makeTimeLong(getApplicationContext(), relTime);
			if (currentPos < moveTime){
				relTime = "00:00:00";
			} 
			else {
				relTime = Funcs.makeTimeString3(
						getApplicationContext(), (currentPos - moveTime) * 1000);
			}
			mCtrlPoint.actionSeek(relTime);
			
			return true;
		}
		else if (mMusicPlayer != null) {

			try {
				return mMusicPlayer.rew();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Steps the renderer forward 3 s from its reported position; 70 s becomes 73000 ms for
	 * makeTimeString3. Called each second while the next button is held.
	 */
	private boolean ff() {

		if(Defines.getLastSystemType() == Defines.SYSTEM_TYPE_DMC){

			String  relTime = "";
			DmcPositionInfoRes getPos = mCtrlPoint.actionGetPositionInfo();
			if(getPos != null){
				relTime = getPos.getRelTime();
			}
			int currentPos = (int) Funcs.makeTimeLong(getApplicationContext(), relTime);
			relTime = Funcs.makeTimeString3(
					getApplicationContext(), (currentPos + 3) * 1000);
			mCtrlPoint.actionSeek(relTime);
			
				return true;
		}
		else if (mMusicPlayer != null) {

			try {
				return mMusicPlayer.ff();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * A press counts as a manual advance (Auto false), so at the end of a non-repeating list
	 * playback continues from the first track.
	 */
	private boolean next() {

		if(Defines.getLastSystemType() == Defines.SYSTEM_TYPE_DMC){
			
			cancelWatchTaskStop();
			cancelWatchPosition();
			
			nextForDmc(false);
			mLocalPosition = 0;
			
			return true;
		}
		else if (mMusicPlayer != null) {
			
			try {
				return mMusicPlayer.next();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}


	private void pause() {
		
		if (mMusicPlayer != null) {

			try {
				mMusicPlayer.pause();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs for the service's updateView: ignored after onDestroy; DMC redraws from the renderer
	 * state, local modes redraw and start the position watcher if the service is playing.
	 */
	private void update() throws RemoteException{
		
		if(isEndFlg){
			MyLog.d(DEBUG, TAG, "<<update>> is End state");
		}
		else{
			if(Defines.getLastSystemType() == Defines.SYSTEM_TYPE_DMC){
				updateRender();
			}
			else if (mMusicPlayer != null) {
				renewDispInfo();
				setPlayButton();

				if(isPlaying()){
					startWatchPosition();
				}
			}
		}
	}

	/**
	 * Copies the current random order from the service; setRandamPlayPos below copies the index
	 * into it.
	 */
	private void setRandamPlayOder() throws RemoteException{

		mRandamPlayOder = mMusicPlayer.getPlayOder();
		
	}

	private void setRandamPlayPos() throws RemoteException{

		mRandamPlayDmcPos = mMusicPlayer.getRandamPlayPos();
		
	}
	
	/**
	 * Brings the screen in line with Defines.renderarTransportStatus in DMC. It does nothing while
	 * a play thread is pending, for an out-of-range selection or a non-track entry. When the
	 * renderer's recorded URL belongs to none of the selected entry's resources, the renderer is
	 * marked STOPPED, the error dialog shows and the watcher stops. Otherwise STOPPED may
	 * auto-advance, PAUSED shows the play icon, and PLAYING redraws and starts the watcher.
	 */
	private void updateRender(){
		
		MyLog.d(DEBUG, TAG, "<<updateRender>> in");
		
		if(!isEndFlg){

			if(Defines.getLastSystemType() == Defines.SYSTEM_TYPE_DMC){

				if(Defines.getDialogDisable() == true){
					MyLog.i(DEBUG, TAG, "<<handleMessage>> Dialog disp: not renew!!");
				}
				else{

					int resNum = Defines.getResNum();
					
					String currentUrl = Defines.getCurrentTrackURI();
					int playPos = Defines.getNewPlayingPos();
					if(playPos < 0 || Defines.dmsContentList == null || Defines.dmsContentList.isEmpty() ||playPos >= Defines.dmsContentList.size()){
						MyLog.d(DEBUG, TAG, "Step -- 1");
						return;
					}
					else if(Defines.dmsContentList.get(playPos).getItemFlag() == false){
						MyLog.d(DEBUG, TAG, "Step -- 2");
						return;
					}
					else if(currentUrl != null && currentUrl != "" && !(isSameContent(currentUrl))){


						MyLog.e(DEBUG, TAG, "!!!!!<<updateRender>> set stop curtUri:" + currentUrl);
						for(int q =0; q < Defines.dmsContentList.size(); q++){


							MyLog.e(DEBUG, TAG, "!!!!!<<updateRender>> song name:" + Defines.dmsContentList.get(q).getName());
							for(int p =0; p < Defines.dmsContentList.get(playPos).getResData().size(); p++){
								MyLog.e(DEBUG, TAG, "!!!!!<<updateRender>> set stop defune url:" + Defines.dmsContentList.get(playPos).getResData().get(p).getUrl());
							}
						}
						MyLog.e(DEBUG, TAG, "!!!!!<<updateRender>> set stop defune song:" + Defines.dmsContentList.get(playPos).getName());
						
						Defines.renderarTransportStatus = Defines.STOPPED;
						mPlaybtn.setImageResource(R.drawable.r_play);
						

						Funcs.showErrorDialog(WirelessSpeakerMusicControlActivity.this,
					  			getString(R.string.ms_7_4_error),
					  null,
					  null
					  	);
						MyLog.e(DEBUG, TAG, "<<updateRender>> koko!");
						
						cancelWatchPosition();

						return;						
					}

					switch(Defines.renderarTransportStatus){
					case Defines.STOPPED:

						MyLog.d(DEBUG, TAG, "Defines.STOPPED");
						
						if(mMusicPlayer != null){
							try {
								mMusicPlayer.setNotifyOff();
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					
						{
							// Track duration in seconds from the chosen or first resource,
							// compared below with the renderer's elapsed seconds.
							int size = Defines.dmsContentList.get(playPos).getResData().size();
							long duration;
							if(resNum < size && resNum >= 0){
								duration = Funcs.makeTimeLong(getApplicationContext(), Defines.dmsContentList.get(playPos).getResData().get(resNum).getDuration());
							}
							else{
								duration = Funcs.makeTimeLong(getApplicationContext(), Defines.dmsContentList.get(playPos).getResData().get(0).getDuration());
							}
							
							if(mCtrlPoint == null){
								wakeupControlPoint();
							}
							String  relTimeStr = "";
							DmcPositionInfoRes getPos = mCtrlPoint.actionGetPositionInfo();
							if(getPos != null){
								relTimeStr = getPos.getRelTime();
							}
							long relTime = Funcs.makeTimeLong(getApplicationContext(), relTimeStr);
							MyLog.d(DEBUG, TAG, "<<updateRender>> status:stop relTime:" + relTime
									+ " duration:" + duration + " relStr:" + relTimeStr);
							
							if(mIsTransportInfoEnable == true){
								MyLog.d(DEBUG, TAG, "mIsTransportInfoEnable == true");								
							}
							else{
								MyLog.d(DEBUG, TAG, "mIsTransportInfoEnable == false");								
							}
							
							// stopped at the end of the song: go on to the next one
							if(duration != 0 && mIsTransportInfoEnable == true && (relTime == 0 || relTime >= duration - 2)){
								// Example with a 240 s track: relTime 238 or 239 (at least 240 -
								// 2) or 0 advances; relTime 120 only shows the play icon. The
								// advance needs the song-end check to be armed.
								cancelWatchTaskStop();
								nextForDmc(true);
							}
							else{
								mPlaybtn.setImageResource(R.drawable.r_play);
							}				
						}
						// Both watchers stop after either outcome; cancelWatchTaskStop also clears
						// mIsTransportInfoEnable.
						cancelWatchPosition();
						cancelWatchTaskStop();
						break;
					
					case Defines.PAUSED_PALYBACK:
						
						MyLog.d(DEBUG, TAG, "Defines.PAUSED_PALYBACK");
						if(mMusicPlayer != null){
							try {
								mMusicPlayer.setNotifyOff();
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						mPlaybtn.setImageResource(R.drawable.r_play);
						MyLog.e(DEBUG, TAG, "<<task stop!>> update/stop");
						cancelWatchPosition();
						cancelWatchTaskStop();
						break;
					
					case Defines.PLAYING:
						
						MyLog.d(DEBUG, TAG, "Defines.PLAYING");
						// PLAYING turns the service notification on, redraws and starts the
						// position watcher, which does nothing if it already runs.
						if(mMusicPlayer != null){
							try {
								mMusicPlayer.setNotifyOn();
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						mPlaybtn.setImageResource(R.drawable.r_pause_skip);
						renewDispInfo();
						startWatchPosition();
						
						break;
					
					default:
						
						MyLog.e(DEBUG, TAG, "updateRender renderStatus err: " + Defines.renderarTransportStatus);
						
						break;
					}
				}
			}
		}
	}

	/**
	 * True only when currentUrl equals the URL of one of the selected entry's resources; an empty
	 * or null URL, a bad position or missing resources give false.
	 */
	private boolean isSameContent(String currentUrl){

		if(currentUrl == "" || currentUrl == null){
			return false;
		}
		else{
			int newPlayingPos = Defines.getNewPlayingPos();
			if(newPlayingPos < 0 || Defines.dmsContentList == null || Defines.dmsContentList.isEmpty() || newPlayingPos >= Defines.dmsContentList.size()){
				return false;
			}
			BrowseData data = Defines.dmsContentList.get(newPlayingPos);
			if(data == null || data.getResData() == null){
				return false;
			}
			else{
				int size = data.getResData().size();
				if(size > 0){
					for(int i = 0; i < size; i++){
						if(data.getResData().get(i).getUrl().equals(currentUrl)){
							return true;
						}
					}
					return false;
				}
				else{
					return false;
				}
			}
			
		}
		
	}
	
	private boolean isPlaying() {

		if (mMusicPlayer != null) {
			try {
				return mMusicPlayer.isPlaying();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		MyLog.d(DEBUG, TAG, "isPlaying:false");
		return false;
	}

	/**
	 * synchronized because both the main thread and the transport poller's timer thread call it.
	 * The daemon timer fires at once and then every 1000 ms; the counter restarts so the renderer
	 * is first queried on the fourth tick.
	 */
	private synchronized void startWatchPosition(){
		if (mWatcherPosition == null) {
			MyLog.d(DEBUG, TAG, "<<startWatchPosition>>!!");
			mGetPositionCount = 0;
			mWatcherPosition = new Timer(true);
			mWatcherPosition.schedule(new WatcherTask(), 0, 1000);
			
		}
	}
	
	/**
	 * Resets the counter with the timer so a later start again counts from zero.
	 */
	private synchronized void cancelWatchPosition(){
		if (mWatcherPosition  != null) {
			mWatcherPosition.cancel();
			mWatcherPosition  = null;
			mGetPositionCount = 0;
			MyLog.d(DEBUG, TAG, "<<stopWatchPosition>>!!");
		}
	}
	
	/**
	 * Arms a single check 4 s ahead and sets mIsTransportInfoEnable, which WatcherTask tests so it
	 * arms only once per approach to the track end. Any earlier check is cancelled first.
	 */
	private void delayWatchTaskStop() {

		if (mWatcherSongEnd != null) {
			MyLog.e(DEBUG, TAG, "<<deley stop!>> not is null. cancel");
			cancelWatchTaskStop();
		}

		mWatcherSongEnd = new Timer(true);
		mWatcherSongEnd.schedule(new WatcherSongEnd(), 4000);
		mIsTransportInfoEnable = true;

		MyLog.e(DEBUG, TAG, "<<delayWatchTaskStop>> now set!");
	}

	/**
	 * Always clears mIsTransportInfoEnable, even with no timer pending, which disables the
	 * auto-advance in updateRender.
	 */
	private void cancelWatchTaskStop() {
		if (mWatcherSongEnd != null) {
			mWatcherSongEnd.cancel();
			mWatcherSongEnd = null;
		}
		mIsTransportInfoEnable = false;
		MyLog.e(DEBUG, TAG, "<<cancelWatchTaskStop>> new!");
	}

	/**
	 * Daemon timer polling the renderer's transport info at once and then every 5000 ms; a second
	 * start while running does nothing.
	 */
	private void startWatchTransportData() {

		if(mWatcherTransportData == null){
			mWatcherTransportData = new Timer(true);
			mWatcherTransportData.schedule(new WatcherTransportDataState(), 0, 5000);
			MyLog.e(DEBUG, TAG, "<<startWatchTransportData>> now set!");
		}
	}

	private void cancelWatchTransportData() {
		
		if(mWatcherTransportData != null){
			mWatcherTransportData.cancel();
	    	mWatcherTransportData = null;
		}
		MyLog.e(DEBUG, TAG, "<<cancelWatchTransportData>> new!");
	}

	/**
	 * Moves the renderer back one track by play mode. One-track repeat modes just seek to the
	 * start. Elsewhere the first track wraps to the last, and after 3000 ms of playback the
	 * current track restarts instead. Example in PLAY_ALL: position 4 at 5 s seeks to 00:00:00,
	 * position 4 at 2 s selects 3, position 0 selects the last entry. Random modes apply the same
	 * steps to mRandamPlayDmcPos and play mRandamPlayOder at that index.
	 */
	private void prevForDmc(){
		
		Intent intentStr = new Intent();
		intentStr.setAction(DMC_MUSIC_CHANGE);
		
		if(Funcs.isTablet(this) == true){
			mSongList.invalidateViews();
		}
		
		int playMode = getPreferencesPlayMode();
		
		int playPos = Defines.getNewPlayingPos();
		
		MyLog.d(DEBUG, TAG, "<<prevForDmc>> localPos:" + mLocalPosition);
		switch(playMode){
			case Defines.PLAY_ONE_REPEAT:
			case Defines.PLAY_RANDAM_ONE:
				MyLog.d(DEBUG, TAG, "前の曲/一曲リピ：再生位置先頭へ戻る");
				mCtrlPoint.actionSeek("00:00:00");
				getBaseContext().sendBroadcast(intentStr);
				return;
			case Defines.PLAY_ALL:
				if (playPos <= 0) {
					Defines.setNewPlayingPos(Defines.dmsContentList.size() - 1);
				}
				else{
					if(mLocalPosition >= 3000){
						mCtrlPoint.actionSeek("00:00:00");
						return;
					}
					if (playPos >= Defines.dmsContentList.size()) {
						MyLog.d(DEBUG, TAG, "前の曲/全曲再生：ラスト曲なので先頭曲へ遷移");
						Defines.setNewPlayingPos(Defines.dmsContentList.size() - 1);
					}
					else{
						MyLog.d(DEBUG, TAG, "前の曲/全曲再生：前の曲へ");
						Defines.setNewPlayingPos(playPos - 1);
					}
				}
				break;
			case Defines.PLAY_ALL_REPEAT:
				if (playPos <= 0) {
					Defines.setNewPlayingPos(Defines.dmsContentList.size() - 1);
				}
				else{
					if(mLocalPosition >= 3000){
						mCtrlPoint.actionSeek("00:00:00");
						return;
					}
					if (playPos >= Defines.dmsContentList.size()) {		
						MyLog.d(DEBUG, TAG, "前の曲/全曲再生：ラスト曲超えてるのでラスト曲へ遷移");
						Defines.setNewPlayingPos(Defines.dmsContentList.size() - 1);
					}
					else{
						MyLog.d(DEBUG, TAG, "前の曲/全曲再生：前の曲へ");
						Defines.setNewPlayingPos(playPos - 1);
					}
				}
				break;
				
			case Defines.PLAY_RANDAM:
				
				MyLog.d(DEBUG, TAG, "前の曲/ランダム再生： mPlayDmcPos: " + playPos);
				
				// Index 0 wraps to the end of the order, size - 1, without the three-second check.
				if(mRandamPlayDmcPos <= 0){
					MyLog.d(DEBUG, TAG, "曲終了/ランダム再生：今からランダム再生");
					
					mRandamPlayDmcPos = Defines.dmsContentList.size() - 1;
				}
				else{
					if(mLocalPosition >= 3000){
						mCtrlPoint.actionSeek("00:00:00");
						return;
					}
					if ((mRandamPlayDmcPos >= Defines.dmsContentList.size())) {		
						MyLog.d(DEBUG, TAG, "前の曲/ランダム再生：ラスト曲超えてるのでラストラスト曲へ遷移");
						
						mRandamPlayDmcPos = Defines.dmsContentList.size() - 1;
					}
					else{
						MyLog.d(DEBUG, TAG, "前の曲/ランダム再生：前曲へ");
						
						mRandamPlayDmcPos--;
						MyLog.d(DEBUG, TAG, "reqPrev: playpos: " + mRandamPlayDmcPos + "playOder: " + mRandamPlayOder[mRandamPlayDmcPos]);
					}
				}
				
				Defines.setNewPlayingPos(mRandamPlayOder[mRandamPlayDmcPos]);
				break;
				
			case Defines.PLAY_RANDAM_REPEAT:
				
				MyLog.d(DEBUG, TAG, "前の曲/ランダム再生： mPlayDmcPos: " + playPos);
				
				if(mRandamPlayDmcPos <= 0){
					MyLog.d(DEBUG, TAG, "前の曲/ランダム再生：今からランダム再生");
					
					mRandamPlayDmcPos = Defines.dmsContentList.size() - 1;
				}
				else{
					if(mLocalPosition >= 3000){
						mCtrlPoint.actionSeek("00:00:00");
						return;
					}
					if ((mRandamPlayDmcPos >= Defines.dmsContentList.size())) {
						MyLog.d(DEBUG, TAG, "前の曲/ランダム再生：ラスト曲超えてるのでラスト曲へ遷移");
						
						mRandamPlayDmcPos = Defines.dmsContentList.size() - 1;
					}
					else{
						MyLog.d(DEBUG, TAG, "前の曲/ランダム再生：前の曲へ");

						mRandamPlayDmcPos--;				
						MyLog.d(DEBUG, TAG, "reqPrev: playpos: " + mRandamPlayDmcPos + "playOder: " + mRandamPlayOder[mRandamPlayDmcPos]);
					}
				}
	
				Defines.setNewPlayingPos(mRandamPlayOder[mRandamPlayDmcPos]);
					
				break;
			
			default:
				
				// An unknown mode only sends the change broadcast.
				getBaseContext().sendBroadcast(intentStr);
				
				return;
		}
	
		
		// The dialog-disabled flag pauses polling and button handling until playHandler gets the
		// result as DMC_PREV.
		Defines.setDialogDisable(true);
		Funcs.showProgressDialog(this, Defines.TIME_PROGRESS_DIALOG_DISPLAY, getString(R.string.ms_7_4_error));

		// The new track starts on a worker thread that reports DMC_PREV to playHandler.
		new Thread(new Runnable(){
			public void run() {

	
				String uuid = getPreferencesLastRenderUuid();
				int playRes = Funcs.checkProtoAndPlay(getApplicationContext(), mCtrlPoint, uuid, 0);

				Message msg = new Message();
				msg.what = Defines.DMC_PREV;
				msg.arg1 = playRes;
				playHandler.sendMessage(msg);

			}
		}).start();
	
	}
	
	
	/**
	 * Moves the renderer to the next track by play mode. Auto is true when a track ended or
	 * playHandler retries, false for the next button. One-track repeat modes seek to the start,
	 * first replaying if Auto. PLAY_ALL and PLAY_RANDAM stop at the end of the list on Auto,
	 * selecting the first track without playing it; a manual press continues from the start. The
	 * repeat modes wrap to the first track and keep playing.
	 */
	private void nextForDmc(boolean Auto){

		if(isEndFlg){
			return;
		}
		
		final Intent intentStr = new Intent();
		intentStr.setAction(DMC_MUSIC_CHANGE);

		if(Funcs.isTablet(this) == true){
			mSongList.invalidateViews();
		}

		int playMode = getPreferencesPlayMode();
		int playPos = Defines.getNewPlayingPos();
		switch(playMode){
			case Defines.PLAY_ONE_REPEAT:
			case Defines.PLAY_RANDAM_ONE:
				if(Auto == true){
					MyLog.d(DEBUG, TAG, "曲終了/一曲リピ：再生");
					if(mCtrlPoint.actionPlay() < 0){
						Funcs.showErrorDialog(this, getString(R.string.ms_7_4_error), null, null);
						MyLog.e(DEBUG, TAG, "<<nextForDmc>> koko!");
					}
				}
				MyLog.d(DEBUG, TAG, "曲終了か次の曲/一曲リピ：再生位置先頭へ戻る");
				mCtrlPoint.actionSeek("00:00:00");
				getBaseContext().sendBroadcast(intentStr);
				return;
			case Defines.PLAY_ALL:
				if(playPos < 0){
					Defines.setNewPlayingPos(0);
				}
				else if (playPos >= (Defines.dmsContentList.size() - 1)) {
					
					int pos = 0;
					// The first entry whose item flag is set becomes the new position; with entry
					// 0 not a track and entry 1 a track, position 1 is chosen.
					while(pos < Defines.dmsContentList.size() && !Defines.dmsContentList.get(pos).getItemFlag()){
						pos++;
					};
					
					Defines.setNewPlayingPos(pos);
					
					if(Auto == true){
						MyLog.d(DEBUG, TAG, "曲終了/全曲再生：ラスト曲なので先頭曲へ遷移、再生しなくていい");
						
						mCtrlPoint.actionSeek("00:00:00");
				
							
						Funcs.setText(mPostxt, 
								Funcs.makeTimeString(WirelessSpeakerMusicControlActivity.this, 0), 
								Layout.Alignment.ALIGN_OPPOSITE);
						mPlaybtn.setImageResource(R.drawable.r_play);
						Defines.renderarTransportStatus = Defines.STOPPED;
						// The screen shows the first track stopped at 0:00, and no play thread is
						// started.
						updateDispForDmc();
						
						getBaseContext().sendBroadcast(intentStr);
						return;
					}
					else{
						MyLog.d(DEBUG, TAG, "次の曲/全曲再生：ラスト曲なので先頭曲へ遷移");
					}
				}
				else{
					MyLog.d(DEBUG, TAG, "曲終了か次の曲/全曲再生：次の曲へ");
					
					Defines.setNewPlayingPos(playPos + 1);
				}
				break;
			case Defines.PLAY_ALL_REPEAT:
				if(playPos < 0){
					Defines.setNewPlayingPos(0);
				}
				else if (playPos >= (Defines.dmsContentList.size() - 1)) {
					
					MyLog.d(DEBUG, TAG, "曲終了か次の曲/全曲再生：ラスト曲なので先頭曲へ遷移、再生しなくていい");
					Defines.setNewPlayingPos(0);

				}
				else{
					MyLog.d(DEBUG, TAG, "曲終了か次の曲/全曲再生：次の曲へ");
					
					Defines.setNewPlayingPos(playPos + 1);
				}
				break;
			case Defines.PLAY_RANDAM:
				
				MyLog.d(DEBUG, TAG, "曲終了か次の曲/ランダム再生： mPlayDmcPos: " + playPos);
				
				// A negative index starts the random order at 0.
				if(mRandamPlayDmcPos < 0){
					MyLog.d(DEBUG, TAG, "曲終了か次の曲/ランダム再生：今からランダム再生");
					
					mRandamPlayDmcPos = 0;
				}
				else if ((mRandamPlayDmcPos >= Defines.dmsContentList.size() - 1)) {
					MyLog.d(DEBUG, TAG, "曲終了か次の曲/ランダム再生：ラスト曲なのでランダム順の先頭へ遷移 再生しなくていい");
					
					int pos = 0;
					// Same search as PLAY_ALL, walking the random order until its entry is a
					// track.
					while(pos < Defines.dmsContentList.size() && !Defines.dmsContentList.get(mRandamPlayOder[pos]).getItemFlag()){
						pos++;
					};
					
					mRandamPlayDmcPos = pos;
					
					if(Auto == true){
						MyLog.d(DEBUG, TAG, "曲終了/全曲再生：ラスト曲なので先頭曲へ遷移、再生しなくていい");
						
						mCtrlPoint.actionSeek("00:00:00");
				
							
						Funcs.setText(mPostxt, 
								Funcs.makeTimeString(WirelessSpeakerMusicControlActivity.this, 0), 
								Layout.Alignment.ALIGN_OPPOSITE);
						mPlaybtn.setImageResource(R.drawable.r_play);
						
						Defines.renderarTransportStatus = Defines.STOPPED;
						
						Defines.setNewPlayingPos(mRandamPlayOder[mRandamPlayDmcPos]);
						
						updateDispForDmc();
						
						getBaseContext().sendBroadcast(intentStr);
						return;
					}
					
				}
				else{
					MyLog.d(DEBUG, TAG, "曲終了か次の曲/ランダム再生：次の曲へ");	
					
					mRandamPlayDmcPos++;
					if(!Defines.dmsContentList.get(mRandamPlayOder[mRandamPlayDmcPos]).getItemFlag()){
					}
					MyLog.d(DEBUG, TAG, "reqNext: playpos: " + mRandamPlayDmcPos + "playOder: " + mRandamPlayOder[mRandamPlayDmcPos]);
				}

				Defines.setNewPlayingPos(mRandamPlayOder[mRandamPlayDmcPos]);
				break;
				
			case Defines.PLAY_RANDAM_REPEAT:
				
				if(mRandamPlayDmcPos < 0){
					MyLog.d(DEBUG, TAG, "曲終了か次の曲/ランダムリピ：今からランダム再生");
					
					mRandamPlayDmcPos = 0;
				}
				else if ((mRandamPlayDmcPos >= (Defines.dmsContentList.size() - 1))) {
					MyLog.d(DEBUG, TAG, "曲終了か次の曲/ランダムリピ：ラスト曲なのでランダムの先頭曲へ遷移");
					
					mRandamPlayDmcPos = 0;
				}
				else{
					MyLog.d(DEBUG, TAG, "曲終了か次の曲/ランダムリピ：ランダムの次の曲へ");
					
					mRandamPlayDmcPos++;
					MyLog.d(DEBUG, TAG, "reqNext: mRandamPlayDmcPos: " + mRandamPlayDmcPos + "playOder: " + mRandamPlayOder[mRandamPlayDmcPos]);
				}
				
				Defines.setNewPlayingPos(mRandamPlayOder[mRandamPlayDmcPos]);
				
				break;
			
			default:
				
				getBaseContext().sendBroadcast(intentStr);
				
				return;
		
		}

		
		// Auto reaches playHandler in msg.obj, where a PLAY_CODEC_ERR result on an automatic advance moves on
		// again.
		final boolean pflag = Auto;
		// Polling, redraws and button handling stay paused until the result arrives in
		// playHandler.
		Defines.setDialogDisable(true);
		Funcs.showProgressDialog(this, Defines.TIME_PROGRESS_DIALOG_DISPLAY, getString(R.string.ms_7_4_error));

		new Thread(new Runnable(){
			public void run() {
				String uuid = getPreferencesLastRenderUuid();
				int playRes = Funcs.checkProtoAndPlay(getApplicationContext(), mCtrlPoint, uuid, 0);

				Message msg = new Message();
				msg.what = Defines.DMC_FF;
				msg.arg1 = playRes;
				msg.obj = pflag;
				playHandler.sendMessage(msg);

				// The change broadcast goes out from the worker thread right after the result is
				// posted to playHandler.
				getBaseContext().sendBroadcast(intentStr);
			}
		}).start();
	
	}
	
	/**
	 * Shows the selected entry at 0:00 with its duration and resets the bar, without asking the
	 * renderer. Example: a resource duration converted to 180 s becomes 180000 ms and mDt 180. An
	 * empty list or out-of-range selection leaves the display unchanged.
	 */
	private void updateDispForDmc(){

		int playPos = Defines.getNewPlayingPos();
		
		if(playPos < 0 || Defines.dmsContentList.size() <= 0 || playPos >= Defines.dmsContentList.size()){
			return;
		}
		
		String album = Defines.dmsContentList.get(playPos).getAlbum();
		String title = Defines.dmsContentList.get(playPos).getName();
		String artist = Defines.dmsContentList.get(playPos).getArtist();
		String artUri = Defines.dmsContentList.get(playPos).getArt();
		
		setPlayDisp(album, title, artist, artUri);

		mPostxt.setText(Funcs.makeTimeString(WirelessSpeakerMusicControlActivity.this, 0));
			
		int resNum = Defines.getResNum();
		if(resNum < 0 || resNum >= Defines.dmsContentList.get(playPos).getResData().size()){
			resNum = 0;
		}

		long duration = Funcs.makeTimeLong(getApplicationContext(), Defines.dmsContentList.get(playPos).getResData().get(resNum).getDuration()); 

		MyLog.d(DEBUG, TAG, "<<updateDisp>> duration:" + duration);
		
		duration = duration * 1000;
		
		mDt = ((float) duration / 1000);
		
		if(duration == 0){
			Funcs.setText(mLasttxt, "--:--", Layout.Alignment.ALIGN_OPPOSITE);
		}
		else{
			Funcs.setText(mLasttxt,
					Funcs.makeTimeStringCheck(WirelessSpeakerMusicControlActivity.this, duration), 
					Layout.Alignment.ALIGN_OPPOSITE);
		}

		mLocalPosition = 0;	
		mSeekbarPlayStatus.setProgress(0);
	
	}

	/**
	 * Holding prev or next seeks continuously: the posted runnable calls rew or ff, each 3 s, then
	 * reposts itself every 1000 ms while the button stays pressed. In DMC transport polling and
	 * the song-end check are stopped during the hold, and polling restarts on the first tick after
	 * release. Returning true consumes the long press, so no click follows it.
	 */
	public boolean onLongClick(View view) {
		if (view == mPrevBtn) {
			mHandler.post(new Runnable() {
				public void run() {
					if (!mPrevBtn.isPressed()) {
						if(Defines.getLastSystemType() == Defines.SYSTEM_TYPE_DMC){
							startWatchTransportData();
						}
					} else {
						
						if(Defines.getLastSystemType() == Defines.SYSTEM_TYPE_DMC){
							cancelWatchTransportData();
							cancelWatchTaskStop();
						}
							
						rew();
							mHandler.postDelayed(this, 1000);
					}
				}
			});
			
		} else if (view == mNextBtn) {
			mHandler.post(new Runnable() {
				public void run() {
					if (!mNextBtn.isPressed()) {
						if(Defines.getLastSystemType() == Defines.SYSTEM_TYPE_DMC){
							startWatchTransportData();
						}
					} else {
						
						if(Defines.getLastSystemType() == Defines.SYSTEM_TYPE_DMC){
							cancelWatchTransportData();
							cancelWatchTaskStop();
						}
						ff();
							mHandler.postDelayed(this, 1000);
					}
				}
			});
			
		}
		return true;
	}


	/**
	 * Tablet list tap: selects the row, marks a new selection and lets playContent start it in the
	 * current mode.
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {

		Defines.setNewPlayingPos(position);
		Defines.setPlayHead(true);
		
		playContent();
		
		mSongList.invalidateViews();
	}
	
	/**
	 * Layout resource passed to setContentView in onCreate; it must contain the control views
	 * looked up in init.
	 */
	protected abstract int getLayout();
	
	/**
	 * Draws album, title, artist and album-art URI for the current track; called by renewDispInfo,
	 * renewDispPlayErr and updateDispForDmc.
	 */
	protected abstract void setPlayDisp(String album, String title, String artist, String aArt);
	
	
	protected abstract void setStopDisp(String album, String title, String artist, String aArt);

	
	/**
	 * AsyncTask chain that sends SetAVTransportURI and then Play to the renderer, retrying a
	 * failed step. The params are the content id, the URL and the retry count as a decimal string.
	 */
	private class PlayTask extends AsyncTask<String, Void, Integer> {

		private String mmId;
		private String mmUrl;
		private int playState = PLAY_STATE_SETAV;
		private int mmExeCount = 0;

		@Override
		protected Integer doInBackground(String... params) {
			
			mmId = params[0];
			mmUrl = params[1];
			mmExeCount = Integer.valueOf(params[2]);
			
			int actionRes = -1;
			
			if(playState == PLAY_STATE_SETAV){
				MyLog.d(DEBUG, TAG, "<<setAV>>");
				actionRes = mCtrlPoint.actionSetAVTransportURI(mmId, mmUrl);
			}
			else if(playState == PLAY_STATE_PLAY){
				MyLog.d(DEBUG, TAG, "<<play>>");
				actionRes = mCtrlPoint.actionPlay();
				Defines.setCurrentTrackURI(mmUrl);
			}
			
			return actionRes;
		}

		@Override
		protected void onPostExecute(Integer result) {
			
			// A failed step waits 2 s on the main thread, then retries with the count plus one, or
			// shows the error once the count has reached EXEC_COUNT. Starting from 0, tasks with
			// counts 0 to 10 run, and the dialog follows the eleventh failure.
			if(result.intValue() < 0){
				MyLog.e(DEBUG, TAG, "<<test over>> 失敗!\u3000state:" + playState + " result:" + result
						+ " count:" + mmExeCount);
				
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if(mmExeCount >= EXEC_COUNT){
					Funcs.showErrorDialog(WirelessSpeakerMusicControlActivity.this,
							getString(R.string.ms_7_4_error),
							null,
							null
							);
					mmExeCount = 0;
				}
				else{
					mmExeCount++;
					PlayTask task = new PlayTask();
					String[] params = {mmId, mmUrl, String.valueOf(mmExeCount)};
					task.execute(params);
				}
			}
			else if(playState == PLAY_STATE_SETAV){
				playState = PLAY_STATE_PLAY;
				mmExeCount = 0;
				PlayTask task = new PlayTask();
				String[] params = new String[3];
				params[2] = String.valueOf(mmExeCount);
				task.execute(params);
			}
			else if(playState == PLAY_STATE_PLAY){
				MyLog.e(DEBUG, TAG, "<<test over>> 成功!\u3000state:" + playState + " result:" + result);
			}
		}
	}
    
	/**
	 * Position watcher tick, once a second on a timer thread. It updates mLocalPosition, works out
	 * the track duration, arms the song-end check near the end of a renderer track and posts the
	 * elapsed-time text and seek bar update to the main thread.
	 */
	private class WatcherTask extends TimerTask {
		@Override
		public void run() {
			
			long duration = 0;
			String relTimeStr = "";
			int systemMode = Defines.getLastSystemType();
			
			if (systemMode == Defines.SYSTEM_TYPE_DMC) {
			
				// A renderer that is not playing skips the tick, leaving the estimate unchanged.
				if(Defines.getRendererTransportStatus() != Defines.PLAYING){
					return;
				}
				
				if(mCtrlPoint == null){
					wakeupControlPoint();
				}
				
				mGetPositionCount++;

				// ask the renderer only every GET_POS_INTERVAL ticks, count locally in between
				if (mGetPositionCount % GET_POS_INTERVAL == 0) {
					// Example: ticks 1 to 3 add 1000 ms each; tick 4 replaces the estimate with
					// the renderer's relTime, e.g. 125 s becomes 125000 ms, and resets the
					// counter.
					mGetPositionCount = 0;
					
					DmcPositionInfoRes getPos = mCtrlPoint.actionGetPositionInfo();
					if(getPos != null){
						relTimeStr = getPos.getRelTime();
					}
					
					if(getPos == null || relTimeStr == null){
						return;
					}
					
					mLocalPosition = (int) Funcs.makeTimeLong(getApplicationContext(), relTimeStr) * 1000;
					MyLog.d(DEBUG, TAG, "WatcherTask-pos:" + mLocalPosition
							+ " mIsTransportInfoEnable:" + mIsTransportInfoEnable);
				} 
				else{
					mLocalPosition = mLocalPosition + 1000;
				}
			}
			else if (mMusicPlayer != null) {
				try {
					// Local playback reads the service's position directly and skips the tick when
					// it is not playing.
					if (!mMusicPlayer.isPlaying()) {
						return;
					}
					mLocalPosition = mMusicPlayer.getCurrentPosition();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			
			int pos = mLocalPosition;

			if(systemMode == Defines.SYSTEM_TYPE_DMC || systemMode == Defines.SYSTEM_TYPE_DMP){
				int playPos = Defines.getNewPlayingPos();
				
				// Duration in seconds from the selected entry's chosen or first resource.
				if(playPos < 0 || Defines.dmsContentList == null || Defines.dmsContentList.isEmpty()
						|| playPos >= Defines.dmsContentList.size() 
						|| Defines.dmsContentList.get(playPos).getResData() == null){
					return;
				}
				
				int size = Defines.dmsContentList.get(playPos).getResData().size();
				int resNum = Defines.getResNum();
				if(resNum < size && resNum >= 0){
					duration = Funcs.makeTimeLong(getApplicationContext(), Defines.dmsContentList.get(playPos).getResData().get(resNum).getDuration());
				}
				else{
					duration = Funcs.makeTimeLong(getApplicationContext(), Defines.dmsContentList.get(playPos).getResData().get(0).getDuration());
				}
			}
			else if(systemMode == Defines.SYSTEM_TYPE_NONE){
				// Device-library duration comes from the MediaStore row of the service's media
				// key; without a row the tick ends.
				String mediaKey;
				try {
					mediaKey = mMusicPlayer.getMediaKey();
					if (mediaKey != null) {
						
						Cursor cursor = getContentResolver()
								.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
								  MediaStore.Audio.Media._ID + " = ?",
								  new String[] { mediaKey }, MediaStore.Audio.Media.TITLE);
						
						if (cursor != null && cursor.getCount() > 0) {
							cursor.moveToFirst();
							duration = Funcs.getDURATION(cursor);
							cursor.close();
						} else {
							MyLog.e(DEBUG, TAG, "setPlayDisp(): cursor is null.");
							if (cursor != null) {
								cursor.close();
							}
							return;
						}
					}
					
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			

				if(systemMode == Defines.SYSTEM_TYPE_DMC && duration != 0){
					// near the end of the song: check shortly whether the renderer has stopped
					if(pos >= (duration - 2) * 1000 && Defines.renderarTransportStatus == Defines.PLAYING){
						// Example for 240 s: from 238000 ms the check is armed once, since the
						// flag stays set until cancelled; beyond 240000 ms the display is no
						// longer updated.
						if(mIsTransportInfoEnable == false){
							MyLog.e(DEBUG, TAG, "<<delay task set!>> position");
							delayWatchTaskStop();
						}
					}

					if(pos > (duration * 1000)){
						return;
					}
				}

			// No redraw while a renderer play thread is pending.
			if(Defines.getDialogDisable()){
				MyLog.d(DEBUG, TAG, "<<WatcherTask>> DialogDisable() is true, no renew pos.");
				return;
			}
			
			final int ppos = pos;
			final long pduration = duration;
			mHandler.post(new Runnable() {
				public void run() {
					// Drawn only when the computed step differs from the bar's; a pressed bar
					// keeps the user's drag, and a zero duration pins the bar at 0.
					int prog = (int) (ppos / mDt);
					if (mSeekbarPlayStatus.getProgress() != prog ) {
						Funcs.setText(mPostxt, 
							Funcs.makeTimeStringCheck(WirelessSpeakerMusicControlActivity.this, ppos), 
							Layout.Alignment.ALIGN_NORMAL);
						
						if(pduration == 0){
							mSeekbarPlayStatus.setProgress(0);
						}
						else if(!mSeekbarPlayStatus.isPressed()){
							mSeekbarPlayStatus.setProgress(prog);
						}
					}
				}
			});
		}
	}

    
	/**
	 * Fires 4 s after delayWatchTaskStop. On the main thread it marks the renderer STOPPED and
	 * runs updateRender, whose STOPPED branch, with the check still armed, advances when relTime
	 * is 0 or within 2 s of the end and otherwise just shows the play icon.
	 */
	private class WatcherSongEnd extends TimerTask {
		public void run() {
			MyLog.e(DEBUG, TAG, "<<delayWatchTaskStop>> check now");
			mHandler.post(new Runnable() {
				public void run() {
					Defines.renderarTransportStatus = Defines.STOPPED;
					updateRender();
				}
			});
		}
	}

	
	/**
	 * Transport poller tick, every 5 s on a timer thread. It reads GetTransportInfo, maps the
	 * state to a Defines status, starts the position watcher while playing, and on a status change
	 * hands the new value to updateRender on the main thread. Readings are skipped while a play
	 * thread is pending, on an error status and during TRANSITIONING.
	 */
	private class WatcherTransportDataState extends TimerTask {
		public void run() {

			if(mCtrlPoint == null){
				wakeupControlPoint();
			}
			
			if(Defines.getDialogDisable() == true){
				MyLog.i(DEBUG, TAG, "<<WatcherTransportDataState>> disp Dialog: no action");
				return;
			}

			final TransportInfoData transData = mCtrlPoint
			.actionGetTransportInfo();
			if (transData == null
					|| transData.getStatus().equals(DMR_TRANSPORT_STATUS_ERROR)) {
				return;
			}
			
			int rendererStatue = Defines.STOPPED;
			
			if (transData.getState().equals(DMR_TRANSPORT_STATE_PLAYING)) {
				rendererStatue = Defines.PLAYING;
			}
			else if (transData.getState().equals(DMR_TRANSPORT_STATE_PAUSED_PLAYBACK)) {
				rendererStatue = Defines.PAUSED_PALYBACK;
			}
			else if (transData.getState().equals(DMR_TRANSPORT_STATE_TRANSITIONING)){
				return;
			}
			
			if(rendererStatue == Defines.PLAYING){
				startWatchPosition();
			}
			
			if(rendererStatue != Defines.renderarTransportStatus){

				String currentUrl = Defines.getCurrentTrackURI();
				
				// A change is applied only while the renderer's recorded URL is one of the
				// selected entry's resources.
				if(isSameContent(currentUrl)){

					final int state = rendererStatue;
					mHandler.post(new Runnable() {
						public void run() {
							// A stop shows the play icon at once, before updateRender decides on
							// any advance.
							if(state == Defines.STOPPED){
								mPlaybtn.setImageResource(R.drawable.r_play);
								
							}

							MyLog.e(DEBUG, TAG, "<<WatcherTransportDataState>> need renew. define.state:"
									+ Defines.renderarTransportStatus
									+ " getState:" + state );
							
							Defines.renderarTransportStatus = state;
							updateRender();
						}
					});
				}
			}		
		}
	}
	


}
