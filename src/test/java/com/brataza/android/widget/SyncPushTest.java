package com.brataza.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.brataza.android.api.services.CommunicationThread;
import com.brataza.android.api.utilities.DateTimeUtility;
import com.brataza.android.widget.whatisnew.WhatIsNewController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The sync after a push: GcmBroadcastReceiver, WhatIsNewController, CommunicationService, notification, badge. */
public class SyncPushTest extends AppTestCase {

	/**
	 * Request paths as the server records them; runServices returns the paths it requested, in
	 * order.
	 */
	private static final String WHAT_IS_NEW = "/app/conversations/what-is-new", AUTHENTICATE = "/app/authenticate",
			LIST_MESSAGES = "/app/conversations/list-messages", ITEM_DETAILS = "/app/inboxes/item-details",
			INBOX_DETAILS = "/app/inboxes/details", GET_USERS = "/app/inboxes/get-users";

	@Test
	public void pushStoresNewMessagesRefreshesMainNotifiesAndSetsTheBadge() throws Exception {
		logIn("+46700000001", "password1");
		List<String> firstSync = runServices();
		// the sign-in's own sync: unknown conversations, the inbox and the users are fetched
		assertTrue(firstSync.containsAll(Arrays.asList(WHAT_IS_NEW, LIST_MESSAGES, ITEM_DETAILS, INBOX_DETAILS, GET_USERS)));
		// only the unread messages are news; the older ones of the conversations listed are not
		assertEquals(new HashSet<>(Arrays.asList("+46700000002 Here is a picture of the parcel.",
				"+46700000002 It should reach you tomorrow.", "+46700000003 Please answer the lunch survey.")), lines(notification()));
		Main main = openSupportInbox();
		// Dismissing clears the listed messages, so the next notification holds only the news
		// after it.
		dismissNotification();

		write("+46700000002", "password2", "Is the parcel there?", "u1");
		write("+46700000003", "password3", "See you at lunch.", "u1", "u2");
		push();
		// Main's own refreshes asked for news too; everything is known, so nothing else is fetched
		assertEquals(Collections.singleton(WHAT_IS_NEW), new HashSet<>(runServices()));

		String texts = shown(main);
		assertTrue(texts, texts.contains("Is the parcel there?") && texts.contains("See you at lunch."));
		Notification notification = notification();
		// The big title counts the messages since the last dismissal: the two just written.
		assertEquals("2 new messages", notification.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
		assertEquals(new HashSet<>(Arrays.asList("+46700000002 Is the parcel there?", "+46700000003 See you at lunch.")), lines(notification));
		// The badge is the count of the last BADGE_COUNT_UPDATE broadcast, one per new message
		// here.
		assertEquals(2, lastBadge());
		// The wake lock taken for the push must be released once the sync ends.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(communicationThreadRuns());
	}

	@Test
	public void notificationOfOneMessageOpensItsConversationAndDismissingItClearsIt() throws Exception {
		logIn("+46700000001", "password1");
		runServices();
		dismissNotification();

		write("+46700000002", "password2", "Is the parcel there?", "u1");
		push();
		runServices();
		// With a single message, the text is the message and, as below, the title is its author's
		// username.
		assertEquals("Is the parcel there?", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		dismissNotification();
		assertNull(notification());

		write("+46700000003", "password3", "See you at lunch.", "u1", "u2");
		push();
		runServices();
		Notification notification = notification();
		assertEquals("+46700000003", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("See you at lunch.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The notification's intent opens Main on the conversation's inbox, showing both old and
		// new messages.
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
	public void syncThatCannotReachTheServerEndsAndTheNextOneRuns() throws Exception {
		logIn("+46700000001", "password1");
		runServices();
		dismissNotification();

		// the server cannot be reached: the sync ends with nothing fetched, and the next one runs
		int port = server.getPort();
		server.stop();
		push();
		// Nothing reaches the stopped server, yet the sync must end and release its wake lock.
		assertEquals(Collections.emptyList(), runServices());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		server = StubServer.start(port, StubServer.DEFAULT_SEED);
		write("+46700000002", "password2", "Is the parcel there?", "u1");
		push();
		runServices();
		assertEquals("Is the parcel there?", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void syncRedeliveredToANewProcessEnds() throws Exception {
		logIn("+46700000001", "password1");
		// the process is killed before the sync runs, and the system redelivers its start to a new one
		ReflectionHelpers.setStaticField(WhatIsNewController.class, "_wakeLock", null);
		assertTrue(runServices().contains(WHAT_IS_NEW));
	}

	@Test
	public void serverTimesAreReadAndWrittenAsUtcOnADeviceAheadOfUtc() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// Berlin is one hour ahead of UTC in January and two in July, so both offsets are checked.
		startedIn(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			// a winter and a summer time, each with its own offset
			for (String utc : Arrays.asList("2026-01-15T12:00:00", "2026-07-15T12:00:00")) {
				// 12:00 UTC is 13:00 in Berlin in January and 14:00 in July; the parsed instant
				// must still be 12:00 UTC.
				Date date = Date.from(LocalDateTime.parse(utc).toInstant(ZoneOffset.UTC));
				assertEquals(date, TimeUtility.createDateTimeFromServerString(utc));
				assertEquals(utc, TimeUtility.createServerDateTimeString(date));
				assertEquals(date, DateTimeUtility.parseServerDateTime(utc));
				// DateTimeUtility writes a trailing "Z"; TimeUtility writes none.
				assertEquals(utc + "Z", DateTimeUtility.createServerDateTimeString(date));
			}
		} finally {
			startedIn(zone);
		}
	}

	/** The device's zone as the app's process found it when it started: the formats take it once. */
	private static void startedIn(TimeZone zone) {
		// The server formats are static and keep the zone they got on creation, so each must be
		// set along with the default zone.
		TimeZone.setDefault(zone);
		((SimpleDateFormat) ReflectionHelpers.getStaticField(TimeUtility.class, "serverDateTimeFormat")).setTimeZone(zone);
		((SimpleDateFormat) ReflectionHelpers.getStaticField(DateTimeUtility.class, "RECEIVED_SERVER_DATE_TIME_FORMAT")).setTimeZone(zone);
		((SimpleDateFormat) ReflectionHelpers.getStaticField(DateTimeUtility.class, "SERVER_DATE_TIME_FORMAT")).setTimeZone(zone);
	}

	@Test
	public void expiredTokenIsRenewedBeforeTheRequest() throws Exception {
		logIn("+46700000001", "password1");
		String token = prefs().getString("token", null);
		// the last request was two hours ago, so the token of one hour has expired
		BratazaApp.authenticationTokenController().updateExpirationTime(new Date(System.currentTimeMillis() - 2 * 3600 * 1000));

		List<String> calls = runServices();
		// The token is renewed before the first request, and only once.
		assertEquals(Arrays.asList(AUTHENTICATE, WHAT_IS_NEW), calls.subList(0, 2));
		assertEquals(1, calls.stream().filter(AUTHENTICATE::equals).count());
		assertTrue(calls.contains(GET_USERS));
		assertNotEquals(token, prefs().getString("token", null));
	}

	@Test
	public void unauthorizedAnswerIsFollowedByOneReAuthentication() throws Exception {
		logIn("+46700000001", "password1");
		// The restarted server knows no session, so the first what-is-new is refused, answered by
		// one authentication and retried.
		restartServer(); // it forgets the session
		List<String> calls = runServices();
		assertEquals(Arrays.asList(WHAT_IS_NEW, AUTHENTICATE, WHAT_IS_NEW), calls.subList(0, 3));
		assertEquals(1, calls.stream().filter(AUTHENTICATE::equals).count());
		assertTrue(calls.contains(GET_USERS));

		// the password was changed on another device: the one re-authentication fails, and the sync ends
		restartServer();
		// The password is changed on the server, so the one the app stored is now wrong.
		call("/app/users/change-password", authenticate("+46700000001", "password1"), new JSONObject().put("oldPassword", "password1").put("newPassword", "password9"));
		push();
		// After the failed authentication no further request is made.
		assertEquals(Arrays.asList(WHAT_IS_NEW, AUTHENTICATE), runServices());
	}

	// ---- the user's side ------------------------------------------------------------------

	/** The texts on the screen once it has been laid out. */
	private static String shown(Main main) {
		// Runs the main looper's work posted for the next 100 ms, such as layout, before reading
		// the texts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return visibleTexts(main);
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) app().getSystemService(NotificationManager.class);
		List<Notification> all = shadowOf(manager).getAllNotifications();
		// Only the first notification is returned; the tests expect at most one.
		return all.isEmpty() ? null : all.get(0);
	}

	/** The user swipes the notification away. */
	private void dismissNotification() throws Exception {
		Notification notification = notification();
		if (notification != null) {
			// The delete intent is what a swipe sends; idle runs its receiver.
			notification.deleteIntent.send();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static Set<String> lines(Notification notification) {
		Set<String> lines = new HashSet<>();
		for (CharSequence line : notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)) {
			// A repeated line fails the test: each message is listed once.
			assertTrue("repeated line: " + line, lines.add(line.toString()));
		}
		return lines;
	}

	/** Whether a worker thread of CommunicationService still runs once its service has stopped. */
	private static boolean communicationThreadRuns() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof CommunicationThread) {
				// Waits up to one second for the thread to end before counting it as running.
				thread.join(1000);
				if (thread.isAlive()) {
					return true;
				}
			}
		}
		return false;
	}

	private int lastBadge() {
		// -1 when no badge broadcast was sent.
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
		// The package category addresses the app's own receiver.
		gcm.addCategory(app().getPackageName());
		gcm.putExtra("from", "123456789");
		gcm.putExtra("collapse_key", "do_not_collapse");
		app().sendOrderedBroadcast(gcm, null);
		// Idle runs the receiver; the services it starts run in runServices.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void restartServer() throws Exception {
		int port = server.getPort();
		server.stop();
		server = StubServer.start(port, StubServer.DEFAULT_SEED);
	}

	/** Another user's device writes a message in the inbox "Support". */
	private static void write(String username, String password, String text, String... to) throws Exception {
		// The app's instance name puts the message in the same instance the app reads.
		call("/app/conversations/create-message", authenticate(username, password), new JSONObject().put("instanceName", app().instanceName)
				.put("inboxId", "inbox-support").put("participants", new JSONArray(Arrays.asList(to))).put("message", text));
	}

	/** Another device of the user logs in; returns its token. */
	private static String authenticate(String username, String password) throws Exception {
		// The token is the "id" inside "data" of the answer.
		return call(AUTHENTICATE, null, credentials(username, password)).getJSONObject("data").getString("id");
	}
}
