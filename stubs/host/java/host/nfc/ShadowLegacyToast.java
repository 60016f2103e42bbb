/*
 * Host shadow (Robolectric) of android.widget.Toast, for hosting this app on Robolectric: a phone
 * gives an app that targets an SDK below 30 a text toast with its view (the app reads
 * getView()), while Robolectric's text toasts have none. Registered in robolectric.properties.
 */
package host.nfc;

import android.content.Context;
import android.os.Build;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Text toasts of an app targeting an SDK below 30 carry a view showing the text.
 */
@Implements(Toast.class)
public class ShadowLegacyToast extends ShadowToast {
	@Implementation
	protected static Toast makeText(final Context context, final CharSequence text, final int duration) {
		Toast toast = ShadowToast.makeText(context, text, duration);
		if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.R) {
			// The view is a bare TextView, not the platform's inflated toast layout that holds
			// one.
			TextView view = new TextView(context);
			view.setText(text);
			toast.setView(view);
		}
		return toast;
	}
}
