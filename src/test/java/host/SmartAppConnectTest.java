/*
 * Starts the splash the way another app would, through its action with a DevMac extra, and follows
 * the app into SmartGemini, checking the toasts it shows. A well-formed MAC must bring the pairing
 * toast and then the connecting toast. A malformed one must end with Top in front and no new
 * toast. The second test compares the java.util.Timer threads alive before starting with those
 * alive after quitting mid-connection, so no timer outlives the app. startSplash does the start
 * and waits for SmartGemini.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;

import com.zennolor.avc.diga.chmusicstreaming.R;
import com.zennolor.avc.diga.musicstreaming.WirelessSpeakerTopActivity;
import com.zennolor.avc.diga.musicstreaming.nfc.SmartGemini;

/** Another app starts the splash with a speaker's MAC: the app goes on to pair that speaker. */
@RunWith(RobolectricTestRunner.class)
public class SmartAppConnectTest {

    @After
    public void leaveTheApp() {
        // The null check covers a test that ends with no activity in front.
        if (Phone.foreground() != null) {
            Phone.foreground().get().finish();
            Phone.run(100);
        }
    }

    @Test
    public void aMacFromAnotherAppIsPairedAndABadOneEndsQuietly() throws Exception {
        String pairing = RuntimeEnvironment.getApplication().getString(R.string.ms_B_2_state_pairing);
        startSplash("001A2B3C4D5E");
        // startSplash must have shown exactly one toast, the pairing message.
        assertEquals(pairing, ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());

        Phone.run(1000); // the speaker pairs, then SmartGemini connects to it; the user goes back
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ms_B_4_state_connecting),
                ShadowToast.getTextOfLatestToast());
        Phone.foreground().get().finish();
        Phone.run(100);
        // The toast count so far, so the malformed MAC can be shown to add none.
        int toasts = ShadowToast.shownToastCount();
        startSplash("1A2B"); // not a MAC: SmartGemini finishes at once, nothing is paired
        assertTrue(Phone.foreground().get() instanceof WirelessSpeakerTopActivity);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void quittingWhileTheSpeakerConnectsLeavesNoTimerRunning() throws Exception {
        // Timer threads already alive are recorded, so only those started during this test count.
        Set<Thread> before = timers();
        startSplash("001A2B3C4D5E");
        Phone.run(1000);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ms_B_4_state_connecting),
                ShadowToast.getTextOfLatestToast());
        Phone.foreground().get().finish(); // back from SmartGemini, then the app is left
        Phone.run(100);
        // The second finish leaves the app; 500 ms give its timers time to be cancelled and their
        // threads to end.
        Phone.foreground().get().finish();
        Phone.run(500);
        Set<Thread> left = timers();
        // Only threads that appeared during the test remain; an empty set means every new timer
        // thread has ended.
        left.removeAll(before);
        assertEquals(Collections.emptySet(), left);
    }

    /** The threads of java.util.Timers that still run. */
    private static Set<Thread> timers() {
        Set<Thread> timers = new HashSet<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its thread "Timer-" plus a number when none is given.
            if (thread.getName().startsWith("Timer-") && thread.isAlive()) {
                timers.add(thread);
            }
        }
        return timers;
    }

    /** As another app does: the splash's action with the DevMac extra; then until SmartGemini is done. */
    private static void startSplash(String mac) throws Exception {
        Phone.setUp(null, "");
        // The implicit intent is limited to this app's package. NEW_TASK is required because the
        // activity is started from the application context, not from an activity.
        RuntimeEnvironment.getApplication().startActivity(new Intent("com.zennolor.avc.diga.musicstreaming.SPLASH")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("DevMac", mac).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Up to 6 s for SmartGemini to come in front, then 300 ms for its first step.
        for (int i = 0; i < 60 && !(Phone.current() instanceof SmartGemini); i++) {
            Phone.run(100);
        }
        Phone.run(300);
    }
}
