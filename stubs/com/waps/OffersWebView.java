/*
 * Stand-in for the waps ad and offer-wall SDK: a plain screen in place of its offer wall and
 * feedback pages. It shows which page was asked for; it loads nothing from the network.
 */
package com.waps;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class OffersWebView extends Activity {
	public static final String PAGE = "page";
	public static final String OFFERS = "offers";
	public static final String FEEDBACK = "feedback";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		String page = getIntent().getStringExtra(PAGE);
		text.setText(FEEDBACK.equals(page) ? "Feedback (ad SDK stand-in)" : "Offers (ad SDK stand-in)");
		setContentView(text);
	}
}
