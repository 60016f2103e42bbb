package host;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.SuperNotCalledException;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Phone stand-in: the phone's part around the app on Robolectric, no more. It launches the
 * LAUNCHER activity and follows each activity the app starts as the activity manager does (the
 * new one is created and resumed, the one before paused and stopped, a finished one destroyed and
 * the one below it resumed), creates the app's services when they are started or bound and
 * destroys them when they are stopped and unbound (PhoneServices), lets time pass on the main
 * thread as real time passes, gives a connected Wi-Fi with this machine's address, Bluetooth with
 * the bonded speakers and a speaker in range that accepts pairing (Speaker), the music (Music),
 * and draws the screen to a PNG. The current activity is reachable (foreground, current) and can be handed
 * an Intent (deliverNewIntent), as a phone does for a tag touch.
 */
public final class Phone {

    private static final String TAG = "Phone";

    private static final ArrayDeque<ActivityController<? extends Activity>> activities =
            new ArrayDeque<ActivityController<? extends Activity>>();
    private static final Map<ComponentName, ServiceController<? extends Service>> services =
            new HashMap<ComponentName, ServiceController<? extends Service>>();
    private static final Map<ComponentName, IBinder> binders = new HashMap<ComponentName, IBinder>();
    private static final Set<ComponentName> started = new HashSet<ComponentName>();
    private static final Map<ServiceConnection, ComponentName> connections =
            new HashMap<ServiceConnection, ComponentName>();
    private static int startId;
    private static long clock;

    private Phone() {
    }

    /**
     * Sets the phone up: app permissions granted, Wi-Fi connected, Bluetooth on with the bonded
     * speakers ("NAME=MAC", comma separated; may be empty) and the music folder (may be null).
     */
    public static void setUp(File music, String speakers) throws IOException {
        activities.clear();
        services.clear();
        binders.clear();
        started.clear();
        connections.clear();
        startId = 0;
        Application app = RuntimeEnvironment.getApplication();
        // Every permission is granted at once with no prompt, unlike Android, where the user
        // answers a dialog for each runtime permission.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_AUDIO);

        NetworkInterface lan = lan();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(lan == null ? InetAddress.getLoopbackAddress() : address(lan));
        shadowOf(wifi).setMacAddress(mac(lan));
        shadowOf(wifi).setNetworkId(1);
        shadowOf(wifi).setSSID("\"host\"");
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        shadowOf(wifiManager).setConnectionInfo(wifi);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        Set<BluetoothDevice> bonded = new LinkedHashSet<BluetoothDevice>();
        for (String speaker : speakers == null || speakers.isEmpty() ? new String[0] : speakers.split(",")) {
            String[] nameMac = speaker.split("=", 2);
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(nameMac[1].trim().toUpperCase());
            shadowOf(device).setName(nameMac[0].trim());
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            bonded.add(device);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(bonded);

        Music.setUp(music);
        // frames come at the display's pace as time passes, not all at once when posted
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        clock = System.currentTimeMillis();
    }

    /** This machine's first LAN interface that is up (not loopback), or null. */
    private static NetworkInterface lan() throws IOException {
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (nif.isUp() && !nif.isLoopback() && address(nif) != null) {
                return nif;
            }
        }
        return null;
    }

    private static InetAddress address(NetworkInterface nif) {
        for (InetAddress a : Collections.list(nif.getInetAddresses())) {
            if (a instanceof Inet4Address) {
                return a;
            }
        }
        return null;
    }

    private static String mac(NetworkInterface nif) throws IOException {
        byte[] b = nif == null ? null : nif.getHardwareAddress();
        if (b == null || b.length != 6) {
            b = new byte[] { 2, 0, 0, 0, 0, 1 };
        }
        return String.format("%02x:%02x:%02x:%02x:%02x:%02x", b[0], b[1], b[2], b[3], b[4], b[5]);
    }

    /** Taps the app's icon: starts the LAUNCHER activity. */
    public static void launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(app, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
        run(0);
    }

    /**
     * Lets millis of real time pass on the phone: the main thread runs what falls due as time
     * passes (animations, Handlers, the app's threads' posts), and activities are followed.
     */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - clock));
            follow();
            // the host's own time spent bringing activities up is not the phone's time
            clock = System.currentTimeMillis();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The activity manager's part: started activities come to front, finished ones go. */
    private static void follow() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            start(next);
        }
        ActivityController<? extends Activity> top = activities.peek();
        if (top != null && top.get().isFinishing()) {
            activities.pop();
            top.pause();
            if (activities.peek() != null) {
                activities.peek().restart().resume();
            }
            top.stop().destroy();
        }
    }

    private static void start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            // An intent that resolves to nothing is logged and dropped here after startActivity
            // has returned, whereas on Android startActivity itself throws
            // ActivityNotFoundException.
            Log.w(TAG, "No activity found to handle " + intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            // A component whose class is not loadable in this process is skipped with a warning,
            // while Android would open that other app's activity.
            Log.w(TAG, "Not this app's activity: " + intent);
            return;
        }
        Log.i("ActivityManager", "START " + intent);
        ActivityController<? extends Activity> prev = activities.peek();
        if (prev != null) {
            prev.pause();
        }
        ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent).create();
        if (!(Boolean) ReflectionHelpers.getField(next.get(), "mCalled")) {
            // as the activity thread does: onCreate must call through to super.onCreate
            throw new SuperNotCalledException("Activity " + type.getName() + " did not call through to super.onCreate()");
        }
        if (next.get().isFinishing()) {
            next.destroy();
            if (prev != null) {
                prev.resume();
            }
            return;
        }
        next.start().postCreate(null).resume().visible();
        activities.push(next);
        if (prev != null) {
            prev.stop();
            if (prev.get().isFinishing()) {
                activities.remove(prev);
                prev.destroy();
            }
        }
    }

    /** The activity in front (a TabActivity, not its tab's activity), or null. */
    public static ActivityController<? extends Activity> foreground() {
        return activities.peek();
    }

    /** The activity the user sees: the front one, or the current tab's activity in it. */
    public static Activity current() {
        Activity a = activities.isEmpty() ? null : activities.peek().get();
        while (a instanceof ActivityGroup && ((ActivityGroup) a).getCurrentActivity() != null) {
            a = ((ActivityGroup) a).getCurrentActivity();
        }
        return a;
    }

    /** Hands an Intent to the current activity as a phone does: paused, onNewIntent, resumed. */
    public static void deliverNewIntent(Intent intent) {
        Activity a = current();
        Instrumentation inst = ReflectionHelpers.getField(a, "mInstrumentation");
        inst.callActivityOnPause(a);
        inst.callActivityOnNewIntent(a, intent);
        inst.callActivityOnResume(a);
    }

    /** Taps the tab whose indicator carries this tag (e.g. "tabBrowse"); false if there is none. */
    public static boolean chooseTab(String tag) {
        View tab = foreground().get().getWindow().getDecorView().findViewWithTag(tag);
        return tab != null && tab.performClick();
    }

    /** Saves what the screen shows (the front activity's window) as a PNG. */
    public static void screenshot(File png) throws IOException {
        View screen = foreground().get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        OutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    /** A start of one of the app's services: created the first time, then onStartCommand. */
    static void startService(Intent intent) {
        ServiceController<? extends Service> service = service(intent);
        if (service != null) {
            started.add(intent.getComponent());
            // startId counts across all services here, while Android numbers start requests
            // separately for each service.
            service.startCommand(0, ++startId);
        }
    }

    /** A stop of one of the app's services: destroyed once nothing is bound to it either. */
    static void stopService(Intent intent) {
        started.remove(intent.getComponent());
        settle(intent.getComponent());
    }

    /** The connection holds its service (bindService) until it is unbound (unbindService). */
    static void bound(ServiceConnection conn, Intent intent) {
        connections.put(conn, intent.getComponent());
    }

    static void unbindService(ServiceConnection conn) {
        settle(connections.remove(conn));
    }

    /** As the activity manager does: a service that is neither started nor bound is destroyed. */
    private static void settle(ComponentName name) {
        if (services.containsKey(name) && !started.contains(name) && !connections.containsValue(name)) {
            // The service is destroyed without onUnbind being called first, unlike Android, which
            // calls onUnbind when its last client unbinds and only then onDestroy.
            binders.remove(name);
            services.remove(name).destroy();
        }
    }

    /** A bind to one of the app's services: created the first time; its binder from onBind. */
    static IBinder bindService(Intent intent) {
        ServiceController<? extends Service> service = service(intent);
        if (service == null) {
            return null;
        }
        if (!binders.containsKey(intent.getComponent())) {
            // onBind runs once per component here, whatever the intent carries. Android calls it
            // once for each distinct intent, compared with Intent.filterEquals, and keeps the
            // binder for each of them.
            binders.put(intent.getComponent(), service.get().onBind(intent));
        }
        return binders.get(intent.getComponent());
    }

    private static ServiceController<? extends Service> service(Intent intent) {
        ComponentName name = intent.getComponent();
        // A null component makes name.getClassName throw inside the try, so an implicit intent is
        // only logged and gives null, whereas current Android releases reject an implicit service
        // intent with IllegalArgumentException.
        if (name == null || !services.containsKey(name)) {
            try {
                Class<? extends Service> type = Class.forName(name.getClassName()).asSubclass(Service.class);
                services.put(name, Robolectric.buildService(type, intent).create());
            } catch (Exception e) {
                Log.w(TAG, "Unable to start service " + intent, e);
                return null;
            }
        }
        return services.get(name);
    }

    /**
     * A speaker in range that accepts pairing: every device the app asks to bond with bonds as on
     * a phone. createBond answers true, then the system broadcasts BOND_BONDING and BOND_BONDED
     * and the speaker is among the adapter's bonded devices. Registered in robolectric.properties.
     */
    @Implements(BluetoothDevice.class)
    public static class Speaker extends ShadowBluetoothDevice {

        @RealObject
        private BluetoothDevice device;

        @Implementation
        @Override
        protected boolean createBond() {
            if (getBondState() != BluetoothDevice.BOND_NONE) {
                return false;
            }
            // Every request bonds after a fixed 1000 ms, whether or not the adapter is on. On
            // Android, createBond returns false while Bluetooth is off, and pairing may wait for
            // the user's consent or fail.
            bond(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    Set<BluetoothDevice> bonded = new LinkedHashSet<BluetoothDevice>(adapter.getBondedDevices());
                    bonded.add(device);
                    shadowOf(adapter).setBondedDevices(bonded);
                    bond(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
                }
            }, 1000);
            return true;
        }

        private void bond(int state, int previous) {
            setBondState(state);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                    .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
        }
    }
}
