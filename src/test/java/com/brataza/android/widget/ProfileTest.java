package com.brataza.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brataza.android.widget.activities.createaccount.CreateAccountActivity;

import org.holoeverywhere.app.AlertDialog;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ProfileTest extends AppTestCase {

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs() {
		return context().getSharedPreferences(Brataza.PREFS_NAME, 0);
	}

	private Profile openProfile() {
		return launch(Profile.class, new Intent(context(), Profile.class));
	}

	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	/** The AlertDialog the activity shows last (HoloEverywhere's, built on the activity). */
	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static EditText field(View view) {
		EditText field = view instanceof EditText ? (EditText) view : null;
		for (int i = 0; field == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			field = field(((ViewGroup) view).getChildAt(i));
		}
		return field;
	}

	/** Opens the e-mail dialog, enters the address and confirms it. */
	private void verifyEmail(Profile profile, String address) {
		profile.findViewById(R.id.profile_email).performClick();
		field(latestDialog().getWindow().getDecorView()).setText(address);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	@Test
	public void showsTheDetailsRefreshedFromTheServer() throws Exception {
		logIn("+46700000001", "password1");
		prefs().edit().putString("firstName", "Old").putString("phone", "").commit();
		Profile profile = openProfile();

		assertEquals("Anna Andersson", text(profile, R.id.profile_displayname));
		assertEquals("Anna", text(profile, R.id.profile_firstname));
		assertEquals("Andersson", text(profile, R.id.profile_lastname));
		assertEquals("+46700000001", text(profile, R.id.profile_phone));
		assertEquals("anna@example.com", text(profile, R.id.profile_email));
		assertTrue(visibleTexts(profile).contains(profile.getString(R.string.profile_searchability_explanation1) + "+46700000001"));
		assertEquals("Anna", prefs().getString("firstName", ""));
	}

	@Test
	public void savingTheNameUpdatesTheFields() throws Exception {
		logIn("+46700000001", "password1");
		Profile profile = openProfile();
		((EditText) profile.findViewById(R.id.profile_firstname)).setText(" Annika ");
		((EditText) profile.findViewById(R.id.profile_lastname)).setText("Berg");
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
		// the phone's SMS app
		ComponentName sms = new ComponentName("com.android.mms", "com.android.mms.ComposeMessage");
		shadowOf(context().getPackageManager()).addActivityIfNotPresent(sms);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("smsto");
		shadowOf(context().getPackageManager()).addIntentFilterForActivity(sms, filter);
		Profile profile = openProfile();

		profile.findViewById(R.id.profile_phone).performClick();
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();

		Intent composer = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, composer.getAction());
		assertEquals("smsto:+46700009999", composer.getDataString());
		assertEquals(server.getUser("u1").getString("phoneCode"), composer.getStringExtra("sms_body"));
	}

	@Test
	public void emailVerificationRequestsTheCodeAndRefusesAnInvalidAddress() throws Exception {
		logIn("+46700000001", "password1");
		Profile profile = openProfile();

		verifyEmail(profile, "anna-at-example.com");
		assertTrue(latestDialogText().contains(profile.getString(R.string.error_invalid_email)));
		assertTrue(server.getUser("u1").isNull("pendingEmail"));

		verifyEmail(profile, " anna.new@example.com ");
		assertEquals("anna.new@example.com", server.getUser("u1").getString("pendingEmail"));
		assertEquals(profile.getString(R.string.success_setemail_verification_mail_sent) + " anna.new@example.com",
				latestToastText());
	}

	@Test
	public void aNewAccountWithoutPhoneOrEmailOpensProfileAndIsRemindedOnLeaving() throws Exception {
		CreateAccountActivity create = launch(CreateAccountActivity.class, new Intent(context(), CreateAccountActivity.class));
		((EditText) create.findViewById(R.id.createaccount_username)).setText("newbie");
		((EditText) create.findViewById(R.id.createaccount_password)).setText("secret");
		create.createClick(null);
		settle();
		Activity login = follow(shadowOf(create).getNextStartedActivity());
		Activity main = follow(shadowOf(login).getNextStartedActivity());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Profile.class.getName(), next.getComponent().getClassName());

		Profile profile = (Profile) follow(next);
		assertEquals(profile.getString(R.string.phone_add), text(profile, R.id.profile_phone));
		clickText(profile, R.string.back);
		assertFalse(profile.isFinishing());
		assertTrue(latestDialogText().contains(profile.getString(R.string.verify_reminder_explanation)));
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(profile.isFinishing());
	}
}
