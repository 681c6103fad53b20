/*
 * Checks how Configuration loads from the app's assets under Robolectric: a known key returns its
 * value, an unknown key returns null, and unreadable assets raise a RuntimeException with a fixed
 * message.
 */
package com.bravaro.zmsetapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

	@Before
	public void resetConfiguration() {
		// The static instance is cleared before each test so getConfiguration loads again instead
		// of handing back an object from an earlier test.
		Configuration.configuration = null;
	}

	@Test
	public void valuesComeFromZconfAndMissingKeyGivesNull() {
		Configuration conf = Configuration.getConfiguration(RuntimeEnvironment.getApplication());
		assertEquals("http://localhost:8000", conf.get("DOWNLOAD_URL"));
		assertNull(conf.get("NO_SUCH_KEY"));
	}

	@Test
	public void unreadableFileGivesRuntimeException() {
		// An AssetManager with nothing loaded leaves the configuration file unreadable, so the
		// context below drives the failure path.
		Resources noAssets = new Resources(new AssetManager(), null, null);
		ContextWrapper context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Resources getResources() {
				return noAssets;
			}
		};
		RuntimeException e = assertThrows(RuntimeException.class, () -> Configuration.getConfiguration(context));
		assertEquals("Unable to load configuration file", e.getMessage());
	}
}
