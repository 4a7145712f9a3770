/*
 * Picks drawable resource ids by name for the running API level. Froyo and older get the plain
 * name, Gingerbread and its update get the _v9 name, and anything newer gets the _v11 name.
 */
package com.brataza.android.widget;

import android.content.res.Resources;
import android.os.Build;

public class ResourcesUtility {

	/**
	 * The lookup is by name in the given package, so a missing drawable yields 0 from
	 * getIdentifier rather than an exception.
	 */
	public static int retrieveStatusBarIconId(Resources res, String pckName) {
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			return res.getIdentifier("status_icon", "drawable", pckName);
		} else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD || Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1) {
			// gingerbread
			return res.getIdentifier("status_icon_v9", "drawable", pckName);
		} else {
			// honeycomb and later
			return res.getIdentifier("status_icon_v11", "drawable", pckName);
		}
	}
	public static int retrieveNotificationIconId(Resources res, String pckName) {
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			return res.getIdentifier("not_icon", "drawable", pckName);
		} else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD || Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1) {
			// gingerbread
			return res.getIdentifier("not_icon_v9", "drawable", pckName);
		} else {
			// honeycomb and later
			return res.getIdentifier("not_icon_v11", "drawable", pckName);
		}
	}
}
