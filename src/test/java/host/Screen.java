/*
 * Static helpers for the host tests. They find list rows by their visible text, tap them, read
 * labels, press Back, bind the player service and answer dialogs, always on the activity
 * Phone.current or Phone.foreground gives. Every wait goes through Phone.run, so a helper both
 * lets the app run and polls the screen.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.zennolor.avc.diga.chmusicstreaming.R;
import com.zennolor.avc.diga.musicstreaming.player.IMusicService;
import com.zennolor.avc.diga.musicstreaming.player.MusicService;

/** What the user sees on the phone's screen, and taps on list rows, for the tests. */
final class Screen {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private Screen() {
    }

    /**
     * The row of the list on screen that shows the text, waited for up to 15 s: a list is renewed
     * on a search answer at most every 5 s, and the searches repeat every 10 s.
     */
    static View row(int list, String text) {
        // At most 150 steps of 100 ms, 15 s in all. The list is looked up again at each step
        // because the current screen can change, and a missing list just waits.
        for (int i = 0; i < 150; i++) {
            Phone.run(100);
            ListView view = (ListView) Phone.current().findViewById(list);
            for (int r = 0; view != null && r < view.getChildCount(); r++) {
                // Because of the bars, the whole label must equal text: "Solo" matches "|Solo|"
                // but not "|Solo Live|".
                if (texts(view.getChildAt(r)).contains("|" + text + "|")) {
                    return view.getChildAt(r);
                }
            }
        }
        // Reached only after 15 s without the text on screen.
        throw new AssertionError(text + " not listed");
    }

    static void tap(int list, String text) {
        click(list, text);
        // The 1 s after the click lets the app act on it, such as opening a folder or starting a
        // song.
        Phone.run(1000);
    }

    /** A tap on the row, with no time let pass after it. */
    static void click(int list, String text) {
        View row = row(list, text);
        ListView view = (ListView) row.getParent();
        // Position and id come from the row's own list, as a real tap on that row gives them.
        int position = view.getPositionForView(row);
        view.performItemClick(row, position, view.getItemIdAtPosition(position));
    }

    static String texts(View v) {
        // Works depth-first: a TextView gives its text between bars, then any child views give
        // theirs. For example, a row showing "Blue Album" and "Blue Band" yields "|Blue
        // Album||Blue Band|".
        StringBuilder b = new StringBuilder(v instanceof TextView ? "|" + ((TextView) v).getText() + "|" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    static String text(int id) {
        // The id must name a TextView on the current screen.
        return ((TextView) Phone.current().findViewById(id)).getText().toString();
    }

    /** The Back key, pressed and released on the activity in front. */
    static void back() {
        Activity front = Phone.foreground().get();
        // Both down and up are sent because an activity acts on Back at key up.
        front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The app's player, MusicService, bound as the screens bind it (created if it is not running). */
    static IMusicService player() {
        // Wraps the binder that Phone.bindService returns in the service's AIDL interface, so
        // tests call it as the screens do.
        return IMusicService.Stub.asInterface(Phone.bindService(
                new Intent(RuntimeEnvironment.getApplication(), MusicService.class)));
    }

    /** The dialog on screen shows the message; the user taps the button. */
    static void answer(int message, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be showing, and its message must equal the string resource,
        // before the button is clicked; 500 ms then let the app act on the answer.
        assertTrue(dialog.isShowing());
        assertEquals(Phone.current().getString(message),
                ((TextView) dialog.findViewById(R.id.dialog_message_text)).getText().toString());
        dialog.findViewById(button).performClick();
        Phone.run(500);
    }
}
