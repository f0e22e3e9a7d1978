/*
 * Checks that LicenseKeyCodec keys decode back to their parts only with the server id they were
 * made for, and that the server id and its hasher give stable results.
 */
package com.norvanix.licenser;

import com.norvanix.licenser.error.LicenseKeyException;
import com.norvanix.licenser.hash.ServerIdHasher;

import org.junit.Assert;
import org.junit.Test;

public class LicenseKeyCodecTest {

	private static final String SERVER_ID = "468C9F0C919711467968B8BE90D19BBBCB901DA7AF18EC510ABEF31B80AEB007D567FFF9E4D7F055DACB6A56B97B54ECCAD1532D207E0C9B8C356429ADE1D810";

	@Test
	public void testKeyRoundTrip() throws Exception {
		LicenseKeyCodec codec = new LicenseKeyCodec();
		String[] parts = { "UNLIMITEDVIDEO", "01012020", "01012030" };
		String key = codec.createLicenseKey(SERVER_ID, parts);
		// Decoding with the same server id gives back the three parts in order.
		Assert.assertArrayEquals(parts, codec.decryptKeyWithServerId(key, SERVER_ID));
		// Every second symbol is a check symbol of the server id
		char check = key.charAt(1);
		// Choosing Q or W by the current character makes sure the character at index 1 really
		// changes.
		String wrong = key.charAt(0) + (check == 'Q' ? "W" : "Q") + key.substring(2);
		try {
			codec.decryptKeyWithServerId(wrong, SERVER_ID);
			Assert.fail();
		} catch (LicenseKeyException e) {
		}
	}

	@Test
	public void testServerId() throws Exception {
		ServerIdHasher hasher = new ServerIdHasher();
		hasher.update("abc");
		// Pins the hasher's hex digest of a fixed input.
		Assert.assertEquals("900150983cd24fb0d6963f7d28e17f72", hasher.hexDigest());
		String serverId = new LicenseKeyCodec().getServerId();
		// 128 uppercase hex digits, and the same value from a second codec instance.
		Assert.assertTrue(serverId, serverId.matches("[0-9A-F]{128}"));
		Assert.assertEquals(serverId, new LicenseKeyCodec().getServerId());
	}

}
