/*
 * Runs a screen that gets a Bluetooth audio device's address and then connects or disconnects that
 * device. The address comes either from a 12-character "AppMac" intent extra or from a tag read
 * through NfcWrapper. A tag must pass a scheme-string check and a type/version/category check
 * before six address bytes are taken from it. Control moves through callbacks: onStatusReceived
 * from NfcWrapper and the service's listener methods, which step connectBluetooth forward or call
 * doFinish. Binding to BluetoothManagerService is asynchronous, so onMacDetected polls with a
 * timer until mBluetoothManagerService is set. mMacAddress, mNfcMode and mBluetoothManagerService
 * are the shared state every step reads.
 */
package com.zennolor.avc.diga.musicstreaming.nfc;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.felicanetworks.mfc.FelicaException;
import com.zennolor.avc.diga.chmusicstreaming.R;
import com.zennolor.avc.diga.musicstreaming.bluetooth.BluetoothInfoData;
import com.zennolor.avc.diga.musicstreaming.bluetooth.BluetoothManagerService;
import com.zennolor.avc.diga.musicstreaming.util.MyLog;
import com.zennolor.smart.gemini.NfcWrapper;
import com.zennolor.smart.gemini.RfidStatusException;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself both as the static NfcWrapper status listener and as the service's listener, so
 * both kinds of event arrive as calls on this activity.
 */
public class SmartGemini extends Activity implements
		NfcWrapper.StatusListener,
		BluetoothManagerService.BluetoothManagerListener
{
	private static final String LOG_TAG_NFC = "NFC-Bluetooth_NFC";
	private static final String LOG_TAG_BLUETOOTH = "NFC-Bluetooth_Bluetooth";

	/**
	 * Must occur somewhere in the 20-character connect-id slice of the check block; the
	 * surrounding characters are not checked.
	 */
	private static final String AVC_CATEGORY_ID_STRING = "SC-0001";
	private static final byte AVC_MAP_VERSION = 0;
	private static final byte AVC_TYPE_1 = 12;	//12
	private static final byte AVC_TYPE_2 = 13;	//13

	/**
	 * Byte counts passed to transceiveReadCommand; only the first six of the MAC_SIZE bytes are
	 * used to build the address.
	 */
	private static final int SCHEME_PAUDIO_SIZE = 48;//48
	private static final int BEFORE_MAC_SIZE = 6;
	private static final int MAC_SIZE = 16;
	private static final int TIME_SIZE = 16;
	private static final int AVC_CONNECT_ID_SIZE = 20;

	/**
	 * Tag addresses the reads and writes start from.
	 */
	private static final int SCHEME_PANA_ADDR = 0x0010;//16 : scheme先頭
	private static final int TIME_ADDR = 0x4000;//16384 : 時刻認証用先頭
	private static final int MAC_ADDR = 0x00B0;//176 : MAC先頭
	private static final int AVC_CHECK_ADDR = 0x0040;//64 : AVC先頭

	private static final String SCHEME_PANA_POSTER = "audio-tag.example/pss/avc/audio/?ac=00";
	/**
	 * Byte offsets inside the 64-byte check block read from AVC_CHECK_ADDR.
	 */
	private static final int AVC_CHECK_BLOCK4_IN4_OFFS = 0;//0 : AVC先頭ブロック
	private static final int AVC_CHECK_BLOCK5_IN4_OFFS = 16;//16
	private static final int AVC_CHECK_BLOCK6_IN4_OFFS = 32;//32
	private static final int AVC_CHECK_BLOCK7_IN4_OFFS = 48;//48
	private static final int AVC_CHECK_FCC_OFFS = 47;
	private static final int AVC_CHECK_SIZE = 64;//64

	/**
	 * With these values isGemini takes characters 16 to 35 as the connect id, the type byte at 48
	 * and the version byte at 62 (48 + 14).
	 */
	private static final int AVC_CHECK_CONNECT_ID_OFFS = 16;//16
	private static final int AVC_CHECK_TYPE_OFFS = AVC_CHECK_BLOCK7_IN4_OFFS;
	private static final int AVC_CHECK_VERSION_OFFS = AVC_CHECK_BLOCK7_IN4_OFFS+14;
	private static final int SCHEME_PPOSTER_OFFS = 10;//10

	/**
	 * Derived from the constant, so the compared slice in isPanaScheme always has exactly the
	 * constant's length.
	 */
	private static final int SCHEME_PPOSTER_SIZE = SCHEME_PANA_POSTER.length();

	private NfcWrapper mNfcWrapper;

	// 0:未使用, 1:NFC, 2:FeliCa
	protected int mNfcMode = 0;

	/**
	 * Volatile because the Timer thread in connectPollingBluetoothService reads it while the
	 * service-connection callbacks set or clear it on the main thread.
	 */
	private volatile BluetoothManagerService mBluetoothManagerService;
	/**
	 * Lets the inner ServiceConnection and timer code reach this activity as the listener and for
	 * finish().
	 */
	private SmartGemini mActivity = this;

	protected Handler mHandler;
	/**
	 * Colon-separated upper-case hex such as "0A:1B:2C:3D:4E:5F"; null until an address is known
	 * and again after doFinish.
	 */
	protected String mMacAddress;

	private Toast mToast;

	private static final boolean DEBUG_C    = false;
	private static final boolean DEBUG_D    = false;
	private static final boolean DEBUG_I    = false;
	private static final boolean DEBUG_T    = false;
	private static final boolean DEBUG_TD    = false;

	/**
	 * Bluetoothサービス接続待ちタイマー
	 */
	private Timer mBluetoothServiceWait;	//Bluetooth待ち

	/**
	 * Bluetoothサービス接続
	 */
	private BluetoothConnection mBluetoothConnection;

	/**
	 * There are two entry paths. With an "AppMac" extra, NFC is never checked and mNfcMode stays
	 * 0. Without it, the hardware is checked and tag detection starts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//ウインドウのタイトルを非表示にする。これをしないとタイトルが表示される
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Created on the main thread so timer and posted-toast code can hand work back to it.
		mHandler = new Handler();

		// Bluetoothサービス
		mBluetoothConnection = null;

		// MACアドレス
		mMacAddress = null;

		//メッセージ表示用(最初だけ作成)
		mToast = null;

		START();

		// Nfcライブラリオブジェクト生成／初期化
		mNfcWrapper = new NfcWrapper(SmartGemini.this);
		// The listener is set statically, so it must be set before any availability check can
		// report a status.
		NfcWrapper.setStatusListener(SmartGemini.this);

		// NFCモード設定
		this.mNfcMode = 0;

		// インテンツからMACアドレスのチェック
		String appMac = getIntent().getStringExtra("AppMac");

		if (appMac != null) {
			MyLog.d(false, LOG_TAG_BLUETOOTH, "SmartApp get MAC:"+appMac);
			// Any extra that is not exactly 12 characters gives null and the activity finishes at
			// once.
			mMacAddress = changeByteToMacString(appMac);
			if (mMacAddress == null) {
				doFinish();
				// Activity requires super.onCreate on every path, including this early return.
				super.onCreate(savedInstanceState);
				return;
			}
			showToast("MAC Address<"+mMacAddress+">", false);
			doBindBluetoothService();
			// The service was only just bound and is normally not yet connected, so this usually
			// starts the polling timer.
			onMacDetected();

		}else{
			// NFC／FeliCa 利用可否チェック
			checkHard();

			// Bluetoothサービスバインド
			doBindBluetoothService();

			// In the FeliCa case the mode is still 0 here; detection starts later from
			// onStatusReceived when FELICA_AVAILABLE arrives.
			if (mNfcMode == 1) {
				startTagDetection();
			}
		}
		END();
		super.onCreate(savedInstanceState);
	}

	/**
	 * Only sets mode 1 directly; mode 2 is set asynchronously by the status callback.
	 */
	protected void checkHard() {

		// NFC_AVAILABLE selects NFC mode. Otherwise the FeliCa check reports back through
		// onStatusReceived, where FELICA_AVAILABLE sets mode 2 and starts tag detection.
		if (mNfcWrapper.checkNfcAvailability(false) == NfcWrapper.NFC_AVAILABLE) {
			mNfcMode = 1;
			showToast("NFC use OK", false);
		} else {
			mNfcWrapper.checkFelicaAvailability();
		}
	}

	// For NFC
	@Override
	public void onNewIntent(Intent intent) {
		START();

		// NFC tag intents delivered while the activity is already on top arrive here and go to the
		// wrapper.
		dispatchOnNewIntent(intent);

		END();
	}

	// For NFC
	public void dispatchOnNewIntent(Intent intent) {

		// Skips empty intents and calls made before onCreate has created the wrapper.
		if (intent != null && intent.getAction() != null && mNfcWrapper != null) {
			mNfcWrapper.dispatchOnNewIntent(intent);
		}
	}

	@Override
	protected void onResume() {
		START();
		super.onResume();
		// Registered again on every resume because the listener slot is static.
		NfcWrapper.setStatusListener(this);
		mNfcWrapper.dispatchOnResume(this);
		// In NFC mode the intent that launched the activity may itself carry a tag, so it is
		// dispatched once more.
		if (mNfcMode == 1) {
			dispatchOnNewIntent(getIntent());
		}
		END();
	}

	@Override
	protected void onPause() {
		super.onPause();
		START();
		// Pause is only forwarded after a mode has been chosen.
		if (mNfcMode != 0) {
			mNfcWrapper.dispatchOnPause(this);
		}
		END();
	}

	@Override
	protected void onDestroy() {
		START();
		doUnbindBluetoothService();
		END();
		super.onDestroy();
	}

	/**
	 * Clearing mMacAddress makes a later connectBluetooth call do nothing. The null check in
	 * doUnbindBluetoothService skips a second unbind when this runs twice.
	 */
	protected void doFinish() {

		START();

		//Mac消す
		mMacAddress = null;

		// Bluetoothサービスアンバインド
		doUnbindBluetoothService();

		mActivity.finish();

		END();
	}

	// Bluetooth サービス接続開始
	private void doBindBluetoothService() {
		if (mBluetoothConnection == null) {
			START();
			Intent servicveIntent = new Intent(this, BluetoothManagerService.class);

			mBluetoothConnection = new BluetoothConnection();
			getApplication().bindService(servicveIntent, mBluetoothConnection, Context.BIND_AUTO_CREATE);
			END();
		}
	}

	// Bluetooth サービス切断終了
	private void doUnbindBluetoothService() {
		if (mBluetoothConnection != null) {
			START();
			// Android does not call onServiceDisconnected on an explicit unbind, so the listener
			// and service reference are cleared here first.
			mBluetoothConnection.closeService();
			getApplication().unbindService(mBluetoothConnection);
			mBluetoothConnection = null;
			END();
		}
	}

	// =================================================================================================
	// Bluetooth
	// =================================================================================================
	/**
	 * Bluetooth有効状態変更通知
	 * @param result - 成否
	 */
	@Override
	public void onEnableStateChanged(boolean result) {
		MyLog.d(false, LOG_TAG_BLUETOOTH, "### " + Thread.currentThread().getStackTrace()[2].getMethodName() + " result = " + result);
		// On success connectBluetooth runs again and, with Bluetooth now on, goes on to the bond
		// check.
		if (result) {
			connectBluetooth();
		} else {
			showToast(getString(R.string.ms_B_1_error), true);
			doFinish();
		}
	}

	/**
	 * Bondステータス変化通知
	 * @param result - 成否
	 * @param device - 変更のあったデバイス
	 */
	@Override
	public void onBondStateChanged(boolean result, BluetoothDevice device) {
		START();
		MyLog.d(false, LOG_TAG_BLUETOOTH, "### " + Thread.currentThread().getStackTrace()[2].getMethodName()  + " result = " + result + " device = " + device.getAddress());
		// Bond events for any other device are ignored.
		if (device.getAddress().equals(mMacAddress)) {
			if (result) {
				connectBluetooth();
			} else {
				showToast(getString(R.string.ms_B_3_error), true);
				doFinish();
			}
			END();
		}
	}

	/**
	 * A2DP 接続完了通知
	 * @param result - 成否
	 */
	@Override
	public void onFinishConnectA2dp(boolean result) {

		START();
		MyLog.d(false, LOG_TAG_BLUETOOTH, "###  A2DP Finsh " + Thread.currentThread().getStackTrace()[2].getMethodName() + " result = " + result);
		// Posted rather than shown directly, so the toast is made after this callback and the
		// following doFinish have returned.
		if (!result) {
			showPostToast(getString(R.string.ms_B_6_error), true);
		}else {
			showPostToast(getString(R.string.ms_B_5_state_connected), true);
		}
		doFinish();//成否に関わらず終了
		END();
	}

	/**
	 * A2DP 状態取得完了通知
	 * @param datas - 取得データ
	 * @param connectDevice - 接続装置
	 * @param disconnectDevice - 切断装置
	 */
	@Override
	public void onGetStateA2dp(BluetoothInfoData[] datas, String connectDevice, String disconnectDevice) {
	}

	// =================================================================================================
	// NFC
	// =================================================================================================

	/**
	 * Callback for notice nfc status change
	 * NFCステータス通知
	 * @param status - ステータス
	 */
	@Override
	public void onStatusReceived(int status) {
		START();

		// Logs the raw status code in hex before it is dispatched.
		MES(Integer.toHexString(status));
		// Any status other than a detected tag or FeliCa being usable shows an error and finishes.
		switch (status) {
		// A tag was found, so the reads in onTagDetected run synchronously inside this callback.
		case NfcWrapper.STATUS_TAG_DETECTED:
			MyLog.i(false, LOG_TAG_NFC, "Detected tag!!");
			//NFC使用アナウンス
			showToast(getString(R.string.ms_A_2_state_nfc), true);
			onTagDetected();//状態0でタグ検出
			break;
		// Reached only after checkHard fell back to the FeliCa check.
		case NfcWrapper.FELICA_AVAILABLE:
			showToast("FeliCa use OK", false);
			mNfcMode = 2;
			startTagDetection();
			break;
		default:
			showToast(getString(R.string.ms_A_1_error), true);
			doFinish();
			break;
		}
		END();
	}

	/**
	 * Writes one fixed 16-byte block at TIME_ADDR. Each exception is handled and swallowed, so
	 * onMacDetected goes on to the A2DP step whatever happens.
	 */
	private void writeTimeWithTunnelMode() {

		// Write command
		byte[] tryData = new byte[] {
				(byte)0x01, (byte)0x02, (byte)0x03, (byte)0x04,
				(byte)0x05, (byte)0x06, (byte)0x07, (byte)0x08,
				(byte)0x09, (byte)0x10, (byte)0x11, (byte)0x12,
				(byte)0x13, (byte)0x14, (byte)0x15, (byte)0x16
		};

		int address = TIME_ADDR;
		// Guards the write so nothing is sent if the data and TIME_SIZE ever differ in length.
		if( tryData.length == TIME_SIZE ){
			try {
				mNfcWrapper.transmitWriteCommand(address, tryData, 5);

			} catch (RfidStatusException e) {
				handleRfidStatusException(e);

			} catch(IOException e1) {
				handleIOException(e1);

			} catch (FelicaException e2) {
				handleFelicaException(e2);

			} catch (Exception e3) {
				e3.printStackTrace();
				handleException(e3);
			}
		}
	}

	//GeminiのAVCチェック
	private boolean isGemini()throws Exception {
		boolean ret = false;

		//情報取得
		byte[]  infoData;
		// Reads the 64-byte check block, from 0x40 to 0x7F.
		infoData = mNfcWrapper.transceiveReadCommand(AVC_CHECK_ADDR, AVC_CHECK_SIZE, 4);
		// Decoding a read shorter than 36 characters throws here, and onTagDetected's generic
		// handler catches it.
		String categoryName = new String(infoData).subSequence(AVC_CHECK_CONNECT_ID_OFFS, AVC_CONNECT_ID_SIZE+AVC_CHECK_CONNECT_ID_OFFS).toString();

		// Read as a signed byte, so only raw values 12 and 13 pass the check below.
		int avcType = infoData[AVC_CHECK_TYPE_OFFS];

		byte fcc = 0;
		for (int i = 0; i < AVC_CHECK_FCC_OFFS ; i++) {
			fcc += infoData[i];
		}

		// Checks run in the order type, version, category, and every failure shows the same ms_A_7
		// toast. A slice such as "xxSC-0001yy" passes, because '-' is literal outside a character
		// class.
		if( avcType == AVC_TYPE_1 || avcType == AVC_TYPE_2 ){//(12 or 13)
			if(infoData[AVC_CHECK_VERSION_OFFS] != AVC_MAP_VERSION){//AVC MAPのバージョン(0)
				showToast(getString(R.string.ms_A_7_error), true);
				MyLog.d(false, LOG_TAG_NFC,"err = Version");

			}else
			if(!categoryName.matches(".*"+AVC_CATEGORY_ID_STRING+".*")){
				showToast(getString(R.string.ms_A_7_error), true);
				MyLog.d(false, LOG_TAG_NFC,"err = AVC_CATEGORY ID");

			}else{
				ret = true;
			}

		}else{
			showToast(getString(R.string.ms_A_7_error), true);
			MyLog.d(false, LOG_TAG_NFC,"err = Type");
		}
		MyLog.d(false, LOG_TAG_NFC,"-------------------------Check End : "+ret);
		return ret;
	}

	//schemeチェック: ret=true で scheme OK
	private boolean isPanaScheme()throws Exception{
		byte[]  getData;
		boolean ret = false;

		// Reads 48 bytes starting at 0x10.
		getData = mNfcWrapper.transceiveReadCommand(SCHEME_PANA_ADDR, SCHEME_PAUDIO_SIZE, 4);//Address16からSchemeSize48読む
		String schemeData = new String(getData);
		// Exact comparison of decoded characters 10 up to 10 plus the constant's length; a shorter
		// read throws and is caught by the caller.
		ret = (schemeData.subSequence(SCHEME_PPOSTER_OFFS, SCHEME_PPOSTER_SIZE+SCHEME_PPOSTER_OFFS).toString().equals(SCHEME_PANA_POSTER));//ret = trueはdataとposterが一致
		return ret;
	}

	/**
	 * タグ検知処理
	 */
	private void onTagDetected() {
		// The checks run in a fixed order: scheme first, then the check block, then the address
		// read. Each failed check disconnects the tag and finishes without touching Bluetooth.
		START();

		try {
			//schemeチェック: ret=true で scheme OK
			boolean retScheme = isPanaScheme();
			if (retScheme == false) { //scheme失敗だったらおわり
				nfcDisconnect();//FeilcaListen解除
				doFinish();
				return ;
			}

			//Geminiチェック
			boolean retGemini = isGemini();
			if (retGemini == false) { //Gemini失敗だったらおわり
				nfcDisconnect();//FeilcaListen解除
				doFinish();
				return ;
			}

			//MACアドレス読み込み
			byte[] bytes = mNfcWrapper.transceiveReadCommand(MAC_ADDR, MAC_SIZE, 4);
			MyLog.d(false, LOG_TAG_NFC, NfcWrapper.toHexString(bytes));

			// For example, bytes 0A 1B 2C 3D 4E 5F become "0A:1B:2C:3D:4E:5F".
			mMacAddress = changeByteToMacString(bytes);
			if (mMacAddress == null) {
				doFinish();
				return ;
			}

			showToast("MAC Address<"+mMacAddress+">", false);

			onMacDetected();	//MACアドレスの接続チェック

		} catch(RfidStatusException e) {
			// Each exception type has its own error toast: status errors ms_A_3, I/O ms_A_4,
			// FeliCa ms_A_5 and anything else, including slice index errors, ms_A_6.
			handleRfidStatusException(e);
			nfcDisconnect();//FeilcaListen解除
			showToast(getString(R.string.ms_A_3_error), true);
			doFinish();

		} catch (IOException e1) {
			handleIOException(e1);
			nfcDisconnect();//FeilcaListen解除
			showToast(getString(R.string.ms_A_4_error), true);
			doFinish();

		} catch (FelicaException e2) {
			handleFelicaException(e2);
			nfcDisconnect();//FeilcaListen解除
			showToast(getString(R.string.ms_A_5_error), true);
			doFinish();

		}catch (Exception e3) {
			e3.printStackTrace();
			handleException(e3);
			nfcDisconnect();//FeilcaListen解除
			showToast(getString(R.string.ms_A_6_error), true);
			doFinish();
		}

		END();
	}

	/**
	 * Nfc切断
	 */
	private void nfcDisconnect() {
		// In the AppMac path mNfcMode is 0, so no disconnect is attempted.
		if (mNfcWrapper != null && mNfcMode != 0) {
			START();
			mNfcWrapper.disconnect();
			END();
		}
	}

	/**
	 * MAC検出時処理
	 */
	private void onMacDetected() {
		// Returns without acting when the service is not yet bound; the polling timer calls this
		// method again through onConnectBluetoothService.
		START();
		// Bluetooth サービス未接続時はコールバックで処理を再度行う
		if (connectPollingBluetoothService()) {

			boolean connected;
			// The state is captured before any write or disconnect, so the branches below act on
			// what held on arrival.
			connected = mBluetoothManagerService.isNotDisconnectA2dp(mMacAddress);
			MyLog.d(false, LOG_TAG_BLUETOOTH, "Now connect = " +connected);	//接続されているかどうか

			// In tag modes the time block is written and a connected device is disconnected. In
			// mode 0, a device that is already connected is just reported before finishing.
			if(mNfcMode != 0){
				MyLog.d(false, LOG_TAG_BLUETOOTH, "WriteTunnelMode");
				writeTimeWithTunnelMode();

				//接続されていれば切断
				if (mBluetoothManagerService.isNotDisconnectA2dp(mMacAddress)) {
					mBluetoothManagerService.disconnectA2dp(mMacAddress);
				}

			}else if (connected) {	//Gemini接続時
				showPostToast(getString(R.string.ms_B_5_state_connected), true);
				doFinish();
				return ;
			}
			nfcDisconnect();
			MyLog.d(false, LOG_TAG_BLUETOOTH,"Felica disconect End");

			// For example, a tap while connected leads to disconnection and the "disconnected"
			// toast; a tap while disconnected starts connectBluetooth.
			if (connected) {	//Gemini接続時切断終了
				// Rechecked right after disconnectA2dp to choose between the success toast and the
				// ms_B_8 error toast.
				if (!mBluetoothManagerService.isNotDisconnectA2dp(mMacAddress)) {
					showPostToast(getString(R.string.ms_B_7_state_disconnected), true);
				}else{
					showPostToast(getString(R.string.ms_B_8_error), true);
				}
				doFinish();

			} else {	//Gemini切断状態
				MyLog.d(false, LOG_TAG_BLUETOOTH,"MAC Bluetooth Connect!!");
				connectBluetooth();
			}
			END();
		}
	}

	/**
	 * Bluetoothサービス接続確認(未接続なら接続待ちタイマー起動)
	 */
	private boolean connectPollingBluetoothService() {
		boolean ret = false;
		// When false is returned the caller does nothing more; the timer has onMacDetected run
		// again once the service is bound, or finishes after the timeout.
		if (mBluetoothManagerService == null) {
			// Each call makes a new Timer, kept in the field so the task can cancel it.
			mBluetoothServiceWait = new Timer();//Bluetoothの接続待ち
			mBluetoothServiceWait.schedule(new TimerTask() {
				// Counter belongs to this one task instance and starts at 0 for each new timer.
				int i = 0;
				@Override
				public void run() {
					// Ticks every 10 ms, so i > 100 gives up after roughly 1 second.
					// onConnectBluetoothService, and so onMacDetected, is then posted through
					// mHandler, so it runs on the main thread with the activity's other callbacks.
					if ((mBluetoothManagerService != null) || (i > 100)) {
						//サービス接続済み、または約1秒経過

						mBluetoothServiceWait.cancel();//タイマー終了
						mBluetoothServiceWait = null;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								onConnectBluetoothService();//タイマーから処理開始
							}
						});
					}
					i++;
				}
			}, 0, 10);//最初のスタートまで0(msec),繰り返し間隔 10(msec)
		} else {
			ret = true;
		}
		return ret;
	}

	/**
	 * Bluetoothサービス接続
	 */
	private class BluetoothConnection implements ServiceConnection
	{
		/**
		 * The cast requires the service's local binder, so the service must run in this process.
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			START();
			MyLog.d(false,LOG_TAG_BLUETOOTH,"onServiceConnect");
			mBluetoothManagerService = ((BluetoothManagerService.BluetoothManagerServiceLocalBinder) service).getService();
			// After this, enable, bond and A2DP results arrive through this activity's listener
			// methods.
			mBluetoothManagerService.setListener(mActivity);
			END();
		}

		/**
		 * Guarded, so a second call from unbind after an unexpected disconnect does nothing.
		 */
		public void closeService()
		{
			if(mBluetoothManagerService != null)
			{
				START();
				mBluetoothManagerService.deleteListener();
				mBluetoothManagerService = null;
				END();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			START();
			closeService();
			END();
		}
	}
	/**
	 * Bluetoothサービス接続待ち完了
	 */
	private void onConnectBluetoothService() {
		// Runs on the main thread through mHandler. A null service here means the roughly
		// one-second wait ran out, so the activity finishes.
		START();
		if (mBluetoothManagerService != null) {
			onMacDetected();
		} else {
			doFinish();
		}
		END();
	}

	/**
	 * Bluetooth接続
	 * a)Bluetooth有効化<br>
	 * b)ペアリング済みでなければペアリング開始<br>
	 * c)A2DP接続開始<br>
	 */
	public void connectBluetooth() {
		// Each call takes exactly one step and returns. onEnableStateChanged and
		// onBondStateChanged call it again on success, and the chain ends in onFinishConnectA2dp,
		// which finishes.
		START();
		// After doFinish has cleared the address, late callbacks that reach here do nothing.
		if (mMacAddress != null) {
			if (!mBluetoothManagerService.isEnabledBluetooth()) {	//Bluetooth ON : a
				MyLog.d(false, LOG_TAG_BLUETOOTH, "Bluetooth Enable");
				mBluetoothManagerService.enableBluetooth();
			} else if (!mBluetoothManagerService.hasBondedDevice(mMacAddress)) {	//Bluetooth PAIR check : b
				showPostToast(getString(R.string.ms_B_2_state_pairing), true);
				mBluetoothManagerService.createBondDevice(mMacAddress);
			} else {	//A2DP接続 : c
				showPostToast(getString(R.string.ms_B_4_state_connecting), true);
				MyLog.d(false, LOG_TAG_BLUETOOTH,"Connect A2DP");
				mBluetoothManagerService.connectA2dp(mMacAddress);
			}
			END();
		}
	}

	/**
	 * Uses the first six bytes; a null array or one shorter than six gives null.
	 */
	private String changeByteToMacString(byte[] value) {
		String ret = null;

		if (value != null && value.length >= 6) {
			StringBuilder buildString = new StringBuilder();
			for (int i = 0; i < 6; i++) {
				// The & 0xFF removes sign extension, so (byte)0xAB prints as "AB" instead of a
				// negative number.
				buildString.append(String.format("%02X", value[i] & 0xFF));
				buildString.append(":");
			}

			// Drops the trailing colon that the loop appends after the sixth byte.
			ret = buildString.substring(0, buildString.length() - 1);//末尾の区切り文字を除く
		}
		return ret;
	}

	/**
	 * Accepts exactly 12 characters and upper-cases them without checking that they are hex
	 * digits.
	 */
	private String changeByteToMacString(String string) {
		String ret = null;
		if ((string != null) && (string.length() == 12)) {
			StringBuffer mac = new StringBuffer(string.toUpperCase());
			// Colons go in from the right at positions 10, 8, 6, 4, 2, so earlier positions stay
			// valid; "001a2b3c4d5e" becomes "00:1A:2B:3C:4D:5E".
			for (int pos = mac.length() - 2; pos > 0; pos -= 2) {
				mac.insert(pos, ":");
			}
			ret = mac.toString();
		}
		return ret;
	}
	// =================================================================================================
	// NFCの例外
	// =================================================================================================
	private void handleRfidStatusException(RfidStatusException e) {
		// Only logs the status code.
		MyLog.d(false,"Debug", "error=" + e.getStatusCode());
		switch (e.getStatusCode()) {
		default:
			break;
		}
	}

	private void handleIOException(IOException e) {
	}

	private void handleFelicaException(FelicaException e) {
		switch (e.getID()) {
		case 3:
			switch (e.getType()) {
			default:
				break;
			}
		default:
			break;
		}
	}

	protected void handleException(Exception e) {
	}

	/**
	 * タグ検知開始
	 */
	protected void startTagDetection() {
		// Mode 1 passes true and mode 2 passes false to the wrapper. Any other mode finishes,
		// returning before END.
		START();
		MES(Integer.toHexString(mNfcMode));
		switch (mNfcMode) {
		case 1:
			showToast("Tag detection start (NFC)", false);
			mNfcWrapper.startTagDetection(true);
			break;
		case 2:
			showToast("Tag detection start (FeliCa)", false);
			mNfcWrapper.startTagDetection(false);
			break;
		default:
			showToast("Tag detection error", false);
			doFinish();
			return;
		}
		END();
	}

	//表示系(release=trueの時のみ表示)
	protected void showToast(String text, boolean release) {
		MyLog.d(false, LOG_TAG_NFC, "showToast: msg=" + text);
		if(release){

			// A toast that is still visible is cancelled, so a new message replaces it instead of
			// queuing behind it.
			if (mToast != null) {
				//表示中のトーストは消してから表示する
				if (mToast.getView().getWindowVisibility() == View.VISIBLE){
					mToast.cancel();
					mToast = null;
				}
			}
			mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
			mToast.show();
		}
	}

	/**
	 * Defers the toast to the main-thread queue, so it is made after the calling method, which
	 * often goes on to doFinish or a service call, has returned.
	 */
	private void showPostToast(final String text, final boolean release) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showToast(text, release);
			}
		});
	}

	// ログ系
	/**
	 * NFCデータのログ出力
	 * @param startAddress - 開始アドレス
	 * @param endAddress   - 終了アドレス
	 */
	private void showLogNfcData(int startAddress, int endAddress) {
		// Reads 16 bytes per pass and logs the hex data with its address range. A range shorter
		// than 16 is widened to 16, and the first failed read ends the dump.
		byte[] readByte;
		int readSize = 16;

		if (endAddress - startAddress < readSize) {
			endAddress = startAddress + readSize;
		}

		for (int addr = startAddress; addr < endAddress; addr++) {
			try {
				readByte = mNfcWrapper.transceiveReadCommand(addr, readSize, 4);

				String log = "";
				log += makeHex4String(addr);
				log += " - ";
				// Together with the loop's addr++ this steps 16 addresses; for example, a start of
				// 0x40 logs "0x0040 - 0x004f" and the next read starts at 0x50.
				addr += (readSize - 1);
				log += makeHex4String(addr);
				MyLog.d(false, "NFC_DATA", NfcWrapper.toHexString(readByte) + "    " + log);
				MyLog.d(false, "NFC_DATA", "    ");

			} catch (RfidStatusException e) {
				break;
			} catch (IOException e) {
				break;
			} catch (FelicaException e) {
				break;
			} catch (Exception e) {
				break;
			}
		}
	}
	
	/**
	 * 書き込み系関数[NFC]
	 * @param startAddress - 書き込み開始アドレス
	 * @param input         - 書き込みデータ
	 * @param    changeFlag  - 書き込みフラグ
	 */
	private boolean writeNfcData(int startAddress, byte[] input, boolean[] changeFlag){
		
		// Read-modify-write per 16-byte block: each block is read, the flagged bytes are replaced,
		// and the whole block is written back.
		int writeSize = 16;
		int startBlock;
		int start;
		int loopMax;
		
		// Mismatched lengths return false before any tag access.
		if(input.length == changeFlag.length){
		
			// Rounds down to a multiple of 16, for example 0x4A to 0x40.
			startBlock = (startAddress >> 4) << 4;
			//開始位置調整
			start = startAddress - startBlock;
			// 書き込み範囲にかかるブロック数
			loopMax = ((startAddress + input.length - 1) >> 4) - (startAddress >> 4) + 1;
	
			int inputPointer = 0;
	
			for(int i=0; i<loopMax; i++){
				byte[] writeByte = null;
				try {
					
					writeByte = mNfcWrapper.transceiveReadCommand(startBlock, writeSize, 4);
					
					for(int j=start; (j < 16) && (inputPointer < input.length); j++){
						
						// Unflagged positions keep the byte just read, so they are written back
						// unchanged.
						if(changeFlag[inputPointer]){
							String msg = makeHex4String(startAddress + inputPointer) + " : " + makeHex4String(writeByte[j]) + " --> " + makeHex4String(input[inputPointer]);
							MyLog.d(false, "NFC_DATA", msg);
							writeByte[j] = input[inputPointer];
						}
						
						inputPointer++;
					}
					
					mNfcWrapper.transmitWriteCommand(startBlock, writeByte, 5);
					startBlock = startBlock + 16;
					start = 0;
					
				} catch (RfidStatusException e) {
					// Any failure returns false at once, and blocks already written stay written.
					return false;
				} catch (IOException e) {
					return false;
				} catch (FelicaException e) {
					return false;
				} catch (Exception e) {
					return false;
				}
			}
		}else{
			MyLog.d(false, "NFC_DATA", "writeNfcData() argment 1 and 2 length not equals");
			return false;
		}
		return true;
	}

	private String makeHex4String(int num) {

		StringBuilder buildString = new StringBuilder();

		buildString.append("0x");
		// Adds one zero for each of 0x1000, 0x100 and 0x10 that num is below; 0x4A gives "00" plus
		// "4a", which is "0x004a", in lower case.
		for (int i = 0x1000; i > 1; i /= 16) {// 0x1000 0x100 0x10 で4桁にゼロ埋め
			if (num < i) {
				buildString.append("0");
			}
		}
		buildString.append(Integer.toHexString(num));
		return buildString.toString();
	}

	private void START() {
		// Logs the method name at index 3 of the current thread's stack trace, marking entry into
		// the method that called it.
		String currentFunction = Thread.currentThread().getStackTrace()[3].getMethodName();
		MyLog.d(false, "SmartGemini","<<< (SmartGemini)" + currentFunction + " START >>>\n");
	}

	private void MES(String  MEStext) {
		// Same stack lookup as START, with a free-text message added.
		String currentFunction = Thread.currentThread().getStackTrace()[3].getMethodName();
		MyLog.d(false, "SmartGemini","<<< (SmartGemini)" + currentFunction + " MES:"+MEStext+" >>>\n");
	}

	private void END() {
		String currentFunction = Thread.currentThread().getStackTrace()[3].getMethodName();
		MyLog.d(false, "SmartGemini","<<< (SmartGemini)" + currentFunction + " END >>>\n");
	}
}
