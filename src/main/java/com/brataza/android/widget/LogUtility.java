/*
 * Writes an intent, its data string and each extra as key:value text to the verbose log for
 * debugging.
 */
package com.brataza.android.widget;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class LogUtility
{
	public static void logIntentExtras(String TAG, Intent intent)
	{
		// Extract the data from the intent.
		Bundle extras = intent.getExtras();
		Log.v(TAG, "intent: "+intent);
		Log.v(TAG, "intent.getDataString(): "+intent.getDataString());
		Log.v(TAG, "intent.getExtras(): "+extras);

		// iterate and log the whole bundle
		if (extras!=null)
		{
			Log.v(TAG, "intent.getExtras().keySet(): "+extras.keySet());
			StringBuilder str = new StringBuilder();
			// Extras are joined into one string so the whole bundle appears in a single log entry.
			for (String key: extras.keySet())
			{
				str.append(key)
				.append(":")
				.append(extras.get(key))
				.append("\n\r");
			}
			Log.v(TAG, "str: "+str);
		}
	}
}
