/*
 * Stand-in for the OpenX ad SDK's starter, which is not available here. It keeps only the members
 * the app calls and starts no ad service.
 */
package com.menue.adlibs.openxad;

import android.app.Activity;

public class OpenXad {
	public OpenXad(Activity activity) {
	}

	/** The real SDK registers the app and starts serving ads; this stand-in does nothing. */
	public void Start(String packageName, Activity activity, int interval, boolean test) {
	}
}
