package k.k.maruichi.Maruichi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import appserver.AppServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part for tests and the start example: starts what the launcher starts and waits
 * for the app's background work.
 */
public class Host {

	/** Runs the main looper until the condition holds (background threads finish meanwhile). */
	public static void waitFor(BooleanSupplier condition) {
		waitFor(20, condition);
	}

	/** Runs the main looper until the condition holds, for at most that many seconds. */
	public static void waitFor(int seconds, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The controller of the activity that next() started last. */
	public static ActivityController<? extends Activity> controller;

	/** The activity that the given one started last, created and resumed. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> started = Robolectric.buildActivity(type, intent);
			controller = started;
			return started.setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The controller of the top screen that start() opened. */
	public static ActivityController<? extends Activity> topController;

	/** A registered member M0001 (id 1001) at the server, whose cd this device has saved. */
	public static Map<String, String> registered(AppServer server) {
		Map<String, String> member = new LinkedHashMap<>();
		member.put("cd", "M0001");
		member.put("id", "1001");
		member.put("point", "0");
		member.put("is_temp", "0");
		member.put("is_admin", "0");
		server.members.put("M0001", member);
		new FileManager(RuntimeEnvironment.getApplication()).setStringToText("M0001", "c.txt");
		return member;
	}

	/** The screen that a dialog shows over. */
	public static Activity over(Dialog dialog) {
		Context context = dialog.getContext();
		while (!(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return (Activity) context;
	}

	/** Whether a "Now Loading" dialog shows. */
	public static boolean loading() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && dialog.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/** Launches SplashActivity, as in a new process, and returns the top screen once its data is shown. */
	public static TopActivity start() {
		TopActivity.mymakeapp = null;
		// in a new process nothing that earlier screens started is still pending
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		TopActivity top = next(splash);
		topController = controller;
		// a guest's first start leaves the loading dialog under the introducer dialog, and a
		// push's item opens over it
		waitFor(() -> TopActivity.mymakeapp != null && (!loading()
				|| top.getSupportFragmentManager().findFragmentByTag("introduce first") != null
				|| shadowOf(top).peekNextStartedActivity() != null));
		return top;
	}

	/** Taps the row or button that shows the text. */
	public static void tap(View root, String text) {
		View view = text == null ? first(root) : find(root, text);
		if (view == null) {
			throw new AssertionError("no view shows " + text);
		}
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	/** The first view with a click listener (for a button without text). */
	private static View first(View view) {
		if (view.hasOnClickListeners()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = first(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The texts of the visible views under a view. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
