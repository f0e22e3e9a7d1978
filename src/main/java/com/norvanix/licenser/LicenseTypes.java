/*
 * Deprecated set of license type names accepted by LicenseKeyCodec.parseLicense. The fields are
 * public, static and non-final, and VALID_TYPES is filled once at class load from the values they
 * hold then. Reassigning a name later does not change the set.
 */
package com.norvanix.licenser;

import java.util.HashSet;
import java.util.Set;

@Deprecated
public class LicenseTypes {

	public static String UNLIMITED_VIDEO = "UNLIMITEDVIDEO";
	public static String UNLIMITED = "UNLIMITED";
	public static String LIMITED_500 = "LIMITED500";
	public static String DEVELOPER="DEVELOPER";
	
	public static Set<String> VALID_TYPES = new HashSet<String>();
	static {
		VALID_TYPES.add(UNLIMITED_VIDEO);
		VALID_TYPES.add(UNLIMITED);
		VALID_TYPES.add(LIMITED_500);
		VALID_TYPES.add(DEVELOPER);
	}
	
}
