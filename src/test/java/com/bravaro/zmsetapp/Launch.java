/*
 * Runs the app from its launcher intent, set up by system properties. rooted adds test-keys tags,
 * store installs the Play Store package, offline removes the active network, and press lists
 * button labels to click in order. A polling loop idles the main looper, prints each new dialog
 * and started activity, and clicks the next label when the latest dialog shows a button with that
 * text. It stops when the activity finishes, after two minutes, or once no presses remain, nothing
 * has changed for three seconds and no app thread is at work.
 */
package com.bravaro.zmsetapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;

/**
 * The start: the host's part of running the app from its launcher under Robolectric.
 * mvn -q test -Dtest=Launch -Dpress=Ok,Yes [-Drooted] [-Dstore] [-Doffline]
 * Prints the status line, dialogs and started activities; presses the -Dpress buttons as dialogs show.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	/**
	 * Buttons are checked for presses and printed in this order: positive, negative, neutral.
	 */
	private static final int[] BUTTONS = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL };
	/**
	 * Time of the last visible change (status text, dialog, started activity or press); the loop
	 * measures its three-second quiet period from here.
	 */
	private long changed = System.currentTimeMillis();

	@Test
	public void launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		if (System.getProperty("rooted") != null) {
			ShadowBuild.setTags("release-keys,test-keys");
		}
		if (System.getProperty("store") != null) {
			PackageInfo store = new PackageInfo();
			store.packageName = "com.android.vending";
			shadowOf(app.getPackageManager()).installPackage(store);
		}
		if (System.getProperty("offline") != null) {
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		}
		// An unset press property splits into a single empty string, which the next line removes
		// so the queue starts empty.
		ArrayDeque<String> presses = new ArrayDeque<>(Arrays.asList(System.getProperty("press", "").split(",")));
		presses.remove("");
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity class comes from the launcher intent's component, so whatever the manifest
		// marks as launcher is the one that runs.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
		((TextView) activity.findViewById(R.id.statusMessaage)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				System.out.println("status: " + s);
				changed = System.currentTimeMillis();
			}
		});
		int dialogs = 0;
		long now = System.currentTimeMillis(), end = now + 120000;
		// For example, with no presses left and the last change two seconds ago the loop goes on;
		// at three seconds it goes on only while appBusy finds an app frame.
		while (!activity.isFinishing() && now < end && (!presses.isEmpty() || now - changed < 3000 || appBusy())) {
			Thread.sleep(100);
			// Idling runs the work that background threads posted to the main thread, such as
			// status updates and dialogs.
			shadowOf(Looper.getMainLooper()).idle();
			now = System.currentTimeMillis();
			List<Dialog> shownDialogs = ShadowDialog.getShownDialogs();
			// getShownDialogs keeps every dialog shown so far, so the counter skips those already
			// printed and each new one counts as a change.
			for (; dialogs < shownDialogs.size(); dialogs++, changed = now) {
				AlertDialog dialog = (AlertDialog) shownDialogs.get(dialogs);
				System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage() + " | " + buttons(dialog));
			}
			if (printStarted(activity)) {
				changed = now;
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Labels are used strictly in order: the head of the queue waits until the newest
			// showing dialog has a button with that text.
			if (!presses.isEmpty() && dialog != null && dialog.isShowing()) {
				for (int which : BUTTONS) {
					Button button = dialog.getButton(which);
					if (button != null && presses.peek().contentEquals(button.getText())) {
						System.out.println("press: " + presses.poll());
						button.performClick();
						changed = now;
						break;
					}
				}
			}
		}
		// A last drain prints activities started during the final iteration.
		printStarted(activity);
		System.out.println(activity.isFinishing() ? "activity finished" : "activity still open");
	}

	/** Prints the activities the app started; one started for a result gets RESULT_OK back. */
	private static boolean printStarted(Activity activity) {
		// A record with a requestCode of 0 or more marks a real start-for-result; its intent is
		// matched below to label that start.
		IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
		boolean awaitsResult = forResult != null && forResult.requestCode >= 0, any = false;
		// Drains every start queued since the last call; any is set only when at least one was
		// printed.
		for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; any = true) {
			print(awaitsResult && started.filterEquals(forResult.intent) ? "started for result" : "started", started);
		}
		if (awaitsResult) {
			// Sending RESULT_OK back lets an app that waits on the started activity carry on.
			shadowOf(activity).receiveResult(forResult.intent, Activity.RESULT_OK, null);
		}
		return any;
	}

	private static String buttons(AlertDialog dialog) {
		StringBuilder labels = new StringBuilder();
		for (int which : BUTTONS) {
			Button button = dialog.getButton(which);
			// Buttons whose label was never set can still be returned but are hidden, so only
			// visible ones are listed.
			if (button != null && button.getVisibility() == Button.VISIBLE) {
				labels.append('[').append(button.getText()).append(']');
			}
		}
		return labels.toString();
	}

	private static void print(String what, Intent intent) {
		System.out.println(what + ": action=" + intent.getAction() + " data=" + intent.getData() + " type=" + intent.getType()
				+ " component=" + intent.getComponent() + " extras=" + intent.getExtras());
	}

	/** Whether a thread of the app is still at work (downloading, installing or waiting to close). */
	private static boolean appBusy() {
		// Scans every live thread's stack for a frame in the app's package. Frames of Launch and
		// its inner classes are excluded, since the test thread itself always has them.
		return Thread.getAllStackTraces().values().stream().anyMatch(frames -> Arrays.stream(frames)
				.anyMatch(f -> f.getClassName().startsWith("com.bravaro.zmsetapp.") && !f.getClassName().startsWith(Launch.class.getName())));
	}
}
