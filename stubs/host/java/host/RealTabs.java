package host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Phone stand-in: brings back the real TabActivity, ActivityGroup, TabHost and TabHost.TabSpec.
 * Robolectric's own shadows of these classes record tabs and never create a tab's activity; these
 * shadows implement nothing of their own, so the framework classes run as on a phone and the
 * TabActivity's LocalActivityManager creates and switches the tab activities; and a tab's
 * activity that finishes ends its TabActivity, as on a phone. Registered for all tests in
 * robolectric.properties.
 */
public final class RealTabs {

    private RealTabs() {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends RealFinish {
    }

    /**
     * Activity.finish as on a phone: an activity inside a group (a tab's activity) does not finish
     * itself but has its group finish (finishFromChild), which ends the TabActivity; Robolectric's
     * finish only marks the activity finishing.
     */
    @Implements(Activity.class)
    public static class RealFinish extends ShadowActivity {

        @Implementation
        @Override
        protected void finish() {
            Activity parent = ReflectionHelpers.getField(realActivity, "mParent");
            if (parent == null) {
                super.finish();
            } else {
                parent.finishFromChild(realActivity);
            }
        }
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /**
     * A phone app's activities are never SDK sandbox activities; without this the
     * LocalActivityManager fails inside ActivityThread.performLaunchActivity on this host.
     */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
            isInAndroidSdk = false)
    public static class NoSandboxActivities {

        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Always false in this stub, with both arguments ignored; the platform method looks at
            // the intent itself to tell sandbox activities apart.
            return false;
        }
    }
}
