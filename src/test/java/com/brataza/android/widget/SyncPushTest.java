package com.brataza.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import com.brataza.android.api.services.CommunicationService;
import com.brataza.android.widget.whatisnew.UserNotificationController;
import com.brataza.android.widget.whatisnew.WhatIsNewController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The sync after a push: GcmBroadcastReceiver, WhatIsNewController, CommunicationService, notification, badge. */
public class SyncPushTest extends AppTestCase {

	private static final String WHAT_IS_NEW = "/app/conversations/what-is-new", AUTHENTICATE = "/app/authenticate",
			LIST_MESSAGES = "/app/conversations/list-messages", ITEM_DETAILS = "/app/inboxes/item-details",
			INBOX_DETAILS = "/app/inboxes/details", GET_USERS = "/app/inboxes/get-users";

	/** The services of the pipeline; others that the app starts on the way (JobService) are other jobs. */
	private static final List<String> PIPELINE = Arrays.asList(WhatIsNewController.class.getName(), CommunicationService.class.getName());

	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final Map<String, Integer> lastStartIds = new HashMap<>();

	@Test
	public void pushStoresNewMessagesRefreshesMainNotifiesAndSetsTheBadge() throws Exception {
		logIn("+46700000001", "password1");
		List<String> firstSync = runServices();
		// the sign-in's own sync: unknown conversations, the inbox and the users are fetched
		assertTrue(firstSync.containsAll(Arrays.asList(WHAT_IS_NEW, LIST_MESSAGES, ITEM_DETAILS, INBOX_DETAILS, GET_USERS)));
		assertTrue(lines(notification()).containsAll(Arrays.asList("+46700000002 Here is a picture of the parcel.",
				"+46700000002 It should reach you tomorrow.", "+46700000003 Please answer the lunch survey.")));
		Main main = openSupportInbox();
		dismissNotification();

		write("+46700000002", "password2", "Is the parcel there?", "u1");
		write("+46700000003", "password3", "See you at lunch.", "u1", "u2");
		push();
		// Main's own refreshes asked for news too; everything is known, so nothing else is fetched
		assertEquals(Collections.singleton(WHAT_IS_NEW), new HashSet<>(runServices()));

		String texts = shown(main);
		assertTrue(texts, texts.contains("Is the parcel there?") && texts.contains("See you at lunch."));
		Notification notification = notification();
		assertEquals("2 new messages", notification.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
		assertEquals(new HashSet<>(Arrays.asList("+46700000002 Is the parcel there?", "+46700000003 See you at lunch.")), lines(notification));
		assertEquals(2, lastBadge());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void notificationOfOneMessageOpensItsConversationAndDismissingItClearsIt() throws Exception {
		logIn("+46700000001", "password1");
		runServices();
		dismissNotification();

		write("+46700000002", "password2", "Is the parcel there?", "u1");
		push();
		runServices();
		assertEquals("Is the parcel there?", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		dismissNotification();
		assertNull(notification());

		write("+46700000003", "password3", "See you at lunch.", "u1", "u2");
		push();
		runServices();
		Notification notification = notification();
		assertEquals("+46700000003", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("See you at lunch.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		Main main = (Main) follow(shadowOf(notification.contentIntent).getSavedIntent());
		assertTrue(shown(main).contains("Please answer the lunch survey."));
		assertTrue(shown(main).contains("See you at lunch."));
	}

	@Test
	public void messagesOfANewConversationAreNotifiedWithTheirAuthorOnceItsDetailsArrive() throws Exception {
		logIn("+46700000001", "password1");
		runServices();
		Main main = openSupportInbox();
		dismissNotification();

		write("+46700000003", "password3", "Coffee later?", "u1");
		write("+46700000003", "password3", "At three?", "u1");
		push();
		// the conversation is fetched; its inbox and users are known
		assertEquals(new HashSet<>(Arrays.asList(WHAT_IS_NEW, LIST_MESSAGES, ITEM_DETAILS)), new HashSet<>(runServices()));

		assertTrue(shown(main).contains("At three?"));
		assertEquals(new HashSet<>(Arrays.asList("+46700000003 At three?", "+46700000003 Coffee later?")), lines(notification()));
		assertEquals("2 new messages", notification().extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
	}

	@Test
	public void expiredTokenIsRenewedBeforeTheRequest() throws Exception {
		logIn("+46700000001", "password1");
		String token = prefs("token");
		// the last request was two hours ago, so the token of one hour has expired
		BratazaApp.authenticationTokenController().updateExpirationTime(new Date(System.currentTimeMillis() - 2 * 3600 * 1000));

		List<String> calls = runServices();
		assertEquals(Arrays.asList(AUTHENTICATE, WHAT_IS_NEW), calls.subList(0, 2));
		assertEquals(1, calls.stream().filter(AUTHENTICATE::equals).count());
		assertTrue(calls.contains(GET_USERS));
		assertNotEquals(token, prefs("token"));
	}

	@Test
	public void unauthorizedAnswerIsFollowedByOneReAuthentication() throws Exception {
		logIn("+46700000001", "password1");
		restartServer(); // it forgets the session
		List<String> calls = runServices();
		assertEquals(Arrays.asList(WHAT_IS_NEW, AUTHENTICATE, WHAT_IS_NEW), calls.subList(0, 3));
		assertEquals(1, calls.stream().filter(AUTHENTICATE::equals).count());
		assertTrue(calls.contains(GET_USERS));

		// the password was changed on another device: the one re-authentication fails, and the sync ends
		restartServer();
		String token = call("/app/authenticate", null, login("+46700000001", "password1")).getJSONObject("data").getString("id");
		call("/app/users/change-password", token, new JSONObject().put("oldPassword", "password1").put("newPassword", "password9"));
		push();
		assertEquals(Arrays.asList(WHAT_IS_NEW, AUTHENTICATE), runServices());
	}

	/** Statics of the app and its libraries that a new process starts without. */
	@Before
	public void newProcess() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(WhatIsNewController.class, "_wakeLock", null);
		UserNotificationController.cancelAllMessages(app());
	}

	@After
	public void stopServices() {
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
	}

	// ---- the user's side ------------------------------------------------------------------

	private Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private String prefs(String key) {
		return app().getSharedPreferences("BratazaPrefs", 0).getString(key, null);
	}

	/** Main as after the login, with the inbox "Support" tapped: its conversations listed. */
	private Main openSupportInbox() {
		Main main = launch(Main.class, new Intent(app(), Main.class));
		shown(main);
		main.getListView().performItemClick(main.getListView().getChildAt(0), 0, 0);
		settle();
		return main;
	}

	/** The texts on the screen once it has been laid out. */
	private static String shown(Main main) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return visibleTexts(main);
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) app().getSystemService(NotificationManager.class);
		List<Notification> all = shadowOf(manager).getAllNotifications();
		return all.isEmpty() ? null : all.get(0);
	}

	/** The user swipes the notification away. */
	private void dismissNotification() throws Exception {
		Notification notification = notification();
		if (notification != null) {
			notification.deleteIntent.send();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static Set<String> lines(Notification notification) {
		Set<String> lines = new HashSet<>();
		for (CharSequence line : notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)) {
			assertTrue("repeated line: " + line, lines.add(line.toString()));
		}
		return lines;
	}

	private int lastBadge() {
		int count = -1;
		for (Intent broadcast : shadowOf(app()).getBroadcastIntents()) {
			if ("android.intent.action.BADGE_COUNT_UPDATE".equals(broadcast.getAction())) {
				count = broadcast.getIntExtra("badge_count", -1);
			}
		}
		return count;
	}

	// ---- the push service and the server ----------------------------------------------------

	/** A push as the push service delivers it: an ordered broadcast to the app's GCM receiver. */
	private void push() {
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
		gcm.addCategory(app().getPackageName());
		gcm.putExtra("from", "123456789");
		gcm.putExtra("collapse_key", "do_not_collapse");
		app().sendOrderedBroadcast(gcm, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void restartServer() throws Exception {
		int port = server.getPort();
		server.stop();
		server = StubServer.start(port, StubServer.DEFAULT_SEED);
	}

	/** Another user's device writes a message in the inbox "Support". */
	private static void write(String username, String password, String text, String... to) throws Exception {
		String token = call("/app/authenticate", null, login(username, password)).getJSONObject("data").getString("id");
		call("/app/conversations/create-message", token, new JSONObject().put("instanceName", "mobileresponse")
				.put("inboxId", "inbox-support").put("participants", new JSONArray(Arrays.asList(to))).put("message", text));
	}

	private static JSONObject login(String username, String password) throws Exception {
		return new JSONObject().put("instanceName", "mobileresponse").put("username", username).put("password", password);
	}

	private static JSONObject call(String path, String token, JSONObject data) throws Exception {
		JSONObject body = new JSONObject().put("data", data);
		if (token != null) {
			body.put("authenticationToken", token);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		JSONObject answer = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertEquals(answer.toString(), "Success", answer.getString("status"));
		return answer;
	}

	// ---- services, as Android runs them -------------------------------------------------------

	/**
	 * Runs the started services as Android would: each started intent, marshalled, goes to the one
	 * instance of its service (created first) with the next start id, and a service that stops itself
	 * with its last start id is destroyed. Returns the server calls made, once no service runs.
	 */
	private List<String> runServices() {
		int before = server.getJsonCalls().size();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			for (String name : services.keySet().toArray(new String[0])) {
				Service service = services.get(name).get();
				if (shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfResultId() == lastStartIds.get(name)) {
					services.remove(name).destroy();
				}
			}
			Intent started = shadowOf(app()).getNextStartedService();
			if (started != null) {
				if (PIPELINE.contains(started.getComponent().getClassName())) {
					start(started);
				}
			} else if (!looper.isIdle()) {
				looper.runOneTask();
			} else if (services.isEmpty()) {
				settle();
				List<String> calls = server.getJsonCalls();
				return calls.subList(before, calls.size());
			} else {
				sleep(5);
			}
		}
		throw new AssertionError("services still running: " + services.keySet() + " after " + (server.getJsonCalls().size() - before) + " server calls");
	}

	private void start(Intent started) {
		Parcel parcel = Parcel.obtain();
		started.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent intent = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		intent.setExtrasClassLoader(getClass().getClassLoader());
		String name = intent.getComponent().getClassName();
		if (!services.containsKey(name)) {
			try {
				services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			lastStartIds.put(name, 0);
		}
		lastStartIds.put(name, lastStartIds.get(name) + 1);
		services.get(name).withIntent(intent).startCommand(0, lastStartIds.get(name));
	}
}
