/*
 * Keeps a static, newest-first list of unseen conversation messages and mirrors it into a single
 * notification. notifyMessages adds messages, cancelMessages removes one conversation and
 * cancelAllMessages empties the list. Each of them then calls updateNotification, which builds the
 * notification from the head of the list, or cancels it when the list is empty. The class is also
 * the broadcast receiver targeted by the notification's delete intent, so swiping the notification
 * away clears the list. The list lives only in process memory.
 */
package com.brataza.android.widget.whatisnew;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.brataza.android.api.responses.Message;
import com.brataza.android.widget.Main;
import com.brataza.android.widget.R;
import com.brataza.android.widget.utilities.TextFormattingUtility;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Creates, maintains and updates
 * User Notifications (in the notification bar)
 * for new conversation messages
 *
 * This class is its own receiver where it responds to the cancellation of a notification by clearing the active messages list
 */
public class UserNotificationController extends BroadcastReceiver {

    // Constants
    private static final String TAG = "UserNotificationController";
    /**
     * Every post and cancel uses this one id, so each update replaces the same notification
     * instead of adding another.
     */
    private static final int MESSAGE_NOTIFICATION_ID = 1;

    // Members
    private static List<Message> _activeMessages = new LinkedList<Message>();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any intent delivered to this receiver clears every message.
        cancelAllMessages(context);
    }

    public static void notifyMessages(List<Message> messages, Context context) {
        Log.v(TAG, "Notifying messages: " + messages);
        // The "notifications" preference defaults to true, so messages are shown unless it was
        // explicitly set to false.
        if(messages != null && !messages.isEmpty() && context.getSharedPreferences("BratazaPrefs", Context.MODE_PRIVATE).getBoolean("notifications", true)) {
            addMessages(messages, context);
            updateNotification(context);
        }
    }

    public static void cancelMessages(String conversationId, Context context) {

        Iterator<Message> msgIt = _activeMessages.iterator();
        while(msgIt.hasNext()){
            Message msg = msgIt.next();
            // A message whose conversation id is null never matches, because equals is called on
            // the argument.
            if(conversationId.equals(msg.getConversationId())) {
                msgIt.remove();
            }
        }
        // The notification is refreshed even when nothing was removed; if the list became empty,
        // it is cancelled.
        updateNotification(context);
    }

    public static void cancelAllMessages(Context context) {
        _activeMessages.clear();
        updateNotification(context);
    }

    private static void addMessages(List<Message> messages, Context context) {

        // Messages written by the logged-in user are skipped; with no stored user id, every
        // message whose author id is not empty is kept. A message already listed is not added again.
        String loggedInUserId = context.getSharedPreferences("BratazaPrefs", Context.MODE_PRIVATE).getString("userId", "");

        for (Message msg : messages) {
            // Duplicate detection relies on Message.equals through contains.
            if (!msg.getAuthorId().equals(loggedInUserId) && !_activeMessages.contains(msg)) {
                _activeMessages.add(msg);
            }
        }
        // Re-sorting after each batch keeps index 0 the newest message, which updateNotification
        // uses for the title, time and tap target.
        Collections.sort(_activeMessages, new NewestMessageFirstComparator());
    }

    private static void updateNotification(Context context) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null) {
            if(!_activeMessages.isEmpty()) {

                Message newestMessage = _activeMessages.get(0);

                NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context);
                // Tapping does not dismiss the notification; the list is cleared only by the
                // cancel methods or the delete intent.
                notBuilder.setAutoCancel(false);
                notBuilder.setSmallIcon(R.drawable.not_icon_v11);
                notBuilder.setWhen(newestMessage.getCreationTime().getTime());
                notBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                notBuilder.setDefaults(Notification.DEFAULT_ALL);
                notBuilder.setContentTitle(newestMessage.getAuthor());
                notBuilder.setContentText(newestMessage.getContent());
                // The badge number is the count of all active messages, not just those shown in
                // the expanded view.
                notBuilder.setNumber(_activeMessages.size());

                NotificationCompat.Style extendedNotification = createExtendedNotification(newestMessage);
                notBuilder.setStyle(extendedNotification);

                // What activity to go to when notification is clicked
                PendingIntent contentIntent = createContentIntent(newestMessage.getConversationId(), context);
                notBuilder.setContentIntent(contentIntent);

                // Call UserNotificationController to clear the active messages when the user dismisses the notification
                PendingIntent deleteIntent = createDeleteIntent(context);
                notBuilder.setDeleteIntent(deleteIntent);

                notificationManager.notify(MESSAGE_NOTIFICATION_ID, notBuilder.build());
            }
            else {
                notificationManager.cancel(MESSAGE_NOTIFICATION_ID);
            }
        }
    }

    private static NotificationCompat.Style createExtendedNotification(Message newestMessage) {

        NotificationCompat.Style extendedNotification;

        // With several messages, an inbox style lists at most the five newest. For example, 7
        // messages give the title "7 new messages" and five lines. A single message gets the
        // big-text style instead.
        if(_activeMessages.size() > 1) {

            NotificationCompat.InboxStyle extendedNotificationInboxStyle = new NotificationCompat.InboxStyle();
            extendedNotificationInboxStyle.setBigContentTitle(Integer.toString(_activeMessages.size()) + " new messages");
            for(int msgIt = 0; msgIt < 5 && msgIt < _activeMessages.size(); ++msgIt) {
                Message msg = _activeMessages.get(msgIt);
                CharSequence extendedNotificationLine = msg.getAuthor() + " " + msg.getContent();
                // Only the author prefix is bold: author "Ann" and content "hi" give "Ann hi" with
                // characters 0 to 3 bold.
                extendedNotificationLine = TextFormattingUtility.markSubstringBold(extendedNotificationLine, 0, msg.getAuthor().length());
                extendedNotificationInboxStyle.addLine(extendedNotificationLine);
            }
            extendedNotification = extendedNotificationInboxStyle;
        }
        else {
            NotificationCompat.BigTextStyle extendedNotificationTextStyle = new NotificationCompat.BigTextStyle();
            extendedNotificationTextStyle.setBigContentTitle(newestMessage.getAuthor());
            extendedNotificationTextStyle.bigText(newestMessage.getContent());
            extendedNotification = extendedNotificationTextStyle;
        }

        return extendedNotification;
    }

    private static PendingIntent createContentIntent(String conversationId, Context context) {

        Intent notificationIntent = new Intent(context, Main.class);
        notificationIntent.putExtra("conversationId", conversationId);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);     // Clear any activities on top of Main
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, whose conversationId
        // extra is replaced by the newest message's on each update.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return contentIntent;
    }

    private static PendingIntent createDeleteIntent(Context context) {
        Intent intent = new Intent(context, UserNotificationController.class);
        // An explicit intent to this class, so the dismissal broadcast reaches only this
        // receiver's onReceive.
        return PendingIntent.getBroadcast(context, 0 /*requestCode*/, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // Comparator for Messages, to get highest timestamped first
    private static class NewestMessageFirstComparator implements Comparator<Message> {
        @Override
        public int compare(Message left, Message right) {
            // Valid creation times sort descending; null messages or null times go after valid
            // ones. For example, 10:05 sorts before 10:00, and a message without a time sorts
            // last.
            if (left != null && left.getCreationTime() != null) {
                if (right != null && right.getCreationTime() != null) {
                    return right.getCreationTime().compareTo(left.getCreationTime());
                }
                return -1;  // Left first, because right is invalid
            }
            else if (right != null && right.getCreationTime() != null) {
                return 1;   // Right first, because left is invalid
            }
            return 0;       // Both are invalid
        }
    }

}
