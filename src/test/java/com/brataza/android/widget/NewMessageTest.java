package com.brataza.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.holoeverywhere.app.AlertDialog;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class NewMessageTest extends AppTestCase {

	private static BratazaApp app() {
		return (BratazaApp) RuntimeEnvironment.getApplication();
	}

	/** Logs in and opens the Support inbox, where a user writes a new message. */
	private Main openSupportInbox(String username, String password) throws Exception {
		logIn(username, password);
		Intent next;
		do {
			next = shadowOf(app()).getNextStartedActivity();
		} while (!next.getComponent().getClassName().equals(Main.class.getName()));
		Main main = (Main) follow(next);
		shadowOf(main.getListView()).performItemClick(0);
		settle();
		return main;
	}

	private NewMessage newMessage() throws Exception {
		Main main = openSupportInbox("+46700000001", "password1");
		clickText(main, R.string.new_message);
		return (NewMessage) follow(shadowOf(main).getNextStartedActivityForResult().intent);
	}

	private String to(NewMessage newMessage) {
		return ((EditText) newMessage.findViewById(R.id.newmessage_to)).getText().toString();
	}

	private void send(NewMessage newMessage, String to, String message) {
		((EditText) newMessage.findViewById(R.id.newmessage_to)).setText(to);
		((EditText) newMessage.findViewById(R.id.newmessage_message)).setText(message);
		clickText(newMessage, R.string.send);
		settle();
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String texts(Dialog dialog) {
		StringBuilder texts = new StringBuilder();
		collect(dialog.getWindow().getDecorView(), texts);
		return texts.toString();
	}

	private static void collect(View view, StringBuilder texts) {
		if (view instanceof TextView) {
			texts.append(((TextView) view).getText()).append('\n');
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	/** The queued message as "inboxId: participantIds", null when nothing is queued. */
	private static String queued() {
		Cursor queued = app().dbAdapter.fetchAllPostsOfflineMessages();
		String row = queued.moveToFirst() ? queued.getString(queued.getColumnIndexOrThrow("inboxId")) + ": " + queued.getString(queued.getColumnIndexOrThrow("participantIds")) : null;
		queued.close();
		return row;
	}

	private static String shownTexts() {
		StringBuilder texts = new StringBuilder();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			texts.append(texts(dialog));
		}
		return texts.toString();
	}

	@Test
	public void newMessageIsQueuedSentByMainAndListedForSenderAndRecipient() throws Exception {
		Main main = openSupportInbox("+46700000001", "password1");
		clickText(main, R.string.new_message);
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		NewMessage newMessage = (NewMessage) follow(request.intent);
		send(newMessage, "cecilia@example.com", "Lunch at noon?");
		assertTrue(newMessage.isFinishing());
		assertEquals("inbox-support: u1, u3", queued());

		shadowOf(main).receiveResult(request.intent, shadowOf(newMessage).getResultCode(), null);
		settle();
		assertNull(queued());
		// The list as the user reloads it after the send.
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		settle();
		assertTrue(visibleTexts(main).contains("Cecilia Carlsson\nLunch at noon?"));

		Main recipient = openSupportInbox("+46700000003", "password3");
		assertTrue(visibleTexts(recipient).contains("Anna Andersson\nLunch at noon?"));
	}

	@Test
	public void severalMatchesAreChosenFromAndEachEntryIsLookedUp() throws Exception {
		// A second account whose user name is Bertil's e-mail address: that address then matches two users.
		HttpURLConnection create = (HttpURLConnection) new URL(server.getBaseUrl() + "/app/users/create").openConnection();
		create.setDoOutput(true);
		create.setRequestProperty("Content-Type", "application/json");
		create.getOutputStream().write("{\"data\":{\"instanceName\":\"mobileresponse\",\"username\":\"bertil@example.com\",\"password\":\"pw\"}}".getBytes(StandardCharsets.UTF_8));
		assertEquals(200, create.getResponseCode());

		NewMessage newMessage = newMessage();
		send(newMessage, "bertil@example.com +46700000003", "Hi both");
		AlertDialog choice = latestDialog();
		assertEquals(newMessage.getString(R.string.recipient_prompt) + "\nBertil Berg\nbertil@example.com", texts(choice).trim());
		shadowOf(choice.getListView()).performItemClick(1);
		settle();
		// The next entry is looked up 2 s after the choice.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		settle();
		assertTrue(newMessage.isFinishing());
		assertEquals("inbox-support: u1, u4, u3", queued());
	}

	@Test
	public void anUnknownRecipientIsOfferedAnSmsInviteWithTheOwnUserName() throws Exception {
		ComponentName sms = new ComponentName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
		IntentFilter smsto = new IntentFilter(Intent.ACTION_SENDTO);
		smsto.addCategory(Intent.CATEGORY_DEFAULT);
		smsto.addDataScheme("smsto");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(sms);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(sms, smsto);

		NewMessage newMessage = newMessage();
		send(newMessage, "nobody@example.com", "Hi");
		assertTrue(texts(latestDialog()).contains(newMessage.getString(R.string.unknown_user_title)));
		assertTrue(texts(latestDialog()).contains("nobody@example.com"));
		latestDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(texts(latestDialog()).contains(newMessage.getString(R.string.invite_user_message)));
		latestDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		settle();

		Intent invite = shadowOf(newMessage).getNextStartedActivity();
		assertEquals(Uri.parse("smsto:nobody@example.com"), invite.getData());
		assertTrue(invite.getStringExtra("sms_body").endsWith("my user name is +46700000001"));
		assertNull(queued());
	}

	@Test
	public void emptyFieldsAndTheOwnAddressAreRefused() throws Exception {
		NewMessage newMessage = newMessage();
		send(newMessage, "", "Hi");
		send(newMessage, "+46700000002", "");
		send(newMessage, "anna@example.com, 0046700000001", "Hi");
		String shown = shownTexts();
		for (String error : new String[] {newMessage.getString(R.string.error_message_no_to), newMessage.getString(R.string.error_message_empty),
				"your own address anna@example.com.", "your own address +46700000001."}) {
			assertTrue(error, shown.contains(error));
		}
		assertFalse(newMessage.isFinishing());
		assertNull(queued());
	}

	/** The contacts app's data as the contacts provider holds it: contact 7 with one number, 8 with two. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			if (uri.toString().startsWith(Phone.CONTENT_URI.toString())) {
				MatrixCursor phones = new MatrixCursor(new String[] {Phone.CONTACT_ID, Phone.NUMBER});
				if (selection.endsWith("= 7")) {
					phones.addRow(new Object[] {7, "+46 70-000 00 03"});
				} else {
					phones.addRow(new Object[] {8, "+46 (70) 000 00 02"});
					phones.addRow(new Object[] {8, "08-123 456"});
				}
				return phones;
			}
			MatrixCursor contact = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
			contact.addRow(new Object[] {uri.getLastPathSegment(), uri.getLastPathSegment().equals("7") ? "Cecilia" : "Bertil", 1});
			return contact;
		}
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
	}

	@Test
	public void aPickedContactPutsItsNumberInToOrOffersItsNumbers() throws Exception {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		NewMessage newMessage = newMessage();
		clickText(newMessage, R.string.select_contact);
		ShadowActivity.IntentForResult pick = shadowOf(newMessage).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
		shadowOf(newMessage).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		assertEquals("+46700000003", to(newMessage));

		clickText(newMessage, R.string.select_contact);
		pick = shadowOf(newMessage).getNextStartedActivityForResult();
		shadowOf(newMessage).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "8")));
		settle();
		AlertDialog numbers = latestDialog();
		assertTrue(texts(numbers).contains(newMessage.getString(R.string.phonenumber_prompt) + " Bertil"));
		shadowOf(numbers.getListView()).performItemClick(0);
		assertEquals("+46700000003; +46700000002", to(newMessage));
	}

}
