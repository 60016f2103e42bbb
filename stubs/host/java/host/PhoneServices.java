package host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import static org.robolectric.Shadows.shadowOf;

/**
 * Phone stand-in: the activity manager's service part for this app. Robolectric only records
 * startService and bindService; here, as on a phone, a started or bound service of the app is
 * created (once) and gets onStartCommand, a bound one's onBind binder is handed to the
 * connection, and one that is stopped and unbound is destroyed. An implicit service Intent is
 * what a phone does for an app targeting SDK 17: a warning and no binding (false), where
 * Robolectric throws. Registered for all tests in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class PhoneServices extends ShadowContextImpl {

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        ComponentName name = super.startService(service);
        Phone.startService(service);
        return name;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        // Only the Intent's component and package are checked here, never the target SDK; the real
        // ContextImpl throws IllegalArgumentException for an implicit service Intent when the app
        // targets API 21 or higher.
        if (service.getComponent() == null && service.getPackage() == null) {
            Log.w("ContextImpl", "Implicit intents with bindService are not safe: " + service);
            return false;
        }
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                service, service.getComponent(), Phone.bindService(service));
        Phone.bound(conn, service);
        return super.bindService(service, conn, flags);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent service) {
        boolean stopped = super.stopService(service);
        Phone.stopService(service);
        return stopped;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection conn) {
        super.unbindService(conn);
        Phone.unbindService(conn);
    }
}
