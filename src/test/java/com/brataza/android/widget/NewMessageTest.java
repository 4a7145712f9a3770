/*
 * Covers writing a new message from the support inbox: sending to one or several recipients,
 * choosing among matches online and from users stored on the device, the SMS invite for an unknown
 * recipient, refused input, and picking recipients from contacts. A sent message is first stored
 * as an offline post in the app's database, which queued reads. Main's handling of NewMessage's
 * result is what sends it and empties that table. Contacts replaces the contacts provider so the
 * picker test gets fixed rows.
 */
package com.brataza.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class NewMessageTest extends AppTestCase {

	private NewMessage newMessage() throws Exception {
		return openNewMessage(openSupportInbox("+46700000001", "password1"));
	}

	private void send(NewMessage newMessage, String to, String message) {
		type(newMessage, R.id.newmessage_to, to);
		type(newMessage, R.id.newmessage_message, message);
		clickText(newMessage, R.string.send);
		settle();
	}

	/** The queued message as "inboxId: participantIds", null when nothing is queued. */
	private static String queued() {
		Cursor queued = app().dbAdapter.fetchAllPostsOfflineMessages();
		// Only the first row of the offline messages is read, so a second queued message would not
		// show.
		String row = queued.moveToFirst() ? queued.getString(queued.getColumnIndexOrThrow("inboxId")) + ": " + queued.getString(queued.getColumnIndexOrThrow("participantIds")) : null;
		queued.close();
		return row;
	}

	private static String shownTexts() {
		// The texts of every dialog shown so far are joined, so errors from earlier sends can
		// still be checked after later dialogs appear.
		StringBuilder texts = new StringBuilder();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			texts.append(dialogText(dialog));
		}
		return texts.toString();
	}

	@Test
	public void newMessageIsQueuedSentByMainAndListedForSenderAndRecipient() throws Exception {
		Main main = openSupportInbox("+46700000001", "password1");
		NewMessage newMessage = openNewMessage(main);
		send(newMessage, "cecilia@example.com", "Lunch at noon?");
		assertTrue(newMessage.isFinishing());
		// Participants are stored with the sender first and then the recipient.
		assertEquals("inbox-support: u1, u3", queued());

		// NewMessage's own result code is passed back to Main, which sends the queued message.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, shadowOf(newMessage).getResultCode(), null);
		settle();
		assertNull(queued());
		// The list as the user reloads it after the send.
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		settle();
		assertTrue(visibleTexts(main).contains("Cecilia Carlsson\nLunch at noon?"));

		// The recipient sees the message in the same inbox under the sender's name.
		Main recipient = openSupportInbox("+46700000003", "password3");
		assertTrue(visibleTexts(recipient).contains("Anna Andersson\nLunch at noon?"));
	}

	@Test
	public void severalMatchesAreChosenFromAndEachEntryIsLookedUp() throws Exception {
		// A second account whose user name is Bertil's e-mail address: that address then matches two users.
		call("/app/users/create", null, credentials("bertil@example.com", "pw"));

		NewMessage newMessage = newMessage();
		send(newMessage, "bertil@example.com +46700000003", "Hi both");
		// The prompt lists both users that match the address. chooseItems(1) picks the second, the
		// account created above.
		assertEquals(newMessage.getString(R.string.recipient_prompt) + "\nBertil Berg\nbertil@example.com", latestDialogText().trim());
		chooseItems(1);
		// The next entry is looked up 2 s after the choice.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		settle();
		assertTrue(newMessage.isFinishing());
		// Participants follow the order of the entries: the sender, the chosen match, then the
		// user behind the phone number.
		assertEquals("inbox-support: u1, u4, u3", queued());
	}

	@Test
	public void offlineSeveralKnownMatchesAreChosenFromAndTheNextEntryIsLookedUp() throws Exception {
		NewMessage newMessage = newMessage();
		// the users earlier lookups left on the device: two of them with Bertil's address
		for (String[] user : new String[][] {{"u2", "+46700000002", "Bertil Berg", "+46700000002"}, {"u4", "bertil.b", "Bertil B", ""},
				{"u3", "+46700000003", "Cecilia Carlsson", "+46700000003"}}) {
			// Each user is deleted before being created, so it is stored exactly once. Two of the
			// three share the address that is typed.
			app().dbAdapter.deletePostUsers(user[0]);
			app().dbAdapter.createPostUsers(user[0], user[1], user[2], user[3], user[0].equals("u3") ? "cecilia@example.com" : "bertil@example.com", "");
		}
		setNetwork(false);
		send(newMessage, "bertil@example.com +46700000003", "Hi both");
		chooseItems(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		settle();
		assertTrue(newMessage.isFinishing());
		// Offline, the stored users give the same choice and the same queued participants as the
		// online lookup.
		assertEquals("inbox-support: u1, u4, u3", queued());
	}

	@Test
	public void anUnknownRecipientIsOfferedAnSmsInviteWithTheOwnUserName() throws Exception {
		installSmsApp();

		NewMessage newMessage = newMessage();
		send(newMessage, "nobody@example.com", "Hi");
		assertTrue(latestDialogText().contains(newMessage.getString(R.string.unknown_user_title)));
		assertTrue(latestDialogText().contains("nobody@example.com"));
		// The first confirmation leads to the invite text, and the second starts the SMS app.
		latestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(latestDialogText().contains(newMessage.getString(R.string.invite_user_message)));
		latestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		settle();

		Intent invite = shadowOf(newMessage).getNextStartedActivity();
		assertEquals(Uri.parse("smsto:nobody@example.com"), invite.getData());
		// The SMS goes to the typed address and ends with the sender's own user name. Nothing is
		// queued.
		assertTrue(invite.getStringExtra("sms_body").endsWith("my user name is +46700000001"));
		assertNull(queued());
	}

	@Test
	public void emptyFieldsAndTheOwnAddressAreRefused() throws Exception {
		NewMessage newMessage = newMessage();
		send(newMessage, "", "Hi");
		send(newMessage, "+46700000002", "");
		// The third send names the own address twice, once by e-mail and once as a number with a
		// 00 prefix. The error reports that number in its + form.
		send(newMessage, "anna@example.com, 0046700000001", "Hi");
		String shown = shownTexts();
		for (String error : new String[] {newMessage.getString(R.string.error_message_no_to), newMessage.getString(R.string.error_message_empty),
				"your own address anna@example.com.", "your own address +46700000001."}) {
			assertTrue(error, shown.contains(error));
		}
		// After every refusal NewMessage stays open and nothing is queued.
		assertFalse(newMessage.isFinishing());
		assertNull(queued());
	}

	/** The contacts app's data as the contacts provider holds it: contact 7 with one number, 8 with two. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// For phone queries, the contact id is read from the end of the selection: "= 7" gives
			// one number, and anything else gives the two numbers of contact 8. Any other URI gets
			// one contact row whose id is the URI's last segment.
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
		// The provider is registered under the contacts authority, so NewMessage's queries reach
		// it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		NewMessage newMessage = newMessage();
		clickText(newMessage, R.string.select_contact);
		ShadowActivity.IntentForResult pick = shadowOf(newMessage).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
		shadowOf(newMessage).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		// A contact with one number fills To directly, with spaces and dashes removed.
		assertEquals("+46700000003", text(newMessage, R.id.newmessage_to));

		clickText(newMessage, R.string.select_contact);
		pick = shadowOf(newMessage).getNextStartedActivityForResult();
		shadowOf(newMessage).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "8")));
		settle();
		// A contact with two numbers opens a prompt that names the contact.
		assertTrue(latestDialogText().contains(newMessage.getString(R.string.phonenumber_prompt) + " Bertil"));
		chooseItems(0);
		// The chosen number is stripped of spaces and brackets and appended after the earlier
		// entry, separated by "; ".
		assertEquals("+46700000003; +46700000002", text(newMessage, R.id.newmessage_to));
	}

}
