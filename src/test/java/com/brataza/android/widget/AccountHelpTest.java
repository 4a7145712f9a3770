/*
 * Checks that the help menu item on the login screen opens Help, which shows the app-version label
 * followed by the installed package's version name.
 */
package com.brataza.android.widget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class AccountHelpTest extends AppTestCase {

	@Test
	public void theLoginScreensHelpMenuOpensHelpWithTheVersionName() throws Exception {
		LoginActivity login = openLoginScreen();

		shadowOf(login).clickMenuItem(R.id.menu_help);

		String version = app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName;
		assertTrue(visibleTexts(follow(nextStarted(Help.class))).contains(app().getString(R.string.app_version) + " " + version));
	}
}
