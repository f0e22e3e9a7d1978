/*
 * Only forwards type and the start and expiration dates to License; LicenseKey.decode sets the
 * flags afterwards.
 */
package com.norvanix.serial;

import com.norvanix.licenser.License;

import java.util.Date;

/**
 * The legacy server licence under its new name: type, dates and feature flags.
 */
public class LicenseInfo extends License {

	public LicenseInfo(String type, Date start, Date exp) {
		super( type, start, exp );
	}

}
