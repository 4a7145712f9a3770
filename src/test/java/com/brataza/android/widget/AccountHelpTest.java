package com.brataza.android.widget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.brataza.android.widget.activities.stepbystepinstructions.InstructionsController;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AccountHelpTest extends AppTestCase {

	@Test
	public void theLoginScreensHelpMenuOpensHelpWithTheVersionName() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		new InstructionsController(context).setInstructionsViewed();
		Activity brataza = follow(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		StartActivity start = (StartActivity) follow(shadowOf(brataza).getNextStartedActivity());
		clickText(start, R.string.login);
		LoginActivity login = (LoginActivity) follow(shadowOf(start).getNextStartedActivityForResult().intent);

		shadowOf(login).clickMenuItem(R.id.menu_help);
		Intent help = shadowOf(login).getNextStartedActivity();
		while (!help.getComponent().getClassName().equals(Help.class.getName())) {
			help = shadowOf(login).getNextStartedActivity();
		}

		String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		assertTrue(visibleTexts(follow(help)).contains(context.getString(R.string.app_version) + " " + version));
	}
}
