/*
 * Drives the form screens through Robolectric as a user would, from the message list in Main to
 * the answers the server stores. Each test opens a conversation, taps the visible form icon and
 * follows the ViewForm request Main started. It fills answers with tap, tick, slide and type, then
 * submit checks that ViewForm finishes with RESULT_OK and hands that result back to Main.
 * runJobService then runs the JobService instances the app started, and the test compares the
 * server's stored answers and the drawable behind the form icon with what was entered. The fields
 * main and formRequest carry state between these helpers, so openConversation and then a form
 * request must come before submit.
 */
package com.brataza.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

/**
 * Forms that arrive in messages: the form icon opens ViewForm, submit queues a job, and JobService
 * posts it to the stand-in's /published-forms/answer. form-1 (conv-2) is sequential and answered
 * once; form-2 (conv-3) is shown all at once and allows multiple answers.
 */
public class FormViewTest extends AppTestCase {

	/**
	 * The answers array that answerCourse produces for form-2. It holds one free-text value, one
	 * entry per ticked alternative carrying its alternativeId, and the unanswered q3 with only its
	 * pathId. Tests that also move the slider replace that last entry with one that has a value.
	 */
	private static final String COURSE_ANSWERS = "[{\"pathId\":\"q1\",\"value\":\"Anna\"},"
			+ "{\"pathId\":\"q2\",\"alternativeId\":\"d1\",\"value\":\"Monday\"},"
			+ "{\"pathId\":\"q2\",\"alternativeId\":\"d2\",\"value\":\"Tuesday\"},{\"pathId\":\"q3\"}]";

	/**
	 * Set by openConversation. formIcon, openForm and submit all read it, so every test calls
	 * openConversation first.
	 */
	private Main main;
	/**
	 * The request Main started for the form now open; submit answers this exact request back to
	 * Main. Each openForm overwrites it, so it always belongs to the latest form.
	 */
	private IntentForResult formRequest;

	@Test
	public void sequentialFormWalksItsPathsAndIsAnsweredThroughTheJobQueue() throws Exception {
		openConversation("inbox-support", "conv-2");
		assertEquals(R.drawable.form, formIconRes());
		ViewForm form = openForm();
		assertTrue(visibleTexts(form).contains("Three quick questions about Friday's lunch."));
		// The first path shows only the form's text, so no previous button is offered.
		assertFalse(visibleTexts(form).contains(form.getString(R.string.previous)));

		tap(form, R.string.next);
		// Before the slider is touched, its value shows as "-", followed by its two end labels.
		assertTrue(visibleTexts(form).contains("How was the food?\n-\nBad\nGreat\n"));
		tap(form, R.string.next);
		// Next on a required question with no answer stays on that path and shows the required
		// error dialog.
		assertEquals(form.getString(R.string.error_form_question_isrequired), dialogMessage());
		// slide at fraction 1.0 taps the far end of the bar, which the form shows as 5.0.
		slide(form, 1.0f);
		assertTrue(visibleTexts(form).contains("How was the food?\n5.0\n"));
		tap(form, R.string.next);
		assertTrue(visibleTexts(form).contains("Which dishes did you try?\nSoup\nFish\nSalad\n"));
		// Stepping back keeps the value chosen earlier.
		tap(form, R.string.previous);
		assertTrue(visibleTexts(form).contains("How was the food?\n5.0\n"));
		tap(form, R.string.next);
		tick(form, "Soup");
		tick(form, "Salad");
		tap(form, R.string.next);
		assertTrue(visibleTexts(form).contains("Anything else?"));
		type(form, R.id.viewformFreetextAnswer, "Fine");
		submit(form);
		// The icon switches to submitted as soon as Main gets the result, before any job has run.
		assertEquals(R.drawable.form_submitted, formIconRes());

		runJobService();
		JSONArray answers = server.getFormAnswers("form-1");
		assertEquals("u1", answers.getJSONObject(0).getString("answererId"));
		// The first path carries no answer, so nothing is posted for p1. Each ticked alternative
		// is a separate entry with its own alternativeId.
		assertEquals("[{\"pathId\":\"p2\",\"value\":\"5.0\"},{\"pathId\":\"p3\",\"alternativeId\":\"a1\",\"value\":\"Soup\"},"
				+ "{\"pathId\":\"p3\",\"alternativeId\":\"a3\",\"value\":\"Salad\"},{\"pathId\":\"p4\",\"value\":\"Fine\"}]",
				answers.getJSONObject(0).getJSONArray("answers").toString());
		// After a successful post, a form that can be answered only once shows the check icon.
		assertEquals(R.drawable.form_check, formIconRes());

		// Answered once and for all: it reopens at its last question, read only and without submit.
		form = openForm();
		assertTrue(visibleTexts(form).contains("Anything else?"));
		assertFalse(form.findViewById(R.id.viewformFreetextAnswer).isEnabled());
		assertFalse(visibleTexts(form).contains(form.getString(R.string.submit)));
	}

	@Test
	public void formAllowingMultipleAnswersIsAnsweredAgain() throws Exception {
		openConversation("inbox-news", "conv-3");
		ViewForm form = openForm();
		slide(form, 1.0f);
		// The slider on this form belongs to q3; its value later shows up in the first posted
		// answer.
		assertEquals("5.0", text(form, R.id.viewformSelectedvalueText));

		// The name comes from the barcode scanner, which answers as that app would.
		installScanner();
		// The first shown ImageButton in the window is the scan button that the free-text field
		// offers.
		findView(form.getWindow().getDecorView(), ImageButton.class, View::isShown).performClick();
		settle();
		IntentForResult scanRequest = shadowOf(form).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scanRequest.intent.getAction());
		// The scanner's reply carries the text in the SCAN_RESULT extra, which ViewForm puts into
		// the free-text field.
		shadowOf(form).receiveResult(scanRequest.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "Anna"));
		assertEquals("Anna", text(form, R.id.viewformFreetextAnswer));
		tick(form, "Monday");
		tick(form, "Tuesday");
		submit(form);
		runJobService();
		// Because form-2 allows multiple answers, the icon returns to the plain form drawable
		// after the post instead of the check.
		assertEquals(R.drawable.form, formIconRes());

		form = openForm();
		// A reopened form starts empty rather than showing the previous answer.
		assertEquals("", text(form, R.id.viewformFreetextAnswer));
		answerCourse(form);
		runJobService();
		JSONArray answers = server.getFormAnswers("form-2");
		// Two separate answers are stored. Only the first has a q3 value, because the slider was
		// moved only the first time.
		assertEquals(2, answers.length());
		assertEquals(COURSE_ANSWERS.replace("{\"pathId\":\"q3\"}", "{\"pathId\":\"q3\",\"value\":\"5.0\"}"),
				answers.getJSONObject(0).getJSONArray("answers").toString());
		assertEquals(COURSE_ANSWERS, answers.getJSONObject(1).getJSONArray("answers").toString());
	}

	@Test
	public void aScanEndingAfterTheFormIsRecreatedLeavesItToBeAnswered() throws Exception {
		openConversation("inbox-news", "conv-3");
		formIcon().performClick();
		formRequest = shadowOf(main).getNextStartedActivityForResult();
		// The activity is built through its own controller instead of follow, so the test can
		// recreate it while the scan is open.
		ActivityController<ViewForm> controller = Robolectric.buildActivity(ViewForm.class, formRequest.intent).setup();
		installScanner();
		findView(controller.get().getWindow().getDecorView(), ImageButton.class, View::isShown).performClick();
		settle();
		IntentForResult scanRequest = shadowOf(controller.get()).getNextStartedActivityForResult();
		// the device is rotated while the scanner runs
		controller.recreate();
		// The scan result reaches the new instance that the recreate made, not the one that asked
		// for it.
		shadowOf(controller.get()).receiveResult(scanRequest.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "Anna"));
		// answerCourse types the same name again. The posted answers therefore match
		// COURSE_ANSWERS whenever the recreated form still accepts input and submits.
		answerCourse(controller.get());
		runJobService();
		assertEquals(COURSE_ANSWERS, server.getFormAnswers("form-2").getJSONObject(0).getJSONArray("answers").toString());
	}

	@Test
	public void scanGoesToTheTappedFieldAndChoicesWithoutLimitsAreAnswered() throws Exception {
		// Two free-text questions allow QR input and a multiple-choice question sets no limit on
		// the number of alternatives. The last path's next path is an empty string.
		JSONObject form = new JSONObject("{id: 'form-9', name: 'Visit', isSequential: false, isUpdateable: false, allowMultipleAnswers: false, startPath: 'b1', paths: ["
				+ "{id: 'b1', paths: ['b2'], question: {name: 'You', text: 'Scan your badge.', isRequired: false, _type: 'freeText', allowQrCodeInput: true}},"
				+ "{id: 'b2', paths: ['b3'], question: {name: 'Guest', text: 'Scan the guest badge.', isRequired: false, _type: 'freeText', allowQrCodeInput: true}},"
				+ "{id: 'b3', paths: [''], question: {name: 'Days', text: 'Pick days.', isRequired: false, _type: 'choice', isMultipleAlternativesAllowed: true,"
				+ " alternatives: [{id: 'd1', text: 'Monday', order: 1}, {id: 'd2', text: 'Tuesday', order: 2}]}}]}");
		// Authenticates through the API, then creates a message to u1 in inbox-support whose
		// metadata carries the form as its value.
		String token = call("/app/authenticate", null, credentials("+46700000002", "password2")).getJSONObject("data").getString("id");
		call("/app/conversations/create-message", token, new JSONObject().put("instanceName", app().instanceName).put("inboxId", "inbox-support")
				.put("participants", new JSONArray().put("u1")).put("message", "Visit form")
				.put("metaData", new JSONArray().put(new JSONObject().put("type", "form").put("value", form))));
		openConversation("inbox-support", "conv-1");
		ViewForm viewForm = openForm();

		installScanner();
		// The guest question's text and its scan button share a parent. The search for the button
		// is therefore limited to that group; searching the whole window would find the first
		// question's button.
		ViewGroup guest = (ViewGroup) findText(viewForm.getWindow().getDecorView(), "Scan the guest badge.").getParent();
		findView(guest, ImageButton.class, View::isShown).performClick();
		settle();
		shadowOf(viewForm).receiveResult(shadowOf(viewForm).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "B-2"));
		tick(viewForm, "Monday");
		tick(viewForm, "Tuesday");
		submit(viewForm);
		runJobService();
		// b1 was left empty and posts only its pathId, which shows that the scan filled b2 and not
		// b1.
		assertEquals("[{\"pathId\":\"b1\"},{\"pathId\":\"b2\",\"value\":\"B-2\"},{\"pathId\":\"b3\",\"alternativeId\":\"d1\",\"value\":\"Monday\"},"
				+ "{\"pathId\":\"b3\",\"alternativeId\":\"d2\",\"value\":\"Tuesday\"}]",
				server.getFormAnswers("form-9").getJSONObject(0).getJSONArray("answers").toString());
	}

	@Test
	public void requiredAndTooFewAnswersAreRefusedAndTooManyUnticked() throws Exception {
		openConversation("inbox-news", "conv-3");
		ViewForm form = openForm();
		// Submitting with the required free-text question empty is refused with the required
		// error.
		tap(form, R.string.submit);
		assertEquals(form.getString(R.string.error_form_question_isrequired), dialogMessage());
		type(form, R.id.viewformFreetextAnswer, "Anna");
		tick(form, "Monday");
		tap(form, R.string.submit);
		// With one of at least two alternatives ticked, the error message is built from two
		// strings around the minimum, 2.
		assertEquals(form.getString(R.string.error_form_question_toofew1) + " 2 " + form.getString(R.string.error_form_question_toofew2),
				dialogMessage());
		tick(form, "Tuesday");
		// A tick beyond the allowed count is undone, so the third box ends up unchecked.
		CheckBox wednesday = tick(form, "Wednesday");
		assertFalse(wednesday.isChecked());
		// After every refusal the form stays open.
		assertFalse(form.isFinishing());
	}

	@Test
	public void failedPostMarksTheFormFailedWithANotification() throws Exception {
		openConversation("inbox-news", "conv-3");
		answerCourse(openForm());
		// The server is stopped after the answer is queued, so the job's post fails.
		server.stop();
		runJobService();
		assertEquals(R.drawable.form_failed, formIconRes());
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The failure notification is looked up by JobService's form-answer id and identified by
		// its ticker text.
		assertEquals(app().getString(R.string.jobnotification_formanswer_failed),
				shadowOf(notifications).getNotification(JobService.FORMANSWER_NOTIFICATION_ID).tickerText.toString());
	}

	@Test
	public void answerSubmittedOfflineWaitsInTheQueueUntilMainProcessesJobs() throws Exception {
		openConversation("inbox-news", "conv-3");
		// With the network off while answering, the job runs but posts nothing, and the icon stays
		// on submitted.
		setNetwork(false);
		answerCourse(openForm());
		runJobService();
		assertEquals(0, server.getFormAnswers("form-2").length());
		assertEquals(R.drawable.form_submitted, formIconRes());

		setNetwork(true);
		// A refresh in Main, once back online, starts the job again, which runJobService then
		// runs.
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		settle();
		runJobService();
		assertEquals(COURSE_ANSWERS, server.getFormAnswers("form-2").getJSONObject(0).getJSONArray("answers").toString());
		assertEquals(R.drawable.form, formIconRes());
	}

	/** Logs in as u1 and opens the conversation from the inbox list, as a user taps through. */
	private void openConversation(String inboxId, String conversationId) {
		logIn("+46700000001", "password1");
		main = launch(Main.class);
		// Rows are found by the id text they show, so the test does not depend on row order.
		tapRow(main, R.id.inbox_id_text, inboxId);
		tapRow(main, R.id.conversation_id_text, conversationId);
	}

	private ImageView formIcon() {
		// Only the child views the ListView has laid out are searched. A form message outside them
		// is not found, and the method throws instead.
		ListView list = main.getListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			View icon = list.getChildAt(i).findViewById(R.id.message_formimage);
			if (icon != null && icon.getVisibility() == View.VISIBLE) {
				return (ImageView) icon;
			}
		}
		throw new AssertionError("no message shows a form icon");
	}

	private int formIconRes() {
		// getCreatedFromResId gives the resource the drawable was made from, so tests can compare
		// it with R.drawable values.
		return shadowOf(formIcon().getDrawable()).getCreatedFromResId();
	}

	private ViewForm openForm() throws Exception {
		formIcon().performClick();
		formRequest = shadowOf(main).getNextStartedActivityForResult();
		// The form must have been started for a result with Main's VIEWFORM_REQUEST code, or
		// submit's hand-back would not match.
		assertEquals(Main.VIEWFORM_REQUEST, formRequest.requestCode);
		return (ViewForm) follow(formRequest.intent);
	}

	/** Answers form-2 with COURSE_ANSWERS and submits it. */
	private void answerCourse(ViewForm form) {
		type(form, R.id.viewformFreetextAnswer, "Anna");
		tick(form, "Monday");
		tick(form, "Tuesday");
		submit(form);
	}

	/** Taps submit; the form closes with RESULT_OK, which goes back to Main. */
	private void submit(ViewForm form) {
		tap(form, R.string.submit);
		assertTrue(form.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// Main is given RESULT_OK with no data for the same request intent, as it would be when
		// the form finishes.
		shadowOf(main).receiveResult(formRequest.intent, Activity.RESULT_OK, null);
		settle();
	}

	private void tap(Activity activity, int label) {
		clickText(activity, label);
		settle();
	}

	/** Taps the checkbox of the alternative that shows the text. */
	private CheckBox tick(Activity form, String text) {
		View label = findText(form.getWindow().getDecorView(), text);
		// This relies on the checkbox being the first child of the label's parent.
		CheckBox box = (CheckBox) ((ViewGroup) label.getParent()).getChildAt(0);
		box.performClick();
		settle();
		return box;
	}

	/** Taps the slider at the given fraction of its width. */
	private void slide(Activity form, float fraction) {
		SeekBar bar = findView(form.getWindow().getDecorView(), SeekBar.class, View::isShown);
		// x is a fraction of the bar's width: 1.0 touches the right end and 0.5 the middle. y = 5
		// keeps the touch inside the bar.
		float x = bar.getWidth() * fraction;
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
		// DOWN then UP at the same point, 50 ms apart, forms a tap that moves the thumb.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
		settle();
	}

	/** The first text of the dialog shown last: its message. */
	private static String dialogMessage() {
		return findView(latestAlertDialog().getWindow().getDecorView(), TextView.class, View::isShown).getText().toString();
	}

	/** Runs each JobService the app started, through the service's lifecycle on its own thread. */
	private void runJobService() {
		Intent intent;
		// Drains the queue of started services. Intents for other services are taken off and
		// dropped.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (JobService.class.getName().equals(intent.getComponent().getClassName())) {
				ServiceController<JobService> service = Robolectric.buildService(JobService.class, intent).create().startCommand(0, 1);
				// The command runs on the service's own looper, read by reflection from its
				// private mServiceLooper field. Idling that looper finishes the work before
				// destroy.
				shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
				service.destroy();
			}
		}
		// Lets the main thread handle whatever the job posted, such as the icon update.
		settle();
	}
}
