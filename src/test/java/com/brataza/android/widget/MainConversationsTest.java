/*
 * Exercises Main's three list levels through its ListView, header and menu. Rows are read through
 * the adapter's getView, so a row can be checked without being laid out. Most tests start from
 * start or openConv1, tap rows by position and check main.level, the header and the row texts, and
 * back climbs one level. Two tests use tapUntilAsked to let a request reach the server and then
 * tap elsewhere before its reply is handled. This checks that a late reply fills the list it
 * belongs to.
 */
package com.brataza.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/** Main's lists as user u1 meets them: inboxes, conversations, messages, replies, the outbox and drafts. */
public class MainConversationsTest extends AppTestCase {

	private Main main;

	/** Logs u1 in and opens Main, as LoginActivity does at the end of the login. */
	private void start() {
		logIn("+46700000001", "password1");
		main = launch(Main.class);
	}

	/** Opens inbox-support and there conv-1 (u1 and u2; the second row, conv-2 being newer). */
	private void openConv1() {
		start();
		tap(0);
		tap(1);
	}

	private void tap(int position) {
		// The click goes through the list's shadow, and settle then lets the replies fill the next
		// level.
		shadowOf(main.getListView()).performItemClick(position);
		settle();
	}

	/** Taps a row and runs until its request has reached the server, leaving the reply unhandled. */
	private void tapUntilAsked(int position, String call) {
		// Only calls made after this point count, so an earlier request to the same path cannot
		// end the wait.
		int before = server.getJsonCalls().size();
		shadowOf(main.getListView()).performItemClick(position);
		// While background tasks run, it sleeps. Otherwise it runs one main-looper task at a time
		// and stops once no task is running and the call has been seen. A result already posted
		// back to the main looper stays unprocessed.
		while (runningTasks.get() > 0 || !server.getJsonCalls().subList(before, server.getJsonCalls().size()).contains(call)) {
			if (runningTasks.get() > 0) sleep(5);
			else shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	private void menu(int itemId) {
		shadowOf(main).clickMenuItem(itemId);
		settle();
	}

	private void back() {
		clickText(main, R.string.back);
		settle();
	}

	private int count() {
		return main.getListAdapter().getCount();
	}

	private View row(int position) {
		// Builds a fresh row with no recycled view, so positions that are not on screen work too.
		return main.getListAdapter().getView(position, null, main.getListView());
	}

	private String header() {
		return text(main, R.id.main_header);
	}

	private String string(int id) {
		return main.getString(id);
	}

	/** The contents of the messages listed, in order. */
	private String contents() {
		StringBuilder contents = new StringBuilder();
		for (int i = 0; i < count(); i++) {
			contents.append(text(row(i), R.id.message_content_text)).append('\n');
		}
		return contents.toString();
	}

	/** A long press on a message row, as the list hands it to its long-click listener. */
	private void longPress(int position) {
		ListView list = main.getListView();
		// Selecting the row and idling lays it out, so getChildAt can find it. The child index is
		// the position minus the first visible position, and the position is also passed as the
		// id.
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		settle();
	}

	@Test
	public void inboxesConversationsAndMessagesOpenLevelByLevelAndBackStepsUp() {
		start();
		View support = row(0);
		assertEquals("Support", text(support, R.id.inbox_displayname_text));
		// Support starts with two unread items. Team news has none, so its counter layout is gone.
		assertEquals("2", text(support, R.id.inbox_unreaditems_text));
		assertNotNull(((ImageView) support.findViewById(R.id.inbox_icon)).getDrawable());
		assertEquals(View.GONE, row(1).findViewById(R.id.inbox_unreaditems_text_layout).getVisibility());

		tap(0);
		assertEquals(1, main.level);
		assertEquals("Bertil Berg, Cecilia Carlsson", text(row(0), R.id.conversation_displayname_text));
		View conv1 = row(1);
		assertEquals("Bertil Berg", text(conv1, R.id.conversation_displayname_text));
		assertEquals("It should reach you tomorrow.", text(conv1, R.id.conversation_content_text));
		// conv-1 is unread; after it has been opened and left, its bullet turns invisible.
		assertEquals(View.VISIBLE, conv1.findViewById(R.id.conversation_unread_bullet).getVisibility());

		tap(1);
		assertEquals(2, main.level);
		// The header shows the participants in upper case.
		assertEquals("BERTIL BERG", header());
		assertEquals(10, count());
		assertEquals("Bertil Berg", text(row(0), R.id.message_authorname_text));
		assertEquals("Great, when will it arrive?", text(row(1), R.id.message_content_text));
		assertEquals(string(R.string.you), text(row(1), R.id.message_authorname_text));

		back();
		assertEquals(1, main.level);
		assertEquals(View.INVISIBLE, row(1).findViewById(R.id.conversation_unread_bullet).getVisibility());
		back();
		assertEquals(0, main.level);
		menu(R.id.menu_refresh);
		// After conv-1 has been read and the list refreshed, support's unread count drops from 2
		// to 1.
		assertEquals("1", text(row(0), R.id.inbox_unreaditems_text));
	}

	@Test
	public void olderPostsShowOnlyWhenTheConversationHasMoreAndLoadThem() {
		start();
		tap(0);
		tap(0);
		main.getListView().setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// conv-2 has no more posts, so the older-posts bar stays hidden even when the list is
		// scrolled to the top.
		assertEquals(View.GONE, main.findViewById(R.id.main_getolderposts_layout).getVisibility());

		back();
		tap(1);
		main.getListView().setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		clickText(main, R.string.get_older_posts);
		settle();
		// Loading older posts raises conv-1 from 10 messages to 14, with the oldest now first.
		assertEquals(14, count());
		assertEquals("Hi Anna, welcome to the support inbox.", text(row(0), R.id.message_content_text));
	}

	@Test
	public void headerShowsTheParticipantsOrSetsANameThatStaysAfterARefresh() {
		start();
		tap(0);
		tap(0);
		main.findViewById(R.id.main_header).performClick();
		// Item 0 of the header menu lists the participants; item 1 asks for a name.
		chooseItems(0);
		assertTrue(latestDialogText().contains("Bertil Berg, Cecilia Carlsson"));
		latestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

		back();
		tap(1);
		main.findViewById(R.id.main_header).performClick();
		chooseItems(0);
		String participants = latestDialogText();
		assertTrue(participants.contains("Bertil Berg") && !participants.contains("Cecilia"));
		latestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

		main.findViewById(R.id.main_header).performClick();
		chooseItems(1);
		latestDialogField().setText("Parcel");
		latestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// The header shows the new name in upper case. The name survives a refresh and also shows
		// in the conversation list.
		assertEquals("PARCEL", header());
		menu(R.id.menu_refresh);
		assertEquals("PARCEL", header());
		back();
		menu(R.id.menu_refresh);
		assertEquals("Parcel", text(row(1), R.id.conversation_displayname_text));
	}

	@Test
	public void switchingInboxesBeforeTheReplyArrivesKeepsEachOnesConversations() {
		start();
		// Support is tapped; its conversations come back only after the user, still on the list, has tapped Team news
		tapUntilAsked(0, "/app/inboxes/list-content");
		// The click goes to the ListView itself while support's reply is still pending.
		main.getListView().performItemClick(row(1), 1, 1);
		settle();
		// Team news has one conversation and support has two. Neither list takes the other's late
		// reply.
		assertEquals(1, count());
		back();
		tap(0);
		assertEquals(2, count());
	}

	@Test
	public void switchingConversationsBeforeTheReplyArrivesKeepsEachOnesMessagesAndName() {
		start();
		tap(0);
		tap(0);
		main.findViewById(R.id.main_header).performClick();
		chooseItems(1);
		latestDialogField().setText("Parcel");
		latestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		back();

		// conv-1 is tapped; its messages come back only after the user, still on the list, has tapped conv-2
		tapUntilAsked(1, "/app/conversations/list-messages");
		main.getListView().performItemClick(row(0), 0, 0);
		settle();
		// conv-2's own messages are shown, not conv-1's reply, which arrived later.
		assertEquals("Hello both, lunch on Friday?", text(row(0), R.id.message_content_text));
		back();
		// The name given to conv-2 before the switch stays on its row.
		assertEquals("Parcel", text(row(0), R.id.conversation_displayname_text));
		assertEquals("Bertil Berg", text(row(1), R.id.conversation_displayname_text));
	}

	@Test
	public void replyIsSentByCreateMessageAndShownAsSent() {
		openConv1();
		reply(main, "See you tomorrow");
		View sent = row(count() - 1);
		assertEquals("See you tomorrow", text(sent, R.id.message_content_text));
		assertEquals(string(R.string.you), text(sent, R.id.message_authorname_text));
		// A reply sent today gets a timestamp of the "today" string followed by a space and the
		// time.
		assertTrue(text(sent, R.id.message_timestamp_text).startsWith(string(R.string.today) + " "));

		menu(R.id.menu_refresh);
		assertTrue(contents().endsWith("See you tomorrow\n"));
		back();
		// The conversation row shows the reply as its latest content and time.
		assertEquals("See you tomorrow", text(row(0), R.id.conversation_content_text));
		assertTrue(text(row(0), R.id.conversation_timestamp_text).startsWith(string(R.string.today) + " "));
	}

	@Test
	public void replyWithoutNetworkWaitsInTheOutboxAndIsSentLater() {
		openConv1();
		setNetwork(false);
		reply(main, "Sent when signal > 0 and delay < 1 min");
		// A reply written without network is listed as not sent yet and waits in the outbox,
		// addressed to the conversation's other participant.
		assertEquals(string(R.string.not_sent_yet), text(row(count() - 1), R.id.message_timestamp_text));
		menu(R.id.menu_outbox);
		assertEquals(string(R.string.outbox_header), header());
		assertEquals(1, count());
		assertEquals(string(R.string.to) + ": Bertil Berg", text(row(0), R.id.message_recipientnames_text));

		setNetwork(true);
		// Refreshing once back online sends the outbox, which is then empty.
		menu(R.id.menu_refresh);
		menu(R.id.menu_outbox);
		assertEquals(0, count());
		back();
		tap(0);
		menu(R.id.menu_refresh);
		assertTrue(contents().endsWith("Sent when signal > 0 and delay < 1 min\n"));
	}

	@Test
	public void replyThatCannotReachTheServerIsMarkedFailed() {
		openConv1();
		server.stop();
		reply(main, "Lost on the way");
		View failed = row(count() - 1);
		assertEquals("Lost on the way", text(failed, R.id.message_content_text));
		// When the server cannot be reached, the reply stays in the list with the failed label in
		// place of a timestamp.
		assertEquals(string(R.string.failed), text(failed, R.id.message_timestamp_text));
	}

	@Test
	public void unsentReplyIsKeptAsDraftAndShownWhenTheConversationIsReopened() {
		openConv1();
		type(main, R.id.main_message, "Half written");
		back();
		tap(0);
		// Each conversation keeps its own draft: conv-2 shows none, while conv-1 gets its
		// half-written text back.
		assertEquals("", text(main, R.id.main_message));
		back();
		tap(1);
		assertEquals("Half written", text(main, R.id.main_message));
	}

	@Test
	public void longPressForwardsAMessageOrDeletesIt() throws Exception {
		openConv1();
		longPress(2);
		// Item 0 of the long-press menu forwards the message through NewMessage, started for a
		// result and filled with the text. Item 1 deletes only that message.
		chooseItems(0);
		ShadowActivity.IntentForResult forward = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Main.NEWMESSAGE_REQUEST, forward.requestCode);
		assertTrue(visibleTexts(follow(forward.intent)).contains("Usually within two days."));

		longPress(2);
		chooseItems(1);
		assertFalse(contents().contains("Usually within two days."));
		assertTrue(contents().contains("Found it. It was sent yesterday."));
	}

	@Test
	public void unreachableServerShowsTheFailedListAndATapRefreshes() throws Exception {
		logIn("+46700000001", "password1");
		// The port is kept so the server can be restarted where the app already points.
		int port = server.getPort();
		server.stop();
		main = launch(Main.class);
		assertTrue(visibleTexts(main).contains(string(R.string.error_getinboxes)));
		tap(0);
		// The first tap still fails and offers click_to_refresh. After the server is back with its
		// default seed, the next tap loads the inboxes.
		assertTrue(visibleTexts(main).contains(string(R.string.click_to_refresh)));

		server = StubServer.start(port, StubServer.DEFAULT_SEED);
		tap(0);
		assertEquals("Support", text(row(0), R.id.inbox_displayname_text));
	}
}
