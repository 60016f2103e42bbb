/*
 * Runs a bound Android service that tracks bonded Bluetooth devices and their A2DP connection
 * state, and drives pairing, connection and disconnection for clients that bind through the local
 * binder. One Timer at a time runs one of two tasks. The reload task runs once a second and
 * reports changed device states to the current listener. The connect task runs every 100 ms: it
 * first disconnects every A2DP device, then keeps calling connect on the chosen device until it
 * holds or times out. A broadcast receiver forwards adapter on/off and bond changes to the same
 * listener, and the most recently set listener on a stack receives all callbacks.
 */
package com.zennolor.avc.diga.musicstreaming.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.zennolor.avc.diga.chmusicstreaming.R;
import com.zennolor.avc.diga.musicstreaming.util.MyLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

/**
 * PairingデバイスのMACリスト保持・接続/切断をconnect()してくれるクラス
 */
public class BluetoothManagerService extends Service {

    private static final String TAG = BluetoothManagerService.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * onGetStateA2dp and onFinishConnectA2dp are called from the Timer's thread, while the enable
     * and bond callbacks come from the broadcast receiver.
     */
    public interface BluetoothManagerListener {
        void onEnableStateChanged(boolean newEnableState);

        void onBondStateChanged(boolean newBondState, BluetoothDevice device);

        void onGetStateA2dp(BluetoothInfoData[] infoDataList,
                String connectedDeviceMac,
                String disconnectDeviceMac);

        void onFinishConnectA2dp(boolean isSuccess);
    }

    private Timer mTimer;

    /**
     * Tells which task the live timer runs; stopPolling resets it to RELOAD, so CONNECT means a
     * connect task is really scheduled.
     */
    private PollingType mScheduleType;

    private BluetoothManagerListener mListener;

    /**
     * Starts true, so no device list is reported until startReload; the connect task also checks
     * it before reloading.
     */
    private boolean mReloadStop = true;

    /**
     * Target of the connect task, set by connectA2dp before the task is scheduled.
     */
    private BluetoothDevice mNextDevice = null;

    /**
     * State snapshot from the previous reload, used to detect changes; null forces the next reload
     * to report.
     */
    private BluetoothInfoData[] mPrevInfoData;

    private BluetoothAdapter mBluetoothAdapter;

    private BluetoothA2dpWrapper mA2dp;

    private Stack<BluetoothManagerListener> mListenerStack;

    /**
     * Both branches give the same value: the API 11 side names BluetoothProfile's disconnected,
     * connecting, connected and disconnecting states, which the values before API 11 equal.
     */
    private static final int STATE_DISCONNECTED = Build.VERSION.SDK_INT < 11 ? 0 : BluetoothProfile.STATE_DISCONNECTED;

    private static final int STATE_CONNECTING = Build.VERSION.SDK_INT < 11 ? 1 : BluetoothProfile.STATE_CONNECTING;

    private static final int STATE_CONNECTED = Build.VERSION.SDK_INT < 11 ? 2 : BluetoothProfile.STATE_CONNECTED;

    private static final int STATE_DISCONNECTING = Build.VERSION.SDK_INT < 11 ? 3 : BluetoothProfile.STATE_DISCONNECTING;

    enum PollingType {
        RELOAD,
        CONNECT
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mTimer = null;
        mScheduleType = PollingType.RELOAD;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // On API 17 and up the wrapper is built with this context and is unbound in onDestroy;
        // older versions use the no-argument form and are never unbound.
        if (Build.VERSION.SDK_INT >= 17) {
            mA2dp = new BluetoothA2dpWrapper(this);
        }
        else {
            mA2dp = new BluetoothA2dpWrapper();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // The receiver stays registered for the whole service life and is unregistered in
        // onDestroy.
        registerReceiver(mReceiver, filter);

        mListenerStack = new Stack<BluetoothManagerListener>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mReceiver);

        // Cancels whichever timer task is active, so no task keeps calling into the service after
        // it is destroyed.
        stopPolling();

        if (Build.VERSION.SDK_INT >= 17) {
            mA2dp.unbind(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again later.
        return true;
    }

    private final IBinder mBinder = new BluetoothManagerServiceLocalBinder();

    public class BluetoothManagerServiceLocalBinder extends Binder {
        public BluetoothManagerService getService() {
            return BluetoothManagerService.this;
        }
    }

    /**
     * Pushes the listener so earlier ones come back when it is deleted; for example, set A, set B,
     * delete gives A again. The same listener may be pushed twice and then needs two deletes.
     */
    public void setListener(BluetoothManagerListener listener) {
        mListener = listener;
        mListenerStack.push(listener);
    }

    /**
     * Pops only the top entry, whichever listener the caller had set. An empty stack leaves
     * mListener null, so callbacks are skipped.
     */
    public void deleteListener() {
        if( !mListenerStack.empty() ) {
            mListenerStack.pop();
        }
        if( mListenerStack.empty() ) {
            mListener = null;
        }
        else {
            mListener = mListenerStack.peek();
        }
    }

    public boolean isEnabledBluetooth() {
        return mBluetoothAdapter.isEnabled();
    }

    public void enableBluetooth() {
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
    }

    public void disableBluetooth() {
        if (mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.disable();
        }
    }

    /**
     * The MAC comparison ignores case, so lowercase and uppercase forms of the same address match.
     */
    public boolean hasBondedDevice(String mac) {
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            if (device.getAddress().equalsIgnoreCase(mac)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only a device in BOND_NONE gets createBond called through reflection; a device already
     * bonding or bonded returns true at once. Any of the four reflection failures gives false, and
     * a false from createBond itself is passed through.
     */
    public boolean createBondDevice(String mac) {
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
        boolean result = true;

        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            try {
                Method createBond = device.getClass().getMethod("createBond");
                Boolean returnValue = (Boolean) createBond.invoke(device);
                result = returnValue.booleanValue();
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
                result = false;
            }
            catch (IllegalAccessException e) {
                e.printStackTrace();
                result = false;
            }
            catch (InvocationTargetException e) {
                e.printStackTrace();
                result = false;
            }
            catch (NoSuchMethodException e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    /**
     * Mirrors createBondDevice: only a bonded device is unbonded through the reflected removeBond
     * call, and any other device returns true.
     */
    public boolean removeBondDevice(String mac) {
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
        boolean result = true;

        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            try {
                Method removeBond = device.getClass().getMethod("removeBond");
                Boolean returnValue = (Boolean) removeBond.invoke(device);
                result = returnValue.booleanValue();
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
                result = false;
            }
            catch (IllegalAccessException e) {
                e.printStackTrace();
                result = false;
            }
            catch (InvocationTargetException e) {
                e.printStackTrace();
                result = false;
            }
            catch (NoSuchMethodException e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    /**
     * Does nothing when the MAC is not among the bonded devices, so no onFinishConnectA2dp arrives
     * in that case. Otherwise the connect task, which first disconnects all A2DP devices, replaces
     * any polling already running.
     */
    public void connectA2dp(String mac) {
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            if (device.getAddress().equalsIgnoreCase(mac)) {
                mNextDevice = device;
                startPolling(PollingType.CONNECT);
                break;
            }
        }
    }

    public boolean disconnectA2dp(String mac) {

        // A pending connect is dropped by switching back to reload polling, with no
        // onFinishConnectA2dp callback, so the connect task cannot reconnect the device right
        // after it is disconnected.
        if (isScheduleConnect()) {
            startPolling(PollingType.RELOAD);
        }

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            if (device.getAddress().equalsIgnoreCase(mac)) {
                mA2dp.disconnect(device);
                return true;
            }
        }
        return false;
    }

    public boolean isConnectedA2dp(String mac) {
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            if (device.getAddress().equalsIgnoreCase(mac)) {
                // Only the exact connected state counts; a value the connect task treats as
                // playing returns false here.
                if (mA2dp.getConnectionState(device) == STATE_CONNECTED) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True for any state other than disconnected or disconnecting, so connecting and connected
     * both count; false when the MAC is not bonded.
     */
    public boolean isNotDisconnectA2dp(String mac) {
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            if (device.getAddress().equalsIgnoreCase(mac)) {

                int state = mA2dp.getConnectionState(device);

                if (state != STATE_DISCONNECTED
                        && state != STATE_DISCONNECTING) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true when any bonded device was not disconnected, including devices already
     * disconnecting, which are not asked again. A pending connect is ended the same way as in
     * disconnectA2dp.
     */
    public boolean disconnectA2dpAll() {
        if (isScheduleConnect()) {
            startPolling(PollingType.RELOAD);
        }

        boolean ret = false;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        for (BluetoothDevice device : pairedDevices) {
            if (mA2dp.getConnectionState(device) != STATE_DISCONNECTED) {
                if (mA2dp.getConnectionState(device) == STATE_DISCONNECTING) {
                    ret = true;
                }
                else {
                    mA2dp.disconnect(device);
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Runs every second; once stopReload sets the flag, it cancels its own timer on the next tick
     * instead of reloading.
     */
    private class ReloadTimerTask extends TimerTask {

        @Override
        public void run() {
            if (mReloadStop) {
                stopPolling();
            }
            else {
                reloadDeviceList();
            }
        }
    }

    /**
     * Runs every 100 ms, so tick counts are tenths of a second: an mRunCnt of 250 is 25 s and 500
     * is 50 s.
     */
    private class ConnectTimerTask extends TimerTask {

        /**
         * Lets the first all-disconnected tick call connect at once instead of waiting ten ticks.
         */
        private boolean mIsFirstConnect = true;

        private int mRunCnt = 0;

        private int mDisconnectedCnt = 0;

        private int mConnectedCnt = 0;

        // The playing state value differs between API levels
        private boolean isStatePlay(int state) {

            boolean ret = false;

            if (Build.VERSION.SDK_INT < 11) {
                if (state >= 4) {
                    ret = true;
                }
            }
            else {
                if (state == BluetoothA2dp.STATE_PLAYING) {
                    ret = true;
                }
            }

            return ret;
        }

        @Override
        public void run() {
            // The connect task also refreshes the device list while reloading is on, because the
            // reload task does not run during a connect.
            if (!mReloadStop) {
                reloadDeviceList();
            }

            int state = mA2dp.getConnectionState(mNextDevice);

            if (state == STATE_CONNECTED || isStatePlay(state)) {
                mConnectedCnt++;

                if (Build.VERSION.SDK_INT >= 17) {
                    // Success needs the target to stay connected or playing for 13 straight ticks
                    // (about 1.3 s) on API 17 and up, or 3 ticks before that; any other state
                    // resets the count to 0.
                    if (mConnectedCnt > 12) {
                        finishConnectProcess(true);
                        MyLog.d(false, TAG, "CONNECTEDで終了");
                    }
                }
                else {

                    if (mConnectedCnt > 2) {
                        finishConnectProcess(true);
                        MyLog.d(false, TAG, "CONNECTEDで終了");
                    }
                }
            }
            else {
                mConnectedCnt = 0;

                // Counts consecutive ticks in which every bonded device is disconnected; a device
                // in any other state resets the count, so connect waits until earlier disconnects
                // have finished.
                if (isStateDisconnectedAll()) {
                    mDisconnectedCnt++;
                    if (mIsFirstConnect) {
                        mDisconnectedCnt = 10;
                    }
                }
                else {
                    mDisconnectedCnt = 0;
                }

                MyLog.d(false, TAG, "DISCONNECTED 連続 " + mDisconnectedCnt + "回");

                // After ten such ticks (about 1 s), connect is retried unless 250 ticks have
                // passed; for example, at mRunCnt 260 the task reports failure instead. The
                // 500-tick limit ends the attempt when the devices never settle into
                // all-disconnected.
                if (mDisconnectedCnt >= 10) {
                    mDisconnectedCnt = 0;
                    if (mRunCnt >= 250) {
                        finishConnectProcess(false);
                        MyLog.d(false,
                                TAG,
                                "25秒以上なので、タイムアウト");
                        return;
                    }
                    else {
                        mA2dp.connect(mNextDevice);

                        mIsFirstConnect = false;
                        MyLog.d(false, TAG, "25秒以内なので、connect()");
                    }
                }
                else if (mRunCnt > 500) {
                    finishConnectProcess(false);
                    MyLog.d(false, TAG, "異常状態  50秒以上でタイムアウト");
                    return;
                }
                // Counts only ticks that are not connected, and skips the ticks that end the task.
                mRunCnt++;
            }
        }
    }

    /**
     * Clearing the snapshot makes the first reload report the full list. While a connect runs, its
     * task does the reloading, so no reload timer is started.
     */
    public void startReload() {
        mReloadStop = false;
        mPrevInfoData = null;

        if (!isScheduleConnect()) {
            startPolling(PollingType.RELOAD);
        }
    }

    private boolean isScheduleConnect() {
        if (mScheduleType == PollingType.CONNECT) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Only sets the flag; the reload task cancels its timer on the next tick, while a running
     * connect task just stops reloading.
     */
    public void stopReload() {
        mReloadStop = true;
    }

    private void reloadDeviceList() {
        if (!mReloadStop) {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            BluetoothInfoData[] datas = new BluetoothInfoData[pairedDevices.size()];
            int i = 0;
            boolean isChanged = false;
            String conDev = null;
            String disconDev = null;

            for (BluetoothDevice device : pairedDevices) {
                BluetoothInfoData data = new BluetoothInfoData(
                        this,
                        device.getName(),
                        device.getAddress(),
                        mA2dp.getConnectionState(device));
                datas[i] = data;

                // Entries are matched by MAC and compared by state string; a device with no
                // previous entry does not by itself mark a change. When several devices change in
                // one pass, conDev and disconDev keep the last one in set iteration order.
                if (mPrevInfoData != null) {
                    for (BluetoothInfoData prevData : mPrevInfoData) {
                        if (prevData.getDeviceMac().equals(data.getDeviceMac())) {
                            if (!prevData.getDeviceState().equals(
                                    data.getDeviceState())) {
                                isChanged = true;

                                if (data.getDeviceState().equals(
                                        getString(R.string.bluetooth_state_connected))) {
                                    conDev = data.getDeviceMac();
                                }

                                if (data.getDeviceState().equals(
                                        getString(R.string.bluetooth_state_disconnected))) {
                                    disconDev = data.getDeviceMac();
                                }
                            }
                        }
                    }
                }

                i++;
            }

            if (mPrevInfoData == null) {
                isChanged = true;
            }

            // The snapshot is replaced on every pass even when no callback is made, so each change
            // is reported once.
            mPrevInfoData = datas;

            if ((mListener != null) && (true == isChanged)) {
                mListener.onGetStateA2dp(datas, conDev, disconDev);
            }
        }
    }

    /**
     * Synchronized with stopPolling because both the Timer threads and callers' threads start and
     * stop polling. Cancelling the current timer first means at most one task runs.
     */
    private synchronized void startPolling(PollingType scheduleType) {
        stopPolling();
        mTimer = new Timer();

        switch (scheduleType) {
            case RELOAD:
                mScheduleType = PollingType.RELOAD;
                mTimer.schedule(
                        new ReloadTimerTask(),
                        0,
                        1000);
                break;
            case CONNECT:
                // mScheduleType is not CONNECT yet, so disconnectA2dpAll does not switch to reload
                // polling and replace the timer just created.
                disconnectA2dpAll();
                mScheduleType = PollingType.CONNECT;
                mTimer.schedule(
                        new ConnectTimerTask(),
                        0,
                        100);
                break;
        }
    }

    private synchronized void stopPolling() {
        if (mTimer != null) {
            // Resetting the type here keeps isScheduleConnect false whenever no timer exists.
            mScheduleType = PollingType.RELOAD;
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Called from the connect task's own thread; switching to reload polling cancels that task's
     * timer.
     */
    private void finishConnectProcess(boolean isSuccess) {
        if (mListener != null) {
            mListener.onFinishConnectA2dp(isSuccess);
        }

        startPolling(PollingType.RELOAD);
    }

    /**
     * Also returns true when no device is bonded.
     */
    private boolean isStateDisconnectedAll() {
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {

            if (mA2dp.getConnectionState(device) != STATE_DISCONNECTED) {

                return false;
            }
        }

        return true;
    }

    /**
     * Returns the MAC of the first bonded device whose state string equals the connected resource,
     * or null when none matches.
     */
    public String getConnectedDevice() {
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            BluetoothInfoData data = new BluetoothInfoData(
                    this,
                    device.getName(),
                    device.getAddress(),
                    mA2dp.getConnectionState(device));

            if (data.getDeviceState().equals(getString(R.string.bluetooth_state_connected))) {
                return data.getDeviceMac();
            }
        }
        return null;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only the settled STATE_ON and STATE_OFF are reported; the turning-on and turning-off
            // states, and a missing extra that reads as ERROR, return without a callback.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int ble_state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                MyLog.d(false, TAG, "### onReceive() ACTION_STATE_CHANGED state = " + ble_state);
                boolean enableBluetooth;
                switch (ble_state) {
                    case BluetoothAdapter.STATE_ON:
                        enableBluetooth = true;
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        enableBluetooth = false;
                        break;
                    default:
                        return;
                }

                if (mListener != null) {
                    mListener.onEnableStateChanged(enableBluetooth);
                }
            }
            else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                // Bonding in progress and a missing extra are ignored in the same way, so the
                // listener sees only bonded and unbonded.
                int ble_state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothAdapter.ERROR);

                BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                MyLog.d(false, TAG, "### onReceive() ACTION_BOND_STATE_CHANGED state = " + ble_state + " device = " + device.getAddress());
                boolean bondBluetooth;
                switch (ble_state) {
                    case BluetoothDevice.BOND_BONDED:
                        bondBluetooth = true;
                        break;
                    case BluetoothDevice.BOND_NONE:
                        bondBluetooth = false;
                        break;
                    default:
                        return;
                }

                if (mListener != null) {
                    mListener.onBondStateChanged(bondBluetooth, device);
                }
            }

        }
    };

}
