/*
 * Shell, ABI and hex helpers. executeAsRoot writes each command as a line to one su process's
 * stdin, ends with exit, and reads the merged output. It turns a non-zero exit status, an I/O
 * error or an interrupt into ZMInstallerException. getRuntimeAbi and toHexString are plain lookups
 * and formatting.
 */
package com.bravaro.zmsetapp;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utility {

    /**
     * Runs the commands in one su shell; a non-zero exit throws with what su printed.
     */
    public static void executeAsRoot(String[] commands) {
        try {
            // Merging stderr into stdout lets one read loop drain everything and puts su's error
            // text into the exception message.
            Process su = new ProcessBuilder("su").redirectErrorStream(true).start();
            OutputStream os = su.getOutputStream();
            for (String command : commands) {
                os.write((command + "\n").getBytes());
            }
            // Sending exit and then closing stdin lets the shell end, so the read loop below
            // reaches end of stream instead of blocking.
            os.write("exit\n".getBytes());
            os.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream is = su.getInputStream();
            byte[] buffer = new byte[1024];
            int len;
            // Output is drained before waitFor, so su cannot stall on a full output pipe while
            // this thread waits for it to exit.
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            if (su.waitFor() != 0) {
                throw new ExceptionSuit.ZMInstallerException(out.toString().trim());
            }
        } catch (IOException | InterruptedException e) {
            throw new ExceptionSuit.ZMInstallerException(e.getMessage(), e);
        }
    }

    /**
     * The preferred ABI of this runtime, "" when none is reported.
     */
    public static String getRuntimeAbi() {
        String[] abis = Build.SUPPORTED_ABIS;
        return abis == null || abis.length == 0 ? "" : abis[0];
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // A Byte formatted with %x is taken as unsigned, so each byte gives two lowercase
            // digits: {0x0a, (byte) 0xff} gives "0aff", and an empty array gives "".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
