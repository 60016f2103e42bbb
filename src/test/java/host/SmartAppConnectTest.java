package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        Phone.foreground().get().finish();
        Phone.run(100);
    }

    @Test
    public void aMacFromAnotherAppIsPairedAndABadOneEndsQuietly() throws Exception {
        String pairing = RuntimeEnvironment.getApplication().getString(R.string.ms_B_2_state_pairing);
        startSplash("001A2B3C4D5E");
        assertEquals(pairing, ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());

        Phone.run(1000); // the speaker pairs, then SmartGemini connects to it; the user goes back
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ms_B_4_state_connecting),
                ShadowToast.getTextOfLatestToast());
        Phone.foreground().get().finish();
        Phone.run(100);
        int toasts = ShadowToast.shownToastCount();
        startSplash("1A2B"); // not a MAC: SmartGemini finishes at once, nothing is paired
        assertTrue(Phone.foreground().get() instanceof WirelessSpeakerTopActivity);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /** As another app does: the splash's action with the DevMac extra; then until SmartGemini is done. */
    private static void startSplash(String mac) throws Exception {
        Phone.setUp(null, "");
        RuntimeEnvironment.getApplication().startActivity(new Intent("com.zennolor.avc.diga.musicstreaming.SPLASH")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("DevMac", mac).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        for (int i = 0; i < 60 && !(Phone.current() instanceof SmartGemini); i++) {
            Phone.run(100);
        }
        Phone.run(300);
    }
}
