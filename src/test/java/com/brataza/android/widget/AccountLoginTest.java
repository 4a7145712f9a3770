package com.brataza.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.brataza.android.api.services.CommunicationService;
import com.brataza.android.widget.activities.stepbystepinstructions.InstructionsController;
import com.brataza.android.widget.whatisnew.WhatIsNewController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

public class AccountLoginTest extends AppTestCase {

	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs() {
		return context().getSharedPreferences(Brataza.PREFS_NAME, 0);
	}

	private Activity launchApp() throws Exception {
		new InstructionsController(context()).setInstructionsViewed();
		return follow(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
	}

	/** The next activity started (of any screen) that is of the class. */
	private static Intent started(Activity activity, Class<?> activityClass) {
		for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
			if (i.getComponent().getClassName().equals(activityClass.getName())) {
				return i;
			}
		}
		throw new AssertionError(activityClass.getSimpleName() + " was not started");
	}

	private LoginActivity typeAndLogIn(String username, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_username)).setText(username);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		clickText(login, R.string.login);
		return login;
	}

	/**
	 * Runs the UI thread, the AsyncTasks and each service the app starts, in the order Android
	 * would: a started service runs before the UI thread's next message.
	 */
	private void runWithServices() throws Exception {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (intent != null) {
				String name = intent.getComponent().getClassName();
				if (!services.containsKey(name)) {
					services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
				}
				services.get(name).withIntent(intent).startCommand(0, ++startId);
			} else if (!main.isIdle()) {
				main.runOneTask();
			} else if (runningTasks.get() > 0 || requestsInFlight()) {
				sleep(10);
			} else {
				return;
			}
		}
		throw new AssertionError("the app was still busy after 30 s");
	}

	private boolean requestsInFlight() {
		ServiceController<? extends Service> communication = services.get(CommunicationService.class.getName());
		return communication != null && !((List<?>) ReflectionHelpers.getField(communication.get(), "_requestQueue")).isEmpty();
	}

	private static int storedMessages(String conversationId) {
		Cursor c = ((BratazaApp) context()).dbAdapter.fetchPostsMessagesByConversationId(conversationId);
		int count = c.getCount();
		c.close();
		return count;
	}

	@Test
	public void logInStoresTheSessionRegistersTheDeviceOpensMainAndTheNextStartLogsInAutomatically() throws Exception {
		StartActivity start = (StartActivity) follow(started(launchApp(), StartActivity.class));
		clickText(start, R.string.login);
		LoginActivity login = (LoginActivity) follow(shadowOf(start).getNextStartedActivityForResult().intent);
		((EditText) login.findViewById(R.id.login_username)).setText("+46700000001");
		((EditText) login.findViewById(R.id.login_password)).setText("password1");
		clickText(login, R.string.login);
		settle();

		assertFalse(prefs().getString("token", "").isEmpty());
		assertFalse(prefs().getString("tokenExpirationTime", "").isEmpty());
		assertEquals("u1", prefs().getString("userId", ""));
		assertEquals("Anna Andersson", prefs().getString("displayName", ""));
		assertEquals("anna@example.com", prefs().getString("email", ""));
		assertTrue(prefs().getBoolean("isLoggedIn", false));
		// update-device fails for a device the server does not know yet, so it is registered
		assertEquals(prefs().getString("deviceId", ""), server.getDevices("u1").getJSONObject(0).getString("hardwareId"));
		assertEquals(WhatIsNewController.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		started(login, Main.class);

		Intent auto = started(launchApp(), LoginActivity.class);
		assertTrue(auto.getBooleanExtra("autoLogin", false));
		LoginActivity again = (LoginActivity) follow(auto);
		assertTrue(again.isFinishing());
		started(again, Main.class);
	}

	@Test
	public void logInShowsEmptyFieldWrongPasswordAndNoSuchUserErrors() {
		typeAndLogIn("", "password1");
		assertTrue(latestDialogText().contains(context().getString(R.string.error_no_username)));
		typeAndLogIn("+46700000001", "");
		assertTrue(latestDialogText().contains(context().getString(R.string.error_no_password)));
		typeAndLogIn("+46700000001", "wrong");
		settle();
		assertTrue(latestDialogText().contains("Wrong password"));
		LoginActivity unknown = typeAndLogIn("+46709999999", "password1");
		settle();
		assertTrue(latestDialogText().contains(context().getString(R.string.error_login_no_such_user)));
		assertFalse(unknown.isFinishing());
		assertFalse(prefs().getBoolean("isLoggedIn", false));
	}

	@Test
	public void anExpiredTokenIsRenewedSilentlyFromAScreen() throws Exception {
		// a server whose tokens live 6 s
		int port = server.getPort();
		server.stop();
		server = StubServer.start(port, StubServer.DEFAULT_SEED, 6);
		logIn("+46700000001", "password1");
		String token = prefs().getString("token", "");
		while (!BratazaApp.authenticationTokenController().tokenHasExpired()) {
			sleep(50);
		}

		launch(Profile.class, new Intent(context(), Profile.class));

		assertNotEquals(token, prefs().getString("token", ""));
		assertEquals(context().getString(R.string.success_relogin), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
	}

	@Test
	public void anotherUsersLoginFetchesThatUsersNewsFromTheStart() throws Exception {
		typeAndLogIn("+46700000001", "password1");
		runWithServices();
		assertEquals(3, storedMessages("conv-2"));

		// Main's "logout" opens the login screen, where another user logs in
		typeAndLogIn("+46700000002", "password2");
		runWithServices();

		assertEquals("u2", prefs().getString("userId", ""));
		assertEquals(0, storedMessages("conv-1"));
		// u2's unread message in conv-2 arrives by what-is-new, then the whole conversation
		assertEquals(3, storedMessages("conv-2"));
	}
}
