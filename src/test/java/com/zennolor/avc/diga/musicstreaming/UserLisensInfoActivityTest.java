/*
 * Robolectric test that starts WirelessSpeakerUserLisensInfoActivity and checks its two text views
 * against files read from the source tree.
 */
package com.zennolor.avc.diga.musicstreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.widget.TextView;

import com.zennolor.avc.diga.chmusicstreaming.R;

/** The Information screen shows the licence text and the version name from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class UserLisensInfoActivityTest {

	@Test
	public void showsLicenceTextAndVersionName() throws Exception {
		WirelessSpeakerUserLisensInfoActivity activity =
				Robolectric.buildActivity(WirelessSpeakerUserLisensInfoActivity.class).setup().get();

		// Paths are relative to the working directory, so the test must run from the module root.
		String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")),
				StandardCharsets.UTF_8);
		String version = ((TextView) activity.findViewById(R.id.TextViewVersion)).getText().toString();
		assertTrue(manifest.contains("android:versionName=\"" + version + "\""));

		String licence = new String(Files.readAllBytes(Paths.get("src/main/res/raw/lisence")),
				StandardCharsets.UTF_8);
		String shown = ((TextView) activity.findViewById(R.id.TextViewLisence)).getText().toString();
		// Both sides are trimmed so only surrounding whitespace may differ, and the length check
		// keeps two empty texts from passing.
		assertEquals(licence.trim(), shown.trim());
		assertTrue(shown.length() > 20);
	}
}
