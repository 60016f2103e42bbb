package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs the app from its LAUNCHER activity on Robolectric, with Phone doing the phone's
 * part. Arguments are key=value options, set as system properties and read by Run:
 * music=FOLDER (Artist/Album/NN Title.wav), speakers=NAME=MAC[,NAME=MAC], seconds=N (how long the
 * app runs, 10), tab=TAG (tab to choose once the Top screen is up, e.g. tabBrowse), screenshot=FILE.png (the screen at
 * the end), upnp.search.address=HOST:PORT (where the control point searches), tag=FILE (a speaker's
 * tag image, touched touch=N seconds after the launch, 5; felica=true for a FeliCa phone).
 */
public final class Start {

    private Start() {
    }

    public static void main(String[] args) {
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                System.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
            }
        }
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
