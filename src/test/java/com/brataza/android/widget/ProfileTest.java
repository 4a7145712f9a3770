/*
 * Robolectric tests of the Profile screen: each test logs in (or signs up) against the test
 * server, launches the activity, drives its fields, dialogs and keys, then checks the shown texts,
 * the stored preferences, the user record on the server, toasts and the intents the screen starts.
 * The shared verifyEmail helper runs the e-mail dialog in a fixed order: open it, fill the field
 * of the newest dialog, confirm, then settle so the request's result is applied before any
 * assertion.
 */
package com.brataza.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import com.brataza.android.widget.activities.createaccount.CreateAccountActivity;

import org.junit.Test;

public class ProfileTest extends AppTestCase {

	/** Opens the e-mail dialog, enters the address and confirms it. */
	private void verifyEmail(Profile profile, String address) {
		// The click must come first, because latestDialogField reads whichever dialog was opened
		// last; without settle the server request and its toast would not have run yet.
		profile.findViewById(R.id.profile_email).performClick();
		latestDialogField().setText(address);
		latestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	@Test
	public void showsTheDetailsRefreshedFromTheServer() throws Exception {
		logIn("+46700000001", "password1");
		// Stale values are stored before launch so that the check on firstName below proves the
		// screen overwrote them with the server's copy.
		prefs().edit().putString("firstName", "Old").putString("phone", "").commit();
		Profile profile = launch(Profile.class);

		assertEquals("Anna Andersson", text(profile, R.id.profile_displayname));
		assertEquals("Anna", text(profile, R.id.profile_firstname));
		assertEquals("Andersson", text(profile, R.id.profile_lastname));
		assertEquals("+46700000001", text(profile, R.id.profile_phone));
		assertEquals("anna@example.com", text(profile, R.id.profile_email));
		// The explanation string and the phone number are joined with no separator, so the check
		// needs the exact concatenation.
		assertTrue(visibleTexts(profile).contains(profile.getString(R.string.profile_searchability_explanation1) + "+46700000001"));
		assertEquals("Anna", prefs().getString("firstName", ""));
	}

	@Test
	public void savingTheNameUpdatesTheFields() throws Exception {
		logIn("+46700000001", "password1");
		Profile profile = launch(Profile.class);
		// The surrounding spaces test trimming: the first-name field later holds the name without
		// them, and the display name joins first and last name with one space.
		type(profile, R.id.profile_firstname, " Annika ");
		type(profile, R.id.profile_lastname, "Berg");
		clickText(profile, R.string.save_name);
		settle();

		assertEquals("Annika Berg", text(profile, R.id.profile_displayname));
		assertEquals("Annika", text(profile, R.id.profile_firstname));
		assertEquals("Annika Berg", prefs().getString("displayName", ""));
		assertEquals("Annika Berg", server.getUser("u1").getString("displayName"));
		assertEquals(profile.getString(R.string.success_setdisplayname), latestToastText());
	}

	@Test
	public void phoneVerificationSendsTheCodeBySms() throws Exception {
		logIn("+46700000001", "password1");
		// Without an installed SMS app no activity could take the SENDTO intent checked below.
		installSmsApp();
		Profile profile = launch(Profile.class);

		profile.findViewById(R.id.profile_phone).performClick();
		latestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();

		Intent composer = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, composer.getAction());
		// The SMS goes to a number other than the user's own, and its body must equal the code the
		// server stored for the user.
		assertEquals("smsto:+46700009999", composer.getDataString());
		assertEquals(server.getUser("u1").getString("phoneCode"), composer.getStringExtra("sms_body"));
	}

	@Test
	public void emailVerificationRequestsTheCodeAndRefusesAnInvalidAddress() throws Exception {
		logIn("+46700000001", "password1");
		Profile profile = launch(Profile.class);

		// An address without "@" is refused in a dialog and never reaches the server, so
		// pendingEmail stays null.
		verifyEmail(profile, "anna-at-example.com");
		assertTrue(latestDialogText().contains(profile.getString(R.string.error_invalid_email)));
		assertTrue(server.getUser("u1").isNull("pendingEmail"));

		// The spaces are trimmed before sending, and the toast appends the trimmed address after
		// one space.
		verifyEmail(profile, " anna.new@example.com ");
		assertEquals("anna.new@example.com", server.getUser("u1").getString("pendingEmail"));
		assertEquals(profile.getString(R.string.success_setemail_verification_mail_sent) + " anna.new@example.com",
				latestToastText());
	}

	@Test
	public void onlyBackLeavesTheProfile() throws Exception {
		logIn("+46700000001", "password1");
		Profile profile = launch(Profile.class);
		// A volume key must not finish the screen; only the back key does.
		profile.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(profile.isFinishing());
		profile.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(profile.isFinishing());
	}

	@Test
	public void aNewAccountWithoutPhoneOrEmailOpensProfileAndIsRemindedOnLeaving() throws Exception {
		// Each follow launches the intent the previous screen started, walking account creation,
		// then login, then main, which must open Profile for an account with no phone or e-mail.
		CreateAccountActivity create = signUp("newbie", "secret");
		Activity login = follow(shadowOf(create).getNextStartedActivity());
		Activity main = follow(shadowOf(login).getNextStartedActivity());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Profile.class.getName(), next.getComponent().getClassName());

		Profile profile = (Profile) follow(next);
		assertEquals(profile.getString(R.string.phone_add), text(profile, R.id.profile_phone));
		// Leaving without a phone or e-mail shows a reminder dialog instead of finishing; only its
		// positive button lets the screen close.
		clickText(profile, R.string.back);
		assertFalse(profile.isFinishing());
		assertTrue(latestDialogText().contains(profile.getString(R.string.verify_reminder_explanation)));
		latestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(profile.isFinishing());
	}
}
