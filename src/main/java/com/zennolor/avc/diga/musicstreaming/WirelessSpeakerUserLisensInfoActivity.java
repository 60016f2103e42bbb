/*
 * Shows the app version and the bundled license text, with the orientation fixed by device type as
 * on the splash screen. The version comes from the package info of a fixed package name, and the
 * license is read from a raw resource into a TextView, both in onCreate. Unless
 * Defines.isUsedFelicaButton() is true, releasing BACK opens a confirmation dialog. The dialog's
 * first button may stop the last renderer, then sets the Funcs finishing flag and closes the
 * screen.
 */
package com.zennolor.avc.diga.musicstreaming;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import com.zennolor.avc.diga.chmusicstreaming.R;
import com.zennolor.avc.diga.musicstreaming.controlpoint.ControlPoint;
import com.zennolor.avc.diga.musicstreaming.util.MyLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WirelessSpeakerUserLisensInfoActivity extends Activity {

	private static final boolean DEBUG = false;
	private static final String TAG = WirelessSpeakerUserLisensInfoActivity.class
			.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_lisens_info);

		TextView text1 = (TextView) this.findViewById(R.id.TextViewVersion);

		// If the package name is not found, the version view keeps whatever text the layout gives
		// it.
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(
					"com.zennolor.avc.diga.chmusicstreaming",
					PackageManager.GET_META_DATA);
			String strVer = info.versionName;
			text1.setText(strVer);

		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		TextView text2 = (TextView) this.findViewById(R.id.TextViewLisence);
		// The raw license text is read line by line. Each line gets "\n" added back, because
		// readLine strips the line ending. On an IOException the license view is left unset. The
		// reader, and with it the resource stream, is closed either way.
		InputStream ins = this.getResources().openRawResource(R.raw.lisence);
		BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
		String line;
		StringBuilder builder = new StringBuilder();
		try {
			while ((line = reader.readLine()) != null) {
				builder.append(line + "\n");
			}
			text2.setText(builder.toString());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (Funcs.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {

		boolean keydown = true;

		// When isUsedFelicaButton is true, every key gets normal handling. Otherwise only BACK
		// key-up is intercepted: it opens the dialog and returns true, while BACK key-down and all
		// other keys go to the superclass.
		if (Defines.isUsedFelicaButton()) {

			keydown = super.dispatchKeyEvent(e);

		} else {

			if (e.getKeyCode() == KeyEvent.KEYCODE_BACK
					&& e.getAction() == KeyEvent.ACTION_UP) {
				MyLog.d(DEBUG, TAG, "devicelist:setOnItemClick");
				displayFinishDialog();
			} else {

				keydown = super.dispatchKeyEvent(e);

			}
		}

		return (keydown);
	}

	private void displayFinishDialog() {
		CustomDialog.DialogButtonListener dialogCallback = new CustomDialog.DialogButtonListener() {

			@Override
			public void onSelected1() {

				// The UUID is read straight from the "WSPrefer" preferences under
				// "LastRendererUuid" and is null if it was never saved.
				String last_renderer_uuid = getSharedPreferences("WSPrefer",
						MODE_PRIVATE).getString("LastRendererUuid", null);

				ControlPoint mCtrlPoint = ControlPoint.getInstance();
				// The renderer is stopped only when the last system type is 1 and setMediaRenderer
				// accepts the saved UUID. The finishing flag set next is reset to false by the
				// splash screen on its next start.
				if (Defines.getLastSystemType() == 1) {
					if (mCtrlPoint.setMediaRenderer(last_renderer_uuid))
						mCtrlPoint.actionStop();
				}

				Funcs.setIsFinishing(true);
				finish();
			}

			// The second button does nothing in this callback.
			@Override
			public void onSelected2() {
			}
		};
		CustomDialog alertDialog = new CustomDialog(
				WirelessSpeakerUserLisensInfoActivity.this,
				getString(R.string.ms_7_9_error), // 1:title
				2, // 2:type
				getString(R.string.ms_7_1_ok), // 3:button label1
				getString(R.string.ms_7_2_cancel), // 4:button label2
				dialogCallback // 5:callback listener
		);
		alertDialog.show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
