package com.brataza.android.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

/**
 * The start command (README): launches the app as the launcher would, with the stand-in server
 * running, follows each activity the app starts and prints the screen it arrives at.
 */
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		System.out.println("Stand-in server: " + server.getBaseUrl());
		Activity activity = launchApp();
		System.out.println("Started " + activity.getClass().getName());
		Intent next;
		// Each started activity is created by following its intent, until one starts no other;
		// that last one is the screen printed.
		while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
			activity = follow(next);
			System.out.println("Started " + activity.getClass().getName());
		}
		System.out.println();
		System.out.println("Screen: " + activity.getClass().getName() + " (" + activity.getTitle() + ")");
		System.out.print(visibleTexts(activity));
	}
}
