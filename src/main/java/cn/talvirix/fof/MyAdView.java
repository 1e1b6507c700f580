/*
 * Offer-wall screen that only inherits OffersWebView behaviour and adds nothing in onCreate.
 */
package cn.talvirix.fof;

import android.os.Bundle;

import com.waps.OffersWebView;

/**
 * 积分墙页面
 */
public class MyAdView extends OffersWebView {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
