package host;

import android.app.Activity;
import android.app.TabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import host.nfc.TagImage;
import host.nfc.Touch;

import java.io.File;

/**
 * The start's run on Robolectric (called by Start, options in system properties): the phone is
 * set up, the app launched and run for the given time, printing each activity that comes to the
 * screen; a tab is chosen once the Top screen is up, and the screen saved at the end, if asked.
 */
@RunWith(RobolectricTestRunner.class)
public class Run {

    @Test
    public void run() throws Exception {
        String music = System.getProperty("music");
        Phone.setUp(music == null ? null : new File(music), System.getProperty("speakers", ""));
        String tagFile = System.getProperty("tag");
        if (tagFile != null) {
            if (Boolean.getBoolean("felica")) {
                Touch.setUpFelicaPhone();
            } else {
                Touch.setUpNfcPhone();
            }
        }
        long touchAt = Long.parseLong(System.getProperty("touch", "5")) * 1000;
        long start = System.currentTimeMillis();
        Phone.launch();
        long end = System.currentTimeMillis() + Long.parseLong(System.getProperty("seconds", "10")) * 1000;
        Activity shown = null;
        int toasts = 0;
        String tab = System.getProperty("tab");
        while (System.currentTimeMillis() < end) {
            Phone.run(100);
            if (tab != null && Phone.foreground().get() instanceof TabActivity) {
                System.out.println("Tab " + tab + (Phone.chooseTab(tab) ? "" : ": none"));
                tab = null;
            }
            if (tagFile != null && System.currentTimeMillis() - start >= touchAt) {
                // A FeliCa chip notices the tag only while the Touch connect tab polls: touch again.
                if (Touch.touch(Phone.foreground(), new TagImage(new File(tagFile)))) {
                    System.out.println((System.currentTimeMillis() - start) + " ms: touched " + tagFile);
                    tagFile = null;
                }
            }
            if (Phone.current() != shown) {
                shown = Phone.current();
                System.out.println((System.currentTimeMillis() - start) + " ms: " + screen());
            }
            if (ShadowToast.shownToastCount() != toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println((System.currentTimeMillis() - start) + " ms: toast " + ShadowToast.getTextOfLatestToast());
            }
        }
        String png = System.getProperty("screenshot");
        if (png != null) {
            Phone.screenshot(new File(png));
            System.out.println("Saved " + png);
        }
    }

    /** The front activity, and the tab's activity in it if any. */
    private static String screen() {
        Activity front = Phone.foreground() == null ? null : Phone.foreground().get();
        Activity current = Phone.current();
        return front == null ? "none" : front.getClass().getSimpleName()
                + (current == front ? "" : " / " + current.getClass().getSimpleName());
    }
}
