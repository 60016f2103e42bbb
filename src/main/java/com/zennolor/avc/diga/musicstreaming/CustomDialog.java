/*
 * Shows a message dialog with one or two buttons: the constructor stores the text, button count
 * and listener, and onCreate applies them to the custom_dialog layout. Clicking a button calls the
 * matching listener method, then dismisses the dialog.
 */
package com.zennolor.avc.diga.musicstreaming;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zennolor.avc.diga.chmusicstreaming.R;

public class CustomDialog extends Dialog implements View.OnClickListener {

	private DialogButtonListener mDialogButtonListener;

	private String mMessage;
	private int mButtonNum;
	private String mButton1Text;
	private String mButton2Text;

	/**
	 * onSelected2 can only fire when two buttons are shown, since button 2 gets no click listener
	 * otherwise.
	 */
	public  interface DialogButtonListener {
		public abstract void onSelected1();
		public abstract void onSelected2();
	}

	public CustomDialog(final Context context, final String message,
						final int buttonNum, final String button1Text,
						final String button2Text, final DialogButtonListener listener) {
		super(context, R.style.Dialog);

		mDialogButtonListener = listener;

		mMessage = message;
		mButtonNum = buttonNum;
		mButton1Text = button1Text;
		mButton2Text = button2Text;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The window feature must be requested before content is added, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_dialog);

		TextView message = (TextView)findViewById(R.id.dialog_message_text);
		message.setText(mMessage);

		Button button1 = (Button)findViewById(R.id.dialog_button1);
		button1.setText(mButton1Text);
		button1.setOnClickListener(this);

		Button button2 = (Button)findViewById(R.id.dialog_button2);
		// Only a count of exactly 1 hides button 2; any other value, such as 0 or 3, shows both.
		if (mButtonNum == 1) {
			button2.setVisibility(View.GONE);
		} else {
			button2.setText(mButton2Text);
			button2.setOnClickListener(this);
		}

		Window win = getWindow();
		WindowManager.LayoutParams wmlp = win.getAttributes();
		// The window spans the full width and is only as tall as its content.
		wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.dialog_button1:
			// The listener runs before dismiss.
			mDialogButtonListener.onSelected1();
			dismiss();
			break;
		case R.id.dialog_button2:
			mDialogButtonListener.onSelected2();
			dismiss();
			break;
		}
	}
}
