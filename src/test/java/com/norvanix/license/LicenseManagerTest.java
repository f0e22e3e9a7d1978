/*
 * Checks that LicenseManager's answers follow whatever licence object its private license field
 * holds. The field is set by reflection to licences from LicenseFactory and reset to null
 * afterwards, the same empty state testRefusesWithoutLicense relies on.
 */
package com.norvanix.license;

import java.lang.reflect.Field;

import org.junit.Assert;
import org.junit.Test;

public class LicenseManagerTest {

	@Test
	public void testRefusesWithoutLicense() {
		// conf/norvanix.properties holds no softphone serial
		LicenseManager manager = LicenseManager.getInstance();
		Assert.assertFalse(manager.isCallControlAllowed());
		Assert.assertFalse(manager.isDtmfAllowed());
		Assert.assertEquals(0, manager.getMaxLines());
	}

	@Test
	public void testFollowsLicense() throws Exception {
		LicenseManager manager = LicenseManager.getInstance();
		Field field = LicenseManager.class.getDeclaredField("license");
		field.setAccessible(true);
		try {
			field.set(manager, LicenseFactory.createLicense("solution-base"));
			// The base solution allows DTMF and one line but no call control.
			Assert.assertFalse(manager.isCallControlAllowed());
			Assert.assertTrue(manager.isDtmfAllowed());
			Assert.assertEquals(1, manager.getMaxLines());

			License full = LicenseFactory.createLicense("solution-full");
			field.set(manager, full);
			Assert.assertTrue(manager.isCallControlAllowed());
			// The full solution allows call control and 8 lines.
			Assert.assertEquals(8, manager.getMaxLines());

			// After the last day of expDate everything is refused
			full.setParam("expDate", "01.01.2020");
			// Changing expDate on the object already held takes effect at once, with no new set.
			Assert.assertFalse(manager.isDtmfAllowed());
			Assert.assertEquals(0, manager.getMaxLines());
		} finally {
			// Null again, so later tests see no licence.
			field.set(manager, null);
		}
	}

}
