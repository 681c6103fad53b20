/*
 * Builds HTTPS endpoint URIs on one fixed host. The download and checksum URIs share the version
 * segment and the token, usn and present query parameters, and differ only in the final path
 * segment.
 */
package com.bravaro.zmsetapp;

import android.net.Uri;

public class RestURL {
	private static final String HOST = "signage.example";
	private static final String SCHEMA = "https";
	public static final String URI_VERSION = "v2";
	private static final String CHECKSUM_PATH = "swbuild_checksum";
	private static final String DOWNLOAD_PATH = "swbuild";

	public static final String TOKEN = "token";
	public static final String USN = "usn";
	public static final String PRESENT = "present";

	/**
	 * appendPath and appendQueryParameter percent-encode their values; ("t","u","p") gives
	 * /v2/swbuild?token=t&usn=u&present=p on that host.
	 */
	public static Uri getDownloadUri(String token, String usn, String present) {
		return new Uri.Builder()
				.scheme(SCHEMA)
				.encodedAuthority(HOST)
				.appendPath(URI_VERSION)
				.appendPath(DOWNLOAD_PATH)
				.appendQueryParameter(TOKEN, token)
				.appendQueryParameter(USN, usn)
				.appendQueryParameter(PRESENT, present)
				.build();
	}

	public static Uri getChecksumUri(String token, String usn, String present) {
		return new Uri.Builder()
				.scheme(SCHEMA)
				.encodedAuthority(HOST)
				.appendPath(URI_VERSION)
				.appendPath(CHECKSUM_PATH)
				.appendQueryParameter(TOKEN, token)
				.appendQueryParameter(USN, usn)
				.appendQueryParameter(PRESENT, present)
				.build();
	}
}
