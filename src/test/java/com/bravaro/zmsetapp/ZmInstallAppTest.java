/*
 * Tests ZmInstallApp against a set-up MainActivity and the Served download server. Status messages
 * arrive through a main-looper handler that records each message's "SM" string, and install calls
 * downloadAndInstall and then idles the looper so those messages are collected. Cases cover
 * startApp with a launchable package and an unknown one, showToast called from a worker thread,
 * skipping an installed package, a missing file, a missing or wrong checksum, a failing root
 * install, and the ABI-based name of the agent file.
 */
package com.bravaro.zmsetapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** ZmInstallApp's public calls, and the download and install rules that the installs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ZmInstallAppTest {

	private Served served;
	private MainActivity activity;
	private final List<String> statuses = new ArrayList<>();
	/**
	 * Messages from any thread are handled on the main looper, so statuses only fills when that
	 * looper is idled.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			statuses.add(msg.getData().getString("SM"));
		}
	};

	@Before
	public void setUp() throws Exception {
		Configuration.configuration = null;
		served = new Served();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		served.stop();
	}

	private boolean install(String file, String pkg) {
		boolean started = new ZmInstallApp(activity, handler, file, pkg).downloadAndInstall();
		// Idling right after the call lets the messages sent so far reach statuses before the test
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return started;
	}

	@Test
	public void startAppLaunchesInstalledPackageOrReportsUnknownOne() {
		ComponentName main = new ComponentName("com.bravaro.agent", "com.bravaro.agent.Main");
		// A MAIN/LAUNCHER filter lets the package manager produce a launch intent for this
		// component.
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
		new ZmInstallApp(activity, handler, "agent.apk", "com.bravaro.agent").startApp("com.bravaro.agent");
		assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());

		// No activity is registered for this package, so nothing starts and the failure is
		// reported with the file name rather than the package name.
		new ZmInstallApp(activity, handler, "unknown.apk", "com.bravaro.unknown").startApp("com.bravaro.unknown");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(Collections.singletonList("Unable to start app: unknown.apk"), statuses);
	}

	@Test
	public void showToastShowsLongToastOnUiThread() throws Exception {
		// showToast is called off the main thread, and the toast only shows once the main looper
		// is idled, which shows the call is posted to the UI thread.
		Thread worker = new Thread(() -> ZmInstallApp.showToast(activity, "Installed"));
		worker.start();
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Installed", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void installedAppIsSkipped() throws Exception {
		PackageInfo bootanim = new PackageInfo();
		bootanim.packageName = "com.bravaro.bootanim";
		shadowOf(activity.getPackageManager()).installPackage(bootanim);
		served.apk("bootanim.apk", "boot".getBytes(), true);
		// An installed package yields false and a single status, with no download line.
		assertFalse(install("bootanim.apk", "com.bravaro.bootanim"));
		assertEquals(Collections.singletonList("This app is already installed: bootanim.apk"), statuses);
	}

	@Test
	public void missingFileIsNotInstalled() {
		assertFalse(install("bootanim.apk", "com.bravaro.bootanim"));
		// The server answers 404 for an unserved file, giving one failure status that starts with
		// the file name.
		assertEquals(Collections.singletonList("bootanim.apk:Download failed. Please check internet connection."), statuses);
	}

	@Test
	public void wrongOrMissingChecksumDeletesDownloadAndInstallsNothing() throws Exception {
		// test-keys tags make the device count as rooted, so the root install path is taken; the
		// download goes to the app's external files directory.
		ShadowBuild.setTags("test-keys");
		File download = new File(activity.getExternalFilesDir(null), "bootanim.apk");
		served.apk("bootanim.apk", "boot".getBytes(), false);
		assertFalse(install("bootanim.apk", "com.bravaro.bootanim"));
		assertFalse(download.exists());
		// The second attempt serves a checksum of the right length that does not match the data.
		served.files.put("bootanim.apk.md5", "0123456789abcdef0123456789abcdef\n".getBytes());
		assertFalse(install("bootanim.apk", "com.bravaro.bootanim"));
		assertFalse(download.exists());
		// Each attempt reports only its download, then the file is deleted and nothing reaches
		// PM_DIR.
		assertEquals(Collections.nCopies(2, "Downloading bootanim.apk : 100%"), statuses);
		assertFalse(Served.PM_DIR.exists() && Served.PM_DIR.list().length > 0);
	}

	@Test
	public void failingRootCommandReportsUnableToInstall() throws Exception {
		ShadowBuild.setTags("test-keys");
		// An empty apk still has a matching md5, and the text the failing install command prints
		// follows the file name in the status.
		served.apk("bootanim.apk", new byte[0], true);
		install("bootanim.apk", "com.bravaro.bootanim");
		assertEquals(Collections.singletonList("Unable to install: bootanim.apk : Failure [no apk data]"), statuses);
	}

	@Test
	public void agentFileIsNamedPerAbiAndOtherAppsKeepTheirNames() {
		Configuration conf = Configuration.getConfiguration(activity);
		assertEquals("agent_armeabi-v7a.apk", activity.getAppFileName(conf, "AGENT_APP"));
		assertEquals("installer.apk", activity.getAppFileName(conf, "INSTALLER_APP"));
		// With no ABIs reported, the runtime ABI is "" and the agent falls back to agent.apk,
		// while the installer keeps its configured name.
		ShadowBuild.setSupportedAbis(new String[0]);
		assertEquals("agent.apk", activity.getAppFileName(conf, "AGENT_APP"));
	}
}
