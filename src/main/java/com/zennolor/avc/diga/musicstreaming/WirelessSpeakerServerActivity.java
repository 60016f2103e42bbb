/*
 * Lists the media servers found on the network as a selectable list whose first row is always the
 * phone itself, and applies the user's choice as the current music source. onResume points the
 * shared ControlPoint's server handler at this activity, starts the server search and registers
 * for IP and Wi-Fi broadcasts, and onPause undoes all three. Device updates and broadcasts both
 * lead to renewDeviceList, which rebuilds mCpItems from the control point's server list. A click
 * runs clickItemSetServerInfo, which stops playback if the server changes, stores the choice in
 * Defines and preferences, and switches to the browse tab. The bound music service is used only to
 * stop local playback and close its cursor.
 */
package com.zennolor.avc.diga.musicstreaming;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennolor.avc.diga.chmusicstreaming.R;
import com.zennolor.avc.diga.musicstreaming.controlpoint.ControlPoint;
import com.zennolor.avc.diga.musicstreaming.controlpoint.Device;
import com.zennolor.avc.diga.musicstreaming.controlpoint.DeviceList;
import com.zennolor.avc.diga.musicstreaming.player.IMusicService;
import com.zennolor.avc.diga.musicstreaming.player.MusicService;
import com.zennolor.avc.diga.musicstreaming.util.MyLog;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class WirelessSpeakerServerActivity extends WirelessSpeakerPreferActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = WirelessSpeakerServerActivity.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Snapshot taken by the last renewDeviceList; clickItemSetServerInfo reads entry position-1
     * from it, because row 0 of the list is the phone.
     */
    private DeviceList mRootDevList;
    /**
     * Backing list of mAdapt. Index 0 always holds the phone's own entry (model name, MAC address,
     * no icon), and server entries follow in device-list order.
     */
    private ArrayList<DeviceData> mCpItems;
    private ArrayAdapter<DeviceData> mAdapt = null;
    /**
     * True when the last renewDeviceList found the saved server UUID among the servers; when
     * false, the adapter puts the check mark on the phone row.
     */
    private Boolean mDmsExist = false;

	private ProgressDialog mProgressDialog = null;
	private ListView mDeviceList = null;
	private ControlPoint mCtrlPoint = null;
	private IMusicService mMusicPlayer = null;
	/**
	 * Set as soon as bindService is called, so doUnbindMusicService unbinds only after a bind was
	 * requested.
	 */
	private boolean mIsMusicBound = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);    

	    // Viewの生成.
	    if (Funcs.isTablet(this)) {
	    	// Tablets get the landscape layout and phones the portrait one; the orientation is
	    	// fixed rather than following the sensor.
	    	setContentView(R.layout.tablet_server_list);
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    }
	    else {
	    	setContentView(R.layout.server_list);
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
	    mDeviceList = (ListView)findViewById(R.id.listViewServerList);
	    mDeviceList.setOnItemClickListener(this);

	    // リスト表示
	    mCpItems = new ArrayList<DeviceData>();
	    // This builds the nested adapter declared at the end of this class, not the top-level
	    // class of the same name, which works on BrowseData.
	    mAdapt = new WirelessSpeakerServerAdapter(getApplicationContext(), mCpItems);
	    mDeviceList.setAdapter(mAdapt);
	    
	    // Binding starts here, but mMusicPlayer stays null until mConnection is called back, so
	    // every use of it checks for null.
	    doBindMusicService();
	}

	/**
	 * Stops the search, detaches the handler and unregisters the receiver that onResume registers,
	 * so no renew messages arrive while paused.
	 * mCtrlPoint is non-null here because onResume always runs before onPause.
	 */
	protected void onPause() {
	    super.onPause();
	    mCtrlPoint.stopMSearchMediaServer();
	    mCtrlPoint.setHandlerServer(null);
	    unregisterReceiver(mBreceiverIpChange);
	    	    
	}
	
    @Override
    protected void onResume() {
        super.onResume();

        // The singleton is fetched on the first resume, so onPause can rely on it.
        if (mCtrlPoint == null)
            mCtrlPoint = ControlPoint.getInstance();

        // The handler is attached before the search starts, so update messages raised by the
        // search reach renewDeviceList.
        mCtrlPoint.setHandlerServer(mUpdateHandler);
        mCtrlPoint.startMSearchMediaServer();
		// Fills the list at once from servers already known, without waiting for the first update
		// message.
		renewDeviceList();
        
        // IP変更Broadcast登録
        IntentFilter filter = new IntentFilter();
        filter.addAction(WirelessSpeakerTopActivity.IP_CHANGE);
        filter.addAction(WirelessSpeakerTopActivity.WIFI_STATE_CHANGE);
        registerReceiver(mBreceiverIpChange, filter);
 
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindMusicService();
        // Detaching the adapter and listener lets the list drop its references to this activity;
        // mAdapt set to null also makes later renewDeviceList calls return early.
        mDeviceList.setAdapter(null);
        mDeviceList.setOnItemClickListener(null);
        mAdapt = null;

    }
    
	/**
	 * Fetches the singleton again and re-attaches the handler after an IP change; it does not
	 * restart the search.
	 */
	private void wakeupControlPoint() {
		mCtrlPoint = ControlPoint.getInstance();
		mCtrlPoint.setHandlerServer(mUpdateHandler);
	}
    
    /****************************************************************************************************
     * ControlPointからの受信を処理する
     ****************************************************************************************************/
	private final Handler mUpdateHandler = new Handler() {
        // Only MESSAGE_UPDATE_DEVICE rebuilds the list; any other message is ignored. The handler
        // is created with the activity on the main thread, so the rebuild runs on the UI thread.
        public void handleMessage(Message msg) {
            switch(msg.what){
            case ControlPoint.MESSAGE_UPDATE_DEVICE:
                renewDeviceList();
                break;
            default:
                break;
            }
        }
    };
    
	private BroadcastReceiver mBreceiverIpChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String      action = intent.getAction();

            // An IP change refreshes the control point before rebuilding, while a Wi-Fi change
            // only rebuilds; with Wi-Fi off that leaves just the phone row.
            if (action.equals(WirelessSpeakerTopActivity.IP_CHANGE)) {
                MyLog.e(DEBUG, TAG, "<<IP CHANGE>> receive");
				wakeupControlPoint();
				renewDeviceList();
            }
            else if (action.equals(WirelessSpeakerTopActivity.WIFI_STATE_CHANGE)) {
                MyLog.e(DEBUG, TAG, "<<WIFI OFF>> receive");
                renewDeviceList();
            }
        }
    };
    
    /**
     * Returns early before onCreate has built the list or after onDestroy has cleared mAdapt.
     */
    private void renewDeviceList() {
    	if (mCpItems == null) return;
		if (mAdapt == null) return;

		mCpItems.clear();
		mAdapt.clear();
		mDmsExist = false;
		// Added straight to the backing list, so the phone row stays at position 0 even when Wi-Fi
		// is off or no list can be fetched.
		mCpItems.add(new DeviceData(Build.MODEL, Defines.getMacAddr(), null));

		if (Defines.getWifiState() == false) {
			MyLog.i(DEBUG, TAG, "<<renewDeviceList>> WIFI state false!");
			// Items were changed on the backing list and not through the adapter, so the adapter
			// must be told explicitly.
			mAdapt.notifyDataSetChanged();
			mDeviceList.invalidateViews();
		} else {
			MyLog.i(DEBUG, TAG, "<<renewDeviceList>> WIFI state true!");
			final String lastServerUuid = Defines.getSelectServerUuid();
			mRootDevList = mCtrlPoint.getDeviceList(Defines.SEARCH_TYPE_SERVER);
			// With no list, only the phone row is shown, and mRootDevList stays null.
			if(mRootDevList == null){
				MyLog.e(DEBUG, TAG, "<<renewDeviceList>> getRootDeviceList is err");
			}else{
				int dmsSize = mRootDevList.size();
				MyLog.d(DEBUG, TAG, "<<DeviceListRenew>> deviceNum:"+dmsSize);
				String devName = null;
				String iconUrl = null;
				String iconPathTemp = null;
				String iconPathSelect = null;
				int size = 0;
				int maxSelect = 0;
				int maxTemp = 0;
				DeviceData	dv;

				for(int i = 0; i < dmsSize; i++){
					final Device dev = mRootDevList.getDevice(i);
					if(dev != null){
						devName = dev.getFriendlyName();
						iconPathTemp = null;
						iconPathSelect = null;
						maxSelect = 0;
						maxTemp = 0;
						// Example: icons of PNG 48x48 (2304), PNG 120x120 (14400) and JPEG 200x200
						// (40000) give the 120x120 PNG, because any PNG is chosen before a larger
						// JPEG. Icons whose type holds neither word, or that have no URL, are
						// skipped.
						for(int j = 0; j < dev.getIconListSize(); j++){
							size = dev.getIcon(j).getHeight() * dev.getIcon(j).getWidth();
							// PNGのアイコンを優先し、無ければJPEGの最大サイズを使う
							if(dev.getIcon(j).getUrl() != null && dev.getIcon(j).getMimeType().indexOf("png") != -1)	{
	                            if(maxSelect < size){
	                                maxSelect = size;
	                                iconPathSelect = dev.getIcon(j).getUrl();
	                            }
							} else
							if(dev.getIcon(j).getUrl() != null && dev.getIcon(j).getMimeType().indexOf("jpeg") != -1) {
								if(maxTemp < size){
									maxTemp = size;
									iconPathTemp = dev.getIcon(j).getUrl();
								}
							}
						}
						// Marks that the saved server is still on the network; the adapter reads
						// this flag to place the check mark.
						if (dev.getUDN().equals(lastServerUuid)) {
							mDmsExist = true;
						}
						if(iconPathSelect != null){
							iconUrl = iconPathSelect;
							dv = new DeviceData(devName, dev.getUDN(), iconUrl);
						} else {
							iconUrl = iconPathTemp;
							dv = new DeviceData(devName, dev.getUDN(), iconUrl);
						}
						mCpItems.add(dv);
					}else {
						MyLog.d(DEBUG, TAG, "<<renewDeviceList>> getDevice dev is null");
					}
				}
			}
			mAdapt.notifyDataSetChanged();
			mDeviceList.invalidateViews();

			// When the saved server has gone while a server mode is stored, the browse screen is
			// set to reopen at its top level.
			if ((mDmsExist == false) && (Defines.getLastSystemType() != Defines.SYSTEM_TYPE_NONE)) {
				Defines.setBrowseDispTop(true);
			}
		}
    }

    /**
     * Only the release of BACK is intercepted and consumed, to ask before quitting; the press and
     * all other keys go to the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // イベントがBACK-KEYの場合
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            MyLog.d(DEBUG, TAG, "devicelist:setOnItemClick");
            displayFinishDialog();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Position 0 selects the phone as the server; any other position selects the server at
     * mRootDevList index position-1. Steps run in order: stop the old server's UUID search, stop
     * playback if the server changes, drop a remote renderer, store the new server, then switch
     * tab.
     */
    private void clickItemSetServerInfo(int position) {
		int    systemMode = Defines.getLastSystemType();
		final String lastServerUuid = Defines.getSelectServerUuid();
		MyLog.d(DEBUG, TAG, "<<clickItemSetServerInfo>>");

		MyLog.d(DEBUG, TAG, mCpItems.get(position).getName()+"選択された!!");
		if ((systemMode == Defines.SYSTEM_TYPE_DMP) || (systemMode == Defines.SYSTEM_TYPE_DMC)) {
			// DMS select depose
			if ((position == 0) || ((lastServerUuid != null) && (!lastServerUuid.equals(mCpItems.get(position).getUuid()))))	{
				mCtrlPoint.stopMSearchMediaServerUUID();
			}
			if (position == 0) {
				mCtrlPoint.clearMediaServerUUID();
			}
		}
		// Switching to a different server stops playback and clears the saved song. In mode 1 the
		// renderer is stopped only when renderarTransportStatus is PLAYING.
		if ((lastServerUuid != null) && (!lastServerUuid.equals(mCpItems.get(position).getUuid()))) {
			if(systemMode != Defines.SYSTEM_TYPE_DMC) {
				try { // 再生中	
					if (mMusicPlayer != null && mMusicPlayer.isPlaying()) {
						mMusicPlayer.stop();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				if ((Defines.renderarTransportStatus == Defines.PLAYING)) {
					mCtrlPoint.actionStop();
					if (mMusicPlayer != null) {
						try {
							mMusicPlayer.setNotifyOff();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}
			clearSongInfo();
		}
		// In DMC mode, choosing the phone also drops a remote renderer; a renderer whose UUID is
		// the phone's MAC address is kept.
		if ((systemMode == Defines.SYSTEM_TYPE_DMC) && (position == 0)) {
			final String lastRendererUuid = getPreferencesLastRenderUuid();
			// mode rendere select -> server select
			if ((lastRendererUuid != null)  && (!lastRendererUuid.equals(Defines.getMacAddr())))	{
				mCtrlPoint.stopMSearchMediaRendererUUID();
				mCtrlPoint.clearMediaRendererUUID();
			}			
		}

		// サーバーを設定
		if (position == 0) {
			// Server : phone
            Defines.setLastSystemType(Defines.SYSTEM_TYPE_NONE);
			// Choosing the phone stores mode NONE and the MAC address as both server and renderer
			// UUID. A running local DMS has its content deleted; otherwise it is initialised and
			// started only if initDMS returns zero or more.
			setPreferencesSystemMode(Defines.getLastSystemType());
			Defines.setSelectServerUuid(Defines.getMacAddr());
			setPreferencesLastServerUuid(Defines.getSelectServerUuid());
			setPreferencesLastRendererUuid(Defines.getMacAddr());
			if(mCtrlPoint.isStartServerDMS()) {
				mCtrlPoint.deleteContentDMS();
			}else {
				int ret = mCtrlPoint.initDMS(null, null, null);
				if(ret >= 0){
					mCtrlPoint.startServerDMS("Music Streaming Server",null,null,null,null);
				}
			}
		} else {
			// set server
			if(mCtrlPoint.isStartServerDMS()) {
				// A remote server replaces the local DMS, so a running one is ended first.
				mCtrlPoint.endDMS();
			}
			Defines.setNewPlayingId(null);
			// Only mode NONE is changed, to DMP; a DMP or DMC mode is kept, so a DMC user keeps
			// their renderer.
			if (systemMode == Defines.SYSTEM_TYPE_NONE) {
				Defines.setLastSystemType(Defines.SYSTEM_TYPE_DMP);
				setPreferencesSystemMode(Defines.getLastSystemType());
                setPreferencesLastRendererUuid(Defines.getMacAddr());
			} else {
				MyLog.d(DEBUG, TAG, "<<clickItemSetServerInfo>> systermMode no change.");
			}

			// If the server cannot be set, an error dialog is shown and the method returns before
			// the UUID search, the saved UUID and the tab switch.
			if (mCtrlPoint.setMediaServer(mRootDevList.getDevice(position-1).getUDN()) == false) {
				MyLog.d(DEBUG, TAG, "<<click server>> setDMR err.");
				Funcs.showErrorDialog(this, getString(R.string.ms_7_6_error), null, null);
				return; //error
			}
			mCtrlPoint.startMSearchMediaServerUUID();
			MyLog.d(DEBUG, TAG, "<<clickItemSetServerInfo>> DMS changed.uuid:"+mRootDevList.getDevice(position-1).getUDN());
			// The saved server UUID is written only when it differs from the one already stored.
			if((lastServerUuid != null) && (lastServerUuid.equals(mCpItems.get(position).getUuid()))) {
				MyLog.d(DEBUG, TAG, "<<clickItemSetServerInfo>> DMS not change.");
			} else {
				Defines.setSelectServerUuid(mRootDevList.getDevice(position-1).getUDN());
				setPreferencesLastServerUuid(Defines.getSelectServerUuid());
			}
		}   
		// Reached on every path except the error return: the browse screen opens at its top level
		// on the browse tab.
		Defines.setBrowseDispTop(true);
		WirelessSpeakerTopActivity.mTabHost.setCurrentTabByTag(WirelessSpeakerTopActivity.TAB_TYPE_BROWSE);
    }
 
    /**
     * Resets the shared playback state (content list null, position -1, no playing id), closes the
     * service's cursor if bound, and clears the saved last-content preferences, with the type
     * reset to SELF_FOLDER_ALBUM.
     */
    private void clearSongInfo(){
		Defines.dmsContentList = null;
		Defines.setNewPlayingPos(-1);
		Defines.setNewPlayingId(null);
		if (mMusicPlayer != null) {
			try {
				mMusicPlayer.cursorClose();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		setPreferencesLastContentId(null);
		setPreferencesLastContentParentId(null);
		setPreferencesLastContentDate(null);
		setPreferencesLastContentType(Defines.SELF_FOLDER_ALBUM);
		setPreferencesLastContentKey(null);
   }

    /**
     * The list position maps straight to clickItemSetServerInfo, where 0 is the phone.
     */
    public void onItemClick(AdapterView<?> parent, View itemClicked, int position,long id) {

        clickItemSetServerInfo(position);

    }
    
    /** 
     * MusicServiceとバインド
     */
	private void doBindMusicService() {
		// The application context is used so that the binding can outlive this activity's own
		// context until onDestroy unbinds it.
		getApplicationContext().bindService(new Intent(this, MusicService.class), mConnection, Context.BIND_AUTO_CREATE);
		mIsMusicBound = true;
	}

	/**
	 * MusicServiceとバインド解除
	 */
	private void doUnbindMusicService() {
		if (mIsMusicBound == true) {
			// bindに使っているcontextを使い切る
			getApplicationContext().unbindService(mConnection);
			mIsMusicBound = false;
		}
	}
	
	/** 
     * connection Musicサービス
     */	
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Turns the binder into the service's interface; until this runs, and after a
			// disconnect, mMusicPlayer is null.
			mMusicPlayer = IMusicService.Stub.asInterface(service);
			if (mMusicPlayer == null) {
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			mMusicPlayer = null;
		}
	};
	
    /**
     * Shows the OK/cancel quit dialog. OK sends a stop to the saved renderer only in DMC mode and
     * only if it can be selected, then marks the app as finishing and closes the activity; cancel
     * does nothing.
     */
    private void displayFinishDialog() {

		CustomDialog.DialogButtonListener dialogCallback = new CustomDialog.DialogButtonListener() {
			public void onSelected1() {
                // A local variable that hides the field; it takes the singleton again, so it does
                // not depend on the field's state when the button is pressed.
                ControlPoint mCtrlPoint = ControlPoint.getInstance();
		    	if ((Defines.getLastSystemType() == Defines.SYSTEM_TYPE_DMC) && 	
	    			mCtrlPoint.setMediaRenderer(getPreferencesLastRenderUuid())) {
							mCtrlPoint.actionStop();
		    	}

				Funcs.setIsFinishing(true);
                // Activityを終了する
				finish();
			}

			public void onSelected2() {
				//Cancel
			}
		};

		CustomDialog dialog = new CustomDialog(this,getString(R.string.ms_7_9_error),2,getString(R.string.ms_7_1_ok),getString(R.string.ms_7_2_cancel),dialogCallback);
		dialog.show();
    }
    
    
    @Override
    public void onConfigurationChanged(Configuration config) {
    	super.onConfigurationChanged(config);
    }
    
	/**
	 * サーバー選択リスト用のアダプター
	 * 
	 */
	private class WirelessSpeakerServerAdapter extends ArrayAdapter<DeviceData> {

		/**
		 * Built once from the context given to the constructor and reused for every new row.
		 */
		private LayoutInflater mLayoutInflater = null;

		/**
		 * コンストラクタ
		 * 
		 * @param context
		 * @param items
		 */
		public WirelessSpeakerServerAdapter(Context context,
				ArrayList<DeviceData> items) {
			super(context, R.layout.dms_dmr_row, items);
			mLayoutInflater = LayoutInflater.from(context);
		}

		/*
		 * (非 Javadoc)
		 * 
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated only when there is no view to recycle; the holder kept in the tag
			// saves repeated findViewById calls.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.dms_dmr_row,
						null);
				holder = new ViewHolder();
				holder.serverImage = (ImageView) convertView.findViewById(R.id.ImageViewServerImg);
				holder.serverName = (TextView) convertView.findViewById(R.id.TextViewServerName);
				holder.LastServer = (ImageView) convertView.findViewById(R.id.ImageViewCheck);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			DeviceData data = getItem(position);
			// The image tag holds a URL only while a row shows the placeholder and waits for a
			// download; every other case resets it to an empty string.
			if (position == 0) {
				holder.serverImage.setTag("");
				holder.serverImage.setImageResource(R.drawable.r_device_phone);
			} else if (data.getUrl() != null) {
				// On a cache miss the generic icon is shown and a download starts; if the executor
				// rejects the task, the row just keeps the generic icon.
				if (ImageCache.getImage(data.getUrl()) == null) {
					holder.serverImage.setImageResource(R.drawable.r_device_etc);
					holder.serverImage.setTag(data.getUrl());
					DownloadTask task = new DownloadTask(getResources(), holder.serverImage, R.drawable.r_device_etc);
					try{
						task.execute(data.getUrl());
					}catch(RejectedExecutionException e){
						MyLog.d(DEBUG, TAG, "DownloadTask RejectedExecutionException");
					}
				} else {
					holder.serverImage.setTag("");
					holder.serverImage.setImageBitmap(ImageCache.getImage(data.getUrl()));
				}
			} else {
				holder.serverImage.setTag("");
				holder.serverImage.setImageResource(R.drawable.r_device_etc);
			}
			holder.serverName.setText((data.getName()));
			
			// Row 0 is checked when the mode is NONE or the saved server is absent, and any row is
			// checked when its UUID equals the saved server UUID. Example: after the phone is
			// chosen, the saved UUID is the phone's MAC address, so row 0 matches on both counts.
			final String lastServerUuid = Defines.getSelectServerUuid();
			if (((Defines.getLastSystemType() == Defines.SYSTEM_TYPE_NONE) && (position == 0)) ||
					((position == 0) && (mDmsExist == false)) ||
					((lastServerUuid != null) && (mCpItems.get(position).getUuid() != null) && (mCpItems.get(position).getUuid().equals(lastServerUuid)))) {
				holder.LastServer.setVisibility(View.VISIBLE);
			} else {
				holder.LastServer.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		/**
		 * ViewHolderを格納するクラス
		 * 
		 */
		public class ViewHolder {
			ImageView serverImage;
			TextView serverName;
			ImageView LastServer;
		}
	}
    
}
