/*
 * Runs the app's main tab screen and ties it to the music playback service, the Bluetooth manager
 * service and the ControlPoint singleton. onCreate starts the Bluetooth service, builds the tabs
 * (each tab content is its own activity) and registers a connectivity receiver and an SD-card
 * receiver. onResume reloads the last server, renderer, system mode and content from the
 * "WSPrefer" preferences, binds both services and gives the control point its three handlers. When
 * the music service connects, jugeTab picks the starting tab, rebuilding the last play list either
 * from the local media store or by paging the saved server's browse results. Wi-Fi loss, IP
 * changes, servers or renderers that stop answering, and SD sharing reset playback and clear the
 * saved content, with state shared through static fields, Defines and the preferences.
 */
package com.zennolor.avc.diga.musicstreaming;

import android.app.TabActivity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.zennolor.avc.diga.chmusicstreaming.R;
import com.zennolor.avc.diga.musicstreaming.bluetooth.BluetoothInfoData;
import com.zennolor.avc.diga.musicstreaming.bluetooth.BluetoothManagerService;
import com.zennolor.avc.diga.musicstreaming.controlpoint.ControlPoint;
import com.zennolor.avc.diga.musicstreaming.controlpoint.DmcPositionInfoRes;
import com.zennolor.avc.diga.musicstreaming.nfc.SmartGemini;
import com.zennolor.avc.diga.musicstreaming.player.IMusicService;
import com.zennolor.avc.diga.musicstreaming.player.MusicService;
import com.zennolor.avc.diga.musicstreaming.util.MyLog;

import java.io.File;
import java.util.ArrayList;

/**
 * Registers itself as the TabHost's change listener, so every tab switch, whether from a click or
 * from setCurrentTabByTag, repaints all indicator icons.
 */
public class WirelessSpeakerTopActivity extends TabActivity implements TabHost.OnTabChangeListener {
	private static final String				TAG = WirelessSpeakerTopActivity.class.getSimpleName();

	// DEBUG Flag
	private static final boolean			DEBUG = false;

	/**
	 * Action broadcast by WiFiBroadcastReceiver after every connectivity broadcast it handles, on
	 * connect and on disconnect alike.
	 */
	public static final String				WIFI_STATE_CHANGE = "com.zennolor.avc.diga.musicstreaming.wifiStateChange";

	/**
	 * Action broadcast only when the Wi-Fi IP address differs from mIpAddress, after the control
	 * point has been re-initialised.
	 */
	public static final String				IP_CHANGE = "com.zennolor.avc.diga.musicstreaming.ipChange";


	/**
	 * These strings serve as the TabSpec tags and also as the tag on each indicator's inner view,
	 * which is how onClick and updateIcon tie a view to its tab.
	 */
	public static final String TAB_TYPE_SERVER = "tabServer";
	public static final String TAB_TYPE_BROWSE = "tabBrowse";
	public static final String TAB_TYPE_PLAYING = "tabPlaying";
	public static final String TAB_TYPE_SPEAKER = "tabSpeaker";
	public static final String TAB_TYPE_SETTINGS = "tabSettings";
	public static final String TAB_TYPE_FELICA = "tabFelica";

	/**
	 * Static so the static SdBroadcastReceiver can switch tabs; it is null until initTabs runs in
	 * onCreate.
	 */
	public static TabHost					mTabHost = null;

	private CustomTabContentView			mViewServer;
	private CustomTabContentView			mViewBrowse;
	private CustomTabContentView			mViewPlaying;
	private CustomTabContentView			mViewSetting;
	private CustomTabContentView			mViewSpeaker;
	private CustomTabContentView			mViewFelica;

	/**
	 * Static so the static SdBroadcastReceiver can reach it; set in onServiceConnected and cleared
	 * in onServiceDisconnected, so callers test it for null before each remote call.
	 */
	private static IMusicService			mMusicPlayer = null;

	private BluetoothManagerService			mBluetoothManagerService;
	/**
	 * Set when the bind is requested, not when it connects, and used by doUnbindBluetoothService
	 * so unbindService runs only after a bind.
	 */
	private boolean							mIsBluetoothBound = false;

	private SharedPreferences 				wsPrefers;

	private String				 			mServerUuid = null;
	private String				 			mRendererUuid = null;
	/**
	 * Read from the "SystemMode" preference in onResume and again in the Wi-Fi receiver;
	 * SYSTEM_TYPE_NONE takes the local media-store path in jugeTab, SYSTEM_TYPE_DMP and
	 * SYSTEM_TYPE_DMC take the saved server path.
	 */
	private int								mSystemMode = Defines.SYSTEM_TYPE_NONE;

	/**
	 * mId is the track id searched for in the rebuilt list, mParentId the container browsed on a
	 * server, mDate tells apart server entries that share an id, and mKey is the album or artist
	 * key for the local query.
	 */
	private String							mId = null;
	private String							mParentId = null;
	private String							mDate = null;
	private int								mType = Defines.SELF_FOLDER_ALBUM;		// 0:artist  1:album   2:song
	private String							mKey = null;

	private ControlPoint					mCtrlPoint;
	private boolean							mIsMusicBound = false;

	/**
	 * Stays 0 until a Wi-Fi address is known; the receiver compares new addresses with it, and a
	 * value of 0 keeps the first address from showing the server-lost dialog.
	 */
	private int 							mIpAddress = 0;
	/**
	 * Kept open on tablets for the adapter built in jugeTabForModeNone and closed in onDestroy.
	 */
	private Cursor 							mLocalCursor = null;

	/**
	 * True while the saved Bluetooth device is being reconnected after binding; it holds back the
	 * disconnect dialog in onGetStateA2dp until onFinishConnectA2dp clears it.
	 */
	private boolean							mLastBluetoothConnecting = false;

	/**
	 * False for the first onResume after onCreate, so only later resumes move to the server tab
	 * when a smart-app connection is pending.
	 */
	private	boolean							mIsSmartAppTabJump = false;

	/**
	 * The *Disp flags record that a not-found dialog was already shown for the server or the
	 * renderer; they block repeats until the update handlers find the device again and reset them.
	 */
	private boolean							isServerExist = false;
	private boolean							isRenderExist = false;
	private boolean							isServerDisp = false;
	private boolean							isRenderDisp = false;


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A window feature has to be requested before setContentView, so this call must stay above
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.tab_top);

		// タブレットは横固定、それ以外は縦固定
		if(Funcs.isTablet(this)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Every preference read and write in this class goes through this one file.
		wsPrefers = getSharedPreferences("WSPrefer", MODE_PRIVATE);

		// Service起動
		startBluetooshService();


		// Tabs must exist before onResume, because startSmartAppConnect and the music service
		// callback both select tabs through mTabHost.
		initTabs();

		mIsSmartAppTabJump = false;


		// IPアドレスを求める
    	WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo  wifiInfo = wifiManager.getConnectionInfo();
		// A network id of -1 means Wi-Fi is not connected; saving the current address here means
		// the first connectivity broadcast with the same address is not handled as an IP change.
		if (wifiInfo.getNetworkId() != -1) {
			// Wi-Fiが繋がっている状態
			Defines.setWifiState(true);
			mIpAddress = wifiInfo.getIpAddress();
		}

		// Only the singleton is fetched here; its handlers are attached on each onResume.
		mCtrlPoint = ControlPoint.getInstance();

		// レシーバー作成
		mWifiReceiver = new WiFiBroadcastReceiver();
		// レシーバー登録
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mWifiReceiver, filter);

		// SDマウント状態変化時のレシーバー作成
		mSdReceiver = new SdBroadcastReceiver();
		// SDマウント状態変化時のレシーバー登録
		IntentFilter sd = new IntentFilter();
		sd.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		sd.addAction(Intent.ACTION_MEDIA_SHARED);
		sd.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
		sd.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media mount broadcasts carry a file: URI as their data, and a filter that declares no
		// scheme would not match intents that have data.
		sd.addDataScheme("file");
		registerReceiver(mSdReceiver, sd);
	}

    @Override
	public boolean onPrepareOptionsMenu(final Menu menu) {

    	// When the touch-connect tab takes the place of the information tab, the menu key opens
    	// the information activity instead; the menu is still prepared by super as usual.
    	if (Defines.isUsedFelicaButton()) {
    		Intent intent = new  Intent(this, WirelessSpeakerUserLisensInfoActivity.class);
			startActivity(intent);
    	}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs before the preferences are loaded, so a pending smart-app MAC is used and cleared
		// on the first resume that sees it.
		startSmartAppConnect();

		// These are read again on every resume, so a source, speaker or track saved while the
		// activity was paused is picked up before jugeTab runs.
		mServerUuid = wsPrefers.getString("LastServerUuid", null);
		mRendererUuid = wsPrefers.getString("LastRendererUuid", null);
		mSystemMode = wsPrefers.getInt("SystemMode", Defines.SYSTEM_TYPE_NONE);

		mId = wsPrefers.getString("LastContentId", null);
		mParentId = wsPrefers.getString("LastContentPId", null);
		mDate = wsPrefers.getString("LastContentDate", null);
		mType = wsPrefers.getInt("LastContentType", Defines.SELF_FOLDER_ALBUM);
		mKey = wsPrefers.getString("LastContentKey", null);

		MyLog.d(DEBUG, TAG, "<<getPrefer>>  id:"+mId+ " pid:"+mParentId+ " date:"+mDate+ " type:"+mType+ " key:"+mKey);

		// The bind must come after the preferences are loaded: onServiceConnected calls jugeTab,
		// which reads these fields.
		doStartAndBindMusicService();

		//UIに無関係なBluetoothのserviceのbind
		doBindBluetoothService();

		// mBluetoothManagerService is only set once its connection callback has run, so on the
		// first resume it is still null and this branch is skipped.
		if (mSystemMode == Defines.SYSTEM_TYPE_DMC && mBluetoothManagerService != null ) {
			String mac = mBluetoothManagerService.getConnectedDevice();

			if (mac != null) {
				// A Bluetooth device that is already connected while in SYSTEM_TYPE_DMC moves
				// playback from the renderer to the local player over Bluetooth.
				exitDmcAndBTPlay(mac);
			}
		}

		// CPの復帰通知を受け取るハンドラの設定
		mCtrlPoint.setHandlerMSearch(mUpdateUuidHandler);
		// Each of these handlers re-reads "SystemMode" from the preferences when a message
		// arrives, rather than using mSystemMode.
		mCtrlPoint.setHandlerSelectedServer(mUpdateServerHandler);
		mCtrlPoint.setHandlerSelectedRenderer(mUpdateRendererHandler);

		// Runs last, once mSystemMode holds the saved mode, so losing Wi-Fi while paused is
		// handled on return.
		wifiOffProc();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();


		// Uses the bound Bluetooth service, so it must come before doUnbindBluetoothService; until
		// the service is connected there is nothing to disconnect through it.
		String mac = wsPrefers.getString("LastBluetooth", "");
		if (mac.length() != 0 && mBluetoothManagerService != null) {
			mBluetoothManagerService.disconnectA2dp(mac);
			Toast.makeText(getApplicationContext(), R.string.ms_B_7_state_disconnected, Toast.LENGTH_SHORT).show();
		}
		doUnbindBluetoothService();
		stopBluetoothService();
		MyLog.e(DEBUG, TAG, "top onDestroy1.");

		// actionStop goes through the control point, so in SYSTEM_TYPE_DMC it has to come before
		// release.
		if ( mCtrlPoint != null ){

			if (mSystemMode == Defines.SYSTEM_TYPE_DMC) {
				mCtrlPoint.actionStop();
			}
			mCtrlPoint.release();
			MyLog.d(DEBUG, TAG, "<<onDestroy>> CP realse.");
		}

		Defines.setSubscribeState(false);

		// setNotifyOff is a remote call, so it runs before doUnbindAndStopMusicService drops the
		// binder.
		if(mMusicPlayer != null){
			try {

			mMusicPlayer.setNotifyOff();

			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		//サービス停止する
		doUnbindAndStopMusicService();

		MyLog.e(DEBUG, TAG, "top onDestroy.");

		// These pair with the registrations in onCreate; both receivers stay registered for the
		// whole life of the activity.
		unregisterReceiver(mWifiReceiver);
		unregisterReceiver(mSdReceiver);

		if(mLocalCursor != null){
			mLocalCursor.close();
		}

		// Clears static shared state so a later instance of this activity does not start with the
		// old play list.
		Defines.setControlAct(false);

		Defines.dmsContentList = null;

	}

    // Wi-Fiが繋がっていない場合は切断状態にする
	private void wifiOffProc() {
    	// Only a mode other than SYSTEM_TYPE_NONE depends on the network, so local playback is
    	// left alone when Wi-Fi is down.
    	WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
    	WifiInfo  wifiInfo = wifiManager.getConnectionInfo();

		if (wifiInfo.getNetworkId() == -1){
			// Wi-Fiが繋がっていない状態
			MyLog.i(DEBUG, TAG,"<<WifiOffProc>> wifi Off. disp Dialog");

			if (mSystemMode != Defines.SYSTEM_TYPE_NONE) {
					setDisconnectState();
			}
		} else {
			// Wi-Fi ONなので、処理なし
			MyLog.i(DEBUG, TAG,"<<WifiOffProc>> wifi On.");
		}
	}


	/**
	 * Shows the server-lost error once per isServerDisp cycle, stops or resets playback according
	 * to the saved mode, then forgets the last content so a later jugeTab cannot resume it.
	 */
	private void setDisconnectState() {

		// The preference value is used rather than mSystemMode, so a mode saved since the last
		// resume is honoured.
		int systemMode = wsPrefers.getInt("SystemMode", Defines.SYSTEM_TYPE_NONE);

		if (!isServerDisp) {
			Funcs.showErrorDialog(WirelessSpeakerTopActivity.this,
				getString(R.string.ms_7_6_error), mTabHost, TAB_TYPE_SERVER);
			// Stays true until mUpdateServerHandler sees the saved server again, which also holds
			// back the not-found branch of mUpdateUuidHandler.
			isServerDisp = true;
		}
		MyLog.d(DEBUG, TAG, "<<handle>> not found server. change to SERVER");

		// 切断の場合は無条件に初期化
		if(systemMode != Defines.SYSTEM_TYPE_DMC){
			try {
				if(mMusicPlayer != null){
					mMusicPlayer.reset();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			// In mode 1 the renderer is stopped only when Defines.renderarTransportStatus is PLAYING.
			// Local playback in other modes is reset unconditionally.
			if(Defines.renderarTransportStatus == Defines.PLAYING){
				mCtrlPoint.actionStop();
				if(mMusicPlayer != null){
					try {

					mMusicPlayer.setNotifyOff();

					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Only the id, parent id and date are cleared; the saved type and key remain, but a null
		// mId alone sends jugeTabForModeNone to the browse tab.
		clearSongInfo();
		Defines.setBrowseDispTop(true);

	}

	/**
	 * Tabs are added in a fixed order (server, browse, playing, speaker, then information or
	 * touch-connect) and only the server indicator passes false to hide its divider. Only one of
	 * mViewSetting and mViewFelica is ever created, and updateTabIcon's null checks allow for the
	 * other.
	 */
	protected void initTabs() {

		mTabHost = getTabHost();

		// タブ：ミュージックソース
		mViewServer = new CustomTabContentView(this,  getResources().getString(R.string.ms_2_1_musicsource),
				R.drawable.r_tab_musicsource_nomal, R.drawable.r_tab_musicsource_press, false, TAB_TYPE_SERVER);

		Intent intent = new Intent()
			.setClass(this, WirelessSpeakerServerActivity.class);

		TabHost.TabSpec spec = mTabHost.newTabSpec(TAB_TYPE_SERVER);
		spec.setIndicator(mViewServer);
		spec.setContent(intent);

		mTabHost.addTab(spec);


		// タブ：ミュージックブラウズ
		mViewBrowse = new CustomTabContentView(this,  getResources().getString(R.string.ms_2_2_selectsong),
				R.drawable.r_tab_selectsong_nomal, R.drawable.r_tab_selectsong_press, true, TAB_TYPE_BROWSE);

		intent = new Intent()
			.setClass(this, WirelessSpeakerBrowseActivity.class);
 		spec = mTabHost.newTabSpec(TAB_TYPE_BROWSE);
 		spec.setIndicator(mViewBrowse);
 		spec.setContent(intent);

		mTabHost.addTab(spec);

		// タブ：ミュージック再生
		mViewPlaying = new CustomTabContentView(this,  getResources().getString(R.string.ms_2_3_nowplaying),
				R.drawable.r_tab_nowplaying_nomal, R.drawable.r_tab_nowplaying_press, true, TAB_TYPE_PLAYING);

		intent = new Intent()
			.setClass(this, WirelessSpeakerPlayingActivity.class);
 		spec = mTabHost.newTabSpec(TAB_TYPE_PLAYING);
 		spec.setIndicator(mViewPlaying);
 		spec.setContent(intent);

		mTabHost.addTab(spec);

		// タブ：スピーカー選択
		mViewSpeaker = new CustomTabContentView(this,  getResources().getString(R.string.ms_2_5_selectspeaker),
				R.drawable.r_tab_selectspeaker_nomal, R.drawable.r_tab_selectspeaker_press, true, TAB_TYPE_SPEAKER);
		intent = new Intent()
			.setClass(this, WirelessSpeakerSpeakerActivity.class);
		spec = mTabHost.newTabSpec(TAB_TYPE_SPEAKER);
		spec.setIndicator(mViewSpeaker);
		spec.setContent(intent);

		mTabHost.addTab(spec);

		// Felica/Information 切り替え
		if (!Defines.isUsedFelicaButton()) {

			// タブ：インフォメーション
			mViewSetting = new CustomTabContentView(this,  getResources().getString(R.string.ms_2_6_information),
					R.drawable.r_tab_info_nomal, R.drawable.r_tab_info_press, true, TAB_TYPE_SETTINGS);

			intent = new Intent()
				.setClass(this, WirelessSpeakerUserLisensInfoActivity.class);
			spec = mTabHost.newTabSpec(TAB_TYPE_SETTINGS);
			spec.setIndicator(mViewSetting);
			spec.setContent(intent);

			mTabHost.addTab(spec);

		}else {

			// タブ：タッチコネクト
			mViewFelica = new CustomTabContentView(this,  getResources().getString(R.string.ms_A_9_touchconnect)
					, R.drawable.r_tab_touchconnect_nomal, R.drawable.r_tab_touchconnect_press, true, TAB_TYPE_FELICA);


			intent = new Intent()
				.setClass(this, WirelessSpeakerFelicaTouchActivity.class);

 		    spec = mTabHost.newTabSpec(TAB_TYPE_FELICA);
 	 		spec.setIndicator(mViewFelica);
 		    spec.setContent(intent);

 		    mTabHost.addTab(spec);
		}


		// The listener is attached after all tabs are added, so the tab changes made while
		// building the host do not reach updateTabIcon.
		mTabHost.setOnTabChangedListener(this);
	}


	/**
	 * 保存済みのDMS/DMRが存在すればControlPointに設定する。
	 */
	private void startSearchSavedDevice(){
		if ( mCtrlPoint == null){
			mCtrlPoint = ControlPoint.getInstance();
		}

		if( (mSystemMode == Defines.SYSTEM_TYPE_DMP) || (mSystemMode == Defines.SYSTEM_TYPE_DMC) ) {
			if(mServerUuid != null){
				if ( Funcs.confirmDeviceExist(mCtrlPoint, Defines.SEARCH_TYPE_SERVER, mServerUuid) ){
					if(!mCtrlPoint.setMediaServer(mServerUuid)){
						MyLog.d(DEBUG, TAG, "<<startSearchSavedDevice>> setDMS err.");
					}
				} else {
					MyLog.d(DEBUG, TAG, "<<startSearchSavedDevice>> server Not exist");
				}
			}
		}

		if(mSystemMode == Defines.SYSTEM_TYPE_DMC){
			if(mRendererUuid != null){
				if ( Funcs.confirmDeviceExist(mCtrlPoint, Defines.SEARCH_TYPE_RENDERER, mRendererUuid) ){
					if(!mCtrlPoint.setMediaRenderer(mRendererUuid)){
						MyLog.d(DEBUG, TAG, "<<startSearchSavedDevice>> setDMR err.");
					}
				} else {
					MyLog.d(DEBUG, TAG, "<<startSearchSavedDevice>> renderer Not exist");
				}
			}
		}
	}

	/**
	 * Chooses the first tab once the music service connects. With SYSTEM_TYPE_NONE and no saved
	 * server it shows the server tab, otherwise the local list is rebuilt. SYSTEM_TYPE_DMC with
	 * isInitDMS also rebuilds the local list, and SYSTEM_TYPE_DMP or SYSTEM_TYPE_DMC with a saved
	 * server browses that server. Any other mode leaves the current tab as it is.
	 */
	private void jugeTab(){

		if(mSystemMode == Defines.SYSTEM_TYPE_NONE){
			if(mServerUuid == null){
				mTabHost.setCurrentTabByTag(TAB_TYPE_SERVER);
			} else {
				jugeTabForModeNone();
			}
		} else if(mSystemMode == Defines.SYSTEM_TYPE_DMP || mSystemMode == Defines.SYSTEM_TYPE_DMC) {

			if(mSystemMode == Defines.SYSTEM_TYPE_DMC && mCtrlPoint.isInitDMS()){
				MyLog.d(DEBUG, TAG, "jugeTab SystemMode SYSTEM_TYPE_DMC && isInitDMS()");
				jugeTabForModeNone();
			} else {
				if(mServerUuid == null){
					// With no saved server the device's own MAC address is stored as the selected
					// server uuid, the same value onClick stores when it falls back to local
					// content.
					Defines.setSelectServerUuid(Defines.getMacAddr());
					MyLog.d(DEBUG, TAG, "<<jugeTab>> no last DMS. goto SERVER screen");
					mTabHost.setCurrentTabByTag(TAB_TYPE_SERVER);
				} else {
					jugeTabForModeExternalServer();
				}
			}
		}
	}


	/**
	 * Rebuilds the local play list from the media store for the saved type, finds the index of the
	 * saved track and opens the playing tab on that list, or falls back to the top of the browse
	 * tab.
	 */
	private void jugeTabForModeNone(){

		int pos = 0;
		ArrayList<BrowseData> items = new ArrayList<BrowseData>();
		boolean searchFlag = false;

		BrowseData contentData = null;
		BrowseResData resData = null;
		ArrayList<BrowseResData> resDataList = null;

		MyLog.d(DEBUG, TAG, "<<jugeTabForModeNone>> start.");

		// album(1)/artist(0)の場合はkeyが必要
		if(mId == null || ( (mType == Defines.SELF_FOLDER_ALBUM || mType == Defines.SELF_FOLDER_ARTIST) && mKey == null ) ){
			Defines.setBrowseDispTop(true);
			MyLog.d(DEBUG, TAG, "<<jugeTabForModeNone>> type or key is err. goto BROWSE screen.");
			mTabHost.setCurrentTabByTag(TAB_TYPE_BROWSE);
			return;
		}

		if(mType == Defines.SELF_FOLDER_ALBUM){
			mLocalCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.ALBUM_KEY + " = ?",
					new String[] { mKey }, MediaStore.Audio.Media.TRACK);
		} else if(mType == Defines.SELF_FOLDER_ARTIST){
			mLocalCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.ARTIST_KEY + " = ?",
					new String[] { mKey }, MediaStore.Audio.Media.TITLE);
		} else if(mType == Defines.SELF_FOLDER_SONG){
			// The song type takes every row in the media table, ordered by title, with no filter.
			mLocalCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.TITLE);
		} else {
			MyLog.d(DEBUG, TAG, "<<jugeTabForModeNone>> type is err. goto BROWSE screen.");
			Defines.setBrowseDispTop(true);
			mTabHost.setCurrentTabByTag(TAB_TYPE_BROWSE);
			return;
		}

		if(mLocalCursor != null && mLocalCursor.getCount() > 0){
			// Rewinding to before the first row lets the moveToNext loop visit every row, even if
			// the cursor was moved.
			mLocalCursor.moveToPosition(-1);
			BrowseSongAdapter songAdapter = null;

			while(mLocalCursor.moveToNext()) {

				String cursorId = mLocalCursor.getString(mLocalCursor.getColumnIndex(MediaStore.MediaColumns._ID));

				// A single row without an id ends the whole rebuild, so no partial list is ever
				// handed to the player.
				if(cursorId == null){
					Defines.setBrowseDispTop(true);
					MyLog.d(DEBUG, TAG, "<<jugeTabForModeNone>> cursorId is null. goto BROWSE screen.");
					mTabHost.setCurrentTabByTag(TAB_TYPE_BROWSE);
					return;
				}


				// pos counts the rows before the match and stops growing once found: for rows with
				// ids 11, 12, 13 and mId "12", row 11 makes pos 1 and row 12 sets searchFlag, so
				// pos is 1.
				if(!searchFlag ){
					if(mId.equals(cursorId)){
						searchFlag = true;
					} else {
						pos++;
					}
				}

				// The playable URI is the external audio content URI with the row id appended,
				// stored with the duration as the entry's only resource.
				Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mLocalCursor.getString(mLocalCursor.getColumnIndex(MediaStore.Audio.Media._ID)));
				long duration = Funcs.getDURATION(mLocalCursor);

				resDataList = new ArrayList<BrowseResData>();
				resData = new BrowseResData(String.valueOf(duration), null, String.valueOf(uri));
				resDataList.add(resData);


				// Local entries have no parent id and no art, are always marked as items, and
				// carry the file path from the DATA column.
				contentData = new BrowseData
						(mLocalCursor.getString(mLocalCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),
								mLocalCursor.getString(mLocalCursor.getColumnIndex(MediaStore.Audio.Media._ID)),
								null,
								true,
								mLocalCursor.getString(mLocalCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
								mLocalCursor.getString(mLocalCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)),
								null,
								mLocalCursor.getString(mLocalCursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)),
								mLocalCursor.getString(mLocalCursor.getColumnIndex(MediaStore.MediaColumns.DATA)),
								resDataList);

				items.add(contentData);
			}

			// On a tablet the cursor is kept open because the tablet adapter reads it, and it is
			// closed in onDestroy. Elsewhere nothing reads it any more.
			if(Funcs.isTablet(this)){
				songAdapter = new BrowseSongAdapter(this, mLocalCursor, false);
				Funcs.setBrowseSongAdapter(songAdapter);
			} else {
				mLocalCursor.close();
			}

			MyLog.d(DEBUG, TAG, "<<jugeTabForModeNone>> searchFlag:" + searchFlag);

			if(searchFlag){
				// A copy of the list becomes the shared play list, and pos becomes the playing
				// position.
				Defines.dmsContentList = new ArrayList<BrowseData>(items);
				Defines.setNewPlayingPos(pos);
				Defines.setLastWake(true);
				mTabHost.setCurrentTabByTag(TAB_TYPE_PLAYING);
				MyLog.d(DEBUG, TAG, "<<jugeTabForModeNone>> have server/content goto PLAYING screen.");
			} else {
				Defines.setBrowseDispTop(true);
				mTabHost.setCurrentTabByTag(TAB_TYPE_BROWSE);
				MyLog.d(DEBUG, TAG, "<<jugeTabForModeNone>> have server, no content goto BROWSE screen.");
			}

		} else {
			Defines.setBrowseDispTop(true);
			MyLog.d(DEBUG, TAG, "<<jugeTabForModeNone>> cursor is null. goto BROWSE screen.");
			mTabHost.setCurrentTabByTag(TAB_TYPE_BROWSE);
		}
	}

	/**
	 * Pages through the children of mParentId on the saved server, collecting every entry and the
	 * index of the one matching the saved id and date, then opens the playing tab on that list or
	 * falls back to browse.
	 */
	private void jugeTabForModeExternalServer(){
		int pos = 0;
		ArrayList<BrowseData> items = new ArrayList<BrowseData>();
		ArrayList<BrowseData> childContentList = new ArrayList<BrowseData>();
		ArrayList<BrowseData> browseItems = null;
		int startIndex = 0;

		MyLog.d(DEBUG, TAG, "<<jugeTabForModeExternalServer>> actionBrowse start.");

		if(mServerUuid == null){
			mTabHost.setCurrentTabByTag(TAB_TYPE_SERVER);
			MyLog.d(DEBUG, TAG, "<<jugeTabForModeExternalServer>> serverUuid is null");
		} else {
			if ( !Funcs.confirmDeviceExist(mCtrlPoint, Defines.SEARCH_TYPE_SERVER, mServerUuid) ){
				MyLog.d(DEBUG, TAG, "<<jugeTabForModeExternalServer>> no Server");
				mTabHost.setCurrentTabByTag(TAB_TYPE_SERVER);
			} else {
				if(!mCtrlPoint.setMediaServer(mServerUuid)){
					MyLog.d(DEBUG, TAG, "<<jugeTabForModeExternalServer>> no Server");
					mTabHost.setCurrentTabByTag(TAB_TYPE_SERVER);
				} else {

					// Without both ids there is nothing to browse for or match, so the browse tab
					// is shown as it stands.
					if(mParentId == null || mId == null){
						MyLog.d(DEBUG, TAG, "<<jugeTabForModeExternalServer>> mid or parentId is null. goto BROWSE screen");
						mTabHost.setCurrentTabByTag(TAB_TYPE_BROWSE);
						return;
					}

					while(true) {

						browseItems = mCtrlPoint.actionBrowse(mParentId, startIndex);

						// A null page ends the search and drops every entry collected so far.
						if (browseItems == null) {
							Defines.setBrowseDispTop(true);
							mTabHost.setCurrentTabByTag(TAB_TYPE_BROWSE);
							MyLog.d(DEBUG, TAG, "<<jugeTabForModeExternalServer>> actionBrowse is null");
							return;
						}

						// 全件取得済み
						if( mCtrlPoint.getBrowseNumberReturned() == 0 ){
							if(Funcs.isTablet(this)) Funcs.setNetSongAdapter(new BrowseDmsAdapter(this, items, false));

							// pos starts at 0, so if no entry matched but the list is not empty
							// the first entry is chosen; only an empty list goes to the browse
							// tab.
							if(pos >= 0 && pos < items.size()){
								Defines.setNewPlayingPos(pos);
								Defines.dmsContentList = new ArrayList<BrowseData>(items);
								Defines.setLastWake(true);
								mTabHost.setCurrentTabByTag(TAB_TYPE_PLAYING);
								MyLog.d(DEBUG, TAG, "<<jugeTabForModeExternalServer>> found content. DMP or DMC goto Playing screen.");
							} else {
								Defines.setBrowseDispTop(true);
								mTabHost.setCurrentTabByTag(TAB_TYPE_BROWSE);
								MyLog.d(DEBUG, TAG, "<<jugeTabForModeExternalServer>> pos is err. goto BROWSE screen.");
							}
							return;
						}

						// startIndex moves past the entries just returned before the next request:
						// with pages of 50 and 30, requests start at 0, 50 and 80.
						startIndex +=  mCtrlPoint.getBrowseNumberReturned();

						for(int i=0; i < browseItems.size(); i++) {

							String name = browseItems.get(i).getName();
							String itemId = browseItems.get(i).getId();
							String parentId = browseItems.get(i).getParentId();
							Boolean itemFlag = browseItems.get(i).getItemFlag();
							String album = browseItems.get(i).getAlbum();
							String artist = browseItems.get(i).getArtist();
							String art = browseItems.get(i).getArt();
							String date = browseItems.get(i).getDate();
							ArrayList<BrowseResData> res = browseItems.get(i).getResData();

							BrowseData contentData = new BrowseData(name, itemId, parentId, itemFlag,
									artist, album, art, date, null, res);
							items.add(contentData);

							MyLog.d(DEBUG, TAG, "<<jugeTabForModeExternalServer>> (item) :"
									 + itemId + "," + ","+ parentId + "," + album );

							if(itemId != null){
								 // Any later entry that also matches overwrites pos; a match at
								 // the sixth entry of the second 50-entry page gives pos 55.
								 if(mId.equals(itemId)){
									// Dates match when both are null or both are equal strings; a
									// saved date with a null server date does not match.
									if((mDate == null && date == null) || (mDate != null && date != null && mDate.equals(date))){
										pos = items.size()-1;
									}
								 }
							}

						}
						MyLog.d(DEBUG, TAG, "<<jugeTabForModeExternalServer>> get pos:"+ pos);
					}
				}
			}
		}
	}

	/**
	 * On a new thread, reads the renderer's current position, stops the renderer and drops its
	 * subscriptions and uuid, saves SYSTEM_TYPE_DMP with the Bluetooth MAC as both "LastBluetooth"
	 * and "LastRendererUuid", then restarts the shared list locally at the same position and time.
	 */
	private void exitDmcAndBTPlay(final String bluetoothMac){
		new Thread(new Runnable() {

			@Override
			public void run() {
				// If the position query fails relTime stays empty, and whatever Funcs.makeTimeLong
				// returns for it decides the seek point.
				String relTime = "";
				DmcPositionInfoRes getPos;
				getPos = mCtrlPoint.actionGetPositionInfo();
				if (getPos != null) {
					relTime = getPos.getRelTime();
				}

				//now point
				int duration = (int)Funcs.makeTimeLong(getApplicationContext(), relTime) * 1000;

				mCtrlPoint.actionStop();
				if(mMusicPlayer != null){
					try {

					mMusicPlayer.setNotifyOff();

					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				mCtrlPoint.unRegSubscribeRenderingControl();
				mCtrlPoint.unRegSubscribeAVTransport();
				mCtrlPoint.stopMSearchMediaRendererUUID();
				mCtrlPoint.clearMediaRendererUUID();

				// Each value is written with its own editor and commit, so each preference is
				// stored before the next is set.
				Defines.setLastSystemType(Defines.SYSTEM_TYPE_DMP);
				SharedPreferences.Editor edit2 = wsPrefers.edit();
				edit2.putInt("SystemMode",Defines.getLastSystemType());
				edit2.commit();
				SharedPreferences.Editor edit3 = wsPrefers.edit();
				edit3.putString("LastBluetooth", bluetoothMac);
				edit3.commit();
				SharedPreferences.Editor edit4 = wsPrefers.edit();
				edit4.putString("LastRendererUuid", bluetoothMac);
				edit4.commit();

				// 連続再生中のリストがあればbluetoothで続きから再生
				if(mMusicPlayer != null && Defines.dmsContentList != null){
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
	 * Uses a pending smart-app MAC from Defines only once: it is cleared before SmartGemini
	 * starts, so a later resume does not start it again.
	 */
	private void startSmartAppConnect(){

		if(Defines.getSmartAppMac() != null){

			if(mIsSmartAppTabJump){
				mTabHost.setCurrentTabByTag(TAB_TYPE_SERVER);
			}
			Intent intent = new Intent(this, SmartGemini.class);
			intent.putExtra("AppMac", Defines.getSmartAppMac());
			Defines.setSmartAppMac(null);
			startActivity(intent);
		}
		if(!mIsSmartAppTabJump){
			mIsSmartAppTabJump = true;
		}
	}


  	// サービス開始
    private void startBluetooshService() {
    	// Starting the service as well as binding to it keeps it running across unbinds until
    	// stopBluetoothService runs in onDestroy.
    	Intent intent = new Intent(this, BluetoothManagerService.class);
    	startService(intent);
    }

    private void stopBluetoothService() {
    	Intent intent = new Intent(this, BluetoothManagerService.class);
    	stopService(intent);
    }

  // サービス開始とバインド
    private void doStartAndBindMusicService() {

    	// Binding goes through the application context, so doUnbindAndStopMusicService has to
    	// unbind through the same context.
    	Intent intentMusicService = new Intent(this, MusicService.class);
    	startService(intentMusicService);
        getApplicationContext().bindService(intentMusicService, mConnection, Context.BIND_AUTO_CREATE);
        // The flag is set when the bind is requested, so a later unbind runs even if the
        // connection never completed.
        mIsMusicBound = true;
   }

    // サービスのアンバインドと停止
   private void doUnbindAndStopMusicService() {
        // Playback is stopped and reset while the binder is still usable; stopService then runs
        // whether or not a bind happened, and a service that was both started and bound ends only
        // after it is stopped and all its clients have unbound.
        if(mIsMusicBound) {


        	if(mMusicPlayer != null){
        		try {
					mMusicPlayer.stop();
					mMusicPlayer.reset();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
        	}
        	getApplicationContext().unbindService(mConnection);



    		mIsMusicBound = false;
        }

        Intent intentMusicService = new Intent(this, MusicService.class);
        stopService(intentMusicService);
    }


  /**
   * Binds through the application object, the same context doUnbindBluetoothService uses; setting
   * up the listener and reload waits for onServiceConnected.
   */
  private void doBindBluetoothService() {
	    // BluetoothManagerServiceへバインドする
	    getApplication().bindService(new Intent(this,
	    			BluetoothManagerService.class), mBluetoothConnection, Context.BIND_AUTO_CREATE);
	    mIsBluetoothBound = true;
	}

	/**
	 * Removes the listener and stops the reload that onServiceConnected began, and only when the
	 * service actually connected; the unbind itself depends only on the bind request.
	 */
	private void doUnbindBluetoothService() {
	    if (mIsBluetoothBound) {
	        // Detach our existing connection.
	    	if(mBluetoothManagerService != null)
	    	{
	    		mBluetoothManagerService.deleteListener();
	    		mBluetoothManagerService.stopReload();
	    	}
	    	getApplication().unbindService(mBluetoothConnection);
	    	mIsBluetoothBound = false;
	    }
	}

	/**
	 * Empties the shared list, sets the playing position to -1 and removes the saved content id,
	 * parent id and date; a null value removes a key, so later reads get their null defaults.
	 */
	private void clearSongInfo(){
		Defines.dmsContentList = null;
		Defines.setNewPlayingPos(-1);

		SharedPreferences.Editor editor = wsPrefers.edit();
		editor.putString("LastContentId", null);
		editor.commit();
		editor = wsPrefers.edit();
		editor.putString("LastContentPId", null);
		editor.commit();
		editor = wsPrefers.edit();
		editor.putString("LastContentDate", null);
		editor.commit();
	}

	@Override
	public void onTabChanged(String tabId) {

		// Also fires for tab changes made in code, so the icons follow every change of the current
		// tab.
		updateTabIcon(tabId);
	}

	/**
	 * Each indicator compares the id with its own tag and shows its pressed or normal icon.
	 */
	private void updateTabIcon(String tabId) {

		if (mViewServer != null)
			mViewServer.updateIcon(tabId);

		if (mViewBrowse != null)
			mViewBrowse.updateIcon(tabId);

		if (mViewPlaying != null)
			mViewPlaying.updateIcon(tabId);

		if (mViewSpeaker != null)
			mViewSpeaker.updateIcon(tabId);

		if (mViewSetting != null)
			mViewSetting.updateIcon(tabId);

		if (mViewFelica != null)
			mViewFelica.updateIcon(tabId);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Tab indicator made of an icon, a title and an optional divider; its inner view handles
	 * clicks itself and decides whether the requested tab may open and what state to reset first.
	 */
	public class CustomTabContentView extends FrameLayout implements View.OnClickListener {

		private ImageView mmIcon;
		private View mmTab;
		private int mmNormalIcon;
		private int mmPressIcon;

		public CustomTabContentView(Context context) {
			super(context);
		}

		/**
		 * The tag is set on the inflated inner view, not on this FrameLayout; that inner tag is
		 * what onClick and updateIcon read.
		 */
		public CustomTabContentView(Context context, String title, int normalIcon, int pressIcon, boolean divide, String tag) {

			this(context);

			mmNormalIcon = normalIcon;
			mmPressIcon = pressIcon;

			LayoutInflater inflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mmTab = inflater.inflate(R.layout.custom_tab, null);
			TextView tv1 = (TextView) mmTab.findViewById(R.id.textview);
			mmIcon = (ImageView) mmTab.findViewById(R.id.imageview);
			View divideView = mmTab.findViewById(R.id.divideline_view);

			tv1.setText(title);
			mmIcon.setImageResource(mmNormalIcon);

			if(divide){
				divideView.setVisibility(View.VISIBLE);
			} else {
				divideView.setVisibility(View.INVISIBLE);
			}
			mmTab.setFocusable(true);
			mmTab.setOnClickListener(this);
			mmTab.setTag(tag);
			addView(mmTab);
		}

		@Override
		public void onClick(View view) {

			MyLog.d(DEBUG, TAG, "<<tab onClick>>");

			// Clicks are ignored while a dialog from Funcs is showing.
			if( Funcs.isShowDialog() ) return;

			// Uses the mode and server kept in Defines, not the saved preferences or mSystemMode.
			int systemMode = Defines.getLastSystemType();
			String serverUuid = Defines.getSelectServerUuid();

			if(view.getTag().equals(TAB_TYPE_SERVER)) {
				mTabHost.setCurrentTabByTag(TAB_TYPE_SERVER);
			} else if (view.getTag().equals(TAB_TYPE_BROWSE)) {

				// In SYSTEM_TYPE_DMC with isInitDMS the browse tab opens without any server check.
				if ( !(systemMode == Defines.SYSTEM_TYPE_DMC && mCtrlPoint.isInitDMS()) ) {

					// Outside SYSTEM_TYPE_DMP and SYSTEM_TYPE_DMC the server is set without an
					// existence check; in those modes the selected server must be found first.
					if ( (systemMode != Defines.SYSTEM_TYPE_DMP && systemMode != Defines.SYSTEM_TYPE_DMC)
							|| Funcs.confirmDeviceExist(mCtrlPoint, Defines.SEARCH_TYPE_SERVER, serverUuid) ) {

						if(!mCtrlPoint.setMediaServer(serverUuid)){
							MyLog.e(DEBUG, TAG, "<<CustomTabContentView>> setMediaServer err");
						}
					} else {
						// DMSが見つからない場合はローカルに戻す
						if(systemMode != Defines.SYSTEM_TYPE_DMC){
							try {
								if(mMusicPlayer != null && mMusicPlayer.isPlaying()){
									mMusicPlayer.reset();
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						} else if(Defines.renderarTransportStatus == Defines.PLAYING){
							mCtrlPoint.actionStop();
							if(mMusicPlayer != null){
								try {

								mMusicPlayer.setNotifyOff();

								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						}
						SharedPreferences.Editor editor = wsPrefers.edit();
						editor.putString("LastServerUuid", Defines.getMacAddr());
						editor.commit();
						Defines.setSelectServerUuid(Defines.getMacAddr());
						Defines.setLastSystemType(Defines.SYSTEM_TYPE_NONE);
						editor = wsPrefers.edit();
						editor.putInt("SystemMode", Defines.SYSTEM_TYPE_NONE);
						editor.commit();
						clearSongInfo();
						Defines.setBrowseDispTop(true);
					}
				}

				// Reached on every path, so the browse tab always opens once any needed fallback
				// is done.
				mTabHost.setCurrentTabByTag(TAB_TYPE_BROWSE);

			} else if (view.getTag().equals(TAB_TYPE_PLAYING)) {

				MyLog.i(DEBUG, TAG, "now Tab"+ mTabHost.getCurrentTabTag());

				// Without a shared play list an error is shown and the current tab is selected
				// again, so the view does not change.
				if(Defines.dmsContentList == null){
					MyLog.d(DEBUG, TAG, "<<onClick>> TAB_TYPE_PLAYING no data.");
					Funcs.showErrorDialog(WirelessSpeakerTopActivity.this,
							getString(R.string.ms_7_5_error), null, null);

					mTabHost.setCurrentTabByTag(mTabHost.getCurrentTabTag());
				} else {
					mTabHost.setCurrentTabByTag(TAB_TYPE_PLAYING);
				}

			} else if (view.getTag().equals(TAB_TYPE_SPEAKER)) {

				MyLog.i(DEBUG, TAG, "now Tab"+ mTabHost.getCurrentTabTag());

				mTabHost.setCurrentTabByTag(TAB_TYPE_SPEAKER);

			} else if (view.getTag().equals(TAB_TYPE_SETTINGS)) {

				MyLog.i(DEBUG, TAG, "now Tab"+ mTabHost.getCurrentTabTag());

				mTabHost.setCurrentTabByTag(TAB_TYPE_SETTINGS);

			} else if (view.getTag().equals(TAB_TYPE_FELICA)) {

				MyLog.i(DEBUG, TAG, "now Tab"+ mTabHost.getCurrentTabTag());

				mTabHost.setCurrentTabByTag(TAB_TYPE_FELICA);
			}
		}

		/**
		 * The tab id is compared with the inner view's tag, so every indicator gets the right icon
		 * in one updateTabIcon pass.
		 */
		public void updateIcon(String tabId) {
			if(tabId.equals(mmTab.getTag())){
				mmIcon.setImageResource(mmPressIcon);
			} else {
				mmIcon.setImageResource(mmNormalIcon);
			}
		}
	}

     // MusicService バインド用接続オブジェクト
     private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
				IBinder service) {

			// The AIDL stub turns the binder into the IMusicService proxy that all player calls
			// use.
			mMusicPlayer = IMusicService.Stub.asInterface(service);
			MyLog.d(DEBUG, TAG, "<<onServiceConnected>> success");

			// 接続後に表示するタブを判定
			jugeTab();
		}

		public void onServiceDisconnected(ComponentName className) {
			// Only the proxy is cleared; mIsMusicBound stays true, so the unbind in onDestroy
			// still runs.
			mMusicPlayer = null;
		}
	 };

      // BluetoothManagerService バインド用接続オブジェクト
     private ServiceConnection mBluetoothConnection = new ServiceConnection() {


 		public void onServiceConnected(ComponentName className,
				IBinder service) {

 			// The binder is cast to the service's local binder, so this works only when the
 			// service runs in this process.
 			mBluetoothManagerService = ((BluetoothManagerService.BluetoothManagerServiceLocalBinder)service).getService();

			mBluetoothManagerService.setListener(mBluetoothManagerListener);
			mBluetoothManagerService.startReload();

			// Reconnection is attempted only when Bluetooth is on and a device was saved, with
			// mLastBluetoothConnecting set first so the state callbacks that follow show no
			// dialog.
			if (mBluetoothManagerService.isEnabledBluetooth()) {
				String lastMac = wsPrefers.getString("LastBluetooth", "");
				if (lastMac.length() != 0) {
					mLastBluetoothConnecting = true;
					mBluetoothManagerService.connectA2dp(lastMac);
				}
			}

		}

		public void onServiceDisconnected(ComponentName className) {
			mBluetoothManagerService = null;
		}
	 };

	 private BluetoothManagerService.BluetoothManagerListener mBluetoothManagerListener = new BluetoothManagerService.BluetoothManagerListener(){

		@Override
		public void onEnableStateChanged(boolean result) {
			MyLog.d(DEBUG, TAG, "### " + Thread.currentThread().getStackTrace()[2].getMethodName() + " result = " + result);
		}

		@Override
		public void onBondStateChanged(boolean result, BluetoothDevice device) {
			MyLog.d(DEBUG, TAG, "### " + Thread.currentThread().getStackTrace()[2].getMethodName() + " result = " + result + " device = " + device.getAddress());
		}

		@Override
		public void onFinishConnectA2dp(boolean result) {

			MyLog.d(DEBUG, TAG, "### " + Thread.currentThread().getStackTrace()[2].getMethodName() + " result = " + result);

			// Clearing the flag on either outcome lets onGetStateA2dp show its disconnect dialog
			// again.
			mLastBluetoothConnecting = false;
		}

		@Override
		public void onGetStateA2dp(BluetoothInfoData[] datas, String connectDevice, String DisconnectDevice) {

			int systemMode = Defines.getLastSystemType();
			// The disconnect dialog appears only for SYSTEM_TYPE_NONE or SYSTEM_TYPE_DMP and never
			// during the reconnect started at bind time; it is posted through mHandler, built on
			// the main thread, so it shows there whatever thread reports the state.
			if((systemMode == Defines.SYSTEM_TYPE_NONE || systemMode == Defines.SYSTEM_TYPE_DMP) && !mLastBluetoothConnecting) {

				if(DisconnectDevice != null) {

					mHandler.post(new Runnable(){
						public void run(){
							Funcs.showErrorDialog(WirelessSpeakerTopActivity.this,
								getString(R.string.ms_7_7_error), null, null);
						}
					});
				}

				MyLog.d(DEBUG, TAG, "### " + Thread.currentThread().getStackTrace()[2].getMethodName());
			}
		}
	 };

	/**
	 * Static, so it reaches the activity only through the static mMusicPlayer and mTabHost. Of the
	 * four registered actions only ACTION_MEDIA_SHARED leads to any work, and only in
	 * SYSTEM_TYPE_NONE, where the local list is read from the external audio content URI.
	 */
	public static class SdBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// SDカードがUSB共有されたら
			if(Defines.getLastSystemType() == Defines.SYSTEM_TYPE_NONE){
				if (intent.getAction().equals(Intent.ACTION_MEDIA_SHARED)) {
					if(mMusicPlayer != null){
						try {
							mMusicPlayer.stop();
							mMusicPlayer.reset();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					// Clearing the shared list and the selected server uuid means neither the
					// playing tab nor the browse tab can use content from the shared storage.
					Defines.dmsContentList = null;
					Defines.setSelectServerUuid(null);
					mTabHost.setCurrentTabByTag(TAB_TYPE_SERVER);
				}
			}
		}

	}

	SdBroadcastReceiver	mSdReceiver;

	WiFiBroadcastReceiver 			mWifiReceiver;

	public class WiFiBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Broadcasts that arrive while the activity is finishing are ignored, since onDestroy
			// is about to release the control point.
			if ( isFinishing() ) return;

			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					// A source or speaker chosen since onResume has changed the mode.
					mSystemMode = wsPrefers.getInt("SystemMode", Defines.SYSTEM_TYPE_NONE);

			        ConnectivityManager conMgr =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			        NetworkInfo info = conMgr.getActiveNetworkInfo();
			        // Connected means an active network exists and reports connected; a failover
			        // connection counts as disconnected.
			        boolean jadgeAnswer=	info != null && info.isConnected();
			        if (jadgeAnswer && info.isFailover()) {
			        	jadgeAnswer = false;
			        }
			        Intent responseIntent = new Intent();

			        if(jadgeAnswer) {
			        	WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			        	WifiInfo  wifiInfo = wifiManager.getConnectionInfo();

			        	MyLog.i(DEBUG, TAG, "<<WiFiBroadcastReceiver>> connect");
			        	Defines.setWifiState(true);

			        	int ipAddress = wifiInfo.getIpAddress();

			        	// A new address, including the first one after mIpAddress was 0, rebuilds
			        	// the control point. In SYSTEM_TYPE_DMC the renderer is stopped first, and
			        	// there is a one-second pause between that stop and release. In
			        	// SYSTEM_TYPE_DMP the local player is reset, and the saved content is
			        	// cleared before init runs on the new network.
			        	if(mIpAddress != ipAddress) {

	    					if(mCtrlPoint != null){
	    						if(mSystemMode == Defines.SYSTEM_TYPE_DMC){
	    							mCtrlPoint.actionStop();
	    							if(mMusicPlayer != null){
	    								try {

	    								mMusicPlayer.setNotifyOff();

	    								} catch (RemoteException e) {
	    									e.printStackTrace();
	    								}
	    							}
	    						}

	    						try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
								}
	    						mCtrlPoint.release();
	    						Defines.setSubscribeState(false);
	    					}

	    					if(mSystemMode == Defines.SYSTEM_TYPE_DMP){
								try {
									if(mMusicPlayer != null){
										mMusicPlayer.reset();
									}
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}

	    					clearSongInfo();
	    					Defines.setBrowseDispTop(true);
				        	mCtrlPoint = ControlPoint.getInstance();
				        	TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
							// The files directory path is passed to init; mkdir only creates it
							// when it is missing, and its result is not checked.
							File path = getFilesDir();
							path.mkdir();
			        		mCtrlPoint.init(wifiManager, telManager, path.getPath());


			        		// IPの変更を通知する
				        	responseIntent.setAction(IP_CHANGE);
				        	WirelessSpeakerTopActivity.this.sendBroadcast(responseIntent);
				        	MyLog.e(DEBUG, TAG, "<<WiFiBroadcastReceiver>> IP CHANGE!");


				        	// 初回のIP取得時はダイアログを出さない
							if(mIpAddress != 0) {
								Funcs.showErrorDialog(WirelessSpeakerTopActivity.this,
										getString(R.string.ms_7_6_error), mTabHost, TAB_TYPE_SERVER);

								isServerDisp = true;
								MyLog.d(DEBUG, TAG, "<<handle>> change to SERVER");
							}
			        	}
			        	mIpAddress = ipAddress;

			        } else {
			        	MyLog.e(DEBUG, TAG, "<<WiFiBroadcastReceiver>> 切断");
			        	Defines.setWifiState(false);

			        	// Only a network mode that already had an address is torn down; with
			        	// SYSTEM_TYPE_NONE or before any address is seen, only the Wi-Fi state is
			        	// updated.
			        	if( mSystemMode != Defines.SYSTEM_TYPE_NONE && mIpAddress != 0){
			        		MyLog.i(DEBUG, TAG, "<<WiFiBroadcastReceiver>> disconnect");
			        		WirelessSpeakerTopActivity.this.setDisconnectState();
			        	}
			        }

					// responseIntent is reused, so after an IP change setAction replaces IP_CHANGE
					// before this second broadcast.
					responseIntent.setAction(WIFI_STATE_CHANGE);
					WirelessSpeakerTopActivity.this.sendBroadcast(responseIntent);
					MyLog.e(DEBUG, TAG, "<<WiFiBroadcastReceiver>> WiFi_STATE_CHANGE sent to Server!");


			}
		}
	}

	/**
	 * Created on the main thread while the activity is constructed, so control point messages are
	 * handled there; the server check runs only outside SYSTEM_TYPE_NONE and only while no
	 * server-lost dialog is up.
	 */
	private final Handler mUpdateUuidHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			int systemMode = wsPrefers.getInt("SystemMode", Defines.SYSTEM_TYPE_NONE);
  			switch(msg.what) {

  				// DMSの存在確認
  				case ControlPoint.MESSAGE_NOT_FOUND_MEDIA_SERVER:
  					if ( systemMode != Defines.SYSTEM_TYPE_NONE && !isServerDisp ) {

  						long actionRes = mCtrlPoint.actionGetSystemUpdateID();
  						MyLog.d(DEBUG, TAG, "<<handle>> systemUpdateId:" + actionRes);

  						// A negative system update id is taken to mean the server no longer
  						// answers; zero or more means it still responds and nothing changes.
  						if(actionRes < 0){

  							setDisconnectState();
  							clearSongInfo();
  							Defines.setBrowseDispTop(true);
  						}
  					}
  					break;

  				// DMRの存在確認
  				case ControlPoint.MESSAGE_NOT_FOUND_MEDIA_RENDERER:
  					// In SYSTEM_TYPE_DMC a renderer whose transport info can no longer be read
  					// gets one error dialog; isRenderDisp then blocks repeats until
  					// mUpdateRendererHandler finds the renderer again.
  					if( systemMode == Defines.SYSTEM_TYPE_DMC && !isRenderDisp ){

  						TransportInfoData res = mCtrlPoint.actionGetTransportInfo();
  						if(res != null) {
  							MyLog.d(DEBUG, TAG, "<<handle>> state:" + res.getState() + " status:" + res.getStatus());
  						} else {
  							Funcs.showErrorDialog(WirelessSpeakerTopActivity.this,
  									getString(R.string.ms_7_7_error), null, null);

  							isRenderDisp = true;
  						}
  					}
              		break;

  				default:
  					break;
  			}
		}
	};


	private final Handler mUpdateServerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			int systemMode = wsPrefers.getInt("SystemMode", Defines.SYSTEM_TYPE_NONE);
			switch(msg.what) {

				case ControlPoint.MESSAGE_UPDATE_DEVICE:
					// UPnPデバイス復帰
					String lastServerUuid = wsPrefers.getString("LastServerUuid", null);

 					if (systemMode != Defines.SYSTEM_TYPE_NONE && lastServerUuid != null){
 						// The device's own MAC stands for local content (see the fallback in
 						// onClick), so only a real saved server is checked; finding it again
 						// clears isServerDisp so a later loss can show the dialog again.
 						if( !lastServerUuid.equals(Defines.getMacAddr())){
 							isServerExist = Funcs.confirmDeviceExist(mCtrlPoint, Defines.SEARCH_TYPE_SERVER, lastServerUuid);
 							if (isServerExist)	isServerDisp = false;
 						}
 					}
 					break;

				default:
					break;

			}
		}
	};

	/**
	 * Plain main-thread handler used only to post the Bluetooth disconnect dialog onto the UI
	 * thread.
	 */
	private Handler mHandler = new Handler();

	private final Handler mUpdateRendererHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int systemMode = wsPrefers.getInt("SystemMode", Defines.SYSTEM_TYPE_NONE);

			switch(msg.what) {
				case ControlPoint.MESSAGE_UPDATE_DEVICE:

					String lastRendererUuid = wsPrefers.getString("LastRendererUuid", null);

 					// In SYSTEM_TYPE_DMC a saved renderer that shows up again clears isRenderDisp
 					// and is set once more as the control point's renderer.
 					if(systemMode == Defines.SYSTEM_TYPE_DMC && lastRendererUuid != null){

 						isRenderExist = Funcs.confirmDeviceExist(mCtrlPoint, Defines.SEARCH_TYPE_RENDERER, lastRendererUuid);
 						if ( isRenderExist ) {
							isRenderDisp = false;
							mCtrlPoint.setMediaRenderer(lastRendererUuid);
						}
 					}
   				    break;

				default:
					break;
			}
		}
	};
}
