/*
 * Keeps the local message store in step with the server as a started service. Each start sends one
 * what-is-new request carrying the last stored update time, and replies come back as broadcasts
 * that a visitor handles by response type. Received messages are written to the database and
 * update the conversations already stored. Conversations, inboxes and users not yet stored are
 * fetched with follow-up requests tied to the same start id. New messages from a what-is-new reply
 * wait in two lists until their conversation and participants are stored, and only then get an
 * author name and a user notification. Each request is registered with the session controller
 * before it is sent and unregistered after its reply is handled, and the service stops itself when
 * the controller reports that a session can end.
 */
package com.brataza.android.widget.whatisnew;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.brataza.android.api.requests.IRequest;
import com.brataza.android.api.requests.RequestFactory;
import com.brataza.android.api.responses.AuthenticationResponse;
import com.brataza.android.api.responses.ConversationDetailsResponse;
import com.brataza.android.api.responses.GetUsersResponse;
import com.brataza.android.api.responses.IResponse;
import com.brataza.android.api.responses.IResponseVisitor;
import com.brataza.android.api.responses.InboxDetailsResponse;
import com.brataza.android.api.responses.ListMessagesResponse;
import com.brataza.android.api.responses.Message;
import com.brataza.android.api.responses.User;
import com.brataza.android.api.responses.WhatIsNewResponse;
import com.brataza.android.api.services.CommunicationService;
import com.brataza.android.api.utilities.DateTimeUtility;
import com.brataza.android.widget.BroadcastUtility;
import com.brataza.android.widget.MessageMetadataUtility;
import com.brataza.android.widget.BratazaApp;
import com.brataza.android.widget.TimeUtility;
import com.brataza.android.widget.utilities.LauncherBadgeUtility;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sends what-is-new-request and listens to responses
 */
public class WhatIsNewController extends Service {

    /**
     * Together with PAGE_SIZE this sets the size of the listing asked for a conversation seen for
     * the first time: 10 * 2 = 20 messages, taken from page 1.
     */
    private static final int PAGE_COUNT_FOR_REQUEST_OF_NEW_CONVERSATION = 2;
    private static final int PAGE_INDEX_FOR_NEWEST_MESSAGES = 1;
    private static final int PAGE_SIZE = 10;

    private static final String WAKELOCK_KEY = "WhatIsNew";

    private static final String TAG = "WhatIsNewController";

    private static PowerManager.WakeLock _wakeLock;

    /**
     * Opened in onCreate. It holds lastUpdate, deviceId and userId, which are read when requests
     * are built and when message rows are written.
     */
    private SharedPreferences _bratazaPreferences;
    /**
     * One editor is kept for the service's life, and storeLastUpdateTime commits through it.
     */
    private SharedPreferences.Editor _bratazaEditor;

    /**
     * Registered with CommunicationService in onCreate and unregistered in onDestroy, so replies
     * are handled only while this service instance exists. Each broadcast carries one response as
     * the "Response" parcelable extra.
     */
    private BroadcastReceiver _communicationResponseReceiver = new BroadcastReceiver() {
        // It keeps no state of its own and works on the service's fields and waiting lists.
        private ResponseHandler _responseHandler = new ResponseHandler();

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Log.v(TAG, "onReceive");

                // Any exception from here on, including a failed cast, is caught and logged below,
                // so the session check after it still runs.
                IResponse response = (IResponse) intent.getParcelableExtra("Response");
                try {
                    _responseHandler.handleResponse(response);
                } finally {
                    // The request is unregistered only after its handler has run, even when it
                    // throws. Requests sent from inside the handler are registered first, so the
                    // session cannot look empty in between.
                    _sessionController.unregisterRequest(response.getRequestId());
                }
            } catch (Exception e) {
                Log.e(TAG, "Failure in response handling: " + e);
                e.printStackTrace();
            }
            // stopSelfResult is given each start id returned by endSession. If a newer
            // onStartCommand has arrived since then, the platform keeps the service running.
            while (_sessionController.timeToTerminateSession()) {
                WhatIsNewController.this.stopSelfResult(_sessionController.endSession());
            }
        }
    };

    /**
     * Visitor over the response types: handleResponse calls accept, and the response calls back
     * the visit method for its own type. Every visit except the one for authentication replies
     * acts only when the status string equals "Success". Any other status is logged and dropped.
     */
    private class ResponseHandler implements IResponseVisitor {

        public void handleResponse(IResponse response) {
            response.accept(this);
        }

        @Override
        public void visit(WhatIsNewResponse response) {
            Log.v(TAG, "WhatIsNewResponse requestId:" + Integer.toString(response.getRequestId())
                    + " status:" + response.getStatus());

            if (response.getStatus().equals("Success")) {
                Message[] messages = response.getMessages();
                if (messages != null) {
                    // Follow-up requests made for these messages are registered under the same
                    // start id as the request being answered.
                    int relatedStartId = _sessionController.getRelatedStartId(response.getRequestId());
                    handleNewMessages(messages, true, relatedStartId);
                }
                // The server's lastUpdate is stored after the messages are handled, so the next
                // start sends this value. An empty value leaves the stored one unchanged.
                String lastUpdate = response.getLastUpdate();
                storeLastUpdateTime(lastUpdate);
            }
        }

        @Override
        public void visit(AuthenticationResponse response) {
            // This class sends no authentication requests, so such a reply is logged as an error
            // and otherwise ignored.
            Log.e(TAG, "Received AuthenticationResponse in What is new controller");
        }

        /**
         * Answers the list request sent for a conversation seen for the first time. Its messages
         * are stored and update conversations like any others.
         */
        @Override
        public void visit(ListMessagesResponse response) {
            Log.v(TAG, "ListMessagesResponse requestId:" + Integer.toString(response.getRequestId())
                    + " status:" + response.getStatus());

            if (response.getStatus().equals("Success")) {
                Message[] messages = response.getMessages();
                if (messages != null) {
                    int relatedStartId = _sessionController.getRelatedStartId(response.getRequestId());
                    // The listing of a new conversation brings its history, not news.
                    handleNewMessages(messages, false, relatedStartId);
                }
            }
        }

        @Override
        public void visit(ConversationDetailsResponse response) {
            Log.v(TAG, "ConversationDetailsResponse requestId:"
                    + Integer.toString(response.getRequestId()) + " status:" + response.getStatus());

            if (response.getStatus().equals("Success")) {
                // The id marks a conversation whose request is pending. It is cleared as its row
                // is created just below, so later lookups find the row instead.
                _unknownConversationIds.remove(response.getConversationId());

                updateDbConversation(response);
                String[] updatedConversations = { response.getConversationId() };
                BroadcastUtility.sendDbUpdated(updatedConversations, WhatIsNewController.this);

                int relatedStartId = _sessionController.getRelatedStartId(response.getRequestId());

                // The inbox is requested only if it has no row. sendRequestForNewInbox also skips
                // inboxes with a request already pending.
                if (inboxIdIsUnknown(response.getInboxId())) {
                    sendRequestForNewInbox(response.getInboxId(), relatedStartId);
                }

                // Here participant ids come as one comma-separated string, unlike the array on a
                // Message.
                String[] unknownUserIds = getUnknownUserIds(response.getParticipantIds());
                if (unknownUserIds.length > 0) {
                    HashMap<String, List<String>> inboxIdUnknownUserIdsMap = new HashMap<String, List<String>>();
                    inboxIdUnknownUserIdsMap.put(response.getInboxId(),
                            Arrays.asList(unknownUserIds));
                    // Messages of this conversation cannot be notified yet. They move to the user
                    // waiting list, where the GetUsers reply checks them again.
                    sendRequestForNewUsers(inboxIdUnknownUserIdsMap,
                            relatedStartId);
                    // The iterator's remove is used so entries can be dropped while looping over
                    // the shared list.
                    for (Iterator<Message> msgIt = _messagesWithUnknownConversationIds.iterator(); msgIt
                            .hasNext();) {
                        Message message = msgIt.next();
                        if (message.getConversationId().equals(response.getConversationId())) {
                            _messagesWithUnknownUserIds.add(message);
                            msgIt.remove();
                        }
                    }
                } else {
                    // All participants are known, so messages waiting on this conversation are
                    // notified now.
                    List<Message> completeMessages = new ArrayList<Message>();
                    for (Iterator<Message> msgIt = _messagesWithUnknownConversationIds.iterator(); msgIt
                            .hasNext();) {
                        Message message = msgIt.next();
                        if (message.getConversationId().equals(response.getConversationId())) {
                            completeMessages.add(message);
                            msgIt.remove();
                        }
                    }
                    // notifyMessages is reached even with an empty list, as when no new message
                    // waited on this conversation.
                    setMessagesAuthor(completeMessages);
                    UserNotificationController.notifyMessages(completeMessages, WhatIsNewController.this);
                }
            }
        }

        @Override
        public void visit(InboxDetailsResponse response) {
            Log.v(TAG, "InboxDetailsResponse requestId:" + Integer.toString(response.getRequestId())
                    + " status:" + response.getStatus());

            if (response.getStatus().equals("Success")) {
                // The id leaves the pending set and its row is written next, so later lookups see
                // the row.
                _unknownInboxIds.remove(response.getInboxId());

                updateDbInbox(response);

                // An empty conversation list is broadcast because this reply changes no
                // conversation row.
                BroadcastUtility.sendDbUpdated(new String[0], WhatIsNewController.this);
            }
        }

        @Override
        public void visit(GetUsersResponse response) {
            Log.v(TAG, "GetUsersResponse requestId:"
                    + Integer.toString(response.getRequestId()) + " status:" + response.getStatus());

            if (response.getStatus().equals("Success")) {
                // Users are stored first, so the checks below already see them.
                updateDbUsers(response);
                BroadcastUtility.sendDbUpdated(new String[0], WhatIsNewController.this);

                // Every waiting message is checked again against the database. A message stays
                // waiting while its conversation or any participant is still missing.
                List<Message> messagesWithUnknownConversationIds = new LinkedList<Message>();
                List<Message> messagesWithUnknownUserIds = new LinkedList<Message>();
                getUnknownConversationIds(_messagesWithUnknownUserIds,
                        messagesWithUnknownConversationIds);
                // The map of still unknown users returned here is not used, so no new user request
                // comes from this path.
                getUnknownUserIds(_messagesWithUnknownUserIds, messagesWithUnknownUserIds);
                // Example: with waiting messages A, B and C, where B's conversation and one of C's
                // participants are still missing, completeMessages ends as [A]. A leaves the
                // waiting list and is notified, and B and C stay.
                List<Message> completeMessages = new ArrayList<Message>(_messagesWithUnknownUserIds);
                completeMessages.removeAll(messagesWithUnknownConversationIds);
                completeMessages.removeAll(messagesWithUnknownUserIds);
                _messagesWithUnknownUserIds.removeAll(completeMessages);

                setMessagesAuthor(completeMessages);
                UserNotificationController.notifyMessages(completeMessages, WhatIsNewController.this);
            }
        }
    }

    /**
     * Links each request id to the start id it was made for. Replies use it to find their start
     * id, and the receiver asks it whether a session can end.
     */
    private SessionController _sessionController = new SessionController();

    /**
     * Conversation ids with requests sent and no successful details reply yet. It stops duplicate
     * requests when several messages name the same conversation.
     */
    Set<String> _unknownConversationIds = new HashSet<String>();
    /**
     * Inbox ids with a details request sent and no successful reply yet, used the same way for
     * inboxes.
     */
    Set<String> _unknownInboxIds = new HashSet<String>();
    /**
     * New messages waiting for user rows. A message can appear more than once, once per unknown
     * participant, and removeAll later drops every copy.
     */
    List<Message> _messagesWithUnknownUserIds = new LinkedList<Message>();
    /**
     * New messages waiting for their conversation row. The details reply for that conversation
     * moves them to the user list or notifies them.
     */
    List<Message> _messagesWithUnknownConversationIds = new LinkedList<Message>();

    /**
     * Sends a request for new message. Other threads should call this method to
     * trigger a request.
     * 
     * @param context
     *            The caller's context.
     */
    public static void sendRequest(Context context) {
        // The wake lock is taken before the start, so the device stays awake until the service
        // runs. onDestroy releases it.
        acquireWakeLock(context);
        startService(context);
    }

    /**
     * One static partial wake lock is shared by all callers. It is not reference counted, so the
     * one release in onDestroy frees it however many calls acquired it.
     */
    private static void acquireWakeLock(Context context) {
        if (_wakeLock == null) {
            PowerManager powerManager =
                    (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            _wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
            _wakeLock.setReferenceCounted(false);
        }
        _wakeLock.acquire();
    }

    /**
     * Releases once. If no lock was created in this process, as when the system redelivers the
     * start intent to a new process, there is nothing to release.
     */
    private static void releaseWakeLock() {
        if (_wakeLock != null) {
            _wakeLock.release();
        }
    }

    /**
     * The intent carries no extras, so every start does the same work.
     */
    private static void startService(Context context) {
        Intent whatIsNewServiceIntent = new Intent(context, WhatIsNewController.class);
        context.startService(whatIsNewServiceIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand startId: " + Integer.toString(startId));

        // The session is started before the request is sent, so the request can be registered
        // under this start id.
        _sessionController.startSession(startId);
        sendWhatIsNewRequest(startId);
        // If the process is killed, the system restarts the service and redelivers the intent,
        // which sends a fresh what-is-new request.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _bratazaPreferences = getSharedPreferences("BratazaPrefs",
                Context.MODE_PRIVATE);
        _bratazaEditor = _bratazaPreferences.edit();
        // Registered once per service instance; later starts reuse this receiver.
        CommunicationService.registerResponseReceiver(_communicationResponseReceiver, this);
    }

    @Override
    public void onDestroy() {
        CommunicationService.unregisterResponseReceiver(_communicationResponseReceiver, this);
        super.onDestroy();
        // The wake lock is released last, after the receiver is unregistered.
        releaseWakeLock();
    }

    private void sendWhatIsNewRequest(int startId) {
        Log.v(TAG, "Sending what-is-new request");
        // An empty string is sent when no update time has been stored yet.
        String lastUpdate = _bratazaPreferences.getString("lastUpdate", "");
        // A non-empty stored time that lacks a trailing Z gets one, so the time is always sent
        // with that suffix. An empty value stays empty.
        if (lastUpdate.length() > 0 && !lastUpdate.endsWith("Z")) {
           lastUpdate += "Z";
        }
        String deviceId = _bratazaPreferences.getString("deviceId", "");
        IRequest whatIsNewRequest = RequestFactory.createWhatIsNewRequest(lastUpdate, deviceId);
        sendRequest(whatIsNewRequest, startId);
    }

    private void sendRequest(IRequest request, int relatedStartId) {
        Log.v(TAG, "Sending requestId: " + Integer.toString(request.getRequestId()));
        // The request is registered before it is handed to CommunicationService, so it is already
        // counted when its reply is handled.
        _sessionController.registerRequest(request.getRequestId(), relatedStartId);
        CommunicationService.sendRequest(request, this);
    }

    private void storeLastUpdateTime(String lastUpdate) {
        // An empty value leaves the stored time as it was. commit writes the change synchronously.
        if (lastUpdate.length() > 0) {
            _bratazaEditor.putString("lastUpdate", lastUpdate);
            _bratazaEditor.commit();
        }
    }

    /**
     * Sends at most one details request per inbox id until a successful reply removes the id from
     * the pending set.
     */
    public void sendRequestForNewInbox(String inboxId, int relatedStartId) {
        if (!_unknownInboxIds.contains(inboxId)) {
            _unknownInboxIds.add(inboxId);

            Log.v(TAG, "Sending request for new inbox: " + inboxId);
            IRequest inboxesDetailsRequest = RequestFactory.createInboxDetailsRequest(inboxId);
            sendRequest(inboxesDetailsRequest, relatedStartId);
        }
    }

    public boolean inboxIdIsUnknown(String inboxId) {
        BratazaApp appContext = (BratazaApp) getApplicationContext();
        // The inbox is unknown when the cursor has no rows. The cursor is closed in both cases.
        Cursor inboxCursor = appContext.dbAdapter.fetchPostInboxes(inboxId);

        boolean inboxUnknown;
        if (!inboxCursor.moveToFirst()) {
            inboxUnknown = true;
        } else {
            inboxUnknown = false;
        }
        inboxCursor.close();

        return inboxUnknown;
    }

    private String[] getUnknownUserIds(String participantIds) {
        BratazaApp appContext = (BratazaApp) getApplicationContext();
        // Example: "a, b,,a" splits and trims to a, b, empty, a. The empty entry is skipped, and a
        // and b are each looked up.
        String[] participantIdArray = participantIds.split(",");
        Set<String> unknownUserIds = new HashSet<String>();

        for (String participantId : participantIdArray) {
            participantId = participantId.trim();
            if (participantId.length() > 0) {
                Cursor userCursor = appContext.dbAdapter.fetchPostUsers(participantId);

                if (!userCursor.moveToFirst()) {
                    unknownUserIds.add(participantId);
                }

                userCursor.close();
            }
        }
        // The set removes repeats, so each unknown id appears once in the array.
        return unknownUserIds.toArray(new String[unknownUserIds.size()]);
    }

    /**
     * Order matters here. Messages are stored first, so the stored/new split is known.
     * Conversations are updated next, and only then are unknown conversations and users looked up.
     * Only messages that were not stored before can trigger a notification, and only when
     * notifyNewMessages is set.
     */
    private void handleNewMessages(Message[] messages, boolean notifyNewMessages, int relatedStartId) {
        Log.v(TAG, "Received " + Integer.toString(messages.length) + " messages");

        // updateDbMessages returns only the messages that had no stored row before this reply.
        List<Message> newMessages = updateDbMessages(messages);
        if (!notifyNewMessages) {
            // The list is cleared instead of returning early, so storing, conversation updates and
            // conversation requests still run for a listing. Only the user lookups and
            // notification see an empty list.
            newMessages.clear();
        }

        List<String> updatedConversations = updateDbConversations(messages);
        // The broadcast names every already-stored conversation touched by these messages.
        BroadcastUtility.sendDbUpdated(updatedConversations.toArray(new String[0]), this);

        // determine unknown conversations
        List<Message> allMessages = Arrays.asList(messages);
        List<Message> messagesWithUnknownConversationIds = new LinkedList<Message>();
        // Every received message is checked for its conversation, including ones already stored;
        // only the new ones wait for it to be notified.
        List<String> unknownConversationIds =
                getUnknownConversationIds(allMessages, messagesWithUnknownConversationIds);
        sendRequestsForNewConversations(unknownConversationIds, relatedStartId);
        // Only new messages wait. Messages already stored whose conversation is missing only
        // trigger the request.
        messagesWithUnknownConversationIds.retainAll(newMessages);
        _messagesWithUnknownConversationIds.addAll(messagesWithUnknownConversationIds);

        // determine which users are unknown
        List<Message> messagesWithUnknownUserIds = new LinkedList<Message>();
        // Only new messages are checked. addUserIdIfUnknown files a user under an inbox only when
        // the message's conversation row exists, so participants of a missing conversation are
        // requested later from the details reply.
        HashMap<String, List<String>> unknownUserIds =
                getUnknownUserIds(newMessages, messagesWithUnknownUserIds);
        sendRequestForNewUsers(unknownUserIds, relatedStartId);
        _messagesWithUnknownUserIds.addAll(messagesWithUnknownUserIds);

        // A message is notified now only if it is on neither waiting list.
        List<Message> completeMessages = new LinkedList<Message>(newMessages);
        completeMessages.removeAll(messagesWithUnknownUserIds);
        completeMessages.removeAll(messagesWithUnknownConversationIds);
        setMessagesAuthor(completeMessages);
        UserNotificationController.notifyMessages(completeMessages, this);

        BratazaApp appContext = (BratazaApp) getApplicationContext();
        // The badge shows the unread conversation count after this batch has been stored.
        int unreadConversationCount = appContext.dbAdapter.getUnreadConversationCount();

        LauncherBadgeUtility.showBadge(unreadConversationCount, this);
    }

    /**
     * Adds one entry per message, so a conversation id repeats when several messages share it.
     * sendRequestsForNewConversations skips the repeats.
     */
    private List<String> getUnknownConversationIds(List<Message> messages,
            List<Message> messagesWithUnknownConversationIds) {
        List<String> unknownConversationIds = new ArrayList<String>();
        BratazaApp appContext = (BratazaApp) getApplicationContext();

        for (Message message : messages) {
            Cursor conversationCursor =
                    appContext.dbAdapter.fetchPostConversations(message.getConversationId());
            if (!conversationCursor.moveToFirst()) {
                unknownConversationIds.add(message.getConversationId());
                messagesWithUnknownConversationIds.add(message);
            }

            conversationCursor.close();
        }

        return unknownConversationIds;
    }

    private HashMap<String, List<String>> getUnknownUserIds(List<Message> messages,
            List<Message> messagesWithUnknownUserIds) {
        // Keys are inbox ids, so sendRequestForNewUsers sends one request per inbox.
        HashMap<String, List<String>> unknownUserIds = new HashMap<String, List<String>>();

        for (Message message : messages) {
            String authorId = message.getAuthorId();
            // The author is looked up and filed for a request, but only an unknown participant
            // puts the message on the waiting list.
            addUserIdIfUnknown(authorId, message.getConversationId(), unknownUserIds);
            for (String userId : message.getParticipantIds()) {
                boolean userIdUnknown =
                        addUserIdIfUnknown(userId, message.getConversationId(), unknownUserIds);
                if (userIdUnknown) {
                    messagesWithUnknownUserIds.add(message);
                }
            }
        }
        return unknownUserIds;
    }

    /**
     * Returns true whenever the user row is missing, even when the user cannot be filed because
     * the conversation row is missing too.
     */
    private boolean addUserIdIfUnknown(String userId, String conversationId,
            HashMap<String, List<String>> unknownUserIds) {
        boolean userIdUnknown = false;
        BratazaApp appContext = (BratazaApp) getApplicationContext();
        Cursor userCursor = appContext.dbAdapter.fetchPostUsers(userId);

        if (!userCursor.moveToFirst()) {
            userIdUnknown = true;

            Cursor conversationCursor =
                    appContext.dbAdapter.fetchPostConversations(conversationId);
            if (conversationCursor.moveToFirst()) {
                // The inbox id comes from the stored conversation row.
                String inboxId =
                        conversationCursor.getString(conversationCursor
                                .getColumnIndexOrThrow("inboxId"));
                List<String> unknownUserIdList = unknownUserIds.get(inboxId);
                if (unknownUserIdList == null) {
                    unknownUserIdList = new ArrayList<String>();
                    unknownUserIds.put(inboxId, unknownUserIdList);
                }
                // The same user can be filed twice under one inbox when several messages name it,
                // because the list is not deduplicated.
                unknownUserIdList.add(userId);
            }

            conversationCursor.close();
        }

        userCursor.close();

        return userIdUnknown;
    }

    /**
     * Fills in each message's author from the stored username. A message whose author has no row
     * keeps the author it had.
     */
    private void setMessagesAuthor(List<Message> messages) {
        for (Message message : messages) {
            BratazaApp appContext = (BratazaApp) getApplicationContext();
            Cursor userCursor = appContext.dbAdapter.fetchPostUsers(message.getAuthorId());

            if (userCursor.moveToFirst()) {
                message.setAuthor(userCursor.getString(userCursor
                        .getColumnIndexOrThrow("username")));
            }

            userCursor.close();
        }
    }

    /**
     * A conversation whose id is already pending is skipped, even when several messages or replies
     * name it.
     */
    private void sendRequestsForNewConversations(List<String> conversationIds, int relatedStartId) {
        for (String conversationId : conversationIds) {
            if (!_unknownConversationIds.contains(conversationId)) {
                _unknownConversationIds.add(conversationId);

                Log.v(TAG, "Sending request for new conversation: " + conversationId);
                // Two requests go out per new conversation: a listing of its newest 20 messages
                // and its details.
                IRequest listMessagesRequest =
                        RequestFactory.createListMessagesRequest(conversationId,
                                PAGE_INDEX_FOR_NEWEST_MESSAGES,
                                PAGE_SIZE * PAGE_COUNT_FOR_REQUEST_OF_NEW_CONVERSATION);
                sendRequest(listMessagesRequest, relatedStartId);

                IRequest conversationDetailsRequest =
                        RequestFactory.createConversationDetailsRequest(conversationId);
                sendRequest(conversationDetailsRequest, relatedStartId);
            }
        }
    }

    private void sendRequestForNewUsers(
            HashMap<String, List<String>> inboxIdUnknownUserIdsMap,
            int relatedStartId) {
        // One GetUsers request per inbox, carrying that inbox's unknown user ids.
        for (Map.Entry<String, List<String>> entry : inboxIdUnknownUserIdsMap.entrySet()) {
            Log.v(TAG, "Sending request for new users: " + entry.getValue().toString());
            IRequest getUsersRequest =
                    RequestFactory.createGetUsersRequest(entry.getKey(),
                            entry.getValue());
            sendRequest(getUsersRequest, relatedStartId);
        }
    }

    /**
     * Only conversations that already have a row are touched. Missing ones are created later from
     * the details reply.
     */
    private List<String> updateDbConversations(Message[] messages) {
        BratazaApp appContext = (BratazaApp) getApplicationContext();
        List<String> updatedConversations = new ArrayList<String>();

        for (Message message : messages) {
            Cursor conversationCursor =
                    appContext.dbAdapter.fetchPostConversations(message.getConversationId());
            if (conversationCursor.moveToFirst()) {
                // The id is reported once per message, whether or not the row changes, so it can
                // repeat.
                updatedConversations.add(message.getConversationId());

                String conversationLastChangedString =
                        conversationCursor.getString(conversationCursor
                                .getColumnIndexOrThrow("lastChangedOn"));
                boolean updateConversation = false;
                try {
                    Date conversationLastChanged = TimeUtility.createDateTimeFromServerString(
                            conversationLastChangedString);
                    // Example: stored lastChangedOn at 10:00 and a message created at 10:05 give a
                    // negative compareTo, so the row takes this message. A message from 09:55
                    // leaves the row alone.
                    if (conversationLastChanged.compareTo(message.getCreationTime()) < 0) {
                        updateConversation = true;
                    }
                } catch (ParseException e) {
                    Log.e(TAG, "Invalid date string for conversation: "
                            + conversationLastChangedString);
                    // An unreadable stored time counts as older, so the row is overwritten with
                    // this message.
                    updateConversation = true;
                }
                if (updateConversation) {
                    appContext.dbAdapter.updatePostConversations(message.getConversationId(),
                            message
                                    .getContent(), DateTimeUtility
                                    .createServerDateTimeString(message.getCreationTime()),
                            message.isRead() ? "true" : "false");

                    String prevTotalCountString =
                            conversationCursor.getString(conversationCursor
                                    .getColumnIndexOrThrow("totalCount"));
                    // The count goes up by one per applied message. For example, "4" becomes "5",
                    // and a missing count starts from 0 and becomes "1".
                    int prevTotalCount = 0;
                    if (prevTotalCountString != null) {
                        prevTotalCount = Integer.valueOf(prevTotalCountString);
                    }
                    appContext.dbAdapter.updatePostConversationsTotalCount(
                            message.getConversationId(),
                            String.valueOf(prevTotalCount + 1));
                }
            }
            conversationCursor.close();
        }

        return updatedConversations;
    }

    /**
     * Creates the conversation row from the details reply; the last two columns are passed as
     * null.
     */
    private void updateDbConversation(ConversationDetailsResponse response) {
        BratazaApp appContext = (BratazaApp) getApplicationContext();
        appContext.dbAdapter.createPostConversations(response
                .getConversationId(), response.getInboxId(),
                response.getParticipantIds(), response.getContent(),
                DateTimeUtility.createServerDateTimeString(response
                        .getLastChanged()),
                response.isRead() ? "true" : "false", null, null);

    }

    /**
     * The unread count is stored as a decimal string.
     */
    private void updateDbInbox(InboxDetailsResponse response) {
        BratazaApp appContext = (BratazaApp) getApplicationContext();
        appContext.dbAdapter.createPostInboxes(response.getInboxId(),
                response.getInboxDisplayName(), response.getInboxName(),
                response.getInboxDescription(), response.getIcon(),
                Integer.toString(response.getUnreadItems()));
    }

    /**
     * Only users without a row are inserted. An existing row is left as it is.
     */
    private void updateDbUsers(GetUsersResponse response) {
        BratazaApp appContext = (BratazaApp) getApplicationContext();

        for (User user : response.getUsers()) {
            Cursor userCursor = appContext.dbAdapter.fetchPostUsers(user.getUserId());
            if (!userCursor.moveToFirst()) {
                appContext.dbAdapter.createPostUsers(user.getUserId(),
                        user.getUsername(),
                        user.getUserDisplayName(),
                        user.getPhoneNumber(),
                        user.getEmailAddress(),
                        user.getAvatar());
            }

            userCursor.close();
        }
    }

    /**
     * Each message row is deleted and then written again, so a stored message is refreshed with
     * the reply's data. The delete result is what tells old messages from new ones.
     */
    private List<Message> updateDbMessages(Message[] messages) {
        BratazaApp appContext = (BratazaApp) getApplicationContext();

        List<Message> newMessages = new ArrayList<Message>();
        for (Message message : messages) {
            boolean oldMessage = appContext.dbAdapter.deletePostMessages(message.getMessageId());
            if (!oldMessage) {
                String content = message.getContent();
                // At most the first 20 characters are logged, and shorter content is logged whole.
                int logLength = Math.min(20, content.length());
                Log.v(TAG, "New message '" + content.substring(0, logLength) + "'");
                newMessages.add(message);
            }
            String messageType;
            // A message is marked self when its author matches the stored userId and other
            // otherwise.
            if (message.getAuthorId().equals(_bratazaPreferences.getString(
                    "userId", ""))) {
                messageType = "self";
            } else {
                messageType = "other";
            }
            // Participant ids are stored as one comma-joined string.
            appContext.dbAdapter
                    .createPostMessages(message.getMessageId(), message
                            .getConversationId(),
                            message.getAuthorId(),
                            TextUtils.join("," , message.getParticipantIds()),
                            message.getContent(),
                            DateTimeUtility.createServerDateTimeString(message
                                    .getCreationTime()), messageType);
            String metadata = message.getMetadata();
            // Metadata is saved only when the message carries some.
            if (metadata != null) {
                MessageMetadataUtility.saveMessageMetadata(metadata
                        , message.getMessageId(), appContext);
            }
        }

        return newMessages;
    }
}
