/*
 * Fills the private license fields of LicenseValidator and LicenseManager by reflection, so code
 * gated by either can be tested without a serial. install sets a server licence valid from now for
 * one day plus the full solution licence, and remove sets both fields back to null; tests call
 * install at the start and remove in an @After.
 */
package com.norvanix.license;

import com.norvanix.sdk.rtmp.Config;
import com.norvanix.serial.LicenseInfo;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * Gives the two licence singletons a licence object for tests of what lies behind them (never a
 * serial), and takes it back.
 */
public class TestLicenses {

	/**
	 * The server licence that install() gave.
	 */
	public static LicenseInfo info;

	public static void install() throws Exception {
		// 86400000 ms is 24 hours from now.
		info = new LicenseInfo("UNLIMITEDVIDEO", new Date(), new Date(System.currentTimeMillis() + 86400000L));
		info.videoAllowed = true;
		info.g729Allowed = true;
		info.transcodingAllowed = true;
		set(LicenseValidator.getInstance(), "license", info);
		set(LicenseManager.getInstance(), "license", LicenseFactory.createLicense("solution-full"));
		// what the validator's constructor sets for a video licence
		Config.VIDEO_ENABLED = true;
	}

	public static void remove() throws Exception {
		set(LicenseValidator.getInstance(), "license", null);
		set(LicenseManager.getInstance(), "license", null);
	}

	private static void set(Object target, String name, Object value) throws Exception {
		// getDeclaredField looks only at the object's runtime class, so the field must be declared
		// there and not in a superclass.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
