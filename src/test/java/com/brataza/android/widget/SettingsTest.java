/*
 * Robolectric tests of the Settings preference screen, launched with "level" and "inboxId" extras.
 * The click helper taps a preference the way the list does and settles the main thread, and each
 * test then checks what that tap caused: the activity started next, a stored preference, posted
 * notifications, the user's password and devices on the server, or the inboxes in the local
 * database. The logout test also feeds the screen's result back into Main to check that Main
 * closes too.
 */
package com.brataza.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brataza.android.api.responses.Message;
import com.brataza.android.widget.activities.stepbystepinstructions.InstructionsActivity;
import com.brataza.android.widget.whatisnew.UserNotificationController;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTestCase {

	/**
	 * Both extras are always put, so a null inboxId reaches Settings as an explicit null, which
	 * leaves the outbox disabled.
	 */
	private Settings openSettings(int level, String inboxId) {
		Intent intent = new Intent(app(), Settings.class);
		intent.putExtra("level", level);
		intent.putExtra("inboxId", inboxId);
		return launch(Settings.class, intent);
	}

	/** Taps the preference with the key, as the settings list does. */
	private void click(Settings settings, String key) {
		// performClick with the preference screen is the path the preference list takes, so
		// listeners and intents attached to the preference fire; settle then runs any work they
		// posted.
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
		settle();
	}

	private static String startedClass(Activity activity) {
		// getNextStartedActivity removes the intent it returns, so successive calls see successive
		// starts; with none started it returns null and this throws.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void helpAndStepByStepOpenTheirScreens() {
		Settings settings = openSettings(0, null);
		click(settings, "helpPref");
		assertEquals(Help.class.getName(), startedClass(settings));
		click(settings, "stepByStepPref");
		assertEquals(InstructionsActivity.class.getName(), startedClass(settings));
	}

	@Test
	public void refreshAndOutboxOpenTheListOfTheLevelAndTheOutboxNeedsAnInbox() throws Exception {
		logIn("+46700000001", "password1");
		Settings settings = openSettings(0, null);
		// With no inbox id the outbox has nothing to show, so its preference starts disabled.
		assertFalse(settings.findPreference("outboxPref").isEnabled());

		launch(Main.class);
		settings = openSettings(1, "inbox-support");
		click(settings, "refreshPref");
		// The refresh tap starts Main for level 1; following it shows the inbox's messages, among
		// them the survey text.
		Activity main = follow(shadowOf(settings).getNextStartedActivity());
		assertTrue(visibleTexts(main), visibleTexts(main).contains("Please answer the lunch survey."));
		click(settings, "outboxPref");
		main = follow(shadowOf(settings).getNextStartedActivity());
		assertTrue(visibleTexts(main), visibleTexts(main).contains(main.getString(R.string.outbox_header)));
	}

	@Test
	public void notificationsTurnOffAndOnTheMessageNotifications() throws Exception {
		logIn("+46700000001", "password1");
		Settings settings = openSettings(0, null);
		// Notifications start enabled for a newly logged-in user.
		CheckBoxPreference notifications = (CheckBoxPreference) settings.findPreference("notificationsPref");
		assertTrue(notifications.isChecked());
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// A message from u2 to a conversation with u1 and u2, so it is news for the logged-in
		// user.
		Message message = new Message("conv-1", "m99", "u2", new String[] {"u1", "u2"}, "Are you there?", false, new Date(), "[]");
		message.setAuthor("Bertil Berg");

		// The first tap unchecks the box and stores false, so notifyMessages posts nothing; the
		// second tap stores true again and the same message then yields exactly one notification.
		click(settings, "notificationsPref");
		assertFalse(prefs().getBoolean("notifications", true));
		UserNotificationController.notifyMessages(Arrays.asList(message), app());
		assertEquals(0, shadowOf(manager).size());

		click(settings, "notificationsPref");
		assertTrue(prefs().getBoolean("notifications", false));
		UserNotificationController.notifyMessages(Arrays.asList(message), app());
		assertEquals(1, shadowOf(manager).size());
	}

	/** Opens the password dialog, enters the old and the new password and confirms. */
	private void changePassword(Settings settings, String oldPassword, String newPassword) {
		click(settings, "changePasswordPref");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's view holds one row per field, each with its EditText as child 1: row 0 is
		// the old password and row 1 the new one, so a layout change breaks these casts.
		ViewGroup rows = (ViewGroup) shadowOf(dialog).getView();
		((EditText) ((ViewGroup) rows.getChildAt(0)).getChildAt(1)).setText(oldPassword);
		((EditText) ((ViewGroup) rows.getChildAt(1)).getChildAt(1)).setText(newPassword);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	@Test
	public void changePasswordChecksTheOldOneAndStoresTheNewOne() throws Exception {
		logIn("+46700000001", "password1");
		Settings settings = openSettings(0, null);

		// A wrong old password brings an error dialog and leaves the server's password as it was.
		changePassword(settings, "wrong", "secret9");
		assertTrue(latestDialogText().contains(settings.getString(R.string.error_changepassword_incorrect_old_password)));
		assertEquals("password1", server.getUser("u1").getString("password"));

		changePassword(settings, "password1", "secret9");
		assertEquals("secret9", server.getUser("u1").getString("password"));
		assertEquals("secret9", prefs().getString("password", ""));
		assertEquals(settings.getString(R.string.success_changepassword), latestToastText());
	}

	private static int storedInboxes() {
		// The cursor is closed after counting so the database handle is released.
		Cursor inboxes = app().dbAdapter.fetchAllPostsInboxes();
		int count = inboxes.getCount();
		inboxes.close();
		return count;
	}

	@Test
	public void logoutUnregistersTheDeviceClearsEverythingAndGoesBackToTheStart() throws Exception {
		logIn("+46700000001", "password1");
		Main main = launch(Main.class);
		// Logging in and launching Main registers one device for u1 and stores two inboxes, the
		// baseline that logout must clear.
		assertEquals(1, server.getDevices("u1").length());
		assertEquals(2, storedInboxes());

		clickText(main, R.string.settings);
		// Main opens Settings for a result; its intent is kept so the result can be delivered back
		// against it below.
		ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		Settings settings = (Settings) follow(opened.intent);
		click(settings, "logoutPref");

		assertEquals(0, server.getDevices("u1").length());
		assertTrue(prefs().getAll().isEmpty());
		assertEquals(0, storedInboxes());
		assertEquals(Brataza.class.getName(), startedClass(settings));
		// Settings ends with RESULT_CLOSE, and once Main receives that result it finishes as well,
		// so no screen of the logged-out session stays open.
		assertEquals(Settings.RESULT_CLOSE, shadowOf(settings).getResultCode());
		shadowOf(main).receiveResult(opened.intent, Settings.RESULT_CLOSE, null);
		assertTrue(main.isFinishing());
	}
}
