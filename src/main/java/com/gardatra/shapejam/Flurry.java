/*
 * Forwards analytics calls to FlurryAgent on the UI thread of ShapeJam.instance and drops them
 * without error while that instance is null.
 */
package com.gardatra.shapejam;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public class Flurry {

	public static void logEvent(final String action, final Map<String, String> props) {
		final ShapeJam context = ShapeJam.instance;
		if(context != null) {
			context.runOnUiThread(new Runnable() {
				public void run() {
					FlurryAgent.logEvent(action, props);
				}
			});
		}
	}
	
	public static void setUserId(final String userId) {
		final ShapeJam context = ShapeJam.instance;
		if(context != null) {
			context.runOnUiThread(new Runnable() {
				public void run() {
					FlurryAgent.setUserId(userId);
				}
			});
		}
	}
	
	/**
	 * Only "m" or "f", in either case, is forwarded, as byte 1 or 0. Any other value, including
	 * null, returns without calling FlurryAgent.
	 */
	public static void setGender(final String gender) {
		final byte fgender;
		if("m".equalsIgnoreCase(gender)) {
			fgender = 1;
		}
		else if("f".equalsIgnoreCase(gender)) {
			fgender = 0;
		}
		else {
			return;
		}
		
		final ShapeJam context = ShapeJam.instance;
		if(context != null) {
			context.runOnUiThread(new Runnable() {
				public void run() {
					FlurryAgent.setGender(fgender);
				}
			});
		}
	}	
}
