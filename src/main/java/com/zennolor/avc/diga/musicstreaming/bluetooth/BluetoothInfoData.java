package com.zennolor.avc.diga.musicstreaming.bluetooth;

import android.content.Context;

import com.zennolor.avc.diga.chmusicstreaming.R;

/**
 * BluetoothInfoクラス<br>
 * BluetoothInfoの機能を提供
 */
public class BluetoothInfoData {

	/** デバッグフラグ */
	private static final boolean DEBUG = false;
	/** ロガー用TAG */
	private static final String TAG = BluetoothInfoData.class.getSimpleName();

	/** device名 */
	private String deviceName;
	/** deviceアドレス */
	private String deviceMac;
	/** device状態 */
	private String deviceState;

	private Context mContext;

	/**
	 * コンストラク
	 * 
	 * @param context
	 *            外部Context
	 * @param name
	 *            設定deviceName
	 * @param mac
	 *            設定deviceMac
	 * @param state
	 *            設定deviceState
	 */
	public BluetoothInfoData(Context context, String name, String mac, int state) {
		// mContext has to be set before convertState, which reads the state strings from it.
		mContext = context;
		// States of 4 or more are clamped to 2 (connected) so the index stays within 0..3. For
		// example, 5 becomes 2 and shows the connected text. Negative states are not clamped and
		// must not be passed.
		if (state >= 4) {
			state = 2;
		}

		this.deviceName = name;
		this.deviceMac = mac;
		this.deviceState = convertState(state);
	}

	/**
	 * 名称設定
	 * 
	 * @param name
	 *            設定deviceName
	 */
	public void setDeviceName(String name) {
		this.deviceName = name;
	}

	/**
	 * 名称取得
	 * 
	 * @return deviceName
	 */
	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * Macアドレス設定
	 * 
	 * @param mac
	 *            設定deviceMac
	 */
	public void setDeviceMac(String mac) {
		this.deviceMac = mac;
	}

	/**
	 * Macアドレス取得
	 * 
	 * @return deviceMac
	 */
	public String getDeviceMac() {
		return deviceMac;
	}

	/**
	 * 状態設定
	 * 
	 * @param state
	 *            設定状態
	 */
	public void setDeviceState(int state) {
		int tmpstate = state;
		if (state >= 4) {
			tmpstate = 2;
		}
		this.deviceState = convertState(tmpstate);
	}

	/**
	 * 状態取得
	 * 
	 * @return deviceState
	 */
	public String getDeviceState() {
		return deviceState;
	}

	private String convertState(int state) {
		String convert;

		// The index order is 0 disconnected, 1 connecting, 2 connected, 3 disconnecting, which
		// matches the BluetoothProfile state values. The strings are resolved when the state is
		// set, so a later locale change is not reflected.
		String[] strarray = { mContext
				.getString(R.string.bluetooth_state_disconnected), mContext
				.getString(R.string.bluetooth_state_connecting), mContext
				.getString(R.string.bluetooth_state_connected), mContext
				.getString(R.string.bluetooth_state_disconnecting) };

		convert = strarray[state];

		return convert;
	}
}
