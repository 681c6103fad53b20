/*
 * Downloads an APK from a configured base URL, checks it against a companion MD5 file, installs
 * it, and can then launch the installed package. The constructor reads DOWNLOAD_URL from
 * Configuration and builds the checksum file name by appending ".md5" to the APK name.
 * downloadAndInstall is the entry point. It skips packages the PackageManager already knows,
 * streams the APK into the app's external files directory while hashing it, and compares that hash
 * with the remote text. It then installs through a root shell command when RootUtil reports root,
 * or through the system installer screen otherwise, posting progress and failures to the supplied
 * Handler as Bundle strings under one key.
 */
package com.bravaro.zmsetapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;

public class ZmInstallApp {

  public static final String TAG = ZmInstallApp.class.getCanonicalName();
  /**
   * Bundle key under which every status string is stored; the receiving Handler must read the same
   * key.
   */
  private static final String MSG_KEY = "SM";
  private Context context;
  private Activity activity;
  private String dnldAppFile; // downloading app
  private String pkgName;
  private String dnldAppMd5File; // md5 checksum file
  private Handler mHandler;
  private Configuration conf;
  private String downloadUrl;

  /**
   * The Activity serves both as the Context for package queries and as the starter of installer
   * and launch intents; for dAppFile "app.apk" the checksum file is "app.apk.md5", and both are
   * fetched relative to DOWNLOAD_URL.
   */
  public ZmInstallApp(Activity activity, Handler hdlr, String dAppFile, String pkg) {
    this.mHandler = hdlr;
    this.dnldAppFile = dAppFile;
    this.dnldAppMd5File = dAppFile + ".md5";
    this.activity = activity;
    this.context = activity;
    this.pkgName = pkg;
    this.conf = Configuration.getConfiguration(activity);
    this.downloadUrl = conf.get("DOWNLOAD_URL");
  }

  /**
   * Send an informative message to the handler
   * 
   * @param mesg
   */
  private void sendMessage(String mesg) {
    // obtainMessage takes a pooled Message bound to mHandler, so the text is handled on that
    // handler's own thread rather than the caller's.
    Message msg = mHandler.obtainMessage();
    Bundle bundle = new Bundle();
    bundle.putString(MSG_KEY, mesg);
    msg.setData(bundle);
    mHandler.sendMessage(msg);
  }

  /**
   * Download the app and install it
   * 
   * @return true if the apk was downloaded and its installation was started
   */
  boolean downloadAndInstall() {
    // Returns false without downloading when the package is present; the caller can tell this
    // apart from a failed download only by the posted message.
    if (appInstalledOrNot(this.pkgName)) {
      sendMessage("This app is already installed: " + dnldAppFile);
      return false;
    }
    Log.d(TAG, "Going to download and install: " + dnldAppFile);
    // null means the HTTP status, the transfer or the checksum check failed.
    File apkFile = downloadBuild();
    if (apkFile != null) {
      return installApk(apkFile, this.pkgName);
    }
    return false;
  }

  private boolean installApk(File apkFile, String pkgName) {
    // On a non-rooted device this only opens the installer screen, so true means the user was
    // prompted, not that the package is installed.
    if (!RootUtil.isDeviceRooted()) {
      installNonRootApp(apkFile.getAbsolutePath());
    } else {
      StringBuilder sb = new StringBuilder();
      // Before Android Q pm reads the path directly; from Q on the APK is piped through cat to
      // pm's standard input, and -S gives pm the byte count to expect, so it must equal the file
      // length; -r replaces an existing install.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        sb.append("pm install -r ").append(apkFile.getAbsolutePath());
      } else {
        sb.append("cat ").append(apkFile.getAbsolutePath());
        sb.append("| pm install -r -S ").append(apkFile.length());
      }
      String[] commands = {sb.toString()};

      try {
        Utility.executeAsRoot(commands);
      } catch (ExceptionSuit.ZMInstallerException ze) {
        sendMessage("Unable to install: " + dnldAppFile + " : " + ze.getMessage());
        Log.e(TAG, "Unable to install: " + ze.getMessage());
        return false;
      }
      Log.d(TAG, "App has been installed :  " + pkgName);
    }
    return true;
  }

  private void installNonRootApp(String apkFilePath) {
    // show screen to install the apk
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      Intent install = new Intent(Intent.ACTION_VIEW);
      install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      Uri apkURI = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName(),
              new File(apkFilePath));
      install.setDataAndType(apkURI, "application/vnd.android.package-archive");
      install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      activity.startActivity(install);
    } else { // android version lower than N
      Intent install = new Intent(Intent.ACTION_VIEW)
              .setDataAndType(Uri.parse("file://" + apkFilePath), "application/vnd.android.package-archive");
      activity.startActivity(install);
    }
  }

  public void startApp(String pkgName) {

    // Null when the package has no launcher activity or is not installed.
    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
    if (launchIntent == null) {
      sendMessage("Unable to start app: " + dnldAppFile);
      Log.d(TAG, "Unable to start app: " + dnldAppFile);
    } else {
      context.startActivity(launchIntent);
      Log.d(TAG, "App Started: " + pkgName);
    }
  }

  private boolean appInstalledOrNot(String pkgName) {
    PackageManager packageManager = context.getPackageManager();
    try {
      // NameNotFoundException is the normal "not installed" outcome, so its stack trace is printed
      // on every fresh install.
      packageManager.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return false;
  }

  File downloadBuild() {
    HttpURLConnection connection = null;
    File downloadFile, outputFile;
    downloadFile = outputFile = null;
    FileOutputStream fos = null;
    InputStream is = null;
    try {
      URL url = new URL(downloadUrl + "/" + dnldAppFile);
      connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("GET");
      connection.connect();

      // expect HTTP 200 OK, so we don't mistakenly save error report
      // instead of the file
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        sendMessage(dnldAppFile + ":Download failed. Please check internet connection.");
        Log.e(TAG, "Download error! " + connection.getResponseCode());
        return null;
      }

      // this will be useful to display download percentage
      // might be -1: server did not report the length
      int fileLength = connection.getContentLength();

      Log.d(TAG, "New build is available and  started to downalod");
      // download the file
      File dnldDir = context.getExternalFilesDir(null);
      Log.d(TAG, "DOWNLOAD DIR: " + dnldDir.getAbsolutePath());
      // Writes under a ".part" name and renames only after the stream ends, so a partly written
      // file does not carry the final APK name.
      outputFile = new File(dnldDir, dnldAppFile + ".part");

      if (outputFile.exists()) {
        boolean res = outputFile.delete();
        if (!res) {
          Log.d(TAG, "Unable to delete file : " + outputFile.getAbsolutePath());
        }
      }

      fos = new FileOutputStream(outputFile);

      // DigestInputStream updates the MD5 with every byte read, so the hash covers exactly what is
      // written to fos without reading the file back.
      MessageDigest md = MessageDigest.getInstance("MD5");
      is = connection.getInputStream();
      DigestInputStream dis = new DigestInputStream(is, md);

      byte[] data = new byte[16384];
      long total = 0;
      while (true) {
        int count = dis.read(data);
        if (count == -1)
          break;
        fos.write(data, 0, count);
        total += count;
        // publishing the progress....
        long percent = (total * 100L) / fileLength;
        if (percent > 0) {
          sendMessage("Downloading " + dnldAppFile + " : " + percent + "%");
        }
      }

      fos.close();
      dis.close();
      is.close();
      downloadFile = new File(dnldDir, dnldAppFile);
      boolean res = outputFile.renameTo(downloadFile);
      if (!res) {
        Log.d(TAG, "Unable to rename file : " + outputFile.getAbsolutePath());
      }

      Log.d(TAG, "Build has been dowloaded");
      Log.d(TAG, "outfile : " + downloadFile.getAbsolutePath());

      // The remote checksum is fetched over a second connection only after the whole download;
      // md.digest() finalizes and resets the digest, so it is read once.
      String remoteMd5Checksum = getMD5Checksum();
      byte[] rawChecksum = md.digest();
      String localChecksum = Utility.toHexString(rawChecksum);

      Log.d(TAG, "checksum: " + remoteMd5Checksum + " local: " + localChecksum);
      // Comparison is exact string equality, so the remote text must use the same hex letter case
      // as Utility.toHexString; a missing checksum file also aborts and deletes the download.
      if (remoteMd5Checksum == null || !remoteMd5Checksum.equals(localChecksum)) {
        Log.e(TAG, "Checksum error : Build upgrade aborted : checksum: " + remoteMd5Checksum + " local: " + localChecksum);
        // delete downloaded build
        res = downloadFile.delete();
        if (!res) {
          Log.d(TAG, "Unable to delete file :" + downloadFile.getAbsolutePath());
        }
        return null;
      }
    } catch (Exception e) {
      sendMessage(dnldAppFile + ":Download failed.");
      Log.e(TAG, "Download error! " + e.getMessage());
      e.printStackTrace();
      return null;
    } finally {
      // Runs on every exit path, including the early HTTP-status return, so the connection and
      // streams are released.
      if (connection != null)
        connection.disconnect();
      try {
        if (fos != null)
          fos.close();
        if (is != null)
          is.close();
      } catch (IOException ignored) {
      }
    }

    return downloadFile; // return the location of downloaded file
  }

  private String getMD5Checksum() {

    String remoteChecksum = null;
    HttpURLConnection c = null;
    try {
      URL url = new URL(downloadUrl + "/" + dnldAppMd5File);
      c = (HttpURLConnection) url.openConnection();
      c.setRequestMethod("GET");
      c.connect();
      int status = c.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK) {
        Log.d(TAG, "Unable to get build checksum: http_status: " + status);
        return null;
      }

      InputStream is = c.getInputStream();
      byte[] buffer = new byte[1024];
      int len;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      while ((len = is.read(buffer)) != -1) {
        out.write(buffer, 0, len);
      }
      remoteChecksum = out.toString("UTF-8");
      // Removes CR and LF anywhere in the body, so "abc\r\n" becomes "abc"; any other text after
      // the digest is kept and would make the comparison fail.
      remoteChecksum = remoteChecksum.replace("\n", "").replace("\r", "");
      Log.d(TAG, "Romote checksum:" + remoteChecksum + "###");
      is.close();
    } catch (Exception e) {
      // Errors leave remoteChecksum null, which downloadBuild treats as a mismatch.
      Log.e(TAG, "Unable to get checksum! " + e.getMessage());
    } finally {
      if (c != null)
        c.disconnect();
    }

    return remoteChecksum;
  }

  public static void showToast(final Activity activity, final String mesg) {

    // A Toast must be created on the UI thread, so posting through runOnUiThread lets callers on
    // any thread use this.
    activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        Toast toast = Toast.makeText(activity, mesg, Toast.LENGTH_LONG);
        toast.show();
      }
    });
  }
}
