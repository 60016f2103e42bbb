/*
 * Compile-only stand-in for the platform's hidden android.bluetooth.IBluetoothA2dp, declaring just
 * what BluetoothA2dpWrapper calls (the pre-API-11 sink names and the later names). At run time
 * the host's own framework class is used, not this one.
 */
package android.bluetooth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Hidden A2DP service interface, as BluetoothA2dpWrapper calls it.
 */
public interface IBluetoothA2dp {
	boolean connectSink(BluetoothDevice device) throws RemoteException;

	boolean disconnectSink(BluetoothDevice device) throws RemoteException;

	int getSinkState(BluetoothDevice device) throws RemoteException;

	boolean connect(BluetoothDevice device) throws RemoteException;

	boolean disconnect(BluetoothDevice device) throws RemoteException;

	int getConnectionState(BluetoothDevice device) throws RemoteException;

	/**
	 * Service side of the interface.
	 */
	public abstract static class Stub extends Binder implements IBluetoothA2dp {
		private static final String DESCRIPTOR = "android.bluetooth.IBluetoothA2dp";

		/**
		 * The interface behind a binder
		 *
		 * @param obj The binder
		 * @return The local interface of obj, or null if obj is null or has none
		 */
		public static IBluetoothA2dp asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IBluetoothA2dp) {
				return (IBluetoothA2dp) iin;
			}
			// For a remote binder this stub gives null, where an AIDL-generated Stub would wrap
			// the binder in a Proxy.
			return null;
		}
	}
}
