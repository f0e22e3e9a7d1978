/*
 * Checks and decodes licence keys through LicenseKeyCodec, requiring exactly three decrypted parts
 * before the codec parses them. isValid turns every failure into false. decode throws instead, and
 * wraps the result in a LicenseInfo whose flags depend on the type alone.
 */
package com.norvanix.serial;

import com.norvanix.licenser.License;
import com.norvanix.licenser.LicenseKeyCodec;
import com.norvanix.licenser.LicenseTypes;
import com.norvanix.licenser.error.LicenseKeyException;
import com.norvanix.licenser.error.LicenseParseException;

/**
 * Legacy server licence key, read through LicenseKeyCodec.
 */
public class LicenseKey {

	private final LicenseInfo licenseInfo;

	private LicenseKey(LicenseInfo licenseInfo) {
		this.licenseInfo = licenseInfo;
	}

	/**
	 * @return true when the key decrypts for the server id to a known type and two dates
	 */
	public static boolean isValid(String serial, String serverId) {
		// A null argument of either kind is invalid without the codec being touched.
		if( serial == null || serverId == null ) {
			return false;
		}
		try {
			LicenseKeyCodec codec = new LicenseKeyCodec();
			// The key is checked against the given server id rather than this machine's.
			parse( codec, codec.decryptKeyWithServerId( serial, serverId ) );
			return true;
		} catch( Exception e ) {
			return false;
		}
	}

	/**
	 * Decrypts the key for this machine's server id.
	 */
	public static LicenseKey decode(String serial)
			throws LicenseKeyException, LicenseParseException {
		LicenseKeyCodec codec = new LicenseKeyCodec();
		License license = parse( codec, codec.decryptKey( serial ) );

		LicenseInfo info = new LicenseInfo( license.getType(),
				license.getStartDate(), license.getExpirationDate() );
		// Only the flags that the type's name states
		info.videoAllowed = LicenseTypes.UNLIMITED_VIDEO.equals( info.getType() );
		// Only LIMITED_500 sets a stream limit here; other types keep whatever value License
		// gives.
		if( LicenseTypes.LIMITED_500.equals( info.getType() ) ) {
			info.maxStreams = 500;
		}
		return new LicenseKey( info );
	}

	public LicenseInfo getLicenseInfo() {
		return licenseInfo;
	}

	private static License parse(LicenseKeyCodec codec, String[] parts)
			throws LicenseParseException {
		// type, start date, expiration date
		if( parts.length != 3 ) {
			throw new LicenseParseException( "Wrong number of parts: "
					+ parts.length );
		}
		return codec.parseLicense( parts );
	}

}
