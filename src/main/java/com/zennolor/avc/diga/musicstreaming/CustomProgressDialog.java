/*
 * Creates a dialog with the custom progress style and layout set in the constructor, so a new
 * instance is ready to show.
 */
package com.zennolor.avc.diga.musicstreaming;

import android.app.Dialog;
import android.content.Context;

import com.zennolor.avc.diga.chmusicstreaming.R;

public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(final Context context) {
    	super(context, R.style.custom_progress_dialog);
        setContentView(R.layout.custom_progress_dialog);
    }
}
