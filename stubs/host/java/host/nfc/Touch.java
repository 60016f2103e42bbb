/*
 * Stand-in for the phone's NFC controller (and the radio side of its FeliCa chip), for hosting
 * this app on Robolectric: nothing here can touch a tag. It gives the phone its NFC hardware and
 * delivers a touched tag (a TagImage) to the app as a phone does.
 */
package host.nfc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.felicanetworks.mfc.Felica;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * The phone's side of a touch. First set the phone up, as an NFC phone or as a FeliCa phone (a
 * Japanese SIM, no NFC adapter, a FeliCa chip); then touch(front, tag) while the app waits for a
 * tag.
 */
public final class Touch {
	/**
	 * The NFC service's handle of a touched tag
	 */
	private static final int SERVICE_HANDLE = 1;

	private Touch() {
	}

	/**
	 * The phone has an NFC adapter, switched on, and no FeliCa chip.
	 *
	 * @param context Any context of the app
	 */
	public static void setUpNfcPhone(final Context context) {
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
		Felica.setChipPresent(false);
	}

	/**
	 * The phone has a Japanese SIM and a FeliCa chip and no NFC adapter.
	 *
	 * @param context Any context of the app
	 */
	public static void setUpFelicaPhone(final Context context) {
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
		ShadowNfcAdapter.setNfcHardwareExists(false);
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("jp");
		Felica.setChipPresent(true);
	}

	/**
	 * Touch a tag to the phone. NFC phone: if the front activity has enabled foreground dispatch,
	 * its PendingIntent's intent, filled in with ACTION_TECH_DISCOVERED, EXTRA_TAG (an NFC-F tag
	 * whose commands reach the TagImage) and EXTRA_ID, goes to its onNewIntent. FeliCa phone: the
	 * chip catches the tag if it is polling (its listener is called on this thread).
	 *
	 * @param front The activity in front
	 * @param tag The tag
	 * @return true if the tag was delivered, false if the touch went unnoticed
	 */
	public static boolean touch(final ActivityController<? extends Activity> front, final TagImage tag) {
		Activity activity = front.get();
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
		if (adapter == null) {
			return Felica.touch(tag);
		}
		ShadowNfcAdapter nfc = shadowOf(adapter);
		if (!adapter.isEnabled() || nfc.getEnabledActivity() != activity || nfc.getIntent() == null) {
			return false;
		}
		Tag nfcTag = new Tag(TagImage.IDM, new int[] { TagTechnology.NFC_F }, new Bundle[] { new Bundle() },
				SERVICE_HANDLE, System.nanoTime(), new TagService(tag));
		// Robolectric's shadow of the tag technologies makes connect() set a flag only, while the real
		// transceive() checks the tag's connected technology: set it here, as the real connect() does.
		nfcTag.setConnectedTechnology(TagTechnology.NFC_F);
		Intent fillIn = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_TAG, nfcTag)
				.putExtra(NfcAdapter.EXTRA_ID, TagImage.IDM);
		Intent intent = new Intent(shadowOf(nfc.getIntent()).getSavedIntent());
		intent.fillIn(fillIn, 0);
		front.newIntent(intent);
		return true;
	}

	/**
	 * The NFC service's side of the touched tag: it passes transceived frames to the tag; a frame
	 * the tag does not answer fails as a timeout does.
	 */
	private static final class TagService extends INfcTag.Default {
		private final TagImage mTag;

		TagService(final TagImage tag) {
			this.mTag = tag;
		}

		@Override
		public TransceiveResult transceive(final int handle, final byte[] data, final boolean raw) {
			byte[] response = this.mTag.answer(data);
			return new TransceiveResult((response == null) ? TransceiveResult.RESULT_FAILURE
					: TransceiveResult.RESULT_SUCCESS, response);
		}

		@Override
		public boolean isTagUpToDate(final long cookie) {
			return true;
		}
	}
}
