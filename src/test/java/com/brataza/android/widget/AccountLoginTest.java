/*
 * Login tests drive LoginActivity by typing credentials and tapping login, then check the stored
 * preferences, the server's records and the services and activities that were started. They cover
 * a first login followed by automatic login at the next launch, empty-field and server errors,
 * silent renewal of an expired token, and a switch to another user whose messages are fetched
 * afresh.
 */
package com.brataza.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.brataza.android.widget.whatisnew.WhatIsNewController;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

public class AccountLoginTest extends AppTestCase {

	private LoginActivity typeAndLogIn(String username, String password) {
		// Builds a fresh login screen with setup() and does not settle; callers settle themselves
		// when a server answer must arrive.
		return typeAndLogIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), username, password);
	}

	private static LoginActivity typeAndLogIn(LoginActivity login, String username, String password) {
		type(login, R.id.login_username, username);
		type(login, R.id.login_password, password);
		clickText(login, R.string.login);
		return login;
	}

	private static int storedMessages(String conversationId) {
		// The cursor is closed right after counting, so each query releases its database
		// resources.
		Cursor c = app().dbAdapter.fetchPostsMessagesByConversationId(conversationId);
		int count = c.getCount();
		c.close();
		return count;
	}

	@Test
	public void logInStoresTheSessionRegistersTheDeviceOpensMainAndTheNextStartLogsInAutomatically() throws Exception {
		LoginActivity login = typeAndLogIn(openLoginScreen(), "+46700000001", "password1");
		settle();

		assertFalse(prefs().getString("token", "").isEmpty());
		assertFalse(prefs().getString("tokenExpirationTime", "").isEmpty());
		assertEquals("u1", prefs().getString("userId", ""));
		assertEquals("Anna Andersson", prefs().getString("displayName", ""));
		assertEquals("anna@example.com", prefs().getString("email", ""));
		assertTrue(prefs().getBoolean("isLoggedIn", false));
		// update-device fails for a device the server does not know yet, so it is registered
		assertEquals(prefs().getString("deviceId", ""), server.getDevices("u1").getJSONObject(0).getString("hardwareId"));
		assertEquals(WhatIsNewController.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		nextStarted(Main.class);

		// A second launch stands for the next app start: the stored session makes the launcher
		// start LoginActivity with autoLogin, which finishes and opens Main.
		launchApp();
		Intent auto = nextStarted(LoginActivity.class);
		assertTrue(auto.getBooleanExtra("autoLogin", false));
		LoginActivity again = (LoginActivity) follow(auto);
		assertTrue(again.isFinishing());
		nextStarted(Main.class);
	}

	@Test
	public void logInShowsEmptyFieldWrongPasswordAndNoSuchUserErrors() {
		// Empty fields are rejected before any request, so no settle() is needed; the
		// wrong-password and unknown-user cases need one to receive the server's answer.
		typeAndLogIn("", "password1");
		assertTrue(latestDialogText().contains(app().getString(R.string.error_no_username)));
		typeAndLogIn("+46700000001", "");
		assertTrue(latestDialogText().contains(app().getString(R.string.error_no_password)));
		typeAndLogIn("+46700000001", "wrong");
		settle();
		assertTrue(latestDialogText().contains("Wrong password"));
		LoginActivity unknown = typeAndLogIn("+46709999999", "password1");
		settle();
		assertTrue(latestDialogText().contains(app().getString(R.string.error_login_no_such_user)));
		assertFalse(unknown.isFinishing());
		assertFalse(prefs().getBoolean("isLoggedIn", false));
	}

	@Test
	public void anExpiredTokenIsRenewedSilentlyFromAScreen() throws Exception {
		// a server whose tokens live 6 s
		int port = server.getPort();
		server.stop();
		// The server is restarted on the same port, because the app's server address was fixed
		// when the first run set it.
		server = StubServer.start(port, StubServer.DEFAULT_SEED, 6);
		logIn("+46700000001", "password1");
		String token = prefs().getString("token", "");
		// Polls every 50 ms until the app's own token controller reports expiry, so the wait
		// follows the app's clock rather than a fixed delay.
		while (!BratazaApp.authenticationTokenController().tokenHasExpired()) {
			sleep(50);
		}

		launch(Profile.class);

		assertNotEquals(token, prefs().getString("token", ""));
		assertEquals(app().getString(R.string.success_relogin), latestToastText());
	}

	@Test
	public void anotherUsersLoginFetchesThatUsersNewsFromTheStart() throws Exception {
		typeAndLogIn("+46700000001", "password1");
		runServices();
		assertEquals(3, storedMessages("conv-2"));

		// Main's "logout" opens the login screen, where another user logs in
		typeAndLogIn("+46700000002", "password2");
		runServices();

		assertEquals("u2", prefs().getString("userId", ""));
		// No rows may remain for conv-1, the first user's conversation, once the other user has
		// logged in.
		assertEquals(0, storedMessages("conv-1"));
		// u2's unread message in conv-2 arrives by what-is-new, then the whole conversation
		assertEquals(3, storedMessages("conv-2"));
	}
}
