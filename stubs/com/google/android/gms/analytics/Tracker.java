package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for the Google Analytics tracker: hits are dropped, nothing is sent.
 */
public class Tracker {

	Tracker() {
	}

	public void send(Map<String, String> params) {
	}
}
