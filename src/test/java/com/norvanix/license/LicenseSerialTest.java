/*
 * Exercises licence serials and upgrade keys. A serial is made from a licence's params for a
 * server id; validate checks it against that id, and fromSerial reads the params back without one.
 * upgrade turns a key built by LicenseKeyCodec for a server id into a licence, and setParam and
 * createLicense must reject out-of-range values with ParamException.
 */
package com.norvanix.license;

import com.norvanix.errors.ParamException;
import com.norvanix.errors.UpgradeException;
import com.norvanix.licenser.LicenseKeyCodec;

import org.junit.Assert;
import org.junit.Test;

public class LicenseSerialTest {

	private static final String SERVER_ID = "CDA96BABC6126966233022DCE902D4D4948FD20C71AA80EC85B4E32E6FAE50383BCDF6896DE60BAE56568D8C251A7F96AC164EAB227DD79E648306D5A26C5460";

	@Test
	public void testSerialValidate() throws Exception {
		License l = LicenseFactory.createLicense("solution-full");
		l.setParam("expDate", "31.12.2127");
		String serial = l.createSerial(SERVER_ID);
		Assert.assertTrue(License.validate(serial, SERVER_ID));
		// Replacing every C gives another server id, for which the same serial must not validate.
		Assert.assertFalse(License.validate(serial, SERVER_ID.replace('C', 'D')));
		// One changed bit of the code breaks the signature
		String changed = (serial.charAt(0) == '0' ? '1' : '0') + serial.substring(1);
		Assert.assertFalse(License.validate(changed, SERVER_ID));
		// A null serial gives false rather than an exception.
		Assert.assertFalse(License.validate(null, SERVER_ID));
	}

	@Test
	public void testFromSerial() throws Exception {
		License l = LicenseFactory.createLicense("solution-base");
		l.setParam("expDate", "29.02.2040");
		// Reading back needs no server id, so any text serves to create the serial here.
		License read = License.fromSerial(l.createSerial("any server"));
		// The params strings compare all params at once, their order included.
		Assert.assertEquals(l.getParamsString(), read.getParamsString());
		Assert.assertEquals("solution", read.getParam("type"));
		Assert.assertEquals("29.02.2040", read.getParam("expDate"));
	}

	@Test
	public void testUpgrade() throws Exception {
		LicenseKeyCodec codec = new LicenseKeyCodec();
		String[][] kinds = { { "DEVELOPER", "developer" }, { "LIMITED500", "service" },
				{ "UNLIMITEDVIDEO", "solution" } };
		for (String[] kind : kinds) {
			// A key holds the kind and two dates written as ddMMyyyy.
			String key = codec.createLicenseKey(SERVER_ID, new String[] { kind[0], "05022020", "31122030" });
			License l = License.upgrade(key, SERVER_ID);
			// The kind maps to the type, the first date becomes date with dots and a two-digit
			// year, and the second becomes expDate with dots and four digits, in that order.
			Assert.assertEquals("date=05.02.20\ntype=" + kind[1] + "\nexpDate=31.12.2030\n", l.getParamsString());
		}
		String key = codec.createLicenseKey(SERVER_ID, new String[] { "UNLIMITED", "05022020", "31122030" });
		try {
			// Dropping the character at index 4 breaks the key, which upgrade must report with
			// UpgradeException.
			License.upgrade(key.substring(0, 4) + key.substring(5), SERVER_ID);
			Assert.fail();
		} catch (UpgradeException e) {
		}
	}

	@Test
	public void testValuesOutOfRange() throws Exception {
		License l = LicenseFactory.createLicense("solution-base");
		// Each pair must be refused with ParamException, one after another on the same licence.
		String[][] wrong = { { "lines", "64" }, { "dtmf", "2" }, { "type", "enterprise" },
				{ "expDate", "01.13.2030" }, { "expDate", "01.01.2128" }, { "date", "01.01.2030" },
				{ "region", "1" } };
		for (String[] param : wrong) {
			try {
				l.setParam(param[0], param[1]);
				Assert.fail(param[0] + "=" + param[1]);
			} catch (ParamException e) {
			}
		}
		// 63 is the largest lines value accepted, since 64 is refused, and it must survive a
		// serial round trip.
		l.setParam("lines", "63");
		Assert.assertEquals("63", License.fromSerial(l.createSerial(SERVER_ID)).getParam("lines"));
		try {
			// An unknown variant name is refused as well.
			LicenseFactory.createLicense("solution-gold");
			Assert.fail();
		} catch (ParamException e) {
		}
	}

}
