/*
 * Wraps LicenseKeyCodec.getServerId so that any failure is logged with its stack trace and becomes
 * null, which callers must handle.
 */
package com.norvanix.serial;

import com.norvanix.licenser.LicenseKeyCodec;
import com.norvanix.sdk.softphone.Logger;

/**
 * Server id of this machine, as the legacy key codec builds it.
 */
public class ServerIdProvider {

	/**
	 * @return the 128-character server id, or null when it can not be built
	 */
	public static String getServerId() {
		try {
			return new LicenseKeyCodec().getServerId();
		} catch( Exception e ) {
			Logger.logger.error( "Can not create server id", e );
			return null;
		}
	}

}
