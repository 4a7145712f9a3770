package com.brataza.android.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brataza.android.api.services.CommunicationService;
import com.brataza.android.widget.activities.createaccount.CreateAccountActivity;
import com.brataza.android.widget.activities.stepbystepinstructions.InstructionsController;
import com.brataza.android.widget.whatisnew.UserNotificationController;
import com.brataza.android.widget.whatisnew.WhatIsNewController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.holoeverywhere.app.AlertDialog;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * Host side of the app's runs: the stand-in server on 127.0.0.1 (fresh from its seed for every run,
 * always on the port the app was pointed at), the bridge HoloEverywhere needs on the JVM, a fresh
 * process for every run, AsyncTasks run one after another, as Android runs execute(), on a thread
 * the host can wait for, and the sync's services run as Android runs them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/**
	 * Upper bound for settle and runServices; going past it fails the test instead of hanging it.
	 */
	private static final long SETTLE_TIMEOUT_MS = 30000;

	/** The services of the sync; others that the app starts on the way (JobService) are other jobs. */
	private static final List<String> PIPELINE = Arrays.asList(WhatIsNewController.class.getName(), CommunicationService.class.getName());

	protected static StubServer server;
	/**
	 * The first server picks the port; later ones reuse it, since the URL properties are set only
	 * once.
	 */
	private static int port;

	/**
	 * AsyncTasks submitted and not yet finished; settle and runServices wait for it to reach zero.
	 */
	protected final AtomicInteger runningTasks = new AtomicInteger();
	private ExecutorService taskExecutor;
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Start id last given to each running service, counted from 1 as Android does.
	 */
	private final Map<String, Integer> lastStartIds = new HashMap<>();

	@Before
	public void startHost() throws Exception {
		server = StubServer.start(port, StubServer.DEFAULT_SEED);
		// Set once, from the first server; later servers listen on the same port, so these URLs
		// stay valid.
		if (port == 0) {
			port = server.getPort();
			System.setProperty("brataza.webappPath", server.getBaseUrl());
			System.setProperty("brataza.cloudFilesAuthUrl", server.getCloudFilesAuthUrl());
		}
		// HoloEverywhere's LayoutInflater looks this package up in its static initialiser; on the
		// JVM a package exists only once one of its classes is loaded.
		Class.forName("android.support.v4.view.ViewPager");

		setNetwork(true);

		// One thread, so tasks run in submission order. The counter rises before queueing, so
		// settle never sees zero while a task waits.
		taskExecutor = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(command -> {
			runningTasks.incrementAndGet();
			taskExecutor.execute(() -> {
				try {
					command.run();
				} finally {
					runningTasks.decrementAndGet();
				}
			});
		});

		// statics of the app and its libraries that a new process starts without
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(WhatIsNewController.class, "_wakeLock", null);
		UserNotificationController.cancelAllMessages(app());
	}

	@After
	public void stopHost() {
		// Services still alive are destroyed and running tasks interrupted, so nothing carries
		// into the next test.
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
		if (taskExecutor != null) {
			taskExecutor.shutdownNow();
		}
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Wi-Fi connected or no network at all; the networks carry their type names, as on a device
	 * (the app finds its connection by name).
	 */
	protected static void setNetwork(boolean connected) {
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI", connected);
		NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		// A null active network is how a device reports no connection.
		shadowOf(connectivity).setActiveNetworkInfo(connected ? wifi : null);
	}

	private static NetworkInfo network(int type, String typeName, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		return info;
	}

	/** Runs the main looper until no AsyncTask is left running and nothing is due on the UI thread. */
	protected void settle() {
		ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + SETTLE_TIMEOUT_MS;
		// Tasks may post results to the main looper after idle has run, so both conditions are
		// checked together, sleeping while background threads work.
		while (System.currentTimeMillis() < end) {
			mainLooper.idle();
			if (runningTasks.get() == 0 && mainLooper.isIdle()) {
				return;
			}
			sleep(10);
		}
		throw new AssertionError("AsyncTasks still running after " + SETTLE_TIMEOUT_MS + " ms");
	}

	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Keeps the interrupted status for the caller instead of swallowing it.
			Thread.currentThread().interrupt();
		}
	}

	/** Creates, starts and resumes an activity for the intent, as Android would, and settles. */
	protected <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
		// setup() runs create, start, postCreate, resume and visible, so the activity is fully on
		// screen when returned.
		T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		settle();
		return activity;
	}

	/** Opens the activity by an intent that names just its class (as Main is opened after a login). */
	protected <T extends Activity> T launch(Class<T> activityClass) {
		return launch(activityClass, new Intent(app(), activityClass));
	}

	/** The app, as its activities and services see it. */
	protected static BratazaApp app() {
		return (BratazaApp) RuntimeEnvironment.getApplication();
	}

	/** The app's preferences. */
	protected static SharedPreferences prefs() {
		return app().getSharedPreferences(Brataza.PREFS_NAME, 0);
	}

	/** Starts the app as the home screen does: its launcher activity, by the package's launch intent. */
	protected Brataza launchApp() {
		// The result is cast to Brataza, so the package's launcher activity must stay that class.
		return launch(Brataza.class, app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
	}

	/**
	 * Logs in as a user does after signing up: the app started from the launcher (it stores the device
	 * id and registers for push), then LoginActivity with the user name and password, through the
	 * login, the user's details and the device registration, to the point where it opens Main.
	 */
	protected void logIn(String username, String password) {
		launchApp();
		Intent login = new Intent(app(), LoginActivity.class);
		login.putExtra("un", username);
		login.putExtra("pw", password);
		login.putExtra("autoLogin", true);
		launch(LoginActivity.class, login);
		// Fails here so a missing session is not reported later as some other error.
		if (!prefs().getBoolean("isLoggedIn", false)) {
			throw new AssertionError("login of " + username + " failed");
		}
	}

	/** A returning user who has logged out starts the app and taps login on the start screen. */
	protected LoginActivity openLoginScreen() throws Exception {
		// Marks the instructions viewed so the launch goes to StartActivity instead of the
		// instructions.
		new InstructionsController(app()).setInstructionsViewed();
		launchApp();
		StartActivity start = (StartActivity) follow(nextStarted(StartActivity.class));
		clickText(start, R.string.login);
		// The login screen is started for a result, so its intent comes from the for-result queue.
		return (LoginActivity) follow(shadowOf(start).getNextStartedActivityForResult().intent);
	}

	/** Signs up on CreateAccountActivity with the user name and password. */
	protected CreateAccountActivity signUp(String username, String password) {
		return createAccount(launch(CreateAccountActivity.class), username, password);
	}

	/** Types the user name and password into the sign-up screen and taps create. */
	protected CreateAccountActivity createAccount(CreateAccountActivity create, String username, String password) {
		type(create, R.id.createaccount_username, username);
		type(create, R.id.createaccount_password, password);
		clickText(create, R.string.createaccount_create);
		settle();
		return create;
	}

	/** Main as after the login, with the inbox "Support" tapped: its conversations listed. */
	protected Main openSupportInbox() {
		Main main = launch(Main.class);
		tapRow(main, R.id.inbox_id_text, "inbox-support");
		return main;
	}

	/** Logs in and opens the inbox "Support", where a user reads and writes messages. */
	protected Main openSupportInbox(String username, String password) {
		logIn(username, password);
		return openSupportInbox();
	}

	/** Taps the row of Main's list whose view idView shows the id (of an inbox or a conversation). */
	protected void tapRow(Main main, int idView, String id) {
		ListView list = main.getListView();
		// Rows are built from the adapter, not read from the screen, so rows scrolled out of view
		// are found too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text(row, idView).equals(id)) {
				list.performItemClick(row, i, i);
				settle();
				return;
			}
		}
		throw new AssertionError("no row " + id);
	}

	/** Writes the reply in Main's reply bar and sends it. */
	protected void reply(Main main, String text) {
		type(main, R.id.main_message, text);
		clickText(main, R.string.send);
		settle();
	}

	/** Taps "new message" in Main and opens NewMessage; the request stays for Main to get the result. */
	protected NewMessage openNewMessage(Main main) throws Exception {
		clickText(main, R.string.new_message);
		return (NewMessage) follow(shadowOf(main).peekNextStartedActivityForResult().intent);
	}

	/** Starts the activity that an intent the app sent names. */
	protected Activity follow(Intent intent) throws ClassNotFoundException {
		// Only explicit intents work here: getComponent must name the class.
		Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return launch(activityClass, intent);
	}

	/** The latest intent (of any screen) that started an activity of the class; later ones are passed over. */
	protected static Intent nextStarted(Class<? extends Activity> activityClass) {
		// Consumes starts from the app's shared queue up to and including the first match; starts
		// after it stay for later calls.
		for (Intent i = shadowOf(app()).getNextStartedActivity(); i != null; i = shadowOf(app()).getNextStartedActivity()) {
			if (i.getComponent().getClassName().equals(activityClass.getName())) {
				return i;
			}
		}
		throw new AssertionError(activityClass.getSimpleName() + " was not started");
	}

	/** The phone's SMS app, which opens for smsto: addresses. */
	protected static void installSmsApp() {
		IntentFilter smsto = new IntentFilter(Intent.ACTION_SENDTO);
		smsto.addCategory(Intent.CATEGORY_DEFAULT);
		smsto.addDataScheme("smsto");
		installActivity(new ComponentName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity"), smsto);
	}

	/** The barcode scanner app, which the app calls by its SCAN intent. */
	protected static void installScanner() {
		IntentFilter scan = new IntentFilter("com.google.zxing.client.android.SCAN");
		scan.addCategory(Intent.CATEGORY_DEFAULT);
		installActivity(new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity"), scan);
	}

	private static void installActivity(ComponentName activity, IntentFilter filter) {
		// addActivityIfNotPresent keeps repeated installs from adding the activity twice; the
		// filter lets intent resolution find it.
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(activity);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(activity, filter);
	}

	// ---- services, as Android runs them -------------------------------------------------------

	/**
	 * Runs the UI thread, the AsyncTasks and the started services of the sync as Android would: each
	 * started intent, marshalled, goes to the one instance of its service (created first) with the
	 * next start id, and a service that stops itself with its last start id is destroyed. Returns the
	 * server calls made, once no service and no AsyncTask runs.
	 */
	protected List<String> runServices() {
		// Baseline, so only the calls made during this run are returned.
		int before = server.getJsonCalls().size();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + SETTLE_TIMEOUT_MS;
		while (System.currentTimeMillis() < end) {
			// Copied to an array because entries are removed inside the loop.
			for (String name : services.keySet().toArray(new String[0])) {
				Service service = services.get(name).get();
				// As with stopSelfResult, a service is destroyed only if it stopped itself with
				// the latest start id; an older id means a newer start is still due.
				if (shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfResultId() == lastStartIds.get(name)) {
					services.remove(name).destroy();
				}
			}
			Intent started = shadowOf(app()).getNextStartedService();
			if (started != null) {
				// Intents for other services are consumed and dropped without starting them.
				if (PIPELINE.contains(started.getComponent().getClassName())) {
					start(started);
				}
			} else if (!looper.isIdle()) {
				looper.runOneTask();
			} else if (services.isEmpty() && runningTasks.get() == 0) {
				List<String> calls = server.getJsonCalls();
				return calls.subList(before, calls.size());
			} else {
				sleep(5);
			}
		}
		throw new AssertionError("services still running: " + services.keySet() + " after " + (server.getJsonCalls().size() - before) + " server calls");
	}

	private void start(Intent started) {
		// The intent is written to a Parcel and read back, as across processes, so extras that
		// cannot be marshalled fail here as on a device.
		Parcel parcel = Parcel.obtain();
		started.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent intent = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// The unmarshalled extras need the app's class loader to rebuild its own Parcelable
		// classes.
		intent.setExtrasClassLoader(getClass().getClassLoader());
		String name = intent.getComponent().getClassName();
		// The service is created once, on its first intent; later intents go to the same instance.
		if (!services.containsKey(name)) {
			try {
				services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			// Start ids begin at 1 for each new instance, so a recreated service counts from 1
			// again.
			lastStartIds.put(name, 0);
		}
		lastStartIds.put(name, lastStartIds.get(name) + 1);
		services.get(name).withIntent(intent).startCommand(0, lastStartIds.get(name));
	}

	// ---- another device, straight to the server -----------------------------------------------

	/** The data of a request that names a user: the app's instance, the user name and the password. */
	protected static JSONObject credentials(String username, String password) throws Exception {
		// The same fields the app's sign-up request body carries.
		return new JSONObject().put("instanceName", app().instanceName).put("username", username).put("password", password);
	}

	/** A request to the server as another device makes it; the answer must be a success. */
	protected static JSONObject call(String path, String token, JSONObject data) throws Exception {
		JSONObject body = new JSONObject().put("data", data);
		// A null token leaves authenticationToken out, for calls made without logging in.
		if (token != null) {
			body.put("authenticationToken", token);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Reading the input stream sends the request; an HTTP error status throws here.
		JSONObject answer = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		// The whole answer is the failure message, so a rejected call shows the server's reason.
		assertEquals(answer.toString(), "Success", answer.getString("status"));
		return answer;
	}

	// ---- what the user sees and does ----------------------------------------------------------

	/** The texts a user sees on the activity's window, one per line. */
	protected static String visibleTexts(Activity activity) {
		StringBuilder texts = new StringBuilder();
		collectTexts(activity.getWindow().getDecorView(), texts);
		return texts.toString();
	}

	/** The text the view of the id under the root shows (a label or a field). */
	protected static String text(View root, int id) {
		// Throws if the id is missing or not a TextView; an EditText, being a TextView, gives its
		// typed text.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** Types the text into the activity's field of the id. */
	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Clicks the shown view whose text is the string, as a user taps a button by its label. */
	protected static void clickText(Activity activity, int stringId) {
		clickText(activity.getWindow().getDecorView(), activity.getString(stringId));
	}

	protected static void clickText(View root, String text) {
		// Only shown, clickable views match, so a plain label with a button's text is skipped;
		// contentEquals compares styled text by its characters.
		View view = findView(root, TextView.class, shown -> shown.isShown() && shown.isClickable() && text.contentEquals(shown.getText()));
		if (view == null) {
			throw new AssertionError("no view shows \"" + text + "\"");
		}
		view.performClick();
	}

	/** The shown view under the root whose text is the string, or null. */
	protected static TextView findText(View root, String text) {
		return findView(root, TextView.class, shown -> shown.isShown() && text.contentEquals(shown.getText()));
	}

	/** The first view under the root (depth first) of the type that the condition accepts, or null. */
	protected static <T extends View> T findView(View view, Class<T> type, Predicate<T> condition) {
		if (type.isInstance(view) && condition.test(type.cast(view))) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = findView(((ViewGroup) view).getChildAt(i), type, condition);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The text of the latest toast (the app's HoloEverywhere toasts carry it in their own view). */
	protected static String latestToastText() {
		// trim drops the newline viewTexts adds after each text.
		return viewTexts(ShadowToast.getLatestToast().getView()).trim();
	}

	/** The dialog shown last, an AlertDialog (HoloEverywhere's) as the app builds them. */
	protected static AlertDialog latestAlertDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The texts of the latest dialog (title, message, fields, buttons), one per line. */
	protected static String latestDialogText() {
		// Runs pending UI work first, so a dialog shown by a just-delivered result is the latest.
		shadowOf(Looper.getMainLooper()).idle();
		return dialogText(ShadowDialog.getLatestDialog());
	}

	protected static String dialogText(Dialog dialog) {
		return viewTexts(dialog.getWindow().getDecorView());
	}

	/** The text field of the latest dialog. */
	protected static EditText latestDialogField() {
		return findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, field -> true);
	}

	/** Taps the entries of the list dialogs that open one after another, as a user chooses in them. */
	protected void chooseItems(int... positions) {
		for (int position : positions) {
			// Settles before each choice, since each list dialog may open only after the previous
			// choice's work.
			settle();
			ListView list = latestAlertDialog().getListView();
			list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		}
		settle();
	}

	private static String viewTexts(View view) {
		// Checks only each TextView's own visibility, not its parents', unlike collectTexts.
		String text = view instanceof TextView && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "\n" : "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			text += viewTexts(((ViewGroup) view).getChildAt(i));
		}
		return text;
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// A hidden view hides its whole subtree, so its children are skipped.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// getGlobalVisibleRect is false for views with nothing on screen, such as clipped or
		// zero-size ones.
		if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
			CharSequence text = ((TextView) view).getText();
			// Empty texts are left out so blank labels add no lines.
			if (text != null && text.length() > 0) {
				texts.append(text).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
