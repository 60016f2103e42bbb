/*
 * Robolectric test that drives ControlPoint's public calls against local UPnP devices from
 * upnp.devices: two media servers over a temporary folder of generated WAV files, and two
 * renderers. setUp builds the shared devices once, then releases and re-inits the shared
 * ControlPoint and waits until both kinds are discovered, so each test starts from a fresh search.
 * Tests select devices by UDN, browse, play through Funcs.checkProtoAndPlay, and wait for Defines
 * values that events update, using await to pump the main looper. Devices left by other tests may
 * still be listed, so counts go through own and byUdn.
 */
package com.zennolor.avc.diga.musicstreaming.controlpoint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.zennolor.avc.diga.musicstreaming.BrowseData;
import com.zennolor.avc.diga.musicstreaming.Defines;
import com.zennolor.avc.diga.musicstreaming.Funcs;

import upnp.devices.Devices;
import upnp.devices.MediaServer;
import upnp.devices.Renderer;

/**
 * ControlPoint's public calls, made as the screens make them, against the device stand-ins
 * (upnp.devices) on 127.0.0.1: the replacement native stack finds, browses, plays and hears
 * events from them.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlPointTest {
    /**
     * The album's path under the music folder; play passes this same string to actionBrowse as the
     * container id.
     */
    private static final String ALBUM = "Artist A/Album X";
    private static Devices devices;
    private static MediaServer server;
    private static Renderer renderer;
    /**
     * Every device this class created, kept static so it survives across test instances; byUdn and
     * own use it to tell these devices from any others.
     */
    private static List<upnp.devices.Device> all = new ArrayList<>();
    /**
     * The instance from getInstance is shared by every test, which is why setUp releases it first.
     */
    private final ControlPoint cp = ControlPoint.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The fields are static, so devices are built once and reused by every later test.
        if (devices == null) {
            File music = Files.createTempDirectory("music").toFile();
            // 23 tracks make browsing return a page of 20, then 3, then an empty page. Track 1
            // lasts 60 seconds so a seek to 0:00:30 stays inside it; the rest last 2 seconds so
            // play(1) reaches its end quickly.
            for (int n = 1; n <= 23; n++) {
                wav(new File(music, String.format("%s/%02d Song %d.wav", ALBUM, n, n)), n == 1 ? 60 : 2);
            }
            wav(new File(music, "Artist B/Album Y/01 Other.wav"), 2);
            devices = new Devices(0);
            // The search address is pointed at the port Devices reports, so discovery reaches only
            // these local devices.
            System.setProperty("upnp.search.address", "127.0.0.1:" + devices.getPort());
            server = devices.add(new MediaServer("Server One", music));
            renderer = devices.add(new Renderer("Renderer One"));
            all.add(server);
            all.add(renderer);
            // A second server and a second renderer make the listing and the discover counts check
            // more than one device of each kind.
            all.add(devices.add(new MediaServer("Server Two", music)));
            all.add(devices.add(new Renderer("Renderer Two")));
        }
        cp.release(); // as on an IP change: whatever an earlier test left running stops
        assertTrue(init());
        discover(2, 2);
    }

    private boolean init() {
        return cp.init((WifiManager) context.getSystemService(Context.WIFI_SERVICE),
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE),
                context.getFilesDir().getPath());
    }

    @Test
    public void listsRunningServersAndRenderersWithNamesAndIcons() throws Exception {
        // Type 1 lists servers and type 0 lists renderers, as the expected names below show.
        for (int type = 0; type <= 1; type++) {
            DeviceList list = cp.getDeviceList(type);
            TreeSet<String> names = new TreeSet<>();
            for (int i = 0; i < list.size(); i++) {
                upnp.devices.Device d = byUdn(list.getDevice(i).getUDN());
                if (d == null) {
                    continue; // left by another test's devices
                }
                names.add(list.getDevice(i).getFriendlyName());
                assertEquals(d.name, list.getDevice(i).getFriendlyName());
                assertEquals(d.name, cp.getFriendlyName(d.udn));
                Icon icon = list.getDevice(i).getIcon(0);
                assertEquals("image/png", icon.getMimeType());
                assertEquals(48 * 48, icon.getWidth() * icon.getHeight());
                try (InputStream in = new URL(icon.getUrl()).openStream()) {
                    // 0x89 is the first byte of every PNG file, so the URL serves the icon image
                    // itself.
                    assertEquals(0x89, in.read());
                }
            }
            assertArrayEquals(type == 1 ? new String[] {"Server One", "Server Two"}
                    : new String[] {"Renderer One", "Renderer Two"}, names.toArray());
        }
    }

    @Test
    public void browsesFoldersAndItemsTwentyAtATimeUntilAnEmptyPage() throws Exception {
        assertTrue(cp.setMediaServer(server.udn));
        assertEquals(1, cp.actionGetSystemUpdateID());
        ArrayList<BrowseData> root = cp.actionBrowse("0", 0);
        assertEquals("Artist A", root.get(0).getName());
        assertEquals("Artist B", root.get(1).getName());
        assertFalse(root.get(0).getItemFlag());
        ArrayList<BrowseData> artist = cp.actionBrowse(root.get(0).getId(), 0);
        assertEquals("Album X", artist.get(0).getName());

        List<Integer> pages = new ArrayList<>();
        List<BrowseData> items = new ArrayList<>();
        int start = 0;
        // Paging works as the screens do it: start grows by NumberReturned and the loop stops
        // after a page of zero, which for 23 items gives pages of 20, 3 and 0.
        do {
            ArrayList<BrowseData> page = cp.actionBrowse(artist.get(0).getId(), start);
            assertNotNull(page);
            items.addAll(page);
            pages.add(page.size());
            start += cp.getBrowseNumberReturned();
            assertEquals(23, cp.getBrowseTotalMatches());
        } while (cp.getBrowseNumberReturned() > 0);
        assertEquals(List.of(20, 3, 0), pages);

        // Index 22 is the last of the 23 items, so the order must follow the file names.
        BrowseData song = items.get(22);
        assertEquals("Song 23", song.getName());
        assertEquals("Artist A", song.getArtist());
        assertEquals("Album X", song.getAlbum());
        assertTrue(song.getItemFlag());
        assertEquals("0:00:02.000", song.getResData().get(0).getDuration());
        assertEquals("http-get:*:audio/wav:*", song.getResData().get(0).getProtocolInfo());
        try (InputStream in = new URL(song.getResData().get(0).getUrl()).openStream()) {
            // The WAV header is 44 bytes, and two seconds of 1000 one-byte samples add 2000.
            assertEquals(44 + 2 * 1000, in.readAllBytes().length);
        }
    }

    @Test
    public void devicesThatAreUnknownOrOfTheOtherKindAreNotSelected() {
        // None of these ids names a known server, so each must be refused and leave no server
        // chosen.
        for (String id : new String[] {"uuid:00000000-0000-0000-0000-000000000000", renderer.udn,
            "00:11:22:33:44:55", ""}) {
            assertFalse(id, cp.setMediaServer(id));
            assertNull(cp.getMediaServerUUID());
        }
        // With no server or renderer selected, the later calls give null or a negative code.
        assertNull(cp.actionBrowse("0", 0));
        assertNull(cp.getFriendlyName("uuid:00000000-0000-0000-0000-000000000000"));
        assertFalse(cp.setMediaRenderer(server.udn));
        assertNull(cp.actionGetTransportInfo());
        assertTrue(cp.actionPlay() < 0);
    }

    @Test
    public void playsOnTheRendererAndTheEventReportsPlaying() throws Exception {
        String url = play(0);
        // The current track URI matching the played URL shows that the renderer's event arrived
        // and was parsed.
        assertEquals(url, Defines.getCurrentTrackURI());
        assertEquals("PLAYING", cp.actionGetTransportInfo().getState());
        assertTrue(cp.getMediaRendererProtocolInfo(renderer.udn).contains("http-get:*:audio/x-flac:*"));
        // many servers give URLs with &, which the event carries escaped twice
        String other = url + "?profile=wav&rate=1000";
        assertTrue(cp.actionSetAVTransportURI(Defines.dmsContentList.get(0).getId(), other) >= 0);
        // await compares the exact string, so any escaping of & left in the event value keeps it
        // failing until the 5-second limit.
        await("track URI event", () -> other.equals(Defines.getCurrentTrackURI()));
    }

    @Test
    public void positionAdvancesWhilePlayingAndSeekMovesIt() throws Exception {
        play(0);
        long first = relTime();
        // A little over a second, so the whole-second relTime must have grown.
        Thread.sleep(1100);
        assertTrue(relTime() > first);
        assertTrue(cp.actionSeek("00:00:30") >= 0);
        // 30 seconds lies inside track 0, which lasts 60.
        assertEquals(30, relTime());
    }

    @Test
    public void pauseStopAndTheTrackEndTakeEffect() throws Exception {
        play(0);
        assertTrue(cp.actionPause() >= 0);
        // Transport status values as awaited in these tests: 2 playing, 1 paused, 0 stopped.
        await("paused", () -> Defines.getRendererTransportStatus() == 1);
        long paused = relTime();
        Thread.sleep(1100);
        // While paused, the position must not move over the same second-long wait.
        assertEquals(paused, relTime());
        cp.actionStop();
        await("stopped", () -> Defines.getRendererTransportStatus() == 0);
        assertEquals("0:00:00", cp.actionGetPositionInfo().getRelTime());

        play(1);
        // Track 1 lasts 2 seconds, so the renderer stops by itself well within await's 5 seconds.
        await("stopped at the end", () -> Defines.getRendererTransportStatus() == 0);
        assertEquals("STOPPED", cp.actionGetTransportInfo().getState());
    }

    @Test
    public void volumeComesBackAsAnEventAlsoAfterARestart() throws Exception {
        for (int round = 0; round < 2; round++) {
            assertTrue(cp.setMediaRenderer(renderer.udn));
            cp.subscribeRenderingControl();
            // The new volume is derived from the current one and lies from 7 to 96, so a previous
            // round's value is changed: 50 gives 57 and 96 gives 13.
            int volume = cp.actionGetVolume() % 90 + 7;
            assertTrue(cp.actionSetVolume(volume) >= 0);
            await("volume event", () -> Defines.getVolumeRender() == volume);
            assertEquals(volume, cp.actionGetVolume());
            // The second round repeats after release and init, showing that a new subscription
            // still receives events.
            cp.release();
            assertTrue(init());
            discover(2, 2);
        }
    }

    @Test
    public void aDeviceSwitchedOffIsNotListedAfterARestart() throws Exception {
        Renderer off = devices.add(new Renderer("Switched off"));
        all.add(off);
        // The extra renderer raises the expected renderer count to 3 before it is removed.
        discover(2, 3);
        devices.remove(off);
        cp.release();
        assertTrue(init());
        // After the restart only the two remaining renderers are found, and the removed one can no
        // longer be selected.
        discover(2, 2);
        assertFalse(cp.setMediaRenderer(off.udn));
    }

    @Test
    public void aSelectedRendererThatHasGoneIsReportedMissing() throws Exception {
        Renderer gone = devices.add(new Renderer("Short-lived"));
        all.add(gone);
        try {
            discover(2, 3);
            List<Integer> messages = new CopyOnWriteArrayList<>();
            // Collects the what code of every message that either handler receives.
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    messages.add(msg.what);
                }
            };
            cp.setHandlerMSearch(handler);
            cp.setHandlerSelectedRenderer(handler);
            assertTrue(cp.setMediaRenderer(gone.udn));
            cp.startMSearchMediaRendererUUID();
            // While the device is up, the search for the selected UDN gets an answer first.
            await("answer of the selected renderer", () -> messages.contains(ControlPoint.MESSAGE_UPDATE_DEVICE));
            devices.remove(gone);
            cp.startMSearchMediaRendererUUID();
            // After removal, the same search must end in MESSAGE_NOT_FOUND_MEDIA_RENDERER.
            await("renderer not found", () -> messages.contains(ControlPoint.MESSAGE_NOT_FOUND_MEDIA_RENDERER));
            cp.stopMSearchMediaRendererUUID();
            assertEquals(2, own(cp.getDeviceList(0)));
            assertFalse(cp.setMediaRenderer(gone.udn));
        } finally {
            // Runs even on failure, so no device or handler from this test is left for later
            // tests.
            devices.remove(gone);
            cp.setHandlerMSearch(null);
            cp.setHandlerSelectedRenderer(null);
        }
    }

    /** As the speaker screen does: choose, subscribe, then Funcs.checkProtoAndPlay. */
    private String play(int track) throws Exception {
        assertTrue(cp.setMediaServer(server.udn));
        ArrayList<BrowseData> items = cp.actionBrowse(ALBUM, 0);
        // Defines is filled with the content list, the position, the subscribe state and a stopped
        // status before checkProtoAndPlay, which must return 1.
        Defines.dmsContentList = items;
        Defines.setNewPlayingPos(track);
        assertTrue(cp.setMediaRenderer(renderer.udn));
        cp.subscribeAVTransport();
        cp.subscribeRenderingControl();
        Defines.setSubscribeState(true);
        // Reset to 0 so the await for 2 below can only pass through a new event.
        Defines.setRendererTransportStatus(0);
        assertEquals(1, Funcs.checkProtoAndPlay(context, cp, renderer.udn, 0));
        await("playing", () -> Defines.getRendererTransportStatus() == 2);
        // Gives back the played item's first resource URL so callers can compare it with event
        // values.
        return items.get(track).getResData().get(0).getUrl();
    }

    private long relTime() {
        String rel = cp.actionGetPositionInfo().getRelTime();
        // Anything but H:MM:SS is rejected before conversion, so an empty or fractional value
        // fails here rather than in makeTimeLong.
        assertTrue(rel, rel.matches("\\d+:\\d\\d:\\d\\d"));
        return Funcs.makeTimeLong(context, rel);
    }

    /** As the server and speaker screens do: search, then list. */
    private void discover(int servers, int renderers) throws Exception {
        cp.startMSearchMediaServer();
        cp.startMSearchMediaRenderer();
        // Waits for exactly the expected counts of this class's devices, then stops both searches.
        await("devices found", () -> own(cp.getDeviceList(1)) == servers
                && own(cp.getDeviceList(0)) == renderers);
        cp.stopMSearchMediaServer();
        cp.stopMSearchMediaRenderer();
    }

    private static upnp.devices.Device byUdn(String udn) {
        for (upnp.devices.Device d : all) {
            if (d.udn.equals(udn)) {
                return d;
            }
        }
        return null;
    }

    /** How many of the listed devices are this test's (other tests' devices may linger). */
    private static int own(DeviceList list) {
        int n = 0;
        for (int i = 0; i < list.size(); i++) {
            n += byUdn(list.getDevice(i).getUDN()) == null ? 0 : 1;
        }
        return n;
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 5 seconds, idling the main looper each turn so posted
        // handler messages and Runnables run; fail names what was awaited.
        for (long end = System.currentTimeMillis() + 5000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail(what);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** An 8-bit mono WAV of 1000 samples a second. */
    private static void wav(File f, int seconds) throws Exception {
        f.getParentFile().mkdirs();
        // A 44-byte header plus one byte per sample; the RIFF size is the file size less 8, hence
        // 36 plus the data size.
        ByteBuffer b = ByteBuffer.allocate(44 + seconds * 1000).order(ByteOrder.LITTLE_ENDIAN);
        // Format 1 is PCM, with 1 channel, 1000 samples and 1000 bytes a second, 1-byte frames and
        // 8 bits per sample.
        b.put("RIFF".getBytes()).putInt(36 + seconds * 1000).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(1000).putInt(1000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(seconds * 1000);
        Files.write(f.toPath(), b.array());
    }
}
