/*
 * Keeps the app's local data in one SQLite database: users, inboxes, conversations, messages with
 * their metadata, outgoing messages waiting to be sent, drafts, forms with their question paths
 * and answer alternatives, and a queue of jobs with a retry count. A caller builds the adapter
 * with a Context and must call open() before any other method, because every row method goes
 * through mDb, and then close() when done. Each insert or update fills a ContentValues keyed by
 * the KEY_ constants, which must match the column names in the CREATE strings. Inserts return the
 * new row id, updates and deletes return whether at least one row was affected, and single lookups
 * return a Cursor already moved to its first row. Raising DATABASE_VERSION wipes every table,
 * while open() recreates any missing table on each call.
 */
package com.brataza.android.widget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Thin data-access layer over one SQLiteDatabase handle. It holds no caching or in-memory state
 * beyond the open handle, so every call reads or writes the database directly on the calling
 * thread.
 */
public class DbAdapter {
	/**
	 * Column names of the users table. The same constants are used for ContentValues keys, query
	 * projections and where clauses, so renaming one also means changing USERS_CREATE, or inserts
	 * fail on an unknown column.
	 */
	public static final String KEY_USERID = "userId";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_USERDISPLAYNAME = "userDisplayName";
	public static final String KEY_PHONE = "phone";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_AVATAR = "avatar";


	/**
	 * Inbox columns. KEY_TOTALCOUNT is shared with the conversations table, and KEY_INBOXID is
	 * also a column of conversations, offlineMessages and draftMessages, where it links rows back
	 * to their inbox.
	 */
	public static final String KEY_INBOXID = "inboxId";
	public static final String KEY_LASTCHANGEDON = "lastChangedOn";
	public static final String KEY_INBOXDISPLAYNAME = "inboxDisplayName";
	public static final String KEY_INBOXNAME = "inboxName";
	public static final String KEY_INBOXDESCRIPTION = "inboxDescription";
	public static final String KEY_ICON = "icon";
	public static final String KEY_UNREADITEMS = "unreadItems";
	public static final String KEY_TOTALCOUNT = "totalCount";

	/**
	 * Columns of conversations, messages and metadata. KEY_TYPE is shared by metadata and jobs.
	 * KEY_PARTICIPANTIDS holds a single text value per row, and any list encoding inside it is
	 * left to the callers.
	 */
	public static final String KEY_CONVERSATIONID = "conversationId";
	public static final String KEY_PARTICIPANTIDS = "participantIds";
	public static final String KEY_AUTHORID = "authorId";
	public static final String KEY_PARTICIPANTID = "participantId";
	public static final String KEY_CONTENT = "content";
	public static final String KEY_CREATEDON = "createdOn";
	public static final String KEY_MESSAGETYPE = "messageType";
	public static final String KEY_ISREAD = "isRead";
	public static final String KEY_MESSAGEID = "messageId";
	public static final String KEY_TYPE = "type";
	public static final String KEY_NAME = "name";
	public static final String KEY_VALUE = "value";

	/**
	 * Columns of the jobs and offlineMessages tables. isProcessing and failed are integer columns
	 * that start at 0 on insert, and tries starts at 0 for each new job.
	 */
	public static final String KEY_TIMESTAMP = "timestamp";
	public static final String KEY_URL = "url";
	public static final String KEY_PARAMETERS = "parameters";
	public static final String KEY_REFERENCEID = "referenceId";
	public static final String KEY_TRIES = "tries";
	public static final String KEY_ISPROCESSING = "isProcessing";
	public static final String KEY_FAILED = "failed";
	public static final String KEY_ISFAILEDSUBMIT = "isFailedSubmit";
	
	/**
	 * Attachment columns. offlineMessages stores all five of them, but draftMessages stores only
	 * the type and the path.
	 */
	public static final String KEY_ATTACHMENTTYPE = "attachmentType";
	public static final String KEY_ATTACHMENTPATH = "attachmentPath";
	public static final String KEY_ATTACHMENTURL = "attachmentUrl";
	public static final String KEY_ATTACHMENTORIENTATION = "attachmentOrientation";
	public static final String KEY_ATTACHMENTORIGINALURL = "attachmentOriginalUrl";
	
	/**
	 * Quick-response settings, stored only in offlineMessages. KEY_POSITION appears in both
	 * offlineMessages and draftMessages.
	 */
	public static final String KEY_QRURL = "qrUrl";
	public static final String KEY_QRRESPONSETYPE = "qrResponseType";
	public static final String KEY_QRKEEPOPEN = "qrKeepOpen";
	public static final String KEY_QRIMMEDIATERESPONSE = "qrImmediateResponse";
	public static final String KEY_QRSENDASMESSAGE = "qrSendAsMessage";
	public static final String KEY_POSITION = "position";

/**
 * Form header columns plus the path history written later by updatePostFormsPathHistory. The
 * boolean-like flags in this table are stored as the text "true" or "false", not as integers.
 */
public static final String KEY_FORMID = "formId";
public static final String KEY_RECEIVERID = "receiverId";
public static final String KEY_FNAME = "fName";
public static final String KEY_ISSEQUENTIAL = "isSequential";
public static final String KEY_ISUPDATEABLE = "isUpdateable";
public static final String KEY_ALLOWMULTIPLEANSWERS = "allowMultipleAnswers";
public static final String KEY_STARTPATH = "startPath";
public static final String KEY_PATHHISTORY = "pathHistory";
	
/**
 * Columns of formPaths. The schema declares qMinimumValue, qMaximumValue and qSteps as float, and
 * the alternative bounds as int. SQLite's type affinity therefore turns numeric-looking strings
 * such as "2.5" into numbers on insert, while any other text is kept as text.
 */
public static final String KEY_PATHID = "pathId";
public static final String KEY_PCONDITION = "pCondition";
public static final String KEY_PPATHS = "pPaths";
public static final String KEY_QNAME = "qName";
public static final String KEY_QTEXT = "qText";
public static final String KEY_QISREQUIRED = "qIsRequired";
public static final String KEY_QTYPE = "qType";
public static final String KEY_QALLOWQRCODEINPUT = "qAllowQrCodeInput";
public static final String KEY_QMINIMUMVALUE = "qMinimumValue";
public static final String KEY_QMAXIMUMVALUE = "qMaximumValue";
public static final String KEY_QMINIMUMTEXT = "qMinimumText";
public static final String KEY_QMAXIMUMTEXT = "qMaximumText";
public static final String KEY_QSTEPS = "qSteps";
public static final String KEY_QISMULTIPLEALTERNATIVESALLOWED = "qIsMultipleAlternativesAllowed";
public static final String KEY_QMINIMUMALTERNATIVES = "qMinimumAlternatives";
public static final String KEY_QMAXIMUMALTERNATIVES = "qMaximumAlternatives";
public static final String KEY_QANSWER = "qAnswer";
public static final String KEY_QANSWERTIME = "qAnswerTime";

/**
 * Columns of the answer alternatives table and the form status flags. startSendTime belongs to
 * offlineMessages and customName belongs to conversations.
 */
public static final String KEY_ALTERNATIVEID = "alternativeId";
public static final String KEY_ATEXT = "aText";
public static final String KEY_AORDER = "aOrder";
public static final String KEY_ISANSWERED = "isAnswered";
public static final String KEY_ISSUBMITTED = "isSubmitted";
public static final String KEY_STARTSENDTIME = "startSendTime";
public static final String KEY_CUSTOMNAME = "customName";

	/**
	 * KEY_ID is the integer primary key of offlineMessages and draftMessages. TAG labels every log
	 * line written by this class.
	 */
	public static final String KEY_ID = "id";
	private static final String TAG = "DbAdapter";

	/**
	 * Table names used by the drop, insert, update, delete and query calls. messagesUser is only
	 * listed in the upgrade drop list, and no CREATE statement here builds a table of that name.
	 */
	private static final String DATABASE_TABLE_USERS = "users";
	private static final String DATABASE_TABLE_INBOXES = "inboxes";
	private static final String DATABASE_TABLE_CONVERSATIONS = "conversations";
	private static final String DATABASE_TABLE_MESSAGESUSER = "messagesUser";
	private static final String DATABASE_TABLE_MESSAGES = "messages";
	private static final String DATABASE_TABLE_METADATA = "metadata";
	private static final String DATABASE_TABLE_JOBS = "jobs";
	private static final String DATABASE_TABLE_OFFLINEMESSAGES = "offlineMessages";
	private static final String DATABASE_TABLE_DRAFTMESSAGES = "draftMessages";

	private static final String DATABASE_TABLE_FORMS = "forms";
	private static final String DATABASE_TABLE_FORMPATHS = "formPaths";
	private static final String DATABASE_TABLE_FORMPATHALTERNATIVES = "formPathAlternatives";
	
	/**
	 * Each statement uses IF NOT EXISTS, so it can run again on a database that already has the
	 * table without raising an error. refreshDb relies on this on every open(). Dropping the
	 * clause would make open() throw as soon as the tables exist.
	 */
	private static final String USERS_CREATE =
			"CREATE TABLE IF NOT EXISTS users (userId text primary key not null, username text, userDisplayName text, phone text, email text, avatar text);";		
	private static final String INBOXES_CREATE =
			"CREATE TABLE IF NOT EXISTS inboxes (inboxId text primary key not null, inboxDisplayName text, inboxName text, inboxDescription text, icon text, unreadItems text, totalCount text);";
	private static final String CONVERSATIONS_CREATE =
			"CREATE TABLE IF NOT EXISTS conversations (conversationId text primary key not null, inboxId text, participantIds text, content text, lastChangedOn text, isRead text, totalCount text, customName text);";			
	private static final String MESSAGES_CREATE =
			"CREATE TABLE IF NOT EXISTS messages (messageId text primary key not null, conversationId text, authorId text, participantId text, content text, createdOn text, messageType text);";			
	/**
	 * metadata has no primary key, so one messageId can own many rows, and inserting the same row
	 * twice stores it twice.
	 */
	private static final String METADATA_CREATE =
			"CREATE TABLE IF NOT EXISTS metadata (messageId text not null, type text, name text, value text);";				
	/**
	 * In SQLite an integer primary key is the rowid itself. Inserting a null id therefore gets the
	 * next free rowid, and inserting an id that already exists fails. startSendTime is not set by
	 * the insert method and stays NULL until it is stamped.
	 */
	private static final String OFFLINEMESSAGES_CREATE =
			"CREATE TABLE IF NOT EXISTS offlineMessages (id integer primary key not null, conversationId text, inboxId text, startSendTime datetime, isProcessing integer, failed integer, participantIds text, content text, createdOn text, attachmentType text, attachmentPath text, attachmentUrl text, attachmentOriginalUrl text, attachmentOrientation text, position text, qrUrl text, qrResponseType text, qrKeepOpen text, qrImmediateResponse text, qrSendAsMessage text);";	
	private static final String DRAFTMESSAGES_CREATE =
			"CREATE TABLE IF NOT EXISTS draftMessages (id integer primary key not null, conversationId text, inboxId text, participantIds text, content text, attachmentType text, attachmentPath text, position text);";		
	/**
	 * forms has no key. The same formId can sit in several rows, and updates keyed by formId
	 * change all of them.
	 */
	private static final String FORMS_CREATE =
			"CREATE TABLE IF NOT EXISTS forms (messageId text not null, formId text, receiverId text, fName text, isSequential text, isUpdateable text, allowMultipleAnswers text, isSubmitted text, isAnswered text, isFailedSubmit, startPath text, pathHistory text);";		
	/**
	 * formPaths and formPathAlternatives have no keys either. Their rows are found by the formId
	 * plus pathId pair, and for alternatives also by alternativeId.
	 */
	private static final String FORMPATHS_CREATE =
			"CREATE TABLE IF NOT EXISTS formPaths (formId text, pathId text, pCondition text, pPaths text, qName text, qText text, qIsRequired text, qType text, qAllowQrCodeInput text, qMinimumValue float, qMaximumValue float, qMinimumText text, qMaximumText text, qSteps float, qIsMultipleAlternativesAllowed text, qMinimumAlternatives int, qMaximumAlternatives int, qAnswer text, qAnswerTime datetime)";		
	private static final String FORMPATHALTERNATIVES_CREATE =
			"CREATE TABLE IF NOT EXISTS formPathAlternatives (formId text, pathId text, alternativeId text, aText text, aOrder text)";		
	/**
	 * jobs has no key. The timestamp text is what updatePostJobsTries and
	 * deletePostJobsByTimestamp match on, so two jobs that share a timestamp are updated or
	 * deleted together.
	 */
	private static final String JOBS_CREATE =
			"CREATE TABLE IF NOT EXISTS jobs (timestamp text, type text, url text, parameters text, referenceId text, tries integer);";		
	
	/**
	 * SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file. Any increase
	 * triggers onUpgrade, which drops all data instead of migrating it.
	 */
	private static final String DATABASE_NAME = "brataza_data";
	private static final int DATABASE_VERSION = 50;

	/**
	 * Both fields stay null until open() runs. Every row method dereferences mDb, so calling one
	 * before open() throws a NullPointerException.
	 */
	DatabaseHelper mDbHelper;
	SQLiteDatabase mDb;

	/**
	 * Kept only so that open() can build the helper later. The constructor itself touches no
	 * database.
	 */
	Context mCtx;
	
	/**
	 * The helper opens the database file lazily. getWritableDatabase runs onCreate when the file
	 * has no tables yet and onUpgrade when the stored version is lower than DATABASE_VERSION.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// Passing a null cursor factory makes queries return the platform's default Cursor
			// type.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		/**
		 * Builds the eleven tables in a fresh database, using the same statements as refreshDb.
		 * Their order does not matter because no table references another with a foreign key.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			if (BratazaApp.DEBUG) Log.v(TAG, "onCreate");
			db.execSQL(USERS_CREATE);
			db.execSQL(INBOXES_CREATE);
			db.execSQL(CONVERSATIONS_CREATE);
			db.execSQL(MESSAGES_CREATE);
			db.execSQL(METADATA_CREATE);			
			db.execSQL(OFFLINEMESSAGES_CREATE);			
			db.execSQL(DRAFTMESSAGES_CREATE);			
			db.execSQL(FORMS_CREATE);
			db.execSQL(FORMPATHS_CREATE);
			db.execSQL(FORMPATHALTERNATIVES_CREATE);
			db.execSQL(JOBS_CREATE);
		}
		/**
		 * Makes no attempt at a migration. Whatever oldVersion is, every known table is dropped
		 * and rebuilt empty. For example, a database at version 49 opened by code at version 50
		 * loses its queued offline messages, drafts and jobs, not just cached server data.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (BratazaApp.DEBUG) Log.v(TAG, "onUpgrade");
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_USERS);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_INBOXES);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CONVERSATIONS);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_MESSAGESUSER);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_MESSAGES);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_METADATA);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_OFFLINEMESSAGES);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_DRAFTMESSAGES);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_FORMS);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_FORMPATHS);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_FORMPATHALTERNATIVES);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_JOBS);
			// Rebuilds the empty tables through the same path as a first install, so a schema
			// change only needs editing in the CREATE strings.
			onCreate(db);
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	public DbAdapter(Context ctx) {
		// Only stores the context. The database is opened later by open(), so the adapter can be
		// constructed cheaply.
		this.mCtx = ctx;
	}

	/**
	 * Open the database, creating it and any missing tables if needed.
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialisation call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public DbAdapter open() throws SQLException {
		if (BratazaApp.DEBUG) Log.v(TAG, "open");
		// A new helper is built on each call, and mDbHelper and mDb are replaced by the new
		// instance.
		mDbHelper = new DatabaseHelper(mCtx);
		// Runs onCreate or onUpgrade as needed. It throws an SQLiteException if the file cannot be
		// opened for writing, which is how the documented SQLException reaches the caller.
		mDb = mDbHelper.getWritableDatabase();
		// Runs after the helper's own create or upgrade step. Any table missing from an existing
		// database at the current version is therefore created empty, without a version bump.
		refreshDb(mDb);
		return this;
	}

	public void close() {
		if (BratazaApp.DEBUG) Log.v(TAG, "close");
		// Closing the helper closes the database it handed out. mDb keeps pointing at that closed
		// handle, so the adapter has to be reopened before the next row method.
		mDbHelper.close();
	}
	
	/**
	 * Repeats the onCreate statements on whatever database is passed in. Thanks to IF NOT EXISTS
	 * it only adds missing tables and never alters or empties existing ones.
	 */
	public void refreshDb(SQLiteDatabase db) {
			db.execSQL(USERS_CREATE);
			db.execSQL(INBOXES_CREATE);
			db.execSQL(CONVERSATIONS_CREATE);
			db.execSQL(MESSAGES_CREATE);
			db.execSQL(METADATA_CREATE);			
			db.execSQL(OFFLINEMESSAGES_CREATE);			
			db.execSQL(DRAFTMESSAGES_CREATE);			
			db.execSQL(FORMS_CREATE);
			db.execSQL(FORMPATHS_CREATE);
			db.execSQL(FORMPATHALTERNATIVES_CREATE);
			db.execSQL(JOBS_CREATE);
	}

	/**
	 * Insert a new row. Returns the new rowId, or -1 to indicate failure.
	 */
	public long createPostUsers(String userId, String username, String userDisplayName, String phone, String email, String avatar) {
		// SQLiteDatabase.insert returns -1 on failure. For example, a second insert with an
		// existing userId violates the primary key, leaves the stored row unchanged and yields -1.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_USERID, userId);
		initialValues.put(KEY_USERNAME, username);
		initialValues.put(KEY_USERDISPLAYNAME, userDisplayName);
		initialValues.put(KEY_PHONE, phone);
		initialValues.put(KEY_EMAIL, email);
		initialValues.put(KEY_AVATAR, avatar);
		return mDb.insert(DATABASE_TABLE_USERS, null, initialValues);
	}

	/**
	 * totalCount is not part of this insert and stays NULL until updatePostInboxesTotalCount sets
	 * it. A repeated inboxId is rejected with -1, as for users.
	 */
	public long createPostInboxes(String inboxId, String inboxDisplayName, String inboxName, String inboxDescription, String icon, String unreadItems) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_INBOXID, inboxId);
		initialValues.put(KEY_INBOXDISPLAYNAME, inboxDisplayName);
		initialValues.put(KEY_INBOXNAME, inboxName);
		initialValues.put(KEY_INBOXDESCRIPTION, inboxDescription);
		initialValues.put(KEY_ICON, icon);
		initialValues.put(KEY_UNREADITEMS, unreadItems);
		return mDb.insert(DATABASE_TABLE_INBOXES, null, initialValues);
	}

	/**
	 * A repeated conversationId makes the insert return -1. Changing an existing conversation goes
	 * through updatePostConversations and the other conversation updates instead.
	 */
	public long createPostConversations(String conversationId, String inboxId, String participantIds, String content, String lastChangedOn, String isRead, String totalCount, String customName) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_CONVERSATIONID, conversationId);
		initialValues.put(KEY_INBOXID, inboxId);
		initialValues.put(KEY_PARTICIPANTIDS, participantIds);
		initialValues.put(KEY_CONTENT, content);
		initialValues.put(KEY_LASTCHANGEDON, lastChangedOn);
		initialValues.put(KEY_ISREAD, isRead);
		initialValues.put(KEY_TOTALCOUNT, totalCount);
		initialValues.put(KEY_CUSTOMNAME, customName);
		return mDb.insert(DATABASE_TABLE_CONVERSATIONS, null, initialValues);
	}

	/**
	 * messageId is the primary key, so re-inserting a message already stored returns -1 and keeps
	 * the old content.
	 */
	public long createPostMessages(String messageId, String conversationId, String authorId, String participantId, String content, String createdOn, String messageType) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_MESSAGEID, messageId);		
		initialValues.put(KEY_CONVERSATIONID, conversationId);
		initialValues.put(KEY_AUTHORID, authorId);		
		initialValues.put(KEY_PARTICIPANTID, participantId);		
		initialValues.put(KEY_CONTENT, content);
		initialValues.put(KEY_CREATEDON, createdOn);
		initialValues.put(KEY_MESSAGETYPE, messageType);
		return mDb.insert(DATABASE_TABLE_MESSAGES, null, initialValues);
	}

	/**
	 * Nothing stops duplicates here. Re-storing a message's metadata without first calling
	 * deletePostsMetadataByMessageId leaves both copies, and fetchPostsMetadataByMessageId only
	 * merges rows that are identical in all four columns.
	 */
	public long createPostMetadata(String messageId, String type, String name, String value) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_MESSAGEID, messageId);
		initialValues.put(KEY_TYPE, type);
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_VALUE, value);
		return mDb.insert(DATABASE_TABLE_METADATA, null, initialValues);
	}

	/**
	 * Every new queued message starts with isProcessing and failed at 0 and with no startSendTime.
	 * A null id lets SQLite pick the next rowid. fetchPostMaxOfflineId returns the current highest
	 * id, for example 7, from which a following id such as 8 can be derived.
	 */
	public long createPostOfflineMessages(Integer id, String conversationId, String inboxId, String participantIds, String content, String createdOn, String attachmentType, String attachmentPath, String attachmentUrl, String attachmentOriginalUrl, String attachmentOrientation, String position, String qrUrl, String qrResponseType, String qrKeepOpen, String qrImmediateResponse, String qrSendAsMessage) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ID, id);		
		initialValues.put(KEY_CONVERSATIONID, conversationId);
		initialValues.put(KEY_INBOXID, inboxId);
		initialValues.put(KEY_ISPROCESSING, 0);
		initialValues.put(KEY_FAILED, 0);
		initialValues.put(KEY_PARTICIPANTIDS, participantIds);		
		initialValues.put(KEY_CONTENT, content);
		initialValues.put(KEY_CREATEDON, createdOn);
		initialValues.put(KEY_ATTACHMENTTYPE, attachmentType);
		initialValues.put(KEY_ATTACHMENTPATH, attachmentPath);
		initialValues.put(KEY_ATTACHMENTURL, attachmentUrl);
		initialValues.put(KEY_ATTACHMENTORIGINALURL, attachmentOriginalUrl);
		initialValues.put(KEY_ATTACHMENTORIENTATION, attachmentOrientation);
		initialValues.put(KEY_POSITION, position);
		initialValues.put(KEY_QRURL, qrUrl);
		initialValues.put(KEY_QRRESPONSETYPE, qrResponseType);
		initialValues.put(KEY_QRKEEPOPEN, qrKeepOpen);
		initialValues.put(KEY_QRIMMEDIATERESPONSE, qrImmediateResponse);
		initialValues.put(KEY_QRSENDASMESSAGE, qrSendAsMessage);
		return mDb.insert(DATABASE_TABLE_OFFLINEMESSAGES, null, initialValues);
	}
	
	/**
	 * Same id handling as offline messages: an explicit id must not already exist, and a null id
	 * gets the next rowid. fetchPostMaxDraftId reports the current highest draft id.
	 */
	public long createPostDraftMessages(Integer id, String conversationId, String inboxId, String participantIds, String content, String attachmentType, String attachmentPath, String position) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ID, id);		
		initialValues.put(KEY_CONVERSATIONID, conversationId);
		initialValues.put(KEY_INBOXID, inboxId);
		initialValues.put(KEY_PARTICIPANTIDS, participantIds);		
		initialValues.put(KEY_CONTENT, content);
		initialValues.put(KEY_ATTACHMENTTYPE, attachmentType);
		initialValues.put(KEY_ATTACHMENTPATH, attachmentPath);
		initialValues.put(KEY_POSITION, position);
		return mDb.insert(DATABASE_TABLE_DRAFTMESSAGES, null, initialValues);
	}

	/**
	 * All three status flags start as the text "false", and pathHistory stays NULL until it is
	 * written. The later flag updates replace these strings, so readers compare against "true" and
	 * "false".
	 */
	public long createPostForms(String messageId, String formId, String receiverId, String fName, String isSequential, String isUpdateable, String allowMultipleAnswers, String startPath) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_MESSAGEID, messageId);
		initialValues.put(KEY_FORMID, formId);		
		initialValues.put(KEY_RECEIVERID, receiverId);
		initialValues.put(KEY_FNAME, fName);
		initialValues.put(KEY_ISSEQUENTIAL, isSequential);		
		initialValues.put(KEY_ISUPDATEABLE, isUpdateable);		
		initialValues.put(KEY_ALLOWMULTIPLEANSWERS, allowMultipleAnswers);	
		initialValues.put(KEY_ISSUBMITTED, "false");			
		initialValues.put(KEY_ISANSWERED, "false");			
		initialValues.put(KEY_ISFAILEDSUBMIT, "false");			
		initialValues.put(KEY_STARTPATH, startPath);
		return mDb.insert(DATABASE_TABLE_FORMS, null, initialValues);
	}

	/**
	 * All values arrive as strings. The float and int columns apply numeric affinity, so "10" is
	 * stored as a number and compares numerically. qAnswerTime is left NULL until
	 * updatePostFormPathsQAnswer records an answer.
	 */
	public long createPostFormPaths(String formId, String pathId, String pCondition, String pPaths, String qName, String qText, String qIsRequired, 
				String qType, String qAllowQrCodeInput, String qMinimumValue, String qMaximumValue, String qMinimumText, 
				String qMaximumText, String qSteps, String qIsMultipleAlternativesAllowed, String qMinimumAlternatives, 
				String qMaximumAlternatives, String qAnswer) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_FORMID, formId);
		initialValues.put(KEY_PATHID, pathId);		
		initialValues.put(KEY_PCONDITION, pCondition);
		initialValues.put(KEY_PPATHS, pPaths);
		initialValues.put(KEY_QNAME, qName);		
		initialValues.put(KEY_QTEXT, qText);		
		initialValues.put(KEY_QISREQUIRED, qIsRequired);	
		initialValues.put(KEY_QTYPE, qType);	
		initialValues.put(KEY_QALLOWQRCODEINPUT, qAllowQrCodeInput);
		initialValues.put(KEY_QMINIMUMVALUE, qMinimumValue);
		initialValues.put(KEY_QMAXIMUMVALUE, qMaximumValue);		
		initialValues.put(KEY_QMINIMUMTEXT, qMinimumText);		
		initialValues.put(KEY_QMAXIMUMTEXT, qMaximumText);	
		initialValues.put(KEY_QSTEPS, qSteps);	
		initialValues.put(KEY_QISMULTIPLEALTERNATIVESALLOWED, qIsMultipleAlternativesAllowed);
		initialValues.put(KEY_QMINIMUMALTERNATIVES, qMinimumAlternatives);
		initialValues.put(KEY_QMAXIMUMALTERNATIVES, qMaximumAlternatives);		
		initialValues.put(KEY_QANSWER, qAnswer);		
		return mDb.insert(DATABASE_TABLE_FORMPATHS, null, initialValues);
	}
	
	/**
	 * aOrder is a text column, so any ordering on it compares strings rather than numbers.
	 */
	public long createPostFormPathAlternatives(String formId, String pathId, String alternativeId, String aText, String aOrder) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_FORMID, formId);
		initialValues.put(KEY_PATHID, pathId);		
		initialValues.put(KEY_ALTERNATIVEID, alternativeId);
		initialValues.put(KEY_ATEXT, aText);
		initialValues.put(KEY_AORDER, aOrder);
		return mDb.insert(DATABASE_TABLE_FORMPATHALTERNATIVES, null, initialValues);
	}	
	/**
	 * tries starts at 0, which makes a new job visible to fetchPostJobsByTries(0). The timestamp
	 * string is the only handle the later update and delete calls have on this row.
	 */
	public long createPostJobs(String timestamp, String type, String url, String parameters, String referenceId) {
		if (BratazaApp.DEBUG) Log.v(TAG, "createPostJob");
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TIMESTAMP, timestamp);
		initialValues.put(KEY_TYPE, type);
		initialValues.put(KEY_URL, url);
		initialValues.put(KEY_PARAMETERS, parameters);
		initialValues.put(KEY_REFERENCEID, referenceId);
		initialValues.put(KEY_TRIES, 0);
		return mDb.insert(DATABASE_TABLE_JOBS, null, initialValues);
	}	
	/**
	 * Returns true when at least one row matched. String.valueOf on a null id yields the text
	 * "null" rather than a NULL binding, so a null id matches no row unless a key literally holds
	 * that text.
	 */
	public boolean updatePostInboxesTotalCount(String id, String totalCount) {	
		ContentValues args = new ContentValues();
		args.put(KEY_TOTALCOUNT, totalCount);
		return mDb.update(DATABASE_TABLE_INBOXES, args, KEY_INBOXID + "=?",
				new String[] { String.valueOf(id) }) > 0;
	}	
	/**
	 * Only the non-null arguments are written, so passing null keeps the stored value. If all
	 * three are null the values are empty, and SQLiteDatabase.update rejects empty values with an
	 * IllegalArgumentException.
	 */
	public boolean updatePostConversations(String id, String content, String lastChangedOn, String isRead) {	
		ContentValues args = new ContentValues();
		if (content != null) args.put(KEY_CONTENT, content);
		if (lastChangedOn != null) args.put(KEY_LASTCHANGEDON, lastChangedOn);
		if (isRead != null) args.put(KEY_ISREAD, isRead);
		return mDb.update(DATABASE_TABLE_CONVERSATIONS, args, KEY_CONVERSATIONID + "=?",
				new String[] { String.valueOf(id) }) > 0;
	}
	/**
	 * Writes customName unconditionally, so a null argument clears it to NULL, unlike
	 * updatePostConversations.
	 */
	public boolean updatePostConversationsCustomName(String id, String customName) {	
		ContentValues args = new ContentValues();
		args.put(KEY_CUSTOMNAME, customName);
		return mDb.update(DATABASE_TABLE_CONVERSATIONS, args, KEY_CONVERSATIONID + "=?",
				new String[] { String.valueOf(id) }) > 0;
	}
	/**
	 * Sets only totalCount. The logged call shows the id and count passed, when debug logging is
	 * on.
	 */
	public boolean updatePostConversationsTotalCount(String id, String totalCount) {	
		if (BratazaApp.DEBUG) Log.v(TAG, "updatePostConversationsTotalCount (" + id +", " + totalCount +")");
		ContentValues args = new ContentValues();
		args.put(KEY_TOTALCOUNT, totalCount);
		return mDb.update(DATABASE_TABLE_CONVERSATIONS, args, KEY_CONVERSATIONID + "=?",
				new String[] { String.valueOf(id) }) > 0;
	}	
	/**
	 * The id is concatenated into the where clause instead of being bound. A null id produces
	 * "id=null", which SQL never evaluates as true, so nothing is updated and the method returns
	 * false.
	 */
	public boolean updatePostOfflineMessagesIsProcessing(Integer id, Integer isProcessing) {
		ContentValues args = new ContentValues();
		args.put(DbAdapter.KEY_ISPROCESSING, isProcessing);
		return mDb.update(DATABASE_TABLE_OFFLINEMESSAGES, args, KEY_ID + "=" + id,
				null) > 0;
	}		
	/**
	 * Stamps the local wall-clock time in the device's default time zone, formatted as
	 * year-month-day hour:minute:second. Since it is stored as text, ordering or comparing these
	 * values only matches time order when they all use this same format.
	 */
	public boolean updatePostOfflineMessagesSetStartSendTime(Integer id) {
		ContentValues args = new ContentValues();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		java.util.Date date = new java.util.Date();
		args.put(DbAdapter.KEY_STARTSENDTIME, dateFormat.format(date));
		return mDb.update(DATABASE_TABLE_OFFLINEMESSAGES, args, KEY_ID + "=" + id,
				null) > 0;
	}
	/**
	 * Clears the stamp by writing an empty string, not NULL. Readers therefore see "" for a
	 * cleared stamp but NULL for a row never stamped, and they have to handle both.
	 */
	public boolean updatePostOfflineMessagesRemoveStartSendTime(Integer id) {
		ContentValues args = new ContentValues();
		args.put(DbAdapter.KEY_STARTSENDTIME, "");
		return mDb.update(DATABASE_TABLE_OFFLINEMESSAGES, args, KEY_ID + "=" + id,
				null) > 0;
	}	
	/**
	 * Writing KEY_ID with the same value it is matched on leaves the key unchanged, so only failed
	 * really changes.
	 */
	public boolean updatePostOfflineMessagesFailed(Integer id, Integer failed) {
		ContentValues args = new ContentValues();
		args.put(KEY_ID, id);		
		args.put(DbAdapter.KEY_FAILED, failed);
		return mDb.update(DATABASE_TABLE_OFFLINEMESSAGES, args, KEY_ID + "=" + id,
				null) > 0;
	}	
	/**
	 * Overwrites every stored column of the draft. A null argument stores NULL, so the caller has
	 * to pass the full current draft, not just the changed fields.
	 */
	public boolean updatePostDraftMessages(Integer id, String conversationId, String inboxId, String participantIds, String content, String attachmentType, String attachmentPath, String position) {
		ContentValues args = new ContentValues();
		args.put(KEY_ID, id);	
		args.put(KEY_CONVERSATIONID, conversationId);
		args.put(KEY_INBOXID, inboxId);				
		args.put(KEY_PARTICIPANTIDS, participantIds);
		args.put(KEY_CONTENT, content);
		args.put(KEY_ATTACHMENTTYPE, attachmentType);
		args.put(KEY_ATTACHMENTPATH, attachmentPath);
		args.put(KEY_POSITION, position);
		return mDb.update(DATABASE_TABLE_DRAFTMESSAGES, args, KEY_ID + "=" + id,
				null) > 0;
	}	

	/**
	 * Matches on formId only, so every forms row with that formId gets the same history.
	 */
	public boolean updatePostFormsPathHistory(String formId, String pathHistory) {
		ContentValues args = new ContentValues();
		args.put(KEY_PATHHISTORY, pathHistory);
		return mDb.update(DATABASE_TABLE_FORMS, args, KEY_FORMID + "=?",
				new String[] { String.valueOf(formId) }) > 0;
	}
	/**
	 * Marks the form as sent and leaves isAnswered and isFailedSubmit as they were.
	 */
	public boolean updatePostFormsIsSubmitted(String formId) {
		if (BratazaApp.DEBUG) Log.v(TAG, "updatePostFormsIsSubmitted");
		ContentValues args = new ContentValues();
		args.put(KEY_ISSUBMITTED, "true");
		return mDb.update(DATABASE_TABLE_FORMS, args, KEY_FORMID + "=?",
				new String[] { String.valueOf(formId) }) > 0;
	}
	/**
	 * Ends a submission as answered: submitted and failed are both reset to "false", so only
	 * isAnswered reads "true" afterwards.
	 */
	public boolean updatePostFormsIsAnswered(String formId) {
		if (BratazaApp.DEBUG) Log.v(TAG, "updatePostFormsIsAnswered");
		ContentValues args = new ContentValues();
		args.put(KEY_ISSUBMITTED, "false");
		args.put(KEY_ISANSWERED, "true");
		args.put(KEY_ISFAILEDSUBMIT, "false");
		return mDb.update(DATABASE_TABLE_FORMS, args, KEY_FORMID + "=?",
				new String[] { String.valueOf(formId) }) > 0;
	}
	/**
	 * Ends a submission as failed. isAnswered is left untouched, so a form answered earlier keeps
	 * that flag while also showing the failed submit.
	 */
	public boolean updatePostFormsIsFailedSubmit(String formId) {
		if (BratazaApp.DEBUG) Log.v(TAG, "updatePostFormsIsFailedSubmit");
		ContentValues args = new ContentValues();
		args.put(KEY_ISSUBMITTED, "false");
		args.put(KEY_ISFAILEDSUBMIT, "true");
		return mDb.update(DATABASE_TABLE_FORMS, args, KEY_FORMID + "=?",
				new String[] { String.valueOf(formId) }) > 0;
	}
	/**
	 * The answer time is stamped in the same local format as startSendTime. Both formId and pathId
	 * must match, so a pathId missing from formPaths updates nothing and returns false.
	 */
	public boolean updatePostFormPathsQAnswer(String formId, String pathId, String qAnswer) {
		ContentValues args = new ContentValues();
		args.put(KEY_QANSWER, qAnswer);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		java.util.Date date = new java.util.Date();
		args.put(KEY_QANSWERTIME, dateFormat.format(date));
		return mDb.update(DATABASE_TABLE_FORMPATHS, args, KEY_FORMID + "=? AND " + KEY_PATHID + "=?",
				new String[] { String.valueOf(formId), String.valueOf(pathId) }) > 0;
	}
	/**
	 * Returns all three flags to their state right after createPostForms, without touching the
	 * answers stored in formPaths.
	 */
	public boolean clearFormFlags(String formId) {
		ContentValues args = new ContentValues();
		args.put(KEY_ISSUBMITTED, "false");
		args.put(KEY_ISANSWERED, "false");
		args.put(KEY_ISFAILEDSUBMIT, "false");
		return mDb.update(DATABASE_TABLE_FORMS, args, KEY_FORMID + "=?",
				new String[] { String.valueOf(formId) }) > 0;
	}	
	/**
	 * putNull stores SQL NULL in both columns for every path of the form, which returns them to
	 * their state right after createPostFormPaths.
	 */
	public boolean clearFormQAnswers(String formId) {
		ContentValues args = new ContentValues();
		args.putNull(KEY_QANSWER);
		args.putNull(KEY_QANSWERTIME);
		return mDb.update(DATABASE_TABLE_FORMPATHS, args, KEY_FORMID + "=?",
				new String[] { String.valueOf(formId) }) > 0;
	}	
	
	/**
	 * Since fetchPostJobsByTries selects on an exact tries value, raising the count from 0 to 1
	 * takes the job out of the tries=0 selection.
	 */
	public boolean updatePostJobsTries(String timestamp, int tries) {
		ContentValues args = new ContentValues();
		args.put(DbAdapter.KEY_TRIES, tries);
		return mDb.update(DATABASE_TABLE_JOBS, args, DbAdapter.KEY_TIMESTAMP + "=?", new String[] { String.valueOf(timestamp) }) > 0;
	}

	/**
	 * Like every delete here, it returns true only when at least one row was removed, so deleting
	 * an id that is already gone returns false.
	 */
	public boolean deletePostUsers(String id) {
		return mDb.delete(DATABASE_TABLE_USERS, KEY_USERID + "=?", new String[] { String.valueOf(id) }) > 0;
	}
	public boolean deletePostConversations(String id) {
		return mDb.delete(DATABASE_TABLE_CONVERSATIONS, KEY_CONVERSATIONID + "=?", new String[] { String.valueOf(id) }) > 0;
	}
	public boolean deletePostMessages(String id) {
		return mDb.delete(DATABASE_TABLE_MESSAGES, KEY_MESSAGEID + "=?", new String[] { String.valueOf(id) }) > 0;
	}
	/**
	 * id is bound as text against the integer column. SQLite applies numeric affinity in that
	 * comparison, so "5" still matches the row with id 5.
	 */
	public boolean deletePostOfflineMessages(String id) {
		return mDb.delete(DATABASE_TABLE_OFFLINEMESSAGES, KEY_ID + "=?", new String[] { String.valueOf(id) }) > 0;
	}
	public boolean deletePostJobsByTimestamp(String timestamp) {
		return mDb.delete(DATABASE_TABLE_JOBS, DbAdapter.KEY_TIMESTAMP + "=?", new String[] { String.valueOf(timestamp) }) > 0;
	}
	/**
	 * Only conversations are removed. Their messages, metadata, drafts and offline messages stay
	 * until they are deleted through their own methods, because no table cascades.
	 */
	public boolean deletePostsConversationsByInboxId(String id) {
		return mDb.delete(DATABASE_TABLE_CONVERSATIONS, KEY_INBOXID + "=?", new String[] { String.valueOf(id) }) > 0;
	}
	public boolean deletePostsMessagesByConversationId(String id) {
		return mDb.delete(DATABASE_TABLE_MESSAGES, KEY_CONVERSATIONID + "=?", new String[] { String.valueOf(id) }) > 0;
	}

	/** Deletes a message's metadata, keeping its offline thumbnail entries. */
	public boolean deletePostsMetadataByMessageId(String id) {
		// The name check is a literal comparison, so rows with the name offlineThumbnail survive.
		// Rows whose name is NULL also survive, because NULL compared with != yields NULL, not
		// true.
		return mDb.delete(DATABASE_TABLE_METADATA, KEY_MESSAGEID + "=? AND " + KEY_NAME + "!='offlineThumbnail'", new String[] { String.valueOf(id) }) > 0;
	}	
	
	public boolean deletePostsDraftMessagesByConversationId(String id) {
		return mDb.delete(DATABASE_TABLE_DRAFTMESSAGES, KEY_CONVERSATIONID + "=?", new String[] { String.valueOf(id) }) > 0;
	}
	
	/**
	 * Removes only the form headers. The matching formPaths and formPathAlternatives rows are
	 * keyed by formId and need the two deletes below.
	 */
	public boolean deletePostsFormsByMessageId(String messageId) {
		return mDb.delete(DATABASE_TABLE_FORMS, KEY_MESSAGEID + "=?", new String[] { String.valueOf(messageId) }) > 0;
	}
	public boolean deletePostsFormPathsByFormId(String formId) {
		return mDb.delete(DATABASE_TABLE_FORMPATHS, KEY_FORMID + "=?", new String[] { String.valueOf(formId) }) > 0;
	}
	public boolean deletePostsFormPathAlternativesByFormId(String formId) {
		return mDb.delete(DATABASE_TABLE_FORMPATHALTERNATIVES, KEY_FORMID + "=?", new String[] { String.valueOf(formId) }) > 0;
	}

	/**
	 * A null where clause removes every row. The result is false when the table was already empty,
	 * so it does not mean the call failed.
	 */
	public boolean deleteAllPostsUsers() {
		return mDb.delete(DATABASE_TABLE_USERS, null, null) > 0;
	}
	public boolean deleteAllPostsInboxes() {
		return mDb.delete(DATABASE_TABLE_INBOXES, null, null) > 0;
	}
	public boolean deleteAllPostsConversations() {
		return mDb.delete(DATABASE_TABLE_CONVERSATIONS, null, null) > 0;
	}
	public boolean deleteAllPostsMessages() {
		return mDb.delete(DATABASE_TABLE_MESSAGES, null, null) > 0;
	}
	public boolean deleteAllPostsMetadata() {
		return mDb.delete(DATABASE_TABLE_METADATA, null, null) > 0;
	}
	public boolean deleteAllPostsOfflineMessages() {
		return mDb.delete(DATABASE_TABLE_OFFLINEMESSAGES, null, null) > 0;
	}
	public boolean deleteAllPostsDraftMessages() {
		return mDb.delete(DATABASE_TABLE_DRAFTMESSAGES, null, null) > 0;
	}
	public boolean deleteAllPostsForms() {
		return mDb.delete(DATABASE_TABLE_FORMS, null, null) > 0;
	}
	public boolean deleteAllPostsFormPaths() {
		return mDb.delete(DATABASE_TABLE_FORMPATHS, null, null) > 0;
	}
	public boolean deleteAllPostsFormPathAlternatives() {
		return mDb.delete(DATABASE_TABLE_FORMPATHALTERNATIVES, null, null) > 0;
	}	
	/**
	 * Return a Cursor over all rows of the table
	 */

	public Cursor fetchAllPostsInboxes() {
		return mDb.query(DATABASE_TABLE_INBOXES, new String[] { 
				KEY_INBOXID, KEY_INBOXDISPLAYNAME, KEY_INBOXNAME, KEY_INBOXDESCRIPTION, KEY_ICON, KEY_UNREADITEMS},
				null, null, null, null, null);
	}
	
	/**
	 * No order is given, so rows come back in whatever order SQLite returns them. Callers needing
	 * creation order should use the inbox or conversation lookups, which sort by createdOn.
	 */
	public Cursor fetchAllPostsOfflineMessages() {
		return mDb.query(DATABASE_TABLE_OFFLINEMESSAGES, new String[] { KEY_ID, KEY_CONVERSATIONID, KEY_INBOXID, KEY_STARTSENDTIME, KEY_ISPROCESSING, KEY_FAILED, KEY_PARTICIPANTIDS,
				KEY_CONTENT, KEY_CREATEDON, KEY_ATTACHMENTTYPE, KEY_ATTACHMENTPATH, KEY_ATTACHMENTURL, KEY_ATTACHMENTORIGINALURL, KEY_ATTACHMENTORIENTATION, KEY_POSITION, KEY_QRURL, KEY_QRRESPONSETYPE, KEY_QRKEEPOPEN, KEY_QRIMMEDIATERESPONSE, KEY_QRSENDASMESSAGE },
				null, null, null, null, null);
	}
	
	public Cursor fetchAllPostsDraftMessages() {
		return mDb.query(DATABASE_TABLE_DRAFTMESSAGES, new String[] { KEY_ID, KEY_CONVERSATIONID, KEY_INBOXID, KEY_PARTICIPANTIDS, KEY_CONTENT, KEY_ATTACHMENTTYPE, KEY_ATTACHMENTPATH, KEY_POSITION},
				null, null, null, null, null);
	}
	
	/**
	 * Return a Cursor positioned at the first matching row, if any
	 * 
	 * @throws SQLException
	 *             if the rows could not be retrieved
	 */
	public Cursor fetchPostsConversationsByInboxId(String id) throws SQLException {

		// Sorted newest first by comparing lastChangedOn as text. The caller owns the returned
		// cursor and has to close it.
		Cursor mCursor =

			mDb.query(true, DATABASE_TABLE_CONVERSATIONS, new String[] { DbAdapter.KEY_CONVERSATIONID, KEY_INBOXID,  
					DbAdapter.KEY_PARTICIPANTIDS, DbAdapter.KEY_CONTENT, DbAdapter.KEY_LASTCHANGEDON, DbAdapter.KEY_ISREAD, DbAdapter.KEY_TOTALCOUNT, DbAdapter.KEY_CUSTOMNAME }, 
					KEY_INBOXID + "=?", new String[] { String.valueOf(id) },
					null, null, DbAdapter.KEY_LASTCHANGEDON + " DESC", null);
		// On zero rows moveToFirst returns false and the cursor stays empty, so callers check
		// getCount before reading columns. The same holds for every lookup below.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor fetchPostsMessagesByConversationId(String id) throws SQLException {

		// Oldest message first, by text order of createdOn. distinct only merges rows that are
		// equal in all seven selected columns.
		Cursor mCursor =

			mDb.query(true, DATABASE_TABLE_MESSAGES, new String[] { DbAdapter.KEY_MESSAGEID, KEY_CONVERSATIONID,  
					DbAdapter.KEY_AUTHORID, DbAdapter.KEY_PARTICIPANTID, DbAdapter.KEY_CONTENT, DbAdapter.KEY_CREATEDON, DbAdapter.KEY_MESSAGETYPE }, 
					KEY_CONVERSATIONID + "=?", new String[] { String.valueOf(id) },
					null, null, DbAdapter.KEY_CREATEDON + " ASC", null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}	
	public Cursor fetchPostsMetadataByMessageId(String id) throws SQLException {

		// Returns the offlineThumbnail rows as well, because only the delete method filters them
		// out.
		Cursor mCursor =

			mDb.query(true, DATABASE_TABLE_METADATA, new String[] { DbAdapter.KEY_MESSAGEID, DbAdapter.KEY_TYPE, DbAdapter.KEY_NAME,  
					DbAdapter.KEY_VALUE }, 
					KEY_MESSAGEID + "=?", new String[] { String.valueOf(id) },
					null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}	
	/** Offline messages of the inbox that have no conversation yet (conversationId '0'). */
	public Cursor fetchPostsOfflineMessagesNewReceivers(String id) throws SQLException {
		
		// Matches queued messages whose conversationId is the text '0' in the given inbox, oldest
		// first by createdOn.
		Cursor mCursor =	
			mDb.query(true, DATABASE_TABLE_OFFLINEMESSAGES, new String[] { 
					DbAdapter.KEY_ID, DbAdapter.KEY_CONVERSATIONID, DbAdapter.KEY_INBOXID, DbAdapter.KEY_STARTSENDTIME, DbAdapter.KEY_ISPROCESSING, DbAdapter.KEY_FAILED, DbAdapter.KEY_PARTICIPANTIDS,  
					DbAdapter.KEY_CONTENT, DbAdapter.KEY_CREATEDON, DbAdapter.KEY_ATTACHMENTTYPE, DbAdapter.KEY_ATTACHMENTPATH, DbAdapter.KEY_ATTACHMENTURL, DbAdapter.KEY_ATTACHMENTORIGINALURL, DbAdapter.KEY_ATTACHMENTORIENTATION, DbAdapter.KEY_POSITION,
					DbAdapter.KEY_QRURL, DbAdapter.KEY_QRRESPONSETYPE, DbAdapter.KEY_QRKEEPOPEN, DbAdapter.KEY_QRIMMEDIATERESPONSE, DbAdapter.KEY_QRSENDASMESSAGE }, 
					KEY_INBOXID + "=? AND " + KEY_CONVERSATIONID + "='0'", new String[] { String.valueOf(id) },
					null, null, DbAdapter.KEY_CREATEDON + " ASC", null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	public Cursor fetchPostsOfflineMessagesByInboxId(String id) throws SQLException {
		
		// Every queued message of the inbox, whatever its conversationId, including those with
		// '0'.
		Cursor mCursor =	
			mDb.query(true, DATABASE_TABLE_OFFLINEMESSAGES, new String[] { 
					DbAdapter.KEY_ID, DbAdapter.KEY_CONVERSATIONID, DbAdapter.KEY_INBOXID, DbAdapter.KEY_STARTSENDTIME, DbAdapter.KEY_ISPROCESSING, DbAdapter.KEY_FAILED, DbAdapter.KEY_PARTICIPANTIDS,  
					DbAdapter.KEY_CONTENT, DbAdapter.KEY_CREATEDON, DbAdapter.KEY_ATTACHMENTTYPE, DbAdapter.KEY_ATTACHMENTPATH, DbAdapter.KEY_ATTACHMENTURL, DbAdapter.KEY_ATTACHMENTORIGINALURL, DbAdapter.KEY_ATTACHMENTORIENTATION, DbAdapter.KEY_POSITION,
					DbAdapter.KEY_QRURL, DbAdapter.KEY_QRRESPONSETYPE, DbAdapter.KEY_QRKEEPOPEN, DbAdapter.KEY_QRIMMEDIATERESPONSE, DbAdapter.KEY_QRSENDASMESSAGE }, 
					KEY_INBOXID + "=?", new String[] { String.valueOf(id) },
					null, null, DbAdapter.KEY_CREATEDON + " ASC", null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	public Cursor fetchPostsOfflineMessagesByConversationId(String id) throws SQLException {
		
		// Matching a real conversation id never returns the '0' rows that
		// fetchPostsOfflineMessagesNewReceivers covers.
		Cursor mCursor =	
			mDb.query(true, DATABASE_TABLE_OFFLINEMESSAGES, new String[] { 
					DbAdapter.KEY_ID, DbAdapter.KEY_CONVERSATIONID, DbAdapter.KEY_INBOXID, DbAdapter.KEY_STARTSENDTIME, DbAdapter.KEY_ISPROCESSING, DbAdapter.KEY_FAILED, DbAdapter.KEY_PARTICIPANTIDS,  
					DbAdapter.KEY_CONTENT, DbAdapter.KEY_CREATEDON, DbAdapter.KEY_ATTACHMENTTYPE, DbAdapter.KEY_ATTACHMENTPATH, DbAdapter.KEY_ATTACHMENTURL, DbAdapter.KEY_ATTACHMENTORIGINALURL, DbAdapter.KEY_ATTACHMENTORIENTATION, DbAdapter.KEY_POSITION,
					DbAdapter.KEY_QRURL, DbAdapter.KEY_QRRESPONSETYPE, DbAdapter.KEY_QRKEEPOPEN, DbAdapter.KEY_QRIMMEDIATERESPONSE, DbAdapter.KEY_QRSENDASMESSAGE }, 
					KEY_CONVERSATIONID + "=?", new String[] { String.valueOf(id) },
					null, null, DbAdapter.KEY_CREATEDON + " ASC", null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public Cursor fetchPostFormPathAlternativesByPathId(String formId, String pathId) throws SQLException {
		
		// The order is by text, so aOrder values "1", "2", "10" come back as "1", "10", "2".
		// Numeric order holds only when the values have equal length.
		Cursor mCursor =	
			mDb.query(true, DATABASE_TABLE_FORMPATHALTERNATIVES, new String[] { DbAdapter.KEY_ALTERNATIVEID, KEY_ATEXT,  
					DbAdapter.KEY_AORDER },
					KEY_FORMID + "=? AND " + KEY_PATHID + "=?", new String[] { String.valueOf(formId), String.valueOf(pathId) },
					null, null, DbAdapter.KEY_AORDER + " ASC", null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	public Cursor fetchPostFormPathAlternativesByAlternativeId(String formId, String pathId, String alternativeId) throws SQLException {
		
		// Returns just the alternative's text. The three-part match normally finds one row, but
		// nothing in the schema prevents duplicates.
		Cursor mCursor =	
			mDb.query(true, DATABASE_TABLE_FORMPATHALTERNATIVES, new String[] { DbAdapter.KEY_ATEXT },
					KEY_FORMID + "=? AND " + KEY_PATHID + "=? AND " + KEY_ALTERNATIVEID + "=?",
					new String[] { String.valueOf(formId), String.valueOf(pathId), String.valueOf(alternativeId) },
					null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}		
	public Cursor fetchPostUsersByEmail(String email) throws SQLException {

		// email has no unique constraint, so several users can match. The cursor is placed on the
		// first of them in no defined order.
		Cursor mCursor =

			mDb.query(true, DATABASE_TABLE_USERS, new String[] { DbAdapter.KEY_USERID, DbAdapter.KEY_USERNAME,  
					DbAdapter.KEY_USERDISPLAYNAME, DbAdapter.KEY_PHONE, DbAdapter.KEY_EMAIL, DbAdapter.KEY_AVATAR }, 
					KEY_EMAIL + "=?", new String[] { String.valueOf(email) },
					null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	public Cursor fetchPostUsersByPhone(String phone) throws SQLException {

		// Same rule as the email lookup: phone is not unique, and callers reading only the first
		// row get an arbitrary match.
		Cursor mCursor =

			mDb.query(true, DATABASE_TABLE_USERS, new String[] { DbAdapter.KEY_USERID, DbAdapter.KEY_USERNAME,  
					DbAdapter.KEY_USERDISPLAYNAME, DbAdapter.KEY_PHONE, DbAdapter.KEY_EMAIL, DbAdapter.KEY_AVATAR }, 
					KEY_PHONE + "=?", new String[] { String.valueOf(phone) },
					null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	public Cursor fetchPostUsersByUsername(String username) throws SQLException {

		// username is not unique in the schema either, and the cursor starts on the first match.
		Cursor mCursor =

			mDb.query(true, DATABASE_TABLE_USERS, new String[] { DbAdapter.KEY_USERID, DbAdapter.KEY_USERNAME,  
					DbAdapter.KEY_USERDISPLAYNAME, DbAdapter.KEY_PHONE, DbAdapter.KEY_EMAIL, DbAdapter.KEY_AVATAR }, 
					KEY_USERNAME + "=?", new String[] { String.valueOf(username) },
					null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}	
	public Cursor fetchPostUsers(String id) throws SQLException {

		// userId is the primary key, so this cursor holds at most one row.
		Cursor mCursor =

			mDb.query(true, DATABASE_TABLE_USERS, new String[] { DbAdapter.KEY_USERID, DbAdapter.KEY_USERNAME,  
					DbAdapter.KEY_USERDISPLAYNAME, DbAdapter.KEY_PHONE, DbAdapter.KEY_EMAIL, DbAdapter.KEY_AVATAR }, 
					KEY_USERID + "=?", new String[] { String.valueOf(id) },
					null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	public Cursor fetchPostInboxes(String id) throws SQLException {

		// Unlike fetchAllPostsInboxes, this lookup also returns totalCount.
		Cursor mCursor =

			mDb.query(true, DATABASE_TABLE_INBOXES, new String[] { DbAdapter.KEY_INBOXID,  
					DbAdapter.KEY_INBOXDISPLAYNAME, DbAdapter.KEY_INBOXNAME, DbAdapter.KEY_INBOXDESCRIPTION, DbAdapter.KEY_ICON, DbAdapter.KEY_UNREADITEMS, DbAdapter.KEY_TOTALCOUNT }, 
					KEY_INBOXID + "=?", new String[] { String.valueOf(id) },
					null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}	
	public Cursor fetchPostConversations(String id) throws SQLException {

		// Returns at most one row, because conversationId is the primary key.
		Cursor mCursor =

			mDb.query(true, DATABASE_TABLE_CONVERSATIONS, new String[] { DbAdapter.KEY_CONVERSATIONID, KEY_INBOXID,  
					DbAdapter.KEY_PARTICIPANTIDS, DbAdapter.KEY_CONTENT, DbAdapter.KEY_LASTCHANGEDON, DbAdapter.KEY_ISREAD, DbAdapter.KEY_TOTALCOUNT, DbAdapter.KEY_CUSTOMNAME }, 
					KEY_CONVERSATIONID + "=?", new String[] { String.valueOf(id) },
					null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	public Cursor fetchPostMessages(String id) throws SQLException {

		// Returns at most one row, keyed by the messageId primary key.
		Cursor mCursor =

			mDb.query(true, DATABASE_TABLE_MESSAGES, new String[] { DbAdapter.KEY_MESSAGEID, KEY_CONVERSATIONID,  
					DbAdapter.KEY_AUTHORID, DbAdapter.KEY_PARTICIPANTID, DbAdapter.KEY_CONTENT, DbAdapter.KEY_CREATEDON, DbAdapter.KEY_MESSAGETYPE }, 
					KEY_MESSAGEID + "=?", new String[] { String.valueOf(id) },
					null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}	
	
	public Cursor fetchPostOfflineMessages(String id) throws SQLException {

		// Looks up one queued message by its integer id, passed as text and compared with numeric
		// affinity as in deletePostOfflineMessages.
		Cursor mCursor =

			mDb.query(true, DATABASE_TABLE_OFFLINEMESSAGES, new String[] { DbAdapter.KEY_ID, KEY_CONVERSATIONID, KEY_INBOXID, DbAdapter.KEY_STARTSENDTIME, DbAdapter.KEY_ISPROCESSING, DbAdapter.KEY_FAILED,
					DbAdapter.KEY_PARTICIPANTIDS, DbAdapter.KEY_CONTENT, DbAdapter.KEY_CREATEDON, DbAdapter.KEY_ATTACHMENTTYPE, DbAdapter.KEY_ATTACHMENTPATH, DbAdapter.KEY_POSITION, DbAdapter.KEY_QRURL, DbAdapter.KEY_QRRESPONSETYPE, DbAdapter.KEY_QRKEEPOPEN, DbAdapter.KEY_QRIMMEDIATERESPONSE, DbAdapter.KEY_QRSENDASMESSAGE  }, 
					KEY_ID + "=?", new String[] { String.valueOf(id) },
					null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	public Cursor fetchPostDraftMessages(String id) throws SQLException {

		// Despite the generic parameter name, this matches on conversationId, so it returns every
		// draft of a conversation, not one draft by its id.
		Cursor mCursor =

			mDb.query(true, DATABASE_TABLE_DRAFTMESSAGES, new String[] { DbAdapter.KEY_ID, KEY_CONVERSATIONID, KEY_INBOXID, DbAdapter.KEY_PARTICIPANTIDS, DbAdapter.KEY_CONTENT, DbAdapter.KEY_ATTACHMENTTYPE, DbAdapter.KEY_ATTACHMENTPATH, DbAdapter.KEY_POSITION }, 
					KEY_CONVERSATIONID + "=?", new String[] { String.valueOf(id) },
					null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}	
	public Cursor fetchPostFormsByMessageId(String messageId) throws SQLException {

		// Returns only the ids and status flags of the forms attached to a message. Form details
		// come from fetchPostFormsByFormId.
		Cursor mCursor =

			mDb.query(true, DATABASE_TABLE_FORMS, new String[] { DbAdapter.KEY_FORMID, DbAdapter.KEY_RECEIVERID,  
					DbAdapter.KEY_ISSUBMITTED, DbAdapter.KEY_ISANSWERED, DbAdapter.KEY_ISFAILEDSUBMIT }, 
					KEY_MESSAGEID + "=?", new String[] { String.valueOf(messageId) },
					null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	public Cursor fetchPostFormsByFormId(String formId) throws SQLException {

		// Full form header, including startPath and pathHistory. If the formId occurs in more than
		// one row, the cursor starts on one of them.
		Cursor mCursor =

			mDb.query(true, DATABASE_TABLE_FORMS, new String[] { DbAdapter.KEY_MESSAGEID, DbAdapter.KEY_RECEIVERID,  
					DbAdapter.KEY_FNAME, DbAdapter.KEY_ISSEQUENTIAL, DbAdapter.KEY_ISUPDATEABLE, DbAdapter.KEY_ALLOWMULTIPLEANSWERS, 
					DbAdapter.KEY_ISSUBMITTED, DbAdapter.KEY_ISANSWERED, DbAdapter.KEY_ISFAILEDSUBMIT, DbAdapter.KEY_STARTPATH, DbAdapter.KEY_PATHHISTORY }, 
					KEY_FORMID + "=?", new String[] { String.valueOf(formId) },
					null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	public Cursor fetchPostFormPathsByPathId(String formId, String pathId) throws SQLException {

		// Question and branching fields for one path. qAnswerTime is not selected, so reading when
		// an answer was given needs a separate query.
		Cursor mCursor =

			mDb.query(true, DATABASE_TABLE_FORMPATHS, new String[] { DbAdapter.KEY_PCONDITION, DbAdapter.KEY_PPATHS, DbAdapter.KEY_QNAME,   
					DbAdapter.KEY_QTEXT, DbAdapter.KEY_QISREQUIRED, DbAdapter.KEY_QTYPE, DbAdapter.KEY_QALLOWQRCODEINPUT,  
					DbAdapter.KEY_QMINIMUMVALUE, DbAdapter.KEY_QMAXIMUMVALUE, DbAdapter.KEY_QMINIMUMTEXT, DbAdapter.KEY_QMAXIMUMTEXT, 
					DbAdapter.KEY_QSTEPS, DbAdapter.KEY_QISMULTIPLEALTERNATIVESALLOWED, DbAdapter.KEY_QMINIMUMALTERNATIVES, 
					DbAdapter.KEY_QMAXIMUMALTERNATIVES, DbAdapter.KEY_QANSWER }, 
					KEY_FORMID + "=? AND " + KEY_PATHID + "=?", new String[] { String.valueOf(formId), String.valueOf(pathId) },
					null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}	
	/** Returns the oldest job with the given number of tries. */
	public Cursor fetchPostJobsByTries(Integer tries) throws SQLException {

		// tries is concatenated into the where clause, and a null tries matches nothing. With the
		// sort by timestamp text and a limit of "1", tries 0 returns the untried job with the
		// smallest timestamp string.
		Cursor mCursor =

			mDb.query(true, DATABASE_TABLE_JOBS, new String[] { DbAdapter.KEY_TIMESTAMP, DbAdapter.KEY_TYPE,  
					DbAdapter.KEY_URL, DbAdapter.KEY_PARAMETERS, DbAdapter.KEY_REFERENCEID, DbAdapter.KEY_TRIES }, 
					DbAdapter.KEY_TRIES + "=" + tries, null,
					null, null, DbAdapter.KEY_TIMESTAMP + " ASC", "1");
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	public Cursor fetchPostMaxOfflineId() throws SQLException {

		// The sort by id descending with a limit of 1 yields the highest id. For ids 3, 5 and 9
		// the cursor holds 9, and on an empty table it holds no row, which the caller has to
		// handle.
		Cursor mCursor =

			mDb.query(true, DATABASE_TABLE_OFFLINEMESSAGES, new String[] { DbAdapter.KEY_ID }, 
					null, null,
					null, null, DbAdapter.KEY_ID + " DESC", "1");
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	public Cursor fetchPostMaxDraftId() throws SQLException {

		// Same as fetchPostMaxOfflineId, applied to the draft ids.
		Cursor mCursor =

			mDb.query(true, DATABASE_TABLE_DRAFTMESSAGES, new String[] { DbAdapter.KEY_ID }, 
					null, null,
					null, null, DbAdapter.KEY_ID + " DESC", "1");
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}	
	
    public int getUnreadConversationCount() {
        
        // Counts only rows whose isRead is exactly the text 'false'. Rows holding NULL or any
        // other value are not counted as unread.
        Cursor allRows  = mDb.query(true, DATABASE_TABLE_CONVERSATIONS, new String[] { }, KEY_ISREAD + " = 'false'", null, null, 
                null, null, null);
        
        int unreadConversationCount = allRows.getCount();
        // The cursor is closed here because only its count is needed, unlike the fetch methods,
        // which hand their open cursor to the caller.
        allRows.close();
        
        return unreadConversationCount;
    }
}
