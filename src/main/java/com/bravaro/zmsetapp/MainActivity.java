/*
 * Full-screen setup activity: after the user taps Ok on the opening alert, a daemon worker thread
 * checks connectivity and root. Without root it offers either the Play Store listing or a direct
 * agent install. With root it installs three apps in array order, then launches the boot-animation
 * package for a result; when that activity returns, the installer package is started and this
 * activity finishes. Worker threads report progress through mHandler to the status TextView, and
 * every package and file name is read from Configuration by key.
 */
package com.bravaro.zmsetapp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class MainActivity extends AppCompatActivity {

	public static final String TAG = MainActivity.class.getCanonicalName();
	/**
	 * Parallel arrays: index i pairs an app file key with its package key, and array order is
	 * install order.
	 */
	private static final String[] PKG_NAMES = { "BOOTANIM_PKG", "AGENT_PKG", "INSTALLER_PKG" };
	private static final String[] APP_NAMES = { "BOOTANIM_APP", "AGENT_APP", "INSTALLER_APP" };

	private static final String MSG_KEY = "SM";
	private TextView statusMessage = null;

	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and can
	 * update statusMessage for worker threads.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String string = msg.getData().getString(MSG_KEY);
			statusMessage.setText(string);
		}
	};

	private ActivityResultLauncher<Intent> installerLauncher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		statusMessage = findViewById(R.id.statusMessaage);
		// Sets the device time zone through AlarmManager only on API levels below 26.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			am.setTimeZone("Asia/Calcutta");
		}
		// Registered in onCreate because launchers must exist before the activity starts; the
		// callback ignores the result code.
		installerLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					startApp("INSTALLER_PKG", false);
					finish();
				});
		showAlert();
	}

	private void showAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Alert !");
		builder.setMessage(
				"If you are installing the setup app using a USB flash drive, please remove it from the media player and click \"Ok\" to continue.");
		builder.setCancelable(true);
		builder.setNeutralButton("Ok", new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				startInstallerTask();
			}
		});
		builder.show();
	}

	private void playStoreConfirmationDialog() {
		// Called from the worker thread, so the dialog is built and shown on the UI thread.
		runOnUiThread(() -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Install From Google Play Store");
			builder.setMessage(
					"This device is not rooted. Therefore, the setup app will not work."
							+ "Do you want to install the app from the Google Play Store App?");
			builder.setCancelable(true);
			builder.setPositiveButton("Yes", new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					openPlayStoreApp();
				}
			});
			builder.setNegativeButton("No", null);
			builder.show();
		});

	}

	private void openPlayStoreApp() {
		// Only reached after isPlaystoreAppAvailable saw this key set, so pkgName is not null
		// here.
		String pkgName = Configuration.getConfiguration(this).get("PLAYSTORE_AGENT_PKG");
		// Tries the market: scheme first; if no installed activity handles it,
		// ActivityNotFoundException falls back to the web listing.
		try {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + pkgName)));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName)));
		}
	}

	private void standaloneAppInstallConfirmationDialog() {
		runOnUiThread(() -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Install SignagePlayer App");
			builder.setMessage(
					"This device is not rooted. Therefore, the setup app will not work."
							+ "The signage player app will be installed directly. The auto-update feature will not work in this mode."
							+ "Do you want to proceed to install the app?");
			builder.setCancelable(true);
			builder.setPositiveButton("Yes", new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// The click runs on the UI thread, so download and install go to a separate
					// thread.
					Configuration conf = Configuration.getConfiguration(MainActivity.this);
					String appFile = getAppFileName(conf, "AGENT_APP");
					String pkgName = conf.get("AGENT_PKG");
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								ZmInstallApp instApp = new ZmInstallApp(
										MainActivity.this,
										mHandler,
										appFile,
										pkgName);
								instApp.downloadAndInstall();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();

				}
			});
			builder.setNegativeButton("No", null);
			builder.show();
		});

	}

	private void startInstallerTask() {
		Thread startAppThread = new Thread(new InstallerTask(this));
		startAppThread.setDaemon(true);
		startAppThread.start();
	}

	/**
	 * Inner class so it can call the activity's sendMessage, finish and dialog methods.
	 */
	private class InstallerTask implements Runnable {

		private final Context ctx;
		private final Activity activity;

		public InstallerTask(Activity context) {
			this.ctx = context;
			this.activity = context;
		}

		@Override
		public void run() {
			try {
				// Offline: the message stays visible ten seconds before finishing; an interrupt
				// during the sleep skips finish.
				if (!isOnline()) {
					sendMessage("No Internet Connectivity. Please check your network.");
					Thread.sleep(10000);
					finish();
					return;
				}

				// Without root the task ends after queuing a dialog, so the install loop below
				// runs only when RootUtil.isDeviceRooted returns true.
				if (!RootUtil.isDeviceRooted()) {
					if (isPlaystoreAppAvailable()) {
						playStoreConfirmationDialog();
					} else {
						standaloneAppInstallConfirmationDialog();
					}
					return;
				}
				// Each app adds one dot after it is installed: "Installing apps...", then
				// "Installing apps....", then "Installing apps.....".
				StringBuilder progStr = new StringBuilder();
				for (int i = 0; i < APP_NAMES.length; i++) {
					sendMessage("Installing apps..." + progStr);
					installApp(APP_NAMES[i], PKG_NAMES[i]);
					progStr.append(".");
				}
				// Launched for a result, so its return triggers installerLauncher's callback,
				// which starts the installer package.
				startApp("BOOTANIM_PKG", true);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}

		/**
		 * False when PLAYSTORE_AGENT_PKG is not configured; otherwise true only if the package
		 * com.android.vending is installed.
		 */
		private boolean isPlaystoreAppAvailable() {
			String pkgName = Configuration.getConfiguration(activity).get("PLAYSTORE_AGENT_PKG");
			if (pkgName == null)
				return false;
			return appInstalledOrNot("com.android.vending");
		}

		private boolean appInstalledOrNot(String pkgName) {
			PackageManager packageManager = getPackageManager();
			boolean app_installed;
			try {
				packageManager.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
				app_installed = true;
			} catch (PackageManager.NameNotFoundException e) {
				app_installed = false;
			}
			return app_installed;
		}

		private void installApp(String appNameKey, String pkgNameKey) {
			Configuration conf = Configuration.getConfiguration(ctx);
			final String appFile = getAppFileName(conf, appNameKey);
			String pkgName = conf.get(pkgNameKey);
			ZmInstallApp instApp = new ZmInstallApp(this.activity, mHandler, appFile, pkgName);
			instApp.downloadAndInstall();
		}

		private void stopApp(String appNameKey, String pkgNameKey) {
			Configuration conf = Configuration.getConfiguration(ctx);
			String pkgName = conf.get(pkgNameKey);
			if (isAppRunning(pkgName)) {
				killProcess(pkgName);
			}
		}
	}

	/**
	 * obtainMessage takes a pooled Message; the text travels in its Bundle under MSG_KEY, so any
	 * thread may call this.
	 */
	private void sendMessage(String mesg) {
		Message msg = mHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString(MSG_KEY, mesg);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * No active network gives null and counts as offline; a connection still being set up counts
	 * as online.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	private void killProcess(String pkgName) {

		int pid = getPID(pkgName);
		if (pid == -1) {
			return;
		}
		// kill -9 runs through Utility.executeAsRoot; a ZMInstallerException from it is logged,
		// not rethrown.
		String[] commands = new String[] { "kill -9 " + pid };
		try {
			Utility.executeAsRoot(commands);
		} catch (ExceptionSuit.ZMInstallerException ze) {
			Log.e(TAG, "Unable to kill " + pkgName + " " + ze.getMessage());
		}
		Log.d(TAG, pkgName + " has been killed.");
	}

	/**
	 * Returns the pid of the first process whose name equals pkgName ignoring case, or -1 when
	 * none matches.
	 */
	private int getPID(String pkgName) {
		List<ProcessManager.Process> processList = ProcessManager.getRunningProcesses();
		for (ProcessManager.Process process : processList) {
			if (process.name.equalsIgnoreCase(pkgName)) {
				return process.pid;
			}
		}
		return -1;
	}

	private boolean isAppRunning(String pkgName) {
		List<ProcessManager.Process> processList = ProcessManager.getRunningProcesses();
		for (ProcessManager.Process process : processList) {
			if (process.name.equalsIgnoreCase(pkgName)) {
				return true;
			}
		}
		Log.d(TAG, "App is NOT running : " + pkgName);
		return false;
	}

	private void startLauncherSetting() {
		Intent intent = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent = new Intent(Settings.ACTION_HOME_SETTINGS);
		} else {
			intent = new Intent(Settings.ACTION_SETTINGS);
		}
		startActivity(intent);
	}

	/**
	 * The component is the package name plus ".MainActivity", so "a.b" gives "a.b.MainActivity";
	 * the key must be configured, since ComponentName rejects a null package.
	 */
	private void startApp(String pkgNameKey, boolean getResult) {
		Configuration conf = Configuration.getConfiguration(this);
		String pkgName = conf.get(pkgNameKey);
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setComponent(new ComponentName(pkgName, pkgName + ".MainActivity"));
		intent.putExtra("FIRST_TIME", true);
		if (getResult) {
			installerLauncher.launch(intent);
		} else {
			startActivity(intent);
		}

	}

	/**
	 * For AGENT_APP, every ".apk" is removed and "_<abi>.apk" appended: "agent.apk" with ABI
	 * "arm64-v8a" gives "agent_arm64-v8a.apk"; an empty ABI gives "agent.apk".
	 */
	final String getAppFileName(Configuration conf, String appNameKey) {

		// The agent apk is published per ABI, e.g. name_<abi>.apk
		if (appNameKey.equalsIgnoreCase("AGENT_APP")) {

			String appName = conf.get(appNameKey).replace(".apk", "");
			String cpuArch = Utility.getRuntimeAbi();
			if (!cpuArch.isEmpty()) {
				cpuArch = "_" + cpuArch;
			}
			return appName + cpuArch + ".apk";
		} else {
			return conf.get(appNameKey);
		}
	}
}
