/*
 * Checks the whole start. A media server serves one song while the phone has a music folder; the
 * launcher opens the splash, then the Top screen with five tabs. Browse plays the song, which
 * opens Playing, and each other tab opens its own activity. Music Source ends up listing the phone
 * and the server the search found. At the end the devices are closed and the app is finished, so
 * its searches and timers stop.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.TabActivity;
import android.widget.ListView;

import com.zennolor.avc.diga.chmusicstreaming.R;

import com.zennolor.avc.diga.musicstreaming.WirelessSpeakerBrowseActivity;
import com.zennolor.avc.diga.musicstreaming.WirelessSpeakerPlayingActivity;
import com.zennolor.avc.diga.musicstreaming.WirelessSpeakerServerActivity;
import com.zennolor.avc.diga.musicstreaming.WirelessSpeakerSpeakerActivity;
import com.zennolor.avc.diga.musicstreaming.WirelessSpeakerSplashActivity;
import com.zennolor.avc.diga.musicstreaming.WirelessSpeakerTopActivity;
import com.zennolor.avc.diga.musicstreaming.WirelessSpeakerUserLisensInfoActivity;

import upnp.devices.Devices;
import upnp.devices.MediaServer;

/** The start: the launcher shows the splash, then the Top screen, whose tabs open their activities. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public TemporaryFolder music = new TemporaryFolder();

    @Test
    public void launcherShowsSplashThenTopWhoseTabsOpenTheirActivities() throws Exception {
        // 16-bit mono uses two bytes per frame, so the 16000 bytes hold the 8000 frames given as
        // the length: 1 s at 8000 Hz.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]), format, 8000),
                AudioFileFormat.Type.WAVE, new File(music.newFolder("Artist", "Album"), "01 Song.wav"));
        Devices devices = new Devices(0);
        devices.add(new MediaServer("Network Music", music.getRoot()));
        // Set before launch so the search finds the server at the devices' port.
        System.setProperty("upnp.search.address", "127.0.0.1:" + devices.getPort());
        Phone.setUp(music.getRoot(), "Speaker=00:11:22:33:44:55");

        Phone.launch();
        // Checked before any Phone.run, so the splash must be the first screen.
        assertEquals(WirelessSpeakerSplashActivity.class, Phone.current().getClass());
        for (int i = 0; i < 100 && !(Phone.foreground().get() instanceof WirelessSpeakerTopActivity); i++) {
            Phone.run(100);
        }
        // Five tabs: Browse plus the four checked in the loop below.
        assertEquals(5, ((TabActivity) Phone.foreground().get()).getTabWidget().getTabCount());

        assertTrue(Phone.chooseTab("tabBrowse"));
        // 100 ms lets the tab's activity become the current one.
        Phone.run(100);
        assertEquals(WirelessSpeakerBrowseActivity.class, Phone.current().getClass());
        // Rows are chosen by position: 2 is Songs in the Browse menu, then 0 is the only song.
        tap(2); // Songs
        tap(0); // 01 Song: it plays, and the Playing tab opens
        assertEquals(WirelessSpeakerPlayingActivity.class, Phone.current().getClass());

        String[] tabs = { "tabSpeaker", "tabSettings", "tabPlaying", "tabServer" };
        Class<?>[] screens = { WirelessSpeakerSpeakerActivity.class, WirelessSpeakerUserLisensInfoActivity.class,
                WirelessSpeakerPlayingActivity.class, WirelessSpeakerServerActivity.class };
        // tabs and screens are paired by index, so the two arrays must stay in the same order.
        for (int i = 0; i < tabs.length; i++) {
            assertTrue(tabs[i], Phone.chooseTab(tabs[i]));
            Phone.run(100);
            assertEquals(screens[i], Phone.current().getClass());
        }
        // The Music Source list: the phone itself, then the media server that the search found.
        ListView servers = (ListView) Phone.current().findViewById(R.id.listViewServerList);
        // Waits up to 5 s for the search to add the server beside the phone's own entry.
        for (int i = 0; i < 50 && servers.getCount() < 2; i++) {
            Phone.run(100);
        }
        assertEquals(2, servers.getCount());
        devices.close();
        Phone.foreground().get().finish(); // the user leaves the app: its searches and timers stop
        Phone.run(100);
    }

    private static void tap(int row) {
        ListView list = (ListView) Phone.current().findViewById(R.id.browse_list);
        // getChildAt finds only rows that are laid out, so row must lie among the list's visible
        // children.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        Phone.run(100);
    }
}
