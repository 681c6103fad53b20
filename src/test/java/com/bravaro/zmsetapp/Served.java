package com.bravaro.zmsetapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The tests' download server on the port zconf.properties names, and the wait for the app's threads. */
class Served {
	static final File PM_DIR = new File(System.getenv("PM_DIR"));
	final Map<String, byte[]> files = new HashMap<>();
	private final HttpServer server;

	Served() throws IOException {
		for (File apk : PM_DIR.exists() ? PM_DIR.listFiles() : new File[0]) {
			apk.delete();
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				if (body != null) {
					os.write(body);
				}
			}
		});
		server.start();
	}

	/** Serves the apk and, when withMd5, a .md5 file that holds its checksum. */
	Served apk(String name, byte[] data, boolean withMd5) throws Exception {
		files.put(name, data);
		if (withMd5) {
			files.put(name + ".md5", (HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data)) + "\n").getBytes());
		}
		return this;
	}

	void stop() {
		server.stop(0);
	}

	/** Runs the main looper until the condition holds; false when it does not within the time. */
	static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return true;
	}
}
