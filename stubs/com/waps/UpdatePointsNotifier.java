/*
 * Stand-in for the waps ad and offer-wall SDK: the points callback interface the app implements.
 */
package com.waps;

public interface UpdatePointsNotifier {
	void getUpdatePoints(String currencyName, int points);

	void getUpdatePointsFailed(String error);
}
