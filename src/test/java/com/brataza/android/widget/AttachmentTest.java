/*
 * Robolectric tests that attach photos, videos, files, map positions and scanned codes in the
 * reply bar of Main and in NewMessage, then send them and check what uploading and the message
 * viewers show. Each test taps through the app's dialogs and then plays the other app itself,
 * handing a result intent to the request the activity started, so the helpers must be called in
 * the order the app starts its requests. Uploads run only when a test drains the FileUploadService
 * starts from the shadow application and starts the service with each one. settle() follows each
 * step so the next check sees the outcome.
 */
package com.brataza.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * Attachments from Main's reply bar and from NewMessage, their upload through FileUploadService to
 * the stand-in's cloud files, and the viewers the message icons open. The other apps (gallery,
 * camera, video and file pickers, barcode scanner, the GPS) are answered here as they would answer.
 */
public class AttachmentTest extends AppTestCase {

	/**
	 * Every chosen "file" is a copy of this 320 x 240 (4:3) PNG, whatever its name, so the .mp4
	 * and .pdf attachments hold the same bytes as the image, and assertThumbnail's 4:3 check can
	 * tell a real thumbnail from an icon.
	 */
	private static final String PHOTO = "stubs/server/photo-mountain.png"; // 320 x 240

	@Test
	public void replyBarAttachesEachKindAndRemovesItOnlyAfterConfirming() throws Exception {
		// The scanner is registered before any step, because scan() at the end answers a request
		// that the scan item has to start.
		installScanner();
		Main main = openConversation("+46700000001", "password1");
		ImageView file = (ImageView) main.findViewById(R.id.main_attachedfile);
		ImageView position = (ImageView) main.findViewById(R.id.main_attachedposition);

		clickText(main, R.string.attach);
		// The item indexes trace the two attach dialogs: kind 0 (image) then source 0 hands back a
		// picked file, while source 1 (below) starts the camera; kinds 1, 2, 3 and 4 are video,
		// other file, position and scan.
		chooseFile(main, "parcel.png", 0, 0);
		assertThumbnail(file);
		removeAfterConfirming(file);
		// In the reply bar a removed file hides its view, while NewMessage keeps its button
		// visible and only drops the bitmap.
		assertEquals(View.GONE, file.getVisibility());

		clickText(main, R.string.attach);
		chooseItems(0, 1);
		takePhoto(main);
		assertThumbnail(file);
		// Here a new attachment simply replaces the photo, with no confirmation; NewMessage asks
		// first, so that test answers "yes" before each re-attach.
		clickText(main, R.string.attach);
		chooseFile(main, "clip.mp4", 1);
		assertIcon(file, R.drawable.videofileicon);
		clickText(main, R.string.attach);
		chooseFile(main, "notes.pdf", 2);
		assertIcon(file, R.drawable.fileicon);

		clickText(main, R.string.attach);
		chooseItems(3);
		pickPosition(main);
		assertIcon(position, R.drawable.position_set);
		position.performClick();
		answerDialog(R.string.yes);
		// Unlike the file, the position is removed after a single "yes".
		assertEquals(View.GONE, position.getVisibility());

		clickText(main, R.string.attach);
		chooseItems(4);
		scan(main, "QR-42");
		// The scanned contents are written into the message field rather than attached.
		assertEquals("QR-42", text(main, R.id.main_message));
	}

	/** The file picker lists only the files whose type matches the one the app asks for. */
	@Test
	public void replyBarFilePickerOffersFilesOfEveryType() throws Exception {
		Main main = openConversation("+46700000001", "password1");
		clickText(main, R.string.attach);
		chooseItems(2);
		// The started activity is a chooser; the GET_CONTENT intent it offers rides in its
		// EXTRA_INTENT.
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(picker.getType(), ClipDescription.compareMimeTypes("application/pdf", picker.getType()));
	}

	@Test
	public void aPickedContentWithoutAFileAttachesNothing() throws Exception {
		NewMessage newMessage = openNewMessage(openSupportInbox("+46700000001", "password1"));
		ImageView file = (ImageView) newMessage.findViewById(R.id.newmessage_camera_button);
		file.performClick();
		// Same gallery choice as chooseFile, but the answer below is written by hand so its URI
		// names no file.
		chooseItems(0, 0);
		// the gallery hands back a content URI that its provider has no file path for
		answer(newMessage, new Intent().setData(Uri.parse("content://com.example.gallery/images/7")));
		// No BitmapDrawable means no thumbnail was loaded, so nothing counts as attached.
		assertFalse(file.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void newMessageAttachesEachKindAndRemovesItOnlyAfterConfirming() throws Exception {
		installScanner();
		NewMessage newMessage = openNewMessage(openSupportInbox("+46700000001", "password1"));
		ImageView file = (ImageView) newMessage.findViewById(R.id.newmessage_camera_button);
		ImageView position = (ImageView) newMessage.findViewById(R.id.newmessage_position_button);

		file.performClick();
		chooseFile(newMessage, "parcel.png", 0, 0);
		assertThumbnail(file);
		removeAfterConfirming(file);
		assertFalse(file.getDrawable() instanceof BitmapDrawable);

		file.performClick();
		chooseItems(0, 1);
		takePhoto(newMessage);
		assertThumbnail(file);
		file.performClick();
		answerDialog(R.string.yes);
		file.performClick();
		chooseFile(newMessage, "clip.mp4", 1);
		assertIcon(file, R.drawable.videofileicon);
		file.performClick();
		answerDialog(R.string.yes);
		file.performClick();
		chooseFile(newMessage, "notes.pdf", 2);
		assertIcon(file, R.drawable.fileicon);

		position.performClick();
		pickPosition(newMessage);
		assertIcon(position, R.drawable.position_set);
		position.performClick();
		answerDialog(R.string.yes);
		assertFalse(position.getDrawable() instanceof BitmapDrawable);

		((ViewGroup) position.getParent()).getChildAt(2).performClick(); // the QR button
		scan(newMessage, "QR-42");
		assertEquals("QR-42", text(newMessage, R.id.newmessage_message));
	}

	@Test
	public void otherFilesArePickedWithADocumentsApp() throws Exception {
		// a documents app that hands out PDF and other application files
		IntentFilter documents = new IntentFilter(Intent.ACTION_GET_CONTENT);
		documents.addCategory(Intent.CATEGORY_DEFAULT);
		documents.addDataType("application/*");
		ComponentName picker = new ComponentName("com.example.documents", "com.example.documents.PickActivity");
		// The activity and its filter are registered on the shadow package manager so that
		// resolveActivity below can match against them.
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(picker);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(picker, documents);

		NewMessage newMessage = openNewMessage(openSupportInbox("+46700000001", "password1"));
		newMessage.findViewById(R.id.newmessage_camera_button).performClick();
		chooseItems(2);
		Intent getContent = shadowOf(newMessage).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		// resolveActivity returns the component for the intent, which here can only be this picker
		// if the intent's action, default category and type fall within the filter above.
		assertEquals(picker, getContent.resolveActivity(app().getPackageManager()));
	}

	@Test
	public void aScanEndingAfterTheScreenIsRecreatedFillsTheMessage() throws Exception {
		installScanner();
		Main main = openSupportInbox("+46700000001", "password1");
		clickText(main, R.string.new_message);
		// The activity is built from the intent Main started, instead of being followed, so that
		// this controller can later recreate it.
		ActivityController<NewMessage> controller = Robolectric.buildActivity(NewMessage.class, shadowOf(main).peekNextStartedActivityForResult().intent).setup();
		settle();
		((ViewGroup) controller.get().findViewById(R.id.newmessage_position_button).getParent()).getChildAt(2).performClick(); // the QR button
		settle();
		// The request is taken from the first instance, before recreation, since its intent is
		// what the result must be matched to.
		IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
		// the device is rotated while the scanner runs
		controller.recreate();
		// The result reaches the recreated instance, as it would after a rotation, so the
		// assertion shows whether the new instance still applies the scan.
		shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "QR-42").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		assertEquals("QR-42", text(controller.get(), R.id.newmessage_message));
	}

	@Test
	public void imageReplyIsUploadedWithItsThumbnailAndShownToSenderAndRecipient() throws Exception {
		Main main = openConversation("+46700000001", "password1");
		clickText(main, R.string.attach);
		chooseFile(main, "parcel.png", 0, 0);
		send(main, "The parcel arrived");

		View sent = row(main, "The parcel arrived");
		assertThumbnail((ImageView) sent.findViewById(R.id.message_messageimage));
		String thumbnailUrl = text(sent, R.id.message_imageurl_text);
		String imageUrl = text(sent, R.id.message_imageoriginalurl_text);
		// The thumbnail gets its own name: the picked file's name, digits, then "thumb", under the
		// sender's folder u1.
		assertTrue(thumbnailUrl, thumbnailUrl.matches(".*/cdn/u1/parcel\\d+thumb\\.png"));
		// Both URLs are fetched from the test server: the thumbnail is scaled to 72 wide, while
		// the original keeps the photo's 320.
		assertEquals(72, ImageIO.read(new URL(thumbnailUrl)).getWidth());
		assertEquals(320, ImageIO.read(new URL(imageUrl)).getWidth());

		// The recipient logs in separately and loads conv-1, so the thumbnail must come from the
		// stored message and not from the sender's local state.
		Main recipient = openConversation("+46700000002", "password2");
		assertThumbnail((ImageView) row(recipient, "The parcel arrived").findViewById(R.id.message_messageimage));
	}

	@Test
	public void imageRepliesWhoseUploadsOverlapEachKeepTheirOwnImage() throws Exception {
		Main main = openConversation("+46700000001", "password1");
		clickText(main, R.string.attach);
		chooseFile(main, "parcel.png", 0, 0);
		// reply() without runUploads leaves the upload start queued, so both starts are still
		// waiting when the second reply is made.
		reply(main, "The parcel");
		// while it uploads, the user writes in a conversation of another inbox
		goToConversation(main, "inbox-news", "conv-3");
		clickText(main, R.string.attach);
		chooseFile(main, "label.png", 0, 0);
		reply(main, "The label");
		// both starts reach the one running service before the first upload has ended
		ServiceController<FileUploadService> uploads = Robolectric.buildService(FileUploadService.class).create();
		int starts = 0;
		for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null; ) {
			if (started.getComponent().getClassName().equals(FileUploadService.class.getName())) {
				// Start ids count up, 1 then 2; starts of any other service are dropped from the
				// queue unread.
				uploads.withIntent(started).startCommand(0, ++starts);
			}
		}
		// Exactly two starts shows each reply queued its own upload.
		assertEquals(2, starts);
		settle();

		// Each message must end with its own file name: the label in conv-3 of inbox-news, the
		// parcel in conv-1, despite the overlap.
		String label = text(row(main, "The label"), R.id.message_imageoriginalurl_text);
		assertTrue(label, label.matches(".*/cdn/u1/label\\d+\\.png"));
		goToConversation(main, "inbox-support", "conv-1");
		String parcel = text(row(main, "The parcel"), R.id.message_imageoriginalurl_text);
		assertTrue(parcel, parcel.matches(".*/cdn/u1/parcel\\d+\\.png"));
	}

	@Test
	public void newMessageWithPhotoAndPositionReachesTheRecipient() throws Exception {
		Main main = openSupportInbox("+46700000001", "password1");
		NewMessage newMessage = openNewMessage(main);
		newMessage.findViewById(R.id.newmessage_camera_button).performClick();
		chooseItems(0, 1);
		takePhoto(newMessage);
		newMessage.findViewById(R.id.newmessage_position_button).performClick();
		pickPosition(newMessage);
		type(newMessage, R.id.newmessage_to, "+46700000002");
		type(newMessage, R.id.newmessage_message, "Where I took it");
		clickText(newMessage, R.string.send);
		settle();
		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		// The result NewMessage set as it finished is handed to Main by hand, because the shadow
		// does not route it; Main then queues the message and its upload start.
		shadowOf(main).receiveResult(request.intent, shadowOf(newMessage).getResultCode(), shadowOf(newMessage).getResultIntent());
		settle();
		runUploads();

		View received = row(openConversation("+46700000002", "password2"), "Where I took it");
		assertThumbnail((ImageView) received.findViewById(R.id.message_messageimage));
		// The position icon is only shown for messages that carry a position.
		assertEquals(View.VISIBLE, received.findViewById(R.id.message_positionimage).getVisibility());
	}

	@Test
	public void tappingAttachmentsOpensTheirViewers() throws Exception {
		Main main = openConversation("+46700000001", "password1");
		clickText(main, R.string.attach);
		chooseFile(main, "clip.mp4", 1);
		clickText(main, R.string.attach);
		chooseItems(3);
		pickPosition(main);
		send(main, "Video and place");
		clickText(main, R.string.attach);
		chooseFile(main, "notes.pdf", 2);
		send(main, "The notes");

		// This message and its image under /cdn/seed come from the server's starting data, not
		// from this test.
		row(main, "Here is a picture of the parcel.").findViewById(R.id.message_messageimage).performClick();
		ViewImage image = (ViewImage) follow(shadowOf(main).getNextStartedActivity());
		WebView web = (WebView) image.findViewById(R.id.viewimage_displayedimage);
		// ViewImage shows the image through HTML loaded into the WebView, so the check looks for
		// the URL in that HTML.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("/cdn/seed/photo-mountain.png"));
		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		camera.mkdirs(); // the device's camera folder
		clickText(image, R.string.save_image);
		// Saving writes exactly one file into the camera folder.
		assertEquals(1, camera.list().length);
		assertEquals(image.getString(R.string.success_imagesaved), latestToastText());

		View video = row(main, "Video and place");
		video.findViewById(R.id.message_messageimage).performClick();
		ViewVideo player = (ViewVideo) follow(shadowOf(main).getNextStartedActivity());
		VideoView videoView = (VideoView) player.findViewById(R.id.viewvideo_videoview);
		assertTrue(shadowOf(videoView).getVideoURIString().matches(".*/cdn/u1/clip\\d+\\.mp4"));
		// The video starts playing as soon as the player opens.
		assertTrue(videoView.isPlaying());

		row(main, "The notes").findViewById(R.id.message_messageimage).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// PDFs are handed to another app with a plain ACTION_VIEW of the uploaded URL, so the
		// intent is checked instead of followed.
		assertTrue(open.getDataString().matches(".*/cdn/u1/notes\\d+\\.pdf"));

		video.findViewById(R.id.message_positionimage).performClick();
		ViewMap map = (ViewMap) follow(shadowOf(main).getNextStartedActivity());
		assertTrue(visibleTexts(map).contains(map.getString(R.string.view_position_header)));
		MapView mapView = (MapView) map.findViewById(R.id.viewmap_mapview);
		// The map's centre is read back from its middle pixel through the projection.
		GeoPoint centre = mapView.getProjection().fromPixels(mapView.getWidth() / 2, mapView.getHeight() / 2);
		// The fix from pickPosition, 59.33 and 18.06 degrees, times 1,000,000: 59330000 and
		// 18060000 microdegrees.
		assertEquals(59330000, centre.getLatitudeE6());
		assertEquals(18060000, centre.getLongitudeE6());
	}

	@Test
	public void imageFromAUrlWithAQueryIsSavedAndHandedToTheMediaScanner() throws Exception {
		// The query string after ".png" must not end up in the saved file's name.
		String url = server.getBaseUrl() + "/cdn/seed/photo-mountain.png?size=full";
		// The second user signs in through the API directly; the session id at data.id authorises
		// the next call.
		String token = call("/app/authenticate", null, credentials("+46700000002", "password2")).getJSONObject("data").getString("id");
		// The message to u1 is created through the API, so its image metadata carries this URL
		// with the query for both the image and the thumbnail.
		call("/app/conversations/create-message", token, new JSONObject().put("instanceName", app().instanceName).put("inboxId", "inbox-support")
				.put("participants", new JSONArray().put("u1")).put("message", "Full size")
				.put("metaData", new JSONArray().put(new JSONObject().put("type", "image").put("url", url).put("thumbnail", url).put("urlRotation", "1"))));
		Main main = openConversation("+46700000001", "password1");
		row(main, "Full size").findViewById(R.id.message_messageimage).performClick();
		ViewImage image = (ViewImage) follow(shadowOf(main).getNextStartedActivity());
		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		camera.mkdirs();
		clickText(image, R.string.save_image);

		File saved = camera.listFiles()[0];
		assertTrue(saved.getName(), saved.getName().endsWith(".png"));
		// 320 wide shows the full-size image was saved, not the thumbnail.
		assertEquals(320, ImageIO.read(saved).getWidth());
		// The latest broadcast must be the media-scanner request for the saved file.
		Intent scan = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved), scan.getData());
	}

	@Test
	public void failedUploadLeavesTheMessageQueuedAsFailedWithANotification() throws Exception {
		Main main = openConversation("+46700000001", "password1");
		clickText(main, R.string.attach);
		chooseFile(main, "parcel.png", 0, 0);
		String cloudFiles = System.getProperty("brataza.cloudFilesAuthUrl");
		// Cloud Files sign-in is pointed at a path of the test server for the upload to fail on;
		// the finally below restores the old value even if send throws, so later tests are
		// unaffected.
		System.setProperty("brataza.cloudFilesAuthUrl", server.getBaseUrl() + "/cloud-files-down");
		try {
			send(main, "The parcel arrived");
		}
		finally {
			System.setProperty("brataza.cloudFilesAuthUrl", cloudFiles);
		}

		View queued = row(main, "The parcel arrived");
		// A failed message shows the "failed" text where its timestamp would be, and keeps its
		// thumbnail.
		assertEquals(main.getString(R.string.failed), text(queued, R.id.message_timestamp_text));
		assertThumbnail((ImageView) queued.findViewById(R.id.message_messageimage));
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification(BratazaApp.MESSAGE_NOTIFICATION_ID);
		assertEquals(main.getString(R.string.jobnotification_message_failedupload), notification.tickerText.toString());

		// The outbox still lists the message with its thumbnail.
		shadowOf(main).clickMenuItem(R.id.menu_outbox);
		settle();
		assertThumbnail((ImageView) row(main, "The parcel arrived").findViewById(R.id.message_messageimage));
	}

	@Test
	public void failedUploadNotificationOpensTheConversationOfTheLatestFailure() throws Exception {
		Main main = openConversation("+46700000001", "password1");
		String cloudFiles = System.getProperty("brataza.cloudFilesAuthUrl");
		System.setProperty("brataza.cloudFilesAuthUrl", server.getBaseUrl() + "/cloud-files-down");
		try {
			clickText(main, R.string.attach);
			chooseFile(main, "parcel.png", 0, 0);
			send(main, "The parcel arrived");
			// Both uploads fail under the same notification id, so the second notification
			// replaces the first and its intent should name conv-3.
			goToConversation(main, "inbox-news", "conv-3");
			clickText(main, R.string.attach);
			chooseFile(main, "label.png", 0, 0);
			send(main, "The label");
		}
		finally {
			System.setProperty("brataza.cloudFilesAuthUrl", cloudFiles);
		}

		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification(BratazaApp.MESSAGE_NOTIFICATION_ID);
		assertEquals("conv-3", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("conversationId"));
	}

	// ---- the user's steps ------------------------------------------------------------------

	private Main openConversation(String username, String password) {
		Main main = openSupportInbox(username, password);
		// conv-1 of the support inbox holds the seeded conversation most tests use.
		tapRow(main, R.id.conversation_id_text, "conv-1");
		return main;
	}

	/** Back to the inbox list, then the inbox and its conversation tapped. */
	private void goToConversation(Main main, String inboxId, String conversationId) {
		// Two backs: from the conversation to its inbox, then to the inbox list, each settled
		// before the next tap.
		clickText(main, R.string.back);
		settle();
		clickText(main, R.string.back);
		settle();
		tapRow(main, R.id.inbox_id_text, inboxId);
		tapRow(main, R.id.conversation_id_text, conversationId);
	}

	/** The shown row of the message with this text. */
	private static View row(Main main, String content) {
		ListView list = main.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for each position, so rows
			// off screen are found too.
			View row = list.getAdapter().getView(i, null, list);
			// The first row with this text wins; later duplicates are never reached.
			if (text(row, R.id.message_content_text).equals(content)) {
				return row;
			}
		}
		throw new AssertionError("no message \"" + content + "\"");
	}

	private void send(Main main, String text) {
		reply(main, text);
		// Without runUploads the message stays queued with its upload unstarted.
		runUploads();
	}

	/** Runs each FileUploadService start as Android would; its steps chain on by themselves. */
	private void runUploads() {
		int uploads = 0;
		// Each start is taken off the shadow's queue once; starts made while an upload runs join
		// the queue and are run by this same loop.
		for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null; ) {
			if (started.getComponent().getClassName().equals(FileUploadService.class.getName())) {
				// A new service instance for each start, with start ids counting from 1.
				Robolectric.buildService(FileUploadService.class, started).create().startCommand(0, ++uploads);
				settle();
			}
		}
		// Fails when the steps before started no upload at all.
		assertTrue("no upload started", uploads > 0);
	}

	/** A tap on the attached image asks before removing it: "no" keeps it, "yes" removes it. */
	private void removeAfterConfirming(ImageView image) {
		image.performClick();
		answerDialog(R.string.no);
		// After "no" the thumbnail must still be shown before the second tap removes it.
		assertThumbnail(image);
		image.performClick();
		answerDialog(R.string.yes);
	}

	/** Taps the button of the latest dialog by its label. */
	private void answerDialog(int label) {
		// Settling first lets the dialog open, so getLatestDialog finds it rather than an older
		// one.
		settle();
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app().getString(label));
		settle();
	}

	// ---- the other apps ----------------------------------------------------------------------

	/** The kind (and source) is chosen in the attach dialogs; the gallery or file picker hands back a file of the app's storage. */
	private void chooseFile(Activity activity, String name, int... items) throws Exception {
		chooseItems(items);
		File file = new File(activity.getFilesDir(), name);
		// Files.copy refuses an existing target, so each name can be chosen only once per files
		// directory in a test.
		Files.copy(new File(PHOTO).toPath(), file.toPath());
		answer(activity, new Intent().setData(Uri.fromFile(file)));
	}

	/** The camera writes a JPEG where the app asked it to. */
	private void takePhoto(Activity activity) throws Exception {
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// The camera request carries the output path in EXTRA_OUTPUT; the photo is written there
		// and not returned in the result.
		File photo = new File(((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		photo.getParentFile().mkdirs();
		// 64 x 48 is 4:3, so the camera photo passes assertThumbnail like the picked PNG.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
		settle();
	}

	/** ViewMap in select mode gets a GPS fix and the user takes that position. */
	private void pickPosition(Activity activity) throws Exception {
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// follow() turns the request into the ViewMap activity it names, so the map's own code
		// chooses the position.
		ViewMap map = (ViewMap) follow(request.intent);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(59.33);
		fix.setLongitude(18.06);
		// The simulated GPS fix is what "select position" takes.
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		clickText(map, R.string.select_position);
		// ViewMap's result code and intent are passed back to the activity that asked.
		shadowOf(activity).receiveResult(request.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		settle();
	}

	/** The scanner reads a code. */
	private void scan(Activity activity, String contents) {
		settle();
		// SCAN_RESULT and SCAN_RESULT_FORMAT are the extras a barcode scanner returns.
		answer(activity, new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
	}

	private void answer(Activity activity, Intent result) {
		// Answers the next request only, and always with RESULT_OK.
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
		settle();
	}

	// ---- what the user sees ------------------------------------------------------------------

	/** A thumbnail of the 4:3 photo, not the square placeholder or an icon. */
	private static void assertThumbnail(ImageView view) {
		assertEquals(View.VISIBLE, view.getVisibility());
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// Width times 3 equals height times 4 only for 4:3: a 72 x 54 thumbnail gives 216 = 216, a
		// 50 x 50 placeholder gives 150 against 200; the message shows the size.
		assertEquals(bitmap.getWidth() + "x" + bitmap.getHeight(), bitmap.getWidth() * 3, bitmap.getHeight() * 4);
	}

	private static void assertIcon(ImageView view, int drawable) {
		assertEquals(View.VISIBLE, view.getVisibility());
		// The bitmap's source resource id tells which icon is shown; a drawable that is not a
		// BitmapDrawable fails on the cast.
		assertEquals(drawable, shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId());
	}
}
