/*
 * Checks that RestURL puts token, usn and present into the query of the download and checksum
 * URIs, percent-encoding reserved characters: "a b&c" becomes a%20b%26c, "SN/1" becomes SN%2F1 and
 * "p=" becomes p%3D.
 */
package com.bravaro.zmsetapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestURLTest {

	@Test
	public void downloadAndChecksumUrisCarryEncodedQuery() {
		assertEquals("https://signage.example/v2/swbuild?token=a%20b%26c&usn=SN%2F1&present=1",
				RestURL.getDownloadUri("a b&c", "SN/1", "1").toString());
		assertEquals("https://signage.example/v2/swbuild_checksum?token=t&usn=u&present=p%3D",
				RestURL.getChecksumUri("t", "u", "p=").toString());
	}
}
