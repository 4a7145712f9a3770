/*
 * Builds and posts the message notification. The header comes from the unread count, and a custom
 * RemoteViews layout holds the icon, the header, the message and the local time. Tapping it opens
 * NotificationRedirect with the conversation id. Icon ids come from ResourcesUtility and the time
 * text from TimeUtility, and sender text passes through translatedString before it is shown. Every
 * post uses the same id, so a new message replaces the one already shown rather than adding
 * another.
 */
package com.brataza.android.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Date;

public class NotificationUtility {
	
	static final int MESSAGE_NOTIFICATION_ID = 1;

	/**
	 * If the system service cannot be retrieved, the notification is logged and dropped instead of
	 * throwing.
	 */
	private static void notify(Context context, int notifyId, Notification notice) {
		// Retrieve the notification manager service
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if(manager != null) {
			manager.notify(notifyId, notice);
		} else {
			Log.e("Notification", "Failed to retrieve the NotificationManager");
		}
	}

	public static void triggerMessageNotification(Context context, String sender, String conversationId, String message, String unreadMessages, Resources resources, String packageName, Integer textColor) {
		Intent intent;
		PendingIntent pendingIntent;

		String notificationHeaderText;

		// A count of "1" makes the sender the header, and so does no count at all. Any other
		// count, e.g. "3", gives "3 " followed by the new_messages string.
		if(unreadMessages != null) {
			if(Integer.valueOf(unreadMessages).intValue() == 1) {
				notificationHeaderText = NotificationUtility.translatedString(sender);
			} else {
				notificationHeaderText = unreadMessages + " " + String.format(resources.getString(R.string.new_messages));
			}
		} else {
			notificationHeaderText = NotificationUtility.translatedString(sender);
		}

		// Create the notification body
		int statusBarIconId = ResourcesUtility.retrieveStatusBarIconId(resources, packageName);
		Notification notification = new Notification(statusBarIconId, NotificationUtility.translatedString(sender), System.currentTimeMillis());

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

		// Prepare content for layout
		RemoteViews contentView = new RemoteViews(packageName, R.layout.notification);
		int notificationIconId = ResourcesUtility.retrieveNotificationIconId(resources, packageName);
		Date now = Calendar.getInstance().getTime();
		String time = TimeUtility.createLocalTimeString(now);
		contentView.setImageViewResource(R.id.notification_image, notificationIconId);
		contentView.setTextViewText(R.id.notification_header_text, notificationHeaderText);
		contentView.setTextViewText(R.id.notification_message_text, message);
		contentView.setTextViewText(R.id.notification_timestamp_text, time);

		// The text colours are set from textColor only below Gingerbread. Newer versions keep the
		// layout's own colours.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			contentView.setTextColor(R.id.notification_header_text, textColor);
			contentView.setTextColor(R.id.notification_message_text, textColor);
			contentView.setTextColor(R.id.notification_timestamp_text, textColor);
		}

		notification.contentView = contentView;

		// Intent that opens the conversation when the notification is tapped
		intent = new Intent(context, NotificationRedirect.class);
		intent.putExtra("conversationId", conversationId);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so a tap opens the conversation from the most recent post.
		pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = pendingIntent;

		notify(context, MESSAGE_NOTIFICATION_ID, notification);
	}

	/**
	 * Replaces bar-delimited markers with accented upper- and lower-case letters, e.g. "|oe|l"
	 * becomes "öl". Text without markers comes back unchanged.
	 */
	public static String translatedString(String text) {
		text = text.replace("|AA|", "Å");
		text = text.replace("|AE|", "Ä");
		text = text.replace("|OE|", "Ö");
		text = text.replace("|E<|", "É");
		text = text.replace("|aa|", "å");
		text = text.replace("|ae|", "ä");
		text = text.replace("|oe|", "ö");
		return text.replace("|e<|", "é");
	}
}
