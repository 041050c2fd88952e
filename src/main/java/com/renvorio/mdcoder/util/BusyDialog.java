/*
 * Wraps an `AlertDialog` that shows one large, centred, white text message. It tracks whether it
 * is open in `showing`, so that `close` dismisses it only after a successful `showDialog`.
 * Failures during show or dismiss are swallowed and simply clear the flag.
 */
package com.renvorio.mdcoder.util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class BusyDialog extends AlertDialog {
	public TextView textView;
	public boolean showing;

	public BusyDialog(Context context) {
		super(context);
		textView = new TextView(context);
		textView.setTextSize(22.0f);
		textView.setTextColor(Color.WHITE);
		textView.setGravity(Gravity.CENTER);
		textView.setPadding(10, 10, 10, 10);
		setView(textView);
		showing = false;
	}

	public void close() {
		try {			
			// Skips the dismiss when the dialog was never shown, and any exception still leaves
			// `showing` false.
			if (showing) {
				super.dismiss();
				showing = false;				
			}
		}
		catch (Exception error) {
			showing = false;
		}		
	}

	public void setText(String text) {
		try {
			textView.setText(text);
		}
		catch (Exception error) {		
		}
	}

	public void showDialog() {
		try {
			super.show();
			showing = true;
		}
		catch (Exception error) {
			showing = false;
		}		
	}
}
