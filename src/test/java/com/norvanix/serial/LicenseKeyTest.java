/*
 * Checks LicenseKey.isValid against keys that LicenseKeyCodec makes for a fixed server id. A key
 * must validate with the id it was made for and fail with the id from ServerIdProvider. A null key
 * fails, and so does a key that decrypts but has a type that is not known.
 */
package com.norvanix.serial;

import com.norvanix.licenser.LicenseKeyCodec;

import org.junit.Assert;
import org.junit.Test;

public class LicenseKeyTest {

	private static final String OTHER_ID = "468C9F0C919711467968B8BE90D19BBBCB901DA7AF18EC510ABEF31B80AEB007D567FFF9E4D7F055DACB6A56B97B54ECCAD1532D207E0C9B8C356429ADE1D810";

	private final LicenseKeyCodec codec = new LicenseKeyCodec();

	@Test
	public void testIsValid() throws Exception {
		String serverId = ServerIdProvider.getServerId();
		String other = OTHER_ID;
		String key = codec.createLicenseKey(other, new String[] { "UNLIMITED", "01012020", "01012030" });
		Assert.assertTrue(LicenseKey.isValid(key, other));
		Assert.assertFalse(LicenseKey.isValid(key, serverId));
		Assert.assertFalse(LicenseKey.isValid(null, other));
		// Decrypts, but the type is unknown
		String bogus = codec.createLicenseKey(other, new String[] { "GOLD", "01012020", "01012030" });
		Assert.assertFalse(LicenseKey.isValid(bogus, other));
	}
}
