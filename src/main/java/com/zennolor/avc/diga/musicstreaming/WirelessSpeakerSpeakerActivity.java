/*
 * Shows the places music can play (this device, paired Bluetooth devices and media renderers the
 * control point finds) and moves playback to the row the user taps. deviceListRenew builds the
 * rows from the system mode in Defines, the bonded Bluetooth set and the control point's renderer
 * list, and the inner adapter draws them, ticking the renderer stored in preferences. onItemClick
 * branches on row position and system mode: it plays locally, starts an A2DP connection through
 * BluetoothManagerService, or hands playback to a renderer on a worker thread whose result comes
 * back through playHandler. The music service stays bound from onCreate to onDestroy, the
 * Bluetooth service only from onResume to onPause, and the Bluetooth listener callbacks update
 * preferences and redraw the list.
 */
package com.zennolor.avc.diga.musicstreaming;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennolor.avc.diga.chmusicstreaming.R;
import com.zennolor.avc.diga.musicstreaming.bluetooth.BluetoothInfoData;
import com.zennolor.avc.diga.musicstreaming.bluetooth.BluetoothManagerService;
import com.zennolor.avc.diga.musicstreaming.controlpoint.ControlPoint;
import com.zennolor.avc.diga.musicstreaming.controlpoint.Device;
import com.zennolor.avc.diga.musicstreaming.controlpoint.DeviceList;
import com.zennolor.avc.diga.musicstreaming.controlpoint.DmcPositionInfoRes;
import com.zennolor.avc.diga.musicstreaming.player.IMusicService;
import com.zennolor.avc.diga.musicstreaming.player.MusicService;
import com.zennolor.avc.diga.musicstreaming.util.MyLog;

import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Wireless speaker選択画面
 */
public class WirelessSpeakerSpeakerActivity extends WirelessSpeakerPreferActivity implements AdapterView.OnItemClickListener {

	/**
	 * デバッグ用
	 */
	private static final boolean DEBUG = false;
	/**
	 * ログ出力するためのTAG
	 */
	private static final String TAG = WirelessSpeakerSpeakerActivity.class.getSimpleName();

	/**
	 * INVALID_VALUE
	 */
	private final static int INVALID_VALUE = -1;


	/**
	 * Mute
	 */
	private static final int VOLUME_MUTE = 0x00;

	/**
	 * システムモード変更通知のアクション
	 */
	public static final String SYSTEM_MODE_CHANGE = "com.zennolor.avc.diga.musicstreaming.systemModeChange";

	/**
	 * デバイスを保持するアダプター
	 */
	private ArrayAdapter<DeviceData> mAdapter=null;
	/**
	 * リストに表示するデバイス
	 */
	private ArrayList<DeviceData> mCpItems;

	/**
	 * ペアリング済みBluetoothデバイスの数
	 */
	private int mBluetoothCount = 0;
	/**
	 * 登録デバイスを表示するListView
	 */
	private ListView mDeviceList;
	/**
	 * レンダラーのデバイスリスト
	 */
	private DeviceList rootDevList;
	/**
	 * サービス接続クラス(プレイヤー)
	 */
	private IMusicService mMusicPlayer=null;
	/**
	 * サービス接続状態(プレイヤー)
	 */
	private boolean mIsMusicBound=false;
	/**
	 * BluetoothManagerServiceとバインドして取得するインスタンス
	 */
	private BluetoothManagerService mBluetoothManagerService;

	/**
	 * サービス接続状態(Bluetooth)
	 */
	private boolean mIsBluetoothBound=false;
	/**
	 * コントロールポイントインスタンス
	 */
	private ControlPoint mCtrlPoint;

	/**
	 * Bluetoothのアダプター
	 */
	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * コントロールポイントからレンダラー更新を受け取るためのHandler
	 */
	private final Handler mUpdateHandler = new Handler (){
        // Only MESSAGE_UPDATE_DEVICE rebuilds the list; other codes are ignored. The control point
        // receives this handler in wakeupControlPoint and loses it in onPause, so updates arrive
        // only while the activity is resumed. The handler is built with no Looper during
        // construction on the main thread, so the rebuild may touch views directly.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            	case ControlPoint.MESSAGE_UPDATE_DEVICE:
            		deviceListRenew();
            	break;

            	default:
            	break;
            }
        }
    };

	/**
	 * Handler
	 */
	private Handler mHandler = new Handler();

	/**
	 * 再生されていたSpeakerをBluetoothへ引継ぐときに使用
	 */
	private String mConnectSpeakerUuid=null;

	/**
	 * TextView for No wireless speakers
	 */
	private TextView mNoSpeakerText;

	/**
	 * デバイス表示更新用タイマ
	 */
	private Timer mWatcherDeviceRenew = null;

	/**
	 * When above zero, the next WatcherDeviceRenew tick rebuilds the list and resets it to zero.
	 */
	private int renewCount = 0;

	/**
	 * 再生続行用
	 */
	private int mDmrDuration = -1;
	/**
	 * Read from Defines.getMacAddr() in onCreate. It is the uuid of the local player row and the
	 * renderer uuid stored whenever output returns to this device.
	 */
	private String mMacAddress = null;

	/**
	 * Adapterクラスの一部
	 * @see android.widget.ListAdapter
	 */
	private class WirelessSpeakerSpeakerAdapter extends ArrayAdapter<DeviceData> {

		/**
		 * Creates inflater object
		 */
		private LayoutInflater mLayoutInflater = null;

		/**
		 * コンストラクタ
		 *
		 * @param context ApplicationContext
		 * @param datas DeviceDatのArrayList
		 */
		public WirelessSpeakerSpeakerAdapter(Context context, ArrayList<DeviceData> datas) {
			// The adapter is backed by the list it is given, so clearing or appending to mCpItems
			// changes the adapter's contents too.
			super(context, R.layout.dms_dmr_row, datas);
			this.mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row reuses the ViewHolder stored in its tag, so findViewById runs only
			// when a new row is inflated.
			ViewHolder holder;

			//create view holder
			if (convertView == null) {
				//view の生成
				convertView = mLayoutInflater.inflate(R.layout.dms_dmr_row, null);

				holder = new ViewHolder();
				holder.serverImage = ((ImageView) convertView.findViewById(R.id.ImageViewServerImg));
				holder.serverName = ((TextView) convertView.findViewById(R.id.TextViewServerName));
				holder.serverName.setTextColor(getResources().getColor(R.color.list_text_white));
				holder.LastSpeaker=(ImageView)convertView.findViewById(R.id.ImageViewCheck);

				convertView.setTag(holder);

			} else {
				//レンダラのviewホルダーを取得
				holder = (ViewHolder) convertView.getTag();
			}

			//-----------------------------------------------------------
			// レンダラ部分の描画
			final DeviceData data = getItem(position);
			// A row with no data or no uuid keeps whatever a recycled view last showed.
			if(data!= null && data.getUuid() != null) {
				// The local row is matched against the MAC address. Bluetooth rows are matched
				// through isBluetooth, which scans the bonded set once for each drawn row.
				if(data.getUuid().equals(Defines.getMacAddr())) {
					// The image tag holds a URL only on the download path. The local, Bluetooth
					// and cache-hit branches reset it to an empty string so a recycled view drops
					// an earlier row's URL.
					holder.serverImage.setTag("");
					holder.serverImage.setImageResource(R.drawable.r_device_phone);
				} else if(isBluetooth(data.getUuid())) {
					holder.serverImage.setTag("");
					holder.serverImage.setImageResource(R.drawable.r_output_device_bt);
				} else {
					if (data.getUrl() != null) {
						// On a cache miss the default icon shows while a DownloadTask fetches the
						// URL into this ImageView. On a hit the cached bitmap is used straight
						// away.
						if(ImageCache.getImage(data.getUrl()) == null) {
							holder.serverImage.setImageResource(R.drawable.r_output_device);
							holder.serverImage.setTag(data.getUrl());
							DownloadTask task = new DownloadTask(getResources(), holder.serverImage, R.drawable.r_output_device);
							task.execute(data.getUrl());

						} else {
							holder.serverImage.setTag("");
							holder.serverImage.setImageBitmap(ImageCache.getImage(data.getUrl()));
						}
					} else {
						holder.serverImage.setImageResource(R.drawable.r_output_device);
					}
				}
				holder.serverImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
				holder.serverName.setText(getItem(position).getName());

				// The check mark appears only on the row whose uuid equals the last renderer uuid
				// saved in preferences.
				String lastRender = getPreferencesLastRenderUuid();
				if ((lastRender!=null)&&(mAdapter.getItem(position).getUuid().equals(lastRender))){
				holder.LastSpeaker.setVisibility(View.VISIBLE);
				} else holder.LastSpeaker.setVisibility(View.GONE);

			}
			return convertView;
		}

		public class ViewHolder {
			ImageView	serverImage;
			TextView	serverName;
			ImageView LastSpeaker;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.renderar_list);

		 // 端末種別で画面の向きを固定
        if (Funcs.isTablet(this)) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }  else {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mMacAddress = Defines.getMacAddr();
		// Bluetoothアダプター取得
		mBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();

	//ListView初期化
		mDeviceList=(ListView)findViewById(R.id.renderer_list);

		// mCpItems is the adapter's backing list, and deviceListRenew fills it directly.
		mCpItems= new ArrayList<DeviceData>();
		mAdapter = new WirelessSpeakerSpeakerAdapter(getApplicationContext(), mCpItems);
		mDeviceList.setAdapter(mAdapter);
		mDeviceList.setOnItemClickListener(this);

	// バインドサービス(プレイヤー)
		doBindMusicService();

		// Hidden until deviceListRenew finds no rows.
		mNoSpeakerText = (TextView) findViewById(R.id.nospeaker_text);
		mNoSpeakerText.setVisibility(View.INVISIBLE);
     }

	@Override
	protected void onResume() {
		// The Bluetooth bind finishes later through mBluetoothConnection. On the first resume
		// mBluetoothManagerService is therefore still null here, and the connection callback
		// refreshes the list itself.
		super.onResume();

		doBindBluetoothService();
		// wakeupControlPoint has to run before the search and deviceListRenew because both use
		// mCtrlPoint.
		wakeupControlPoint();
		mCtrlPoint.startMSearchMediaRenderer();

		deviceListRenew();

		// In DMC mode with a Bluetooth device already connected, the rows are only redrawn;
		// invalidateDeviceList writes no preference in this mode.
		if((getPreferencesSystemMode() == Defines.SYSTEM_TYPE_DMC) && (mBluetoothManagerService != null)) {
			String mac = mBluetoothManagerService.getConnectedDevice();
			if(mac != null){
				invalidateDeviceList();
			}
		}
	}

    @Override
	protected void onPause() {
    	// Unbinding removes the Bluetooth listener, and clearing the renderer handler stops the
    	// list from being rebuilt while the activity is hidden.
    	super.onPause();

    	doUnbindBluetoothService();
    	mCtrlPoint.stopMSearchMediaRenderer();
		mCtrlPoint.setHandlerRenderer(null);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// mAdapter is set to null here, which is why playHandler checks it before refreshing.
		doUnbindMusicService();
		mDeviceList.setAdapter(null);
		mDeviceList.setOnItemClickListener(null);
		mAdapter = null;
	}

	/**
	 * コントロールポイントのインスタンスを取得
	 */
	public void wakeupControlPoint() {

		// The shared ControlPoint instance is looked up again on each resume and given this
		// activity's update handler.
		mCtrlPoint = ControlPoint.getInstance();
		mCtrlPoint.setHandlerRenderer(mUpdateHandler);
	}

	/**
	 * デバイスのアップデート
	 *
	 * ControlPointMediaRenderer
	 */
	public void deviceListRenew() {

		// The list is rebuilt in a fixed order: this device, then the Bluetooth rows, then the
		// renderers. onItemClick depends on that order to tell row kinds apart by position.
		MyLog.d(DEBUG, TAG, "<<deviceListRenew>> now deviceRenew");

		// resNum starts at -1, so in any mode other than NONE, DMC or DMP the local and Bluetooth
		// rows are left out. DMC with isInitDMS, or DMC/DMP with no content list, gives 0 and adds
		// them. Otherwise getRenewableUrlForSelf decides, and any result above -1 adds them.
		int resNum = INVALID_VALUE;
		int playPos = Defines.getNewPlayingPos();

		mCpItems.clear();
		// The adapter shares mCpItems, so both are now empty. The rows below are appended straight
		// to mCpItems with no per-item notification, and notifyDataSetChanged at the end publishes
		// them.
		mAdapter.clear();

		// 端末と Bluetooth の追加
		int systemMode = Defines.getLastSystemType();
		if((systemMode == Defines.SYSTEM_TYPE_DMC) && mCtrlPoint.isInitDMS()){
			resNum = 0;
		} else if((systemMode == Defines.SYSTEM_TYPE_DMC) || (systemMode == Defines.SYSTEM_TYPE_DMP)){
			if(Defines.dmsContentList == null) {
				resNum = 0;
			} else {
				resNum = Funcs.getRenewableUrlForSelf(playPos);
			}
		}
		if((systemMode == Defines.SYSTEM_TYPE_NONE) || ((((systemMode == Defines.SYSTEM_TYPE_DMC) || (systemMode == Defines.SYSTEM_TYPE_DMP))) && (resNum > INVALID_VALUE))) {
			// Row 0 is this device, named by Build.MODEL and identified by the MAC address.
			mCpItems.add(new DeviceData(Build.MODEL,mMacAddress,null));

			Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
			// On SDK 8 and below, a single placeholder row named Bluetooth with an empty uuid
			// stands in for the paired devices.
			if (Build.VERSION.SDK_INT <= 8) {
		        mCpItems.add(new DeviceData("Bluetooth","",null));
			} else {
				for(BluetoothDevice device : bondedDevices) {
					mCpItems.add(new DeviceData(device.getName(),device.getAddress(),null));
				}
			}
			// onItemClick treats positions 1 to mBluetoothCount as Bluetooth rows.
			mBluetoothCount = bondedDevices.size();
		}

		// DMR の追加
		if((systemMode == Defines.SYSTEM_TYPE_DMC) || ((systemMode == Defines.SYSTEM_TYPE_NONE) && mCtrlPoint.isInitDMS()) || (systemMode == Defines.SYSTEM_TYPE_DMP)){
			rootDevList = mCtrlPoint.getDeviceList(Defines.SEARCH_TYPE_RENDERER);
			final int nRootDevs = rootDevList.size();
			for (int n = 0; n < nRootDevs; n++) {
				Device dev = rootDevList.getDevice(n);
				MyLog.i(DEBUG, TAG, "<<deviceRenew>> check RenewableUrl" + dev.getFriendlyName());
				// Each renderer is checked against its UDN. Only a result of 0 or more adds it; a
				// negative result is logged and the renderer is skipped.
				if(Defines.dmsContentList == null) {
					resNum = 0;
				} else {
					resNum = Funcs.getRenewableUrl(mCtrlPoint, playPos, dev.getUDN());
				}
				if(resNum >= 0) {
					dev.getFriendlyName();
					String iconUrlPng = null;
					String iconUrlJpeg = null;
					// The icon with the largest area is chosen, and PNG wins over JPEG. Only a
					// strictly larger area replaces the current choice, so the first icon wins a
					// tie and zero-area icons are never picked. For example, with PNG 48x48 (2304)
					// and JPEG 120x120 (14400), the PNG is used. If neither kind has a URL, the
					// row gets a null URL and the adapter shows the default icon.
					int sizeTmp = 0;
					int sizePng = 0;
					int sizeJpeg = 0;
					final int iconNum = dev.getIconListSize();
					// 最も大きいアイコンを PNG 優先で選ぶ
					for(int in = 0; in < iconNum; in++) {
						sizeTmp = dev.getIcon(in).getHeight() * dev.getIcon(in).getWidth();
						// The MIME type must contain png or jpeg; any other icon type is ignored.
						if ((dev.getIcon(in).getUrl() != null) && (dev.getIcon(in).getMimeType().indexOf("png") != -1)) {
							if (sizePng < sizeTmp) {
								sizePng = sizeTmp;
								iconUrlPng = dev.getIcon(in).getUrl();
							}
						} else if ((dev.getIcon(in).getUrl() != null) && (dev.getIcon(in).getMimeType().indexOf("jpeg") != -1)) {
							if (sizeJpeg < sizeTmp) {
								sizeJpeg = sizeTmp;
								iconUrlJpeg = dev.getIcon(in).getUrl();
							}
						}
					}
					if(iconUrlPng != null){
						mCpItems.add(new DeviceData(dev.getFriendlyName(),dev.getUDN(),iconUrlPng));
					} else {
						mCpItems.add(new DeviceData(dev.getFriendlyName(),dev.getUDN(),iconUrlJpeg));
					}

				} else {
					MyLog.e(DEBUG, TAG, "<<deviceRenew>> getRenewableUrl err." + dev.getFriendlyName());
				}
			}
		}

		// getCount reflects mCpItems because the adapter shares that list.
		if(mAdapter.getCount() == 0)
			mNoSpeakerText.setVisibility(View.VISIBLE);
		else
			mNoSpeakerText.setVisibility(View.INVISIBLE);

		//adapterに通知
		mAdapter.notifyDataSetChanged();
		// Besides redrawing, this can rewrite the last-renderer preference in NONE and DMP modes.
		invalidateDeviceList();
	}

// サービスとのバインドまたはバイド解除関連-------------------------------------------------
	//プレイヤーサービス
	private void doBindMusicService() {

		// The bind uses the application context, and doUnbindMusicService unbinds on that same
		// context. The flag records only that a bind was requested.
		this.getApplicationContext().bindService(new Intent(this, MusicService.class),mConnection, Context.BIND_AUTO_CREATE);
		mIsMusicBound=true;
	}

	private void doUnbindMusicService() {
		// サービス対象があればアンバインドする。

		if (mIsMusicBound) {
			this.getApplicationContext().unbindService(mConnection);
			mIsMusicBound=false;
		}
	}

	//Bluetooth
	private void doBindBluetoothService() {

		// Bound and unbound through the Application object so that both calls use the same
		// context.
		getApplication().bindService(new Intent(this, BluetoothManagerService.class), mBluetoothConnection, Context.BIND_AUTO_CREATE);
		mIsBluetoothBound = true;
	}

	private void doUnbindBluetoothService() {
		// サービス対象があればアンバインドする。

		if(mIsBluetoothBound) {
			// The listener is removed first so BluetoothManagerService stops calling back into
			// this activity.
			if(mBluetoothManagerService != null) {
				mBluetoothManagerService.deleteListener();
			}
			getApplication().unbindService(mBluetoothConnection);
			mIsBluetoothBound = false;
		}
	}

	/**
	 * プレイヤーのサービスとの接続制御のためのクラス
	 *
	 * @see android.content.ServiceConnection
	 */

	private ServiceConnection mConnection = new ServiceConnection() {
		/*
		 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// サービスから切断された際の処理

			mMusicPlayer = null;
		}
		/*
		 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// サービスとの接続が確立した際の処理

			mMusicPlayer = IMusicService.Stub.asInterface(service);
			if(mMusicPlayer == null){
			}
		}
	};

	/**
	 * In NONE or DMP mode with the Bluetooth service bound, the last-renderer preference is set to
	 * the connected Bluetooth address, or to this device's MAC address if none is connected. In
	 * DMC mode the preference is left alone. The views are then redrawn so the check mark follows
	 * the stored uuid.
	 */
	private void invalidateDeviceList(){

	    final int systemMode = Defines.getLastSystemType();
	    if((systemMode == Defines.SYSTEM_TYPE_NONE) || (systemMode == Defines.SYSTEM_TYPE_DMP)){
			if (mBluetoothManagerService != null) {
				if(mBluetoothManagerService.getConnectedDevice() != null) {
					setPreferencesLastRendererUuid(mBluetoothManagerService.getConnectedDevice());
				} else {
					setPreferencesLastRendererUuid(mMacAddress);
				}

			}
	    }

		mDeviceList.invalidateViews();

	}

	//BluetoothManagerサービスのクラス
	private ServiceConnection mBluetoothConnection = new ServiceConnection(){

		@Override
		public void onServiceDisconnected(ComponentName name) {

			mBluetoothManagerService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// The cast holds only while the service hands back its local binder type. After the
			// listener is set, the list is redrawn unless a renderer is in use.
			mBluetoothManagerService = ((BluetoothManagerService.BluetoothManagerServiceLocalBinder)service).getService();
			mBluetoothManagerService.setListener(mBluetoothManagerListener);
			if(!(isConnectDmr())) {
				invalidateDeviceList();
			}
		}
	};


	//BluetoothManagerServiceのリスナー
	private BluetoothManagerService.BluetoothManagerListener mBluetoothManagerListener = new BluetoothManagerService.BluetoothManagerListener(){

		@Override
		public void onEnableStateChanged(boolean result) {
			MyLog.d(DEBUG, TAG, "### " + Thread.currentThread().getStackTrace()[2].getMethodName() + " result = " + result);
		}

		@Override
		public void onBondStateChanged(boolean result,BluetoothDevice device) {

			MyLog.d(DEBUG, TAG, "### " + Thread.currentThread().getStackTrace()[2].getMethodName() + " result = " + result + " device = " + device.getAddress());
		}

		// On failure, output falls back to this device and an error is shown. If a renderer
		// handover was pending, the DMS position is cleared unless the last server is this device.
		// On success, a pending handover restarts local playback at the current track and seeks to
		// the value actionStopDmR captured; with no handover, startMusicPlayer resumes what
		// pauseMusicPlayer paused. In both cases mDmrDuration returns to -1.
		@Override
		public void onFinishConnectA2dp(boolean result) {

			MyLog.d(DEBUG, TAG, "### " + Thread.currentThread().getStackTrace()[2].getMethodName() + " result = " + result);
			if(!result){
            	setPreferencesLastRendererUuid(mMacAddress);
                setPreferencesLastBluetooth("");
				if((mDmrDuration != -1) && (mMusicPlayer != null)){
					try {
						if(!(getPreferencesLastServerUuid().equals(Defines.getMacAddr()))) {
							mMusicPlayer.clearDmsPostion();
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				// The dialog and redraw are posted through mHandler, which belongs to the main
				// thread, so they run on it.
				mHandler.post(new Runnable(){
					public void run() {
						Funcs.dismissProgressDialog();

						Funcs.showErrorDialog(WirelessSpeakerSpeakerActivity.this, getString(R.string.ms_7_12_error), null, null);
						invalidateDeviceList();
					}
				});
			} else {
				// The value is the renderer time from makeTimeLong times 1000. If makeTimeLong
				// returned 65, the seek goes to 65000.
				if(mDmrDuration != -1) {
					if((mMusicPlayer != null) && (Defines.dmsContentList != null)){
						try {
							int playPos = Defines.getNewPlayingPos();
							mMusicPlayer.clearDmsPostion();
							mMusicPlayer.playWithPos(playPos);
							mMusicPlayer.seek(mDmrDuration);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				} else {
					startMusicPlayer();
				}
				mHandler.post(new Runnable(){
					public void run() {
						Funcs.dismissProgressDialog();
						invalidateDeviceList();
					}
				});
			}
			mDmrDuration = -1;
		}

		@Override
		public void onGetStateA2dp(BluetoothInfoData[] datas,String connectDevice, String DisconnectDevice) {

			// Ignored while a renderer is in use. If both a connected and a disconnected device
			// are given, the later write leaves the local address, but invalidateDeviceList then
			// rewrites the preference from the service's connected device.
			if(!(isConnectDmr())) {
				MyLog.d(DEBUG, TAG, "### " + Thread.currentThread().getStackTrace()[2].getMethodName());
				if(connectDevice != null) {
	                setPreferencesLastRendererUuid(connectDevice);
					mHandler.post(new Runnable(){
						public void run() {
							invalidateDeviceList();
							Funcs.dismissProgressDialog();
						}
					});
				}
				if(DisconnectDevice != null) {
	                setPreferencesLastRendererUuid(mMacAddress);
					mHandler.post(new Runnable(){
						public void run() {
							invalidateDeviceList();
						}
					});
				}
			}
		}

	};

	/**
	 * A linear scan of the bonded set by address. The caller in getView has already ruled out a
	 * null uuid.
	 */
	private boolean isBluetooth(String deviceUuid){

		boolean result = false;
		Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
		for(BluetoothDevice device : bondedDevices) {
			if(deviceUuid.equals(device.getAddress())) {
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {

		boolean b = true;

		// Back is consumed on key release and opens the exit dialog. The key-down event still goes
		// to super, but the key-up that drives default back handling does not, so the activity
		// closes only through the dialog.
		if ((e.getKeyCode() == KeyEvent.KEYCODE_BACK) && (e.getAction() == KeyEvent.ACTION_UP)) {
			MyLog.d(DEBUG, TAG,"devicelist:"+"setOnItemClick");

			showFinishDialog();
		} else {
			b = super.dispatchKeyEvent(e);
		}

		return b;
	}
	/**
	 * ListViewがクリックされた時の処理を行う
	 *
	 * @see android.widget.AdapterView
	 * @see android.widget.AdapterView.OnItemClickListener
	 */

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

		// Any earlier handover position is cleared so that a later A2DP result is not mistaken for
		// a renderer handover.
		mDmrDuration = -1;
		String deviceMac = mAdapter.getItem(position).getUuid();
		boolean dispSelf = false;
		int conNum = INVALID_VALUE;
		int systemMode = Defines.getLastSystemType();
		MyLog.d(DEBUG, TAG, deviceMac + "選択された!!");

		Intent brdIntent = new Intent();
		brdIntent.setAction(SYSTEM_MODE_CHANGE);

		int playPos = Defines.getNewPlayingPos();

		// dispSelf repeats deviceListRenew's test for whether the local and Bluetooth rows were
		// shown. If true with mBluetoothCount 2, position 0 is this device, 1 and 2 are Bluetooth,
		// and 3 onward are renderers. If false, every position is a renderer.
		if(Defines.dmsContentList == null) {
			dispSelf = true;
		}else{
			if(systemMode == Defines.SYSTEM_TYPE_NONE){
				dispSelf = true;
			} else if((systemMode == Defines.SYSTEM_TYPE_DMC) && mCtrlPoint.isInitDMS()){
				dispSelf = true;
			} else if((systemMode == Defines.SYSTEM_TYPE_DMC) || (systemMode == Defines.SYSTEM_TYPE_DMP)){
				conNum = Funcs.getRenewableUrlForSelf(playPos);
				if(conNum > INVALID_VALUE) dispSelf = true;
			}
		}

		if(dispSelf && (position == 0)) {
		    //自分のプレイヤーが選択された
            setPreferencesLastBluetooth("");
			String lastSpeaker = getPreferencesLastRenderUuid();
			// Choosing this device again when it is already the output does nothing.
			if(lastSpeaker.equals(Defines.getMacAddr())) return;
			// In NONE or DMP mode, every A2DP link is dropped and local playback restarts at the
			// current track if it is not already playing. In DMC mode, onItemClickDmcStop stops
			// the renderer and sets the mode and preferences itself.
			if((systemMode == Defines.SYSTEM_TYPE_NONE) || (systemMode == Defines.SYSTEM_TYPE_DMP)) {
				if(mBluetoothManagerService != null) {
					mBluetoothManagerService.disconnectA2dpAll();
				}
				if(mMusicPlayer != null) {
					try {
						if(!(mMusicPlayer.isPlaying()) && (Defines.dmsContentList != null)) {
							mMusicPlayer.clearDmsPostion();
							mMusicPlayer.playWithPos(Defines.getNewPlayingPos());

						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			} else if(systemMode == Defines.SYSTEM_TYPE_DMC) {
				onItemClickDmcStop(position);
				return;
			}
            setPreferencesLastRendererUuid(mMacAddress);
			invalidateDeviceList();
		}
		else if(dispSelf && (position <= mBluetoothCount)) {
			// Bluetooth デバイスが選択された

			if((systemMode == Defines.SYSTEM_TYPE_NONE) || (systemMode == Defines.SYSTEM_TYPE_DMP)) {
				// On SDK 8 and below, the system Bluetooth settings screen opens instead of a
				// direct connection.
				if (Build.VERSION.SDK_INT <= 8) {
					//Bluetooth設定画面
					Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
					startActivity(intent);
				}
				else {
					Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
					for(BluetoothDevice device : bondedDevices) {
						if(device.getAddress().equals(deviceMac)) {
							//BluetoothService登録

							if(mBluetoothManagerService != null){

								mConnectSpeakerUuid = device.getAddress();
								MyLog.d(DEBUG, TAG,mConnectSpeakerUuid);

								 // レンダラー選択表示用
								String lastSpeaker = getPreferencesLastRenderUuid();
								// Reselecting the current Bluetooth speaker returns early.
								// Otherwise local playback is paused until onFinishConnectA2dp
								// reports the connection result.
								if (lastSpeaker.equals(mConnectSpeakerUuid)) {
									return;
								}
								pauseMusicPlayer();

								Funcs.showProgressDialog(this, Defines.TIME_PROGRESS_DIALOG_DISPLAY, getString(R.string.ms_7_12_error));
								mBluetoothManagerService.connectA2dp(mConnectSpeakerUuid);
								setPreferencesLastBluetooth(mConnectSpeakerUuid);
							}
						}
					}
				}
			} else if (systemMode == Defines.SYSTEM_TYPE_DMC) {
				// From a renderer, actionStopDmR captures the renderer position and then connects
				// this Bluetooth device, so playback continues from that position.
				onItemClickDmcStop(position);
				return;
			}
		}
		else {
			// DMR が選択された
            setPreferencesLastBluetooth("");
			// duration is the start position given to checkProtoAndPlay. Locally it comes from the
			// player's current position. In DMC mode it is read from the renderer that is being
			// left, which is stopped and unsubscribed before the switch.
			int duration =0;
			if((systemMode == Defines.SYSTEM_TYPE_NONE) || (systemMode == Defines.SYSTEM_TYPE_DMP)) {
				if(mBluetoothManagerService != null) {
					mBluetoothManagerService.disconnectA2dpAll();
				}
				try {
					if((mMusicPlayer != null) && (Defines.dmsContentList != null) && mMusicPlayer.isPlaying()) {
						duration = mMusicPlayer.getCurrentPosition();
						mMusicPlayer.reset();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				Defines.setLastSystemType(Defines.SYSTEM_TYPE_DMC);
				setPreferencesSystemMode(Defines.getLastSystemType());
				MyLog.e(DEBUG, TAG, "<<SYSTEM_MODE_CHANGE>>");
                // Receivers of SYSTEM_MODE_CHANGE learn that the mode is now DMC.
                getBaseContext().sendBroadcast(brdIntent);

			} else if(systemMode == Defines.SYSTEM_TYPE_DMC) {
				String lastSpeaker = getPreferencesLastRenderUuid();
				if(lastSpeaker != null) {
					// Picking the renderer already in use returns without stopping it.
					if(mAdapter.getItem(position).getUuid().equals(lastSpeaker))
					return;
				}
				mCtrlPoint.stopMSearchMediaRendererUUID();
				DmcPositionInfoRes getPos = mCtrlPoint.actionGetPositionInfo();
				String relTime = "";
				if(getPos != null) {
					relTime = getPos.getRelTime();
				}
				// With no position info, relTime stays an empty string before it reaches
				// makeTimeLong.
				duration = (int)Funcs.makeTimeLong(getApplicationContext(), relTime) * 1000;
				MyLog.d(DEBUG, TAG, "<Renderer>relTime :" + relTime + " pos :" + duration);
				mCtrlPoint.actionStop();

				if(mMusicPlayer != null) {
					try {
						mMusicPlayer.setNotifyOff();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				mCtrlPoint.unRegSubscribeRenderingControl();
				mCtrlPoint.unRegSubscribeAVTransport();

			}
			MyLog.d(DEBUG, TAG, "<<onItemClick>> blutoothCount:" + mBluetoothCount + " pos:" + position);

			// If setMediaRenderer fails, the preference is cleared to an empty string so no row is
			// ticked.
			if(mCtrlPoint.setMediaRenderer(mAdapter.getItem(position).getUuid())) {
				// レンダラー選択表示用
				final String rendererUuid = mAdapter.getItem(position).getUuid();
				setPreferencesLastRendererUuid(rendererUuid);

				mCtrlPoint.startMSearchMediaRendererUUID();

				// Dialogs stay disabled until playHandler handles message 4.
				Defines.setDialogDisable(true);
				Funcs.showProgressDialog(this, Defines.TIME_PROGRESS_DIALOG_DISPLAY, getString(R.string.ms_7_12_error));
				mCtrlPoint.subscribeAVTransport();
				mCtrlPoint.subscribeRenderingControl();
				Defines.setSubscribeState(true);

				final int pduration = duration;
				// checkProtoAndPlay runs off the main thread. Its result returns as message 4 with
				// the play result in arg1.
				new Thread(new Runnable() {
					@Override
					public void run() {
						int playRes = Funcs.checkProtoAndPlay(getApplicationContext(), mCtrlPoint, rendererUuid, pduration);
						Message msg = new Message();
						msg.what = 4;
						msg.arg1 = playRes;
						playHandler.sendMessage(msg);
					}
				}).start();

			} else {
				setPreferencesLastRendererUuid("");
			}
		}
		// Every branch that does not return ends by refreshing the rows.
		mAdapter.notifyDataSetChanged();
		invalidateDeviceList();
	}

	private void onItemClickDmcStop(int pos) {

		// The progress dialog is dismissed on the worker only when isInitDMS. Otherwise it is left
		// for other code, such as onFinishConnectA2dp, to close.
		Funcs.showProgressDialog(this, Defines.TIME_PROGRESS_DIALOG_DISPLAY, getString(R.string.ms_7_12_error));

		new Thread(new Runnable() {

			@Override
			public void run() {
				actionStopDmR(pos);
				if(mCtrlPoint.isInitDMS() ) {
					Funcs.dismissProgressDialog();
				}
				Message msg = new Message();
				msg.what = 5;
				playHandler.sendMessage(msg);
			}
		}).start();

	}
	/**
	 * setMediaRenderの後の処理を直列に行うためのHandler
	 */
	final Handler playHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		// Message 4 comes from onItemClick's worker with the play result in arg1. Message 5
    		// comes from onItemClickDmcStop and carries no argument.
    		int what = msg.what;
    		int res = msg.arg1;

    		// A result of PLAY_SUCC means playback started, so mode 1 is persisted and notifications
    		// are turned back on. PLAY_NO_INFO is only logged. Any other value shows an error and
    		// sets the transport status to STOPPED.
    		if (what == 4) {
				Funcs.dismissProgressDialog();
				// Turns dialogs back on after onItemClick disabled them before starting the
				// worker.
				Defines.setDialogDisable(false);

				if(res == Defines.PLAY_SUCC) {
					Defines.setLastSystemType(Defines.SYSTEM_TYPE_DMC);
					setPreferencesSystemMode(Defines.getLastSystemType());
					if(mMusicPlayer != null) {
						try {
							mMusicPlayer.setNotifyOn();
						} catch(RemoteException e) {
							e.printStackTrace();
						}
					}
				} else if(res == Defines.PLAY_NO_INFO) {
					MyLog.i(DEBUG, TAG, "<<playHandler>> NO INFO!");
				} else {
					Funcs.showErrorDialog(WirelessSpeakerSpeakerActivity.this, getString(R.string.ms_7_4_error),null,null);
					Defines.setRendererTransportStatus(Defines.STOPPED);
				}
			} else if(what == 5) {
				// After a renderer stop, receivers learn that the system mode changed.
				Intent brdIntent = new Intent();
				brdIntent.setAction(SYSTEM_MODE_CHANGE);
				MyLog.e(DEBUG, TAG, "<<SYSTEM_MODE_CHANGE>>");
	            getBaseContext().sendBroadcast(brdIntent);
			}
			// A worker's result can arrive after onDestroy has dropped the adapter.
			if(mAdapter != null) {
				mAdapter.notifyDataSetChanged();
				invalidateDeviceList();
			}
    	}

	};

	/**
	 * Reopens the saved local selection: an album or artist by the stored key, or every song for
	 * SELF_FOLDER_SONG, which needs no key. A missing key for any other type shows an error
	 * instead.
	 */
	private void openDBSelfContent() {

		int contentType = getPreferencesLastContentType();
		String contentKye = getPreferencesLastContentKey();
		if((contentKye == null) && (contentType != Defines.SELF_FOLDER_SONG)){
			Funcs.showErrorDialog(WirelessSpeakerSpeakerActivity.this, getString(R.string.ms_7_4_error),null,null);
		} else {
			try {
				if(contentType == Defines.SELF_FOLDER_ALBUM) {
					mMusicPlayer.openAlbum(contentKye);
				} else if(contentType == Defines.SELF_FOLDER_ARTIST) {
					mMusicPlayer.openArtist(contentKye);
				} else if(contentType == Defines.SELF_FOLDER_SONG) {
					mMusicPlayer.openAll();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on onItemClickDmcStop's worker thread. The renderer's position is captured before the
	 * stop, then notifications, both subscriptions, the UUID search and the renderer choice are
	 * cleared. DMC with isInitDMS moves to NONE and reopens local content; every other case moves
	 * to DMP. Position 0 resumes locally at the captured value. Any other position stores it in
	 * mDmrDuration and connects the Bluetooth device, and onFinishConnectA2dp later seeks to it.
	 */
	private void actionStopDmR (int pos) {

		DmcPositionInfoRes getPos = mCtrlPoint.actionGetPositionInfo();
		String relTime = "";
		if(getPos != null) {
			relTime = getPos.getRelTime();
		}
		int duration = (int)Funcs.makeTimeLong(getApplicationContext(), relTime) * 1000;

		mCtrlPoint.actionStop();

		if(mMusicPlayer != null) {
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

		if((Defines.getLastSystemType() == Defines.SYSTEM_TYPE_DMC) && (mCtrlPoint.isInitDMS())) {
			Defines.setLastSystemType(Defines.SYSTEM_TYPE_NONE);
			openDBSelfContent();
		} else {
			Defines.setLastSystemType(Defines.SYSTEM_TYPE_DMP);
		}
		setPreferencesSystemMode(Defines.getLastSystemType());
		if(pos == 0) {
			setPreferencesLastRendererUuid(Defines.getMacAddr());
		}

		if(pos == 0) {
			if((mMusicPlayer != null) && (Defines.dmsContentList != null)){
				try {
					int playPos = Defines.getNewPlayingPos();
					mMusicPlayer.clearDmsPostion();
					mMusicPlayer.playWithPos(playPos);
					mMusicPlayer.seek(duration);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} else {
			mDmrDuration = duration;
			if (Build.VERSION.SDK_INT <= 8) {
				//Bluetooth設定画面
				Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
				startActivity(intent);
			}
			else {
				String deviceMac = mAdapter.getItem(pos).getUuid();
				Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
				for(BluetoothDevice device : bondedDevices) {
					// Bonded devices are matched by address, as in onItemClick.
					if(device.getAddress().equals(deviceMac)){
						//BluetoothService登録
						if(mBluetoothManagerService != null){
							mConnectSpeakerUuid = device.getAddress();
							mBluetoothManagerService.connectA2dp(mConnectSpeakerUuid);
							setPreferencesLastBluetooth(mConnectSpeakerUuid);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true for any mode other than NONE or DMP, DMC included.
	 */
	private boolean isConnectDmr () {

		boolean result = true;
		int systemMode = Defines.getLastSystemType();
		if((systemMode == Defines.SYSTEM_TYPE_NONE) || (systemMode == Defines.SYSTEM_TYPE_DMP)) {
			result = false;
		}
		return result;
	}

	private class WatcherDeviceRenew extends TimerTask {

		/**
		 * Runs on the Timer's own thread, so the rebuild and the counter reset are posted to the
		 * main thread through mHandler.
		 */
		public void run() {
			if(renewCount > 0) {
				mHandler.post(new Runnable() {
					public void run() {
						deviceListRenew();
						renewCount = 0;
					}
				});
			} else {
				MyLog.d(DEBUG, TAG, "<<WatcherDeviceRenew>> no change.");
			}
		}
	}

	private void startWatchDeviceRenew() {

		if (mWatcherDeviceRenew == null) {
			// A daemon timer that first fires at once and then every 2000 ms. The null check keeps
			// a second call from starting another timer.
			mWatcherDeviceRenew = new Timer(true);
			mWatcherDeviceRenew.schedule(new WatcherDeviceRenew(), 0, 2000);
			MyLog.d(DEBUG, TAG, "<<startWatchDeviceRenew>> now start!");
		}
	}

	private void cancelWatchDeviceRenew() {

		// Setting the field back to null lets startWatchDeviceRenew create a new timer later.
		if (mWatcherDeviceRenew != null) {
			mWatcherDeviceRenew.cancel();
			mWatcherDeviceRenew = null;
		}
		MyLog.d(DEBUG, TAG, "<<cancelWatchDeviceRenew>> cancel!");
	}

	// 終了確認ダイアログ
	private void showFinishDialog() {

		CustomDialog.DialogButtonListener dialogCallback = new CustomDialog.DialogButtonListener() {

			@Override
			public void onSelected1() {
			//	DMR選択中は再生停止して終了
				ControlPoint mCtrlPoint = ControlPoint.getInstance();
				if(Defines.getLastSystemType() == Defines.SYSTEM_TYPE_DMC) {
					if(mCtrlPoint.setMediaRenderer(getPreferencesLastRenderUuid())) {
						mCtrlPoint.actionStop();
					}
				}
				Funcs.setIsFinishing(true);
				WirelessSpeakerSpeakerActivity.this.finish();
			}

			@Override
			public void onSelected2() {

			}
		};

		CustomDialog dialog = new CustomDialog(this, getString(R.string.ms_7_9_error),
				2, getString(R.string.ms_7_1_ok),
				getString(R.string.ms_7_2_cancel), dialogCallback);
		dialog.show();
	}

	/**
	 * Pauses only when something is playing and a content list exists. It records mPauseFlag so
	 * startMusicPlayer resumes playback instead of restarting the track.
	 */
	private void pauseMusicPlayer() {
		if(mMusicPlayer != null) {
	        try {
				if(mMusicPlayer.isPlaying() && (Defines.dmsContentList != null)) {
					mPauseFlag = true;
					mMusicPlayer.pause();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

	}
	private boolean mPauseFlag = false;
	/**
	 * Resumes playback that pauseMusicPlayer paused. If nothing was paused and content exists, it
	 * restarts at the current track. The flag is cleared only when the service is bound.
	 */
	private void startMusicPlayer() {
		if(mMusicPlayer != null) {
			if(mPauseFlag) {
				try {
					mMusicPlayer.start();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else if(Defines.dmsContentList != null) {
				try {
					mMusicPlayer.clearDmsPostion();
					mMusicPlayer.playWithPos(Defines.getNewPlayingPos());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			mPauseFlag = false;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
