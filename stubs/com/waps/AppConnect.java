/*
 * Stand-in for the waps ad and offer-wall SDK, which is not rebuilt here.
 * It keeps only the members the app calls and opens its own plain screen; it uses no network.
 */
package com.waps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class AppConnect {
	private static AppConnect instance;

	private Context context;

	public static AppConnect getInstance(Context context) {
		if (instance == null) {
			instance = new AppConnect();
		}
		instance.context = context;
		return instance;
	}

	public void showFeedback() {
		open(context, OffersWebView.FEEDBACK);
	}

	public void showOffers(Context context) {
		open(context, OffersWebView.OFFERS);
	}

	public void finalize() {
		instance = null;
	}

	private void open(Context from, String page) {
		Intent intent = new Intent(from, OffersWebView.class);
		intent.putExtra(OffersWebView.PAGE, page);
		if (!(from instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		from.startActivity(intent);
	}
}
