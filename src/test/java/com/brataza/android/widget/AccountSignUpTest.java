/*
 * Sign-up tests. One follows the whole path from the start screen through CreateAccountActivity
 * and the forwarded login to Main, and on to the start screen closing. The other checks each error
 * dialog and that no account is created while offline.
 */
package com.brataza.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brataza.android.widget.activities.createaccount.CreateAccountActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class AccountSignUpTest extends AppTestCase {

	@Test
	public void signUpCreatesTheAccountLogsInOpensMainAndClosesTheStartScreen() throws Exception {
		StartActivity start = launch(StartActivity.class);
		clickText(start, R.string.signup);
		ShadowActivity.IntentForResult signup = shadowOf(start).getNextStartedActivityForResult();
		// The same start is also recorded in the plain started-activity queue; reading it here
		// keeps later calls to getNextStartedActivity from returning it.
		shadowOf(start).getNextStartedActivity();
		CreateAccountActivity create = createAccount((CreateAccountActivity) follow(signup.intent), "+46700000009", "secret9");

		assertEquals("secret9", server.getUser("+46700000009").getString("password"));
		assertTrue(create.isFinishing());
		Intent next = shadowOf(create).getNextStartedActivity();
		// The flag is tested by mask, since other flags may be set on the intent too.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		LoginActivity login = (LoginActivity) follow(next);
		assertEquals(server.getUser("+46700000009").getString("userId"), prefs().getString("userId", ""));
		assertEquals(Main.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// the login's result is forwarded to the start screen
		shadowOf(start).receiveResult(signup.intent, shadowOf(login).getResultCode(), null);
		assertTrue(start.isFinishing());
	}

	@Test
	public void signUpShowsEmptyFieldTakenUsernameAndNoNetworkErrors() {
		signUp("", "secret9");
		assertTrue(latestDialogText().contains(app().getString(R.string.error_no_username)));
		signUp("+46700000009", "");
		assertTrue(latestDialogText().contains(app().getString(R.string.error_no_password)));
		CreateAccountActivity taken = signUp("+46700000001", "secret9");
		assertTrue(latestDialogText().contains("The username +46700000001 is already taken"));
		assertFalse(taken.isFinishing());
		setNetwork(false);
		signUp("+46700000009", "secret9");
		assertTrue(latestDialogText().contains(app().getString(R.string.error_no_internet)));
		// Without a network the request never leaves the app, so the server holds no such user.
		assertEquals(null, server.getUser("+46700000009"));
	}
}
