/*
 * Covers what the app does when it is started and the screens it leads to: registering on first
 * start, the choice between the start screen and automatic login on later starts, the instruction
 * pager, and the start screen's buttons. Launch results are checked through the shadow's next
 * started activity, so each test inspects the intent without running the activity it names.
 */
package com.brataza.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.brataza.android.widget.activities.createaccount.CreateAccountActivity;
import com.brataza.android.widget.activities.stepbystepinstructions.InstructionsActivity;
import com.brataza.android.widget.activities.stepbystepinstructions.InstructionsController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class LaunchTest extends AppTestCase {

	@Test
	public void firstStartRegistersTheDeviceAndShowsTheInstructions() throws Exception {
		Activity brataza = launchApp();

		Intent next = shadowOf(brataza).getNextStartedActivity();
		assertEquals(InstructionsActivity.class.getName(), next.getComponent().getClassName());
		// The first start stores a non-empty device id, points webappPath at the test server's
		// base URL and stores a push registration id.
		assertFalse(prefs().getString("deviceId", "").isEmpty());
		assertEquals(server.getBaseUrl(), prefs().getString("webappPath", ""));
		assertFalse(app().getSharedPreferences("GcmPreferences", 0).getString("RegistrationId", "").isEmpty());
	}

	@Test
	public void laterStartsOpenTheStartScreenOrLogInAutomatically() throws Exception {
		// Once the instructions are marked as viewed, a start goes to StartActivity. With
		// isLoggedIn also set, it goes to LoginActivity with autoLogin true.
		new InstructionsController(app()).setInstructionsViewed();
		Intent next = shadowOf(launchApp()).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());

		prefs().edit().putBoolean("isLoggedIn", true).commit();
		next = shadowOf(launchApp()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("autoLogin", false));
	}

	@Test
	public void instructionPagesStepWithNextAndLeaveWithSkipOrDone() throws Exception {
		ActivityController<InstructionsActivity> controller = Robolectric.buildActivity(InstructionsActivity.class).setup();
		InstructionsActivity instructions = controller.get();
		// Titles are compared in lower case, so a title the page shows in capitals still matches.
		String titles = visibleTexts(instructions).toLowerCase();
		for (int title : new int[] {R.string.instruction_introduction_title, R.string.instruction_signup_title,
				R.string.instruction_verify_user_title, R.string.instruction_send_message_title,
				R.string.instruction_reply_message_title, R.string.instruction_message_actions_title}) {
			assertTrue(titles.contains(app().getString(title).toLowerCase()));
		}
		ViewPager pager = (ViewPager) instructions.findViewById(R.id.pager);
		assertEquals(6, pager.getAdapter().getCount());

		ShadowActivity shadow = shadowOf(instructions);
		shadow.clickMenuItem(R.id.action_next);
		assertEquals(1, pager.getCurrentItem());
		// Six more taps from page 1 would run past the end. The pager stays on its last page,
		// index 5.
		for (int i = 0; i < 6; i++) {
			shadow.clickMenuItem(R.id.action_next);
		}
		assertEquals(5, pager.getCurrentItem());
		shadow.clickMenuItem(R.id.action_skip);
		assertEquals(StartActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		// Once the activity has paused after the skip, the instructions are no longer due on
		// startup.
		controller.pause();
		assertFalse(new InstructionsController(app()).showInstructionsOnStartup());
	}

	@Test
	public void startScreenButtonsOpenLoginSignupForgottenPasswordAndHelp() throws Exception {
		StartActivity start = launch(StartActivity.class);
		ShadowActivity shadow = shadowOf(start);

		clickText(start, R.string.login);
		ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		// Login is started for a result with START_REQUEST, which the start screen later handles.
		assertEquals(StartActivity.START_REQUEST, login.requestCode);
		clickText(start, R.string.signup);
		assertEquals(CreateAccountActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
		clickText(start, R.string.forgot_password);
		assertEquals(ForgotPassword.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		shadow.clickMenuItem(R.id.menu_help);
		assertEquals(Help.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		// A cancelled login leaves the start screen open; only RESULT_OK finishes it.
		shadow.receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		assertFalse(start.isFinishing());
		shadow.receiveResult(login.intent, Activity.RESULT_OK, null);
		assertTrue(start.isFinishing());
	}
}
