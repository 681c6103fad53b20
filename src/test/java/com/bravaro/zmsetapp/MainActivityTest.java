/*
 * End-to-end tests of MainActivity under Robolectric against the local download server in Served.
 * Each test launches through the launcher intent, records every status-line text, presses dialog
 * buttons by title and label, and checks what is installed or started. Cases cover the first USB
 * alert, closing when offline, root installs of three apps followed by starting bootanim for a
 * result and then the installer, the Play Store route with its web fallback, and handing the agent
 * apk to the system installer. Each test clears the cached configuration and starts a fresh
 * server, which it stops afterwards.
 */
package com.bravaro.zmsetapp;

import static com.bravaro.zmsetapp.Served.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private Served served;
	private MainActivity activity;
	private final List<String> statuses = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Clearing the static configuration makes the activity read it anew in each test.
		Configuration.configuration = null;
		served = new Served();
	}

	@After
	public void tearDown() {
		// Stopping the server frees its port so the next test's Served can bind it again.
		served.stop();
	}

	private void launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// This guards that the manifest's launcher entry is MainActivity, so the tests start where
		// a user would.
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		((TextView) activity.findViewById(R.id.statusMessaage)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				statuses.add(s.toString());
			}
		});
	}

	/** Presses the button of that label on the newest dialog, once a dialog of that title shows. */
	private void press(String title, int button, String label) throws InterruptedException {
		// The check waits up to 5 seconds, idling the looper, for the newest dialog to carry
		// exactly this title; on timeout it fails with the title as its message.
		assertTrue(title, idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 5000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The label is checked before clicking, so a button at the wrong position fails the test
		// instead of being pressed.
		assertEquals(label, dialog.getButton(button).getText());
		dialog.getButton(button).performClick();
		// Idling runs whatever the click handler posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent nextStarted() throws InterruptedException {
		// The one-slot array lets the lambda hand out the intent it found; the result is null if
		// nothing starts within 10 seconds.
		Intent[] started = new Intent[1];
		idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000);
		return started[0];
	}

	@Test
	public void launcherShowsStatusLineAndUsbAlert() throws Exception {
		launch();
		assertNotNull(activity.findViewById(R.id.statusMessaage));
		// The USB alert is already up right after setup, before any idling.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("USB flash drive"));
		press("Alert !", AlertDialog.BUTTON_NEUTRAL, "Ok");
	}

	@Test
	public void offlineShowsNoNetworkAndClosesAfterTenSeconds() throws Exception {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		launch();
		// Timing starts before the press, so the check at the end shows the activity stayed open
		// at least ten seconds after Ok.
		long pressed = System.currentTimeMillis();
		press("Alert !", AlertDialog.BUTTON_NEUTRAL, "Ok");
		assertTrue(idleUntil(() -> statuses.contains("No Internet Connectivity. Please check your network."), 5000));
		assertTrue(idleUntil(activity::isFinishing, 15000));
		assertTrue(System.currentTimeMillis() - pressed >= 10000);
	}

	@Test
	public void rootedDeviceInstallsThreeAppsAsRootThenStartsThem() throws Exception {
		ShadowBuild.setTags("release-keys,test-keys");
		// Passing true also serves a matching .md5 file for each apk, so all three checksums pass.
		served.apk("bootanim.apk", "boot".getBytes(), true).apk("agent_armeabi-v7a.apk", "agent".getBytes(), true)
				.apk("installer.apk", "installer".getBytes(), true);
		launch();
		press("Alert !", AlertDialog.BUTTON_NEUTRAL, "Ok");
		IntentForResult[] started = new IntentForResult[1];
		// The start-for-result only comes after all three installs, so the wait is long enough for
		// three downloads and root commands.
		assertTrue(idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null, 20000));
		assertEquals(new ComponentName("com.bravaro.bootanim", "com.bravaro.bootanim.MainActivity"), started[0].intent.getComponent());
		assertTrue(started[0].intent.getBooleanExtra("FIRST_TIME", false));
		// One more dot per app and a 100% download line for each show the order: bootanim, then
		// the agent named for the runtime ABI, then the installer.
		assertEquals(Arrays.asList("Installing apps...", "Downloading bootanim.apk : 100%", "Installing apps....",
				"Downloading agent_armeabi-v7a.apk : 100%", "Installing apps.....", "Downloading installer.apk : 100%"), statuses);
		Set<String> installed = new HashSet<>();
		// Served empties the PM_DIR directory at setup; comparing file contents as a set ignores
		// file names and order.
		for (File apk : Served.PM_DIR.listFiles()) {
			installed.add(new String(Files.readAllBytes(apk.toPath())));
		}
		assertEquals(new HashSet<>(Arrays.asList("boot", "agent", "installer")), installed);

		// Returning RESULT_OK from bootanim makes the app start the installer and then finish.
		shadowOf(activity).receiveResult(started[0].intent, Activity.RESULT_OK, null);
		assertEquals(new ComponentName("com.bravaro.installer", "com.bravaro.installer.MainActivity"),
				shadowOf(activity).getNextStartedActivity().getComponent());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void playStoreOpensMarketPageOrWebPageWithoutMarketApp() throws Exception {
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		shadowOf(app.getPackageManager()).installPackage(store);
		launch();
		press("Alert !", AlertDialog.BUTTON_NEUTRAL, "Ok");
		press("Install From Google Play Store", AlertDialog.BUTTON_POSITIVE, "Yes");
		// With the store package present, Yes opens the agent's market URI.
		assertEquals(Uri.parse("market://details?id=com.bravaro.agent"), nextStarted().getData());

		// With activity checking on, an intent that nothing resolves fails to start. The market
		// intent then fails, and the app opens the https page, which the browser registered below
		// can handle.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addDataScheme("https");
		web.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
		// The same dialog comes up again, so it is pressed a second time for the fallback.
		press("Install From Google Play Store", AlertDialog.BUTTON_POSITIVE, "Yes");
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.bravaro.agent"), nextStarted().getData());
	}

	@Test
	public void standaloneInstallHandsDownloadedAgentToSystemInstaller() throws Exception {
		// No test-keys tags are set here, so the app takes the install path that does not use
		// root.
		served.apk("agent_armeabi-v7a.apk", "agent apk".getBytes(), true);
		launch();
		press("Alert !", AlertDialog.BUTTON_NEUTRAL, "Ok");
		press("Install SignagePlayer App", AlertDialog.BUTTON_POSITIVE, "Yes");
		Intent install = nextStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The apk is shared as a content URI under the app's provider authority; reading it
		// through the resolver must give back the served bytes exactly.
		assertEquals("content", install.getData().getScheme());
		assertEquals("com.bravaro.zmsetupapp", install.getData().getAuthority());
		try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
			assertArrayEquals("agent apk".getBytes(), in.readAllBytes());
		}
	}
}
