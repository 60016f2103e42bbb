/*
 * Wraps the platform's A2DP AIDL interface so callers can connect a Bluetooth device, disconnect
 * it or query its state. The no-arg constructor fetches the "bluetooth_a2dp" binder at once
 * through reflection on android.os.ServiceManager. The Context constructor instead binds, so
 * mService stays null until onServiceConnected runs. Each operation uses the sink-named methods
 * below API 11 and the generic ones from 11 on. It returns false or 0 whenever no interface is
 * held.
 */
package com.zennolor.avc.diga.musicstreaming.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.IBluetoothA2dp;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * ラッパークラス
 */
public class BluetoothA2dpWrapper {

	/** デバッグフラグ */
	private static final boolean DEBUG = false;
	/** ロガー用TAG */
	private static final String TAG = BluetoothA2dpWrapper.class
			.getSimpleName();

	/** bluetooth a2dp service name */
	private static final String SERVICE_NAME = "bluetooth_a2dp";

	/** IBluetoothA2dp : AIDLのInterface */
	private IBluetoothA2dp mService = null;

	/**
	 * コンストラク
	 */
	public BluetoothA2dpWrapper() {
		// Any reflection failure is printed and leaves mService null, so every later call returns
		// false or 0.
		try {
			// クラスオブジェクトの取得
			Class<?> classServiceManager = Class
					.forName("android.os.ServiceManager");

			// Method オブジェクトの取得
			Method methodGetService = classServiceManager.getMethod(
					"getService", String.class);

			// 機能の呼び出し
			IBinder binder = (IBinder) methodGetService.invoke(null,
					SERVICE_NAME);
			mService = IBluetoothA2dp.Stub.asInterface(binder);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	/**
	 * コンストラク
	 * @param context  Context
	 */
	public BluetoothA2dpWrapper(Context context) {
		// Flag 0 leaves out BIND_AUTO_CREATE, so the connection only forms if the service already
		// exists, and calls made before onServiceConnected return false or 0. unbind pairs only
		// with this constructor, since the no-arg one binds nothing, and unbindService throws for
		// a connection that was never bound.
		context.bindService(new Intent(IBluetoothA2dp.class.getName()),
				mConnection, 0);
	}
	/**
	 *  ServiceConnection
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = IBluetoothA2dp.Stub.asInterface(service);
		}

		// Clearing the interface on disconnect makes later calls return false or 0 instead of
		// using a dead binder.
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};
	/**
	 * unbind
	 * @param context  Context
	 */
	public void unbind(Context context) {
		context.unbindService(mConnection);
	}

	/**
	 * Bluetooth A2dp へ接続<br>
	 * @param device　BluetoothDevice
	 * @return ret　接続成否
	 */
	public boolean connect(BluetoothDevice device) {
		
		boolean ret = false;

		if (mService != null && device != null) {
			// ret becomes true as soon as the remote call returns without a RemoteException, and
			// the call's own result is not checked.
			if (Build.VERSION.SDK_INT < 11) {
				try {
					mService.connectSink(device);
					ret = true;
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				try {
					mService.connect(device);
					ret = true;
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}

	/**
	 * A2dp から切断
	 * @param device　BluetoothDevice
	 * @return ret　切断成否
	 */
	public boolean disconnect(BluetoothDevice device) {
		
		boolean ret = false;

		if (mService != null && device != null) {
			if (Build.VERSION.SDK_INT < 11) {
				try {
					mService.disconnectSink(device);
					ret = true;
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				try {
					mService.disconnect(device);
					ret = true;
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}

	/**
	 * 接続状態取得
	 * @param device 取得選択デバイス
	 * @return state　接続状態
	 */
	public int getConnectionState(BluetoothDevice device) {
		// 0 is returned when no interface is held or the remote call fails. Unlike connect and
		// disconnect, device is not null-checked here and is passed through as given.
		int state = 0;

		if (mService != null) {
			if (Build.VERSION.SDK_INT < 11) {
				try {
					state = mService.getSinkState(device);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				try {
					state = mService.getConnectionState(device);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		return state;
	}
}
