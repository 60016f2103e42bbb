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
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcF;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.felicanetworks.mfc.Felica;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The phone's side of a touch. First set the phone up, as an NFC phone or as a FeliCa phone (a
 * Japanese SIM, no NFC adapter, a FeliCa chip); then touch(front, tag).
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
	 */
	public static void setUpNfcPhone() {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
		Felica.setChipPresent(false);
	}

	/**
	 * The phone has a Japanese SIM and a FeliCa chip and no NFC adapter.
	 */
	public static void setUpFelicaPhone() {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
		ShadowNfcAdapter.setNfcHardwareExists(false);
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("jp");
		Felica.setChipPresent(true);
	}

	/**
	 * Touch a tag to the phone.
	 * NFC phone: the tag intent (ACTION_TECH_DISCOVERED, EXTRA_TAG: an NFC-F tag whose commands
	 * reach the TagImage, EXTRA_ID) goes, if the front activity has enabled foreground dispatch, to
	 * its onNewIntent as its PendingIntent's intent filled in with the tag intent; otherwise the
	 * app's activity whose ACTION_TECH_DISCOVERED filter and tech list match an NFC-F tag is started
	 * with it (startActivity, FLAG_ACTIVITY_NEW_TASK), for the host to launch.
	 * FeliCa phone: the chip catches the tag if it is polling (its listener is called on this
	 * thread).
	 *
	 * @param front The activity in front, or null if none of the app's is
	 * @param tag The tag
	 * @return true if the tag was delivered, false if the touch went unnoticed
	 */
	public static boolean touch(final ActivityController<? extends Activity> front, final TagImage tag) {
		Context context = RuntimeEnvironment.getApplication();
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
		if (adapter == null) {
			return Felica.touch(tag);
		}
		if (!adapter.isEnabled()) {
			return false;
		}
		Tag nfcTag = new Tag(TagImage.IDM, new int[] { TagTechnology.NFC_F }, new Bundle[] { new Bundle() },
				SERVICE_HANDLE, System.nanoTime(), new TagService(tag));
		// Robolectric's shadow of the tag technologies makes connect() set a flag only, while the real
		// transceive() checks the tag's connected technology: set it here, as the real connect() does.
		nfcTag.setConnectedTechnology(TagTechnology.NFC_F);
		Intent tagIntent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_TAG, nfcTag)
				.putExtra(NfcAdapter.EXTRA_ID, TagImage.IDM);
		ShadowNfcAdapter nfc = shadowOf(adapter);
		if (front != null && nfc.getEnabledActivity() == front.get() && nfc.getIntent() != null) {
			Intent intent = new Intent(shadowOf(nfc.getIntent()).getSavedIntent());
			intent.fillIn(tagIntent, 0);
			front.newIntent(intent);
			return true;
		}
		PackageManager pm = context.getPackageManager();
		Intent query = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).setPackage(context.getPackageName());
		for (ResolveInfo info : pm.queryIntentActivities(query, PackageManager.GET_META_DATA)) {
			if (takesNfcF(info.activityInfo.loadXmlMetaData(pm, NfcAdapter.ACTION_TECH_DISCOVERED))) {
				context.startActivity(tagIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether a tech list resource has a tech-list that an NFC-F tag satisfies (all its techs are
	 * NfcF)
	 *
	 * @param xml The resource, or null
	 * @return true if one tech-list matches
	 */
	private static boolean takesNfcF(final XmlResourceParser xml) {
		if (xml == null) {
			return false;
		}
		boolean match = false;
		try {
			for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (event == XmlPullParser.START_TAG && "tech-list".equals(xml.getName())) {
					match = true;
				} else if (event == XmlPullParser.START_TAG && "tech".equals(xml.getName())) {
					match &= NfcF.class.getName().equals(xml.nextText().trim());
				} else if (event == XmlPullParser.END_TAG && "tech-list".equals(xml.getName()) && match) {
					return true;
				}
			}
		} catch (XmlPullParserException | IOException e) {
			throw new IllegalStateException("Unreadable tech list", e);
		}
		return false;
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
			// The handle and the raw flag are ignored; every frame goes to the one TagImage. The
			// real NFC service looks up the tag by its handle.
			byte[] response = this.mTag.answer(data);
			return new TransceiveResult((response == null) ? TransceiveResult.RESULT_FAILURE
					: TransceiveResult.RESULT_SUCCESS, response);
		}

		@Override
		public boolean isTagUpToDate(final long cookie) {
			// Always true here, whatever the cookie; the platform's NFC service compares the
			// cookie with that of the tag it last discovered.
			return true;
		}
	}
}
