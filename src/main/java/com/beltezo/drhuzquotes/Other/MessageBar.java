/*
 * Shows a message with one action button over an activity's content, and keeps a single instance
 * in a static field for the current activity. Callers get the instance with getInstance and must
 * call init before show, since only init inflates and attaches the bar. show then fills the bar in
 * and brings it forward, and its button hides the bar before calling the optional listener.
 */
package com.beltezo.drhuzquotes.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltezo.drhuzquotes.R;
import com.beltezo.drhuzquotes.Utilities;

public class MessageBar {

	private static MessageBar instance;
	private Activity activity;
	private View bar;

	public interface OnMessageClickListener {
		void onMessageClick();
	}

	public static MessageBar getInstance(Activity activity) {
		// A different activity gets a fresh instance, so a bar attached to an earlier activity is
		// never reused.
		if (instance == null || instance.activity != activity) {
			instance = new MessageBar();
			instance.activity = activity;
		}

		return instance;
	}

	public void init(Activity activity, boolean noKeyboard) {
		if (bar == null) {
			ViewGroup content = activity.findViewById(android.R.id.content);
			bar = activity.getLayoutInflater().inflate(R.layout.messagebar, content, false);
			content.addView(bar);
		}

		if (noKeyboard) {
			Utilities.hideSoftwareKeyboard(activity);
		}
	}

	public void show(String message, String button, int icon, final OnMessageClickListener listener) {
		TextView messageView = bar.findViewById(R.id.mbMessage);
		TextView buttonView = bar.findViewById(R.id.mbButton);

		messageView.setText(message);
		// A zero or negative icon, such as -1, clears the left drawable.
		messageView.setCompoundDrawablesWithIntrinsicBounds(icon > 0 ? icon : 0, 0, 0, 0);
		buttonView.setText(button);
		buttonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bar.setVisibility(View.GONE);

				if (listener != null) {
					listener.onMessageClick();
				}
			}
		});

		bar.setVisibility(View.VISIBLE);
		bar.bringToFront();
	}
}
