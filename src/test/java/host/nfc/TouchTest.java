/*
 * Drives a speaker tag touch on a simulated phone, on both the NFC path and the FeliCa path, and
 * checks what follows: the bond request, the bond itself, the toasts shown and the error messages
 * for bad tags. setUp resets the phone before each test, so the speaker with MAC always starts
 * unbonded. Each test then picks an NFC or FeliCa phone through Touch, writes a tag image to a
 * temporary file and touches it. Phone.run lets real time pass on the main looper, so the
 * one-second bond delay is a real wait.
 */
package host.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.widget.Toast;

import com.felicanetworks.mfc.Felica;
import com.zennolor.avc.diga.chmusicstreaming.R;
import com.zennolor.avc.diga.musicstreaming.Defines;
import com.zennolor.avc.diga.musicstreaming.Funcs;
import com.zennolor.avc.diga.musicstreaming.WirelessSpeakerFelicaTouchActivity;
import com.zennolor.avc.diga.musicstreaming.nfc.SmartGemini;
import com.zennolor.smart.gemini.NfcWrapper;

import host.Phone;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Touching a speaker's tag: the app reads the MAC and goes on to pairing, or shows the tag's error. */
@RunWith(RobolectricTestRunner.class)
public class TouchTest {
	/**
	 * The speaker's Bluetooth address goes into every tag image and names the device whose bond
	 * state is checked, so the two must match.
	 */
	private static final String MAC = "00:1A:2B:3C:4D:5E";

	/**
	 * Each tag image gets a fresh file here, and JUnit deletes it after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application app;
	private BluetoothDevice speaker;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		Phone.setUp(null, ""); // Bluetooth on, the speaker not paired yet
		// The tests read the speaker's bond state through this handle. With no speakers passed to
		// setUp, it starts at BOND_NONE.
		speaker = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
	}


	@Test
	public void nfcTouchStartsSmartGeminiWhichPairsTheSpeaker() throws Exception {
		Touch.setUpNfcPhone();
		TagImage tag = tag(TagImage.speakerImage(MAC, 12));

		// The NFC path starts SmartGemini instead of handling the tag in place, so the started
		// intent is built into an activity here by hand.
		assertTrue(Touch.touch(null, tag));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(SmartGemini.class.getName(), started.getComponent().getClassName());
		Robolectric.buildActivity(SmartGemini.class, started).setup();
		Phone.run(0);

		assertPairedThenConnecting();
		// The tag is read back after the touch, and block 0x400 must hold these sixteen bytes.
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16 },
				tag.readBlock(0x400));
	}

	@Test
	public void felicaTouchOnTheTouchConnectTab() throws Exception {
		Touch.setUpFelicaPhone();
		Funcs.checkFelicaOnly(app, (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		// run(0) still makes one pass of the main looper, because its loop runs at least once, so
		// work posted by checkFelicaOnly is done before the flag is checked.
		Phone.run(0);
		assertTrue(Defines.isUsedFelicaButton());
		ActivityController<WirelessSpeakerFelicaTouchActivity> tab =
				Robolectric.buildActivity(WirelessSpeakerFelicaTouchActivity.class).setup();
		// This waits at most 250 rounds of at least 20 ms each, five seconds or more, for polling
		// to begin, so that the touch reaches a tab that is listening.
		for (int i = 0; i < 250 && !NfcWrapper.isFelicaPollingInProgress(); i++) {
			Phone.run(20);
		}

		assertTrue(Touch.touch(tab, tag(TagImage.speakerImage(MAC, 13))));
		Phone.run(0);

		assertPairedThenConnecting();
	}

	@Test
	public void felicaTouchOnSmartGemini() throws Exception {
		Touch.setUpFelicaPhone();
		ActivityController<SmartGemini> gemini = Robolectric.buildActivity(SmartGemini.class).setup();
		Phone.run(0);

		assertTrue(Touch.touch(gemini, tag(TagImage.speakerImage(MAC, 12))));
		Phone.run(0);
		assertNotEquals(BluetoothDevice.BOND_NONE, speaker.getBondState()); // pairing has begun
	}

	@Test
	public void touchConnectTabStopsWaitingForAChipThatIsNeverReady() throws Exception {
		Touch.setUpFelicaPhone();
		Felica.setChipPresent(false); // its check never reports FeliCa ready
		ActivityController<WirelessSpeakerFelicaTouchActivity> tab =
				Robolectric.buildActivity(WirelessSpeakerFelicaTouchActivity.class).setup();
		// 15 s leaves margin over the roughly 10 s that those hundred checks take.
		Phone.run(15000); // 100 checks 100 ms apart, then the finish step

		// Five more 50 ms steps show that the wait stays cleared and is not set up again.
		for (int i = 0; i < 5; i++) {
			Phone.run(50);
			assertNull(ReflectionHelpers.getField(tab.get(), "mStartTagWait")); // no further check
		}
	}

	/** The speaker in range accepts pairing: "Pairing", and once it is bonded "Connecting". */
	private void assertPairedThenConnecting() {
		Phone.run(1100); // bonded a second after the request; Phone.run leaves the host's own work out
		assertEquals(BluetoothDevice.BOND_BONDED, speaker.getBondState());
		List<Toast> toasts = shadowOf(app).getShownToasts();
		// The pairing toast is second to last, because the connecting toast follows it once the
		// bond completes.
		assertEquals(app.getString(R.string.ms_B_2_state_pairing),
				((TextView) toasts.get(toasts.size() - 2).getView()).getText().toString());
		assertEquals(app.getString(R.string.ms_B_4_state_connecting), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void badTagsShowTheirErrorAndFinish() throws Exception {
		Touch.setUpNfcPhone();
		// Each call builds its own SmartGemini, so the two bad tags are checked independently of
		// each other.
		assertTouchShows(TagImage.speakerImage(MAC, 14), R.string.ms_A_7_error);
		// no MAC block: the tag answers the read with status flags A8 (illegal block number)
		assertTouchShows(Arrays.copyOf(TagImage.speakerImage(MAC, 12), 0xB0), R.string.ms_A_3_error);
	}

	private void assertTouchShows(byte[] image, int message) throws IOException {
		ActivityController<SmartGemini> gemini = Robolectric.buildActivity(SmartGemini.class).setup();
		assertTrue(Touch.touch(gemini, tag(image)));
		// One looper pass is enough for the error toast and the call to finish.
		Phone.run(0);
		assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
		assertTrue(gemini.get().isFinishing());
	}

	/**
	 * Writes the bytes to a new temporary file and hands that file to TagImage.
	 */
	private TagImage tag(byte[] image) throws IOException {
		File file = folder.newFile();
		Files.write(file.toPath(), image);
		return new TagImage(file);
	}
}
