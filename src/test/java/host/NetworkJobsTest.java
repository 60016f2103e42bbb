/*
 * Runs the app against UPnP devices built once for the class: a media server over a folder holding
 * two 20 s songs, and a renderer whose state and volume the tests read directly. Every screen test
 * starts through openServer, which sets the search address to the devices' port, launches, waits
 * for Top, picks a server and waits for its top folder. openServerAlbum then goes on into Artist
 * and Album. Renderer tests wait with await until both the renderer's transport state and the
 * Playing screen's play/pause image match, since both change asynchronously. Other tests cover
 * protocol-info matching, Bluetooth handoff, Wi-Fi loss, the quit dialog, receiver registration
 * and a server that vanishes mid-browse.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static host.Screen.answer;
import static host.Screen.back;
import static host.Screen.click;
import static host.Screen.player;
import static host.Screen.row;
import static host.Screen.tap;
import static host.Screen.text;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.zennolor.avc.diga.chmusicstreaming.R;

import com.zennolor.avc.diga.musicstreaming.Funcs;
import com.zennolor.avc.diga.musicstreaming.WirelessSpeakerBrowseActivity;
import com.zennolor.avc.diga.musicstreaming.WirelessSpeakerMusicControlActivity;
import com.zennolor.avc.diga.musicstreaming.WirelessSpeakerServerActivity;
import com.zennolor.avc.diga.musicstreaming.WirelessSpeakerTopActivity;
import com.zennolor.avc.diga.musicstreaming.player.IMusicService;

import upnp.devices.Devices;
import upnp.devices.MediaServer;
import upnp.devices.Renderer;

/** The network jobs through the screens: a media server's songs on the phone, then on a renderer. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {

    /**
     * A class rule, so the folder lives as long as the devices built on it in startDevices and is
     * shared by every test.
     */
    @ClassRule
    public static TemporaryFolder music = new TemporaryFolder();
    /**
     * Shared by all tests; closed only in stopDevices, after the last test.
     */
    private static Devices devices;
    /**
     * Kept so tests can read the renderer's state and volume without going through the app.
     */
    private static Renderer renderer;

    @BeforeClass
    public static void startDevices() throws Exception {
        File album = music.newFolder("Artist", "Album");
        for (String song : new String[] {"01 First.wav", "02 Second.wav"}) {
            // One byte per frame at 8000 Hz, so 160000 frames last 20 s. That is long enough that
            // no song ends while a test presses buttons.
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[160000]),
                    new AudioFormat(8000, 8, 1, true, false), 160000), AudioFileFormat.Type.WAVE,
                    new File(album, song)); // 20 s each
        }
        devices = new Devices(0);
        devices.add(new MediaServer("Jobs Server", music.getRoot()));
        // add hands back the renderer, which is kept for the tests' state and volume checks.
        renderer = devices.add(new Renderer("Jobs Renderer"));
    }

    @AfterClass
    public static void stopDevices() {
        devices.close();
    }

    @After
    public void leave() {
        // The null check is needed because a test can end after quitting, with no activity in
        // front, as backAsksToQuitAndOkEndsTheApp does.
        if (Phone.foreground() != null) {
            Phone.foreground().get().finish(); // Top's onDestroy releases the control point
            Phone.run(100);
        }
    }

    @Test
    public void serverSongPlaysOnThePhone() throws Exception {
        openServerAlbum();
        tap(R.id.browse_list, "Second");
        assertEquals("Second", text(R.id.TextViewTitle));
        assertEquals("Album / Artist", text(R.id.TextViewArtist));
        assertTrue(pauseShown());
        assertTrue(player().isPlaying());
        // With no renderer chosen, the song plays on the phone's own player, so the renderer never
        // reaches PLAYING.
        assertNotEquals("PLAYING", renderer.getState());
    }

    @Test
    public void serverSongPlaysOnTheRendererWhichTheButtonsAndVolumeControl() throws Exception {
        openServerAlbum();
        assertTrue(Phone.chooseTab("tabSpeaker"));
        // Choosing the renderer on the Speaker tab makes it the output; the check image on its row
        // must be visible afterwards.
        tap(R.id.renderer_list, "Jobs Renderer");
        assertEquals(View.VISIBLE, row(R.id.renderer_list, "Jobs Renderer")
                .findViewById(R.id.ImageViewCheck).getVisibility());

        assertTrue(Phone.chooseTab("tabBrowse"));
        tap(R.id.browse_list, "Second");
        assertEquals("Second", text(R.id.TextViewTitle));
        await("PLAYING", true);
        // After 2.5 s of play, the elapsed-time label must have left 0:00, which shows the screen
        // shows the renderer's position.
        Phone.run(2500);
        assertNotEquals("0:00", text(R.id.TextViewPlayStatusPassTime)); // the renderer's position
        // The play button toggles: the first tap pauses and the second resumes, each checked
        // against the renderer's state and the button image.
        button(R.id.ImageButtonPlayControlPlay);
        await("PAUSED_PLAYBACK", false);
        button(R.id.ImageButtonPlayControlPlay);
        await("PLAYING", true);
        button(R.id.ImageButtonPlayControlStop);
        await("STOPPED", false);
        button(R.id.ButtonRandam); // shuffle on; the service makes the order in a message of its own
        Phone.run(300); // a second tap comes later, as a finger does
        // Fast-forward after stop must start the renderer again, on First, the album's only other
        // song.
        button(R.id.ImageButtonPlayControlFf);
        await("PLAYING", true);
        assertEquals("First", text(R.id.TextViewTitle));

        SeekBar volume = (SeekBar) Phone.current().findViewById(R.id.SeekBarPlayControlVolume);
        // The tap lands at 30% of the track when the volume is above 50 and at 70% otherwise, so
        // it lands away from the current setting. For example, volume 40 gives x = left padding +
        // 0.7 × track width.
        int before = renderer.getVolume();
        float x = volume.getPaddingLeft() + (before > 50 ? 0.3f : 0.7f)
                * (volume.getWidth() - volume.getPaddingLeft() - volume.getPaddingRight());
        // Both events share one down time, with the up 50 ms after the down, so the seek bar sees
        // a single tap at x.
        long t = SystemClock.uptimeMillis();
        volume.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        volume.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 10, 0));
        Phone.run(500);
        assertNotEquals(before, volume.getProgress());
        // The bar's new value must equal the renderer's volume, showing the tap reached the
        // renderer.
        assertEquals(volume.getProgress(), renderer.getVolume());
    }

    /** The check that picks a song's resource for a renderer, against sinks that take any format. */
    @Test
    public void aRendererTakingAnyFormatTakesTheServersSongs() {
        String song = "http-get:*:audio/wav:*"; // as the server offers it
        assertTrue(Funcs.checkProtocolInfo(song, "http-get:*:*:*"));
        assertTrue(Funcs.checkProtocolInfo(song, "http-get:*:*/*:*"));
        assertTrue(Funcs.checkProtocolInfo(song, "http-get:*:audio/*:*"));
        assertFalse(Funcs.checkProtocolInfo(song, "http-get:*:video/*:*"));
    }

    @Test
    public void theRendererHandsOverToABluetoothSpeakerBesideOneWithNoName() throws Exception {
        openServerAlbum();
        BluetoothDevice speaker = ShadowBluetoothDevice.newInstance("00:1A:2B:3C:4D:5E");
        shadowOf(speaker).setName("Speaker");
        shadowOf(speaker).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothDevice nameless = ShadowBluetoothDevice.newInstance("00:1A:2B:3C:4D:5F"); // no name cached
        shadowOf(nameless).setBondState(BluetoothDevice.BOND_BONDED);
        // LinkedHashSet keeps insertion order, so the bonded device with no name comes before
        // Speaker and the Speaker list must cope with it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                new LinkedHashSet<BluetoothDevice>(Arrays.asList(nameless, speaker)));
        assertTrue(Phone.chooseTab("tabSpeaker"));
        tap(R.id.renderer_list, "Jobs Renderer");
        assertTrue(Phone.chooseTab("tabBrowse"));
        tap(R.id.browse_list, "First");
        await("PLAYING", true);

        assertTrue(Phone.chooseTab("tabSpeaker"));
        tap(R.id.renderer_list, "Speaker");
        // Choosing the Bluetooth speaker stops the renderer and stores the speaker's address under
        // LastBluetooth in the WSPrefer preferences.
        assertEquals("STOPPED", renderer.getState());
        assertEquals("00:1A:2B:3C:4D:5E", RuntimeEnvironment.getApplication()
                .getSharedPreferences("WSPrefer", Context.MODE_PRIVATE).getString("LastBluetooth", ""));
    }

    @Test
    public void losingWifiWhileTheRendererPlaysShowsTheErrorAndOkGoesToMusicSource() throws Exception {
        openServerAlbum();
        assertTrue(Phone.chooseTab("tabSpeaker"));
        tap(R.id.renderer_list, "Jobs Renderer");
        assertTrue(Phone.chooseTab("tabBrowse"));
        tap(R.id.browse_list, "First");
        await("PLAYING", true);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, then the connectivity broadcast: the app must show error ms_7_6,
        // whose first button leads to the Music Source screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Phone.run(500);
        answer(R.string.ms_7_6_error, R.id.dialog_button1);
        assertTrue(Phone.current() instanceof WirelessSpeakerServerActivity);
    }

    @Test
    public void backAsksToQuitAndOkEndsTheApp() throws Exception {
        openServer();
        assertTrue(Phone.chooseTab("tabServer"));
        assertTrue(Phone.chooseTab("tabBrowse"));
        assertEquals(0, receivers(WirelessSpeakerServerActivity.class)); // registered while in front,
        assertEquals(1, receivers(WirelessSpeakerBrowseActivity.class)); // and once
        // Kept so the test can check that Cancel leaves the same activity in front and OK destroys
        // it.
        ActivityController<? extends Activity> top = Phone.foreground();
        // Bound before quitting; the later bind must return a different object.
        IMusicService service = player();
        quit(R.id.dialog_button2); // Cancel
        assertSame(top, Phone.foreground());
        assertTrue(Phone.current() instanceof WirelessSpeakerBrowseActivity);
        quit(R.id.dialog_button1); // OK
        assertNull(Phone.foreground());
        assertTrue(top.get().isDestroyed());
        // MusicService was stopped and destroyed: a bind now creates another one
        assertNotSame(service, player());
        assertEquals(0, receivers(WirelessSpeakerBrowseActivity.class));
    }

    @Test
    public void aFolderLeftWhileItLoadsIsListedOnReturn() throws Exception {
        openServer();
        // click, not tap: no time passes, so the tab switch happens while the folder's listing is
        // still pending, and the listing must still appear on return.
        click(R.id.browse_list, "Artist");
        assertTrue(Phone.chooseTab("tabSpeaker")); // before the folder's list arrives
        assertTrue(Phone.chooseTab("tabBrowse"));
        row(R.id.browse_list, "Album");
    }

    @Test
    public void aServerGoneWhileBrowsingKeepsTheScreenAnsweringUntilItsError() throws Exception {
        // A second server made only for this test, so removing it leaves Jobs Server for the other
        // tests.
        MediaServer gone = devices.add(new MediaServer("Gone Server", music.getRoot()));
        openServer("Gone Server");
        devices.remove(gone); // switched off
        click(R.id.browse_list, "Artist");
        // The loop records the longest wall-clock time of any 100 ms step. It ends when a dialog
        // is showing or after 60 steps.
        long longest = 0;
        for (int i = 0; i < 60 && !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()); i++) {
            long t = System.currentTimeMillis();
            Phone.run(100);
            longest = Math.max(longest, System.currentTimeMillis() - t);
        }
        assertTrue(longest + " ms", longest < 900); // the browse's retries wait off the main thread
        // The error for the vanished server must be ms_7_11; its first button closes it.
        answer(R.string.ms_7_11_error, R.id.dialog_button1);
    }

    @Test
    public void theSongChosenIsOnNowPlayingAtTheNextStart() throws Exception {
        openServerAlbum();
        tap(R.id.browse_list, "Second");
        assertEquals("Second", text(R.id.TextViewTitle));
        // Quits with OK, then launches again: the app must come up on Music Control still showing
        // the song chosen before.
        quit(R.id.dialog_button1);

        Phone.launch();
        for (int i = 0; i < 100 && !(Phone.current() instanceof WirelessSpeakerMusicControlActivity); i++) {
            Phone.run(100);
        }
        assertEquals("Second", text(R.id.TextViewTitle));
        assertEquals("Album / Artist", text(R.id.TextViewArtist));
    }

    private static void openServer() throws Exception {
        openServer("Jobs Server");
    }

    /** Launches the app and chooses the stand-in server; Select Song shows its top folder. */
    private static void openServer(String server) throws Exception {
        // Set before launch so the app's searches go to the devices' port from the first one.
        System.setProperty("upnp.search.address", "127.0.0.1:" + devices.getPort());
        Phone.setUp(null, "");
        Phone.launch();
        for (int i = 0; i < 100 && !(Phone.foreground().get() instanceof WirelessSpeakerTopActivity); i++) {
            Phone.run(100);
        }
        assertTrue(Phone.chooseTab("tabServer"));
        tap(R.id.listViewServerList, server);
        assertTrue(Phone.chooseTab("tabBrowse"));
        // Waits for the server's top folder; the browse screen's header must then name the chosen
        // server.
        row(R.id.browse_list, "Artist");
        assertEquals(server, text(R.id.browse_text));
    }

    /** Back, then a button of the "Quit the app?" dialog. */
    private static void quit(int button) {
        back();
        // 100 ms lets the quit dialog appear before answer checks it.
        Phone.run(100);
        answer(R.string.ms_7_9_error, button);
    }

    /** Launches the app, chooses the stand-in server and goes into Artist, then Album. */
    private static void openServerAlbum() throws Exception {
        openServer();
        tap(R.id.browse_list, "Artist");
        tap(R.id.browse_list, "Album");
        // Waits until the album's songs are listed, so callers can tap one at once.
        row(R.id.browse_list, "First");
    }

    /** The receivers of the screen's class that are registered. */
    private static int receivers(Class<?> screen) {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Counts a receiver only when its class is nested in the screen's class. A top-level
            // receiver class has no enclosing class and is never counted.
            n += w.broadcastReceiver.getClass().getEnclosingClass() == screen ? 1 : 0;
        }
        return n;
    }

    /** A tap on the button: its android:onClick calls the Playing screen's onClickButton. */
    private static void button(int id) throws Exception {
        // performClick returns true only when a click listener ran, so an id whose view has none
        // fails here.
        assertTrue(Phone.current().findViewById(id).performClick());
    }

    /** The play button shows pause (something plays) rather than play. */
    private static boolean pauseShown() {
        ImageButton play = (ImageButton) Phone.current().findViewById(R.id.ImageButtonPlayControlPlay);
        // Drawables loaded from the same resource share one constant state, so equality means the
        // button shows the pause image.
        return play.getDrawable().getConstantState().equals(
                Phone.current().getDrawable(R.drawable.r_pause_skip).getConstantState());
    }

    /** Waits up to 5 s for the renderer's state and the Playing screen's button to match. */
    private static void await(String state, boolean pause) {
        // Up to 50 steps of 100 ms, until both conditions hold together. The asserts after the
        // loop then show which one failed, with the state in the message.
        for (int i = 0; i < 50 && !(state.equals(renderer.getState()) && pauseShown() == pause); i++) {
            Phone.run(100);
        }
        assertEquals(state, renderer.getState());
        assertEquals(state, pause, pauseShown());
    }
}
