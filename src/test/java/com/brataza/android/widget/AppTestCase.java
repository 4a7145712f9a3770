package com.brataza.android.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * Host side of the app's runs: the stand-in server on 127.0.0.1 (fresh from its seed for every run,
 * always on the port the app was pointed at), the bridge HoloEverywhere needs on the JVM, and
 * AsyncTasks run one after another, as Android runs execute(), on a thread the host can wait for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	private static final long SETTLE_TIMEOUT_MS = 30000;

	protected static StubServer server;
	private static int port;

	protected final AtomicInteger runningTasks = new AtomicInteger();
	private ExecutorService taskExecutor;

	@Before
	public void startHost() throws Exception {
		server = StubServer.start(port, StubServer.DEFAULT_SEED);
		if (port == 0) {
			port = server.getPort();
			System.setProperty("brataza.webappPath", server.getBaseUrl());
			System.setProperty("brataza.cloudFilesAuthUrl", server.getCloudFilesAuthUrl());
		}
		// HoloEverywhere's LayoutInflater looks this package up in its static initialiser; on the
		// JVM a package exists only once one of its classes is loaded.
		Class.forName("android.support.v4.view.ViewPager");

		setNetwork(true);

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
	}

	@After
	public void stopHost() {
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
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI", connected);
		NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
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
			Thread.currentThread().interrupt();
		}
	}

	/** Creates, starts and resumes an activity for the intent, as Android would, and settles. */
	protected <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
		T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		settle();
		return activity;
	}

	/**
	 * Logs in as a user does after signing up: LoginActivity with the user name and password, through
	 * the login, the user's details and the device registration, to the point where it opens Main.
	 */
	protected void logIn(String username, String password) {
		Intent login = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
		login.putExtra("un", username);
		login.putExtra("pw", password);
		login.putExtra("autoLogin", true);
		LoginActivity activity = launch(LoginActivity.class, login);
		if (!activity.getSharedPreferences(Brataza.PREFS_NAME, 0).getBoolean("isLoggedIn", false)) {
			throw new AssertionError("login of " + username + " failed");
		}
	}

	/** Starts the activity that an intent the app sent names. */
	protected Activity follow(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return launch(activityClass, intent);
	}

	/** The texts a user sees on the activity's window, one per line. */
	protected static String visibleTexts(Activity activity) {
		StringBuilder texts = new StringBuilder();
		collectTexts(activity.getWindow().getDecorView(), texts);
		return texts.toString();
	}

	/** Clicks the shown view whose text is the string, as a user taps a button by its label. */
	protected static void clickText(Activity activity, int stringId) {
		View view = findText(activity.getWindow().getDecorView(), activity.getString(stringId));
		if (view == null) {
			throw new AssertionError("no view shows \"" + activity.getString(stringId) + "\"");
		}
		view.performClick();
	}

	/** The text of the latest toast (the app's HoloEverywhere toasts carry it in their own view). */
	protected static String latestToastText() {
		return viewTexts(ShadowToast.getLatestToast().getView()).trim();
	}

	/** The texts of the latest dialog (title, message, fields, buttons), one per line. */
	protected static String latestDialogText() {
		shadowOf(Looper.getMainLooper()).idle();
		return viewTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	private static String viewTexts(View view) {
		String text = view instanceof TextView && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "\n" : "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			text += viewTexts(((ViewGroup) view).getChildAt(i));
		}
		return text;
	}

	private static View findText(View view, String text) {
		if (view.isShown() && view.isClickable() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void collectTexts(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
			CharSequence text = ((TextView) view).getText();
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
