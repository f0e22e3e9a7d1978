/*
 * Wraps one MD5 digest: update feeds text as UTF-8 bytes, and hexDigest ends the round and returns
 * it as hex.
 */
package com.norvanix.licenser.hash;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of the text given to update, as 32 lower-case hex characters
 * (LicenseKeyCodec upper-cases the joined rounds itself).
 */
public class ServerIdHasher {

	private final MessageDigest md5;

	public ServerIdHasher() {
		try {
			md5 = MessageDigest.getInstance( "MD5" );
		} catch( NoSuchAlgorithmException e ) {
			// Every Java platform has MD5.
			throw new IllegalStateException( e );
		}
	}

	public void update(String text) {
		// Text from several calls is joined, so update(a) then update(b) equals update(a + b).
		md5.update( text.getBytes( StandardCharsets.UTF_8 ) );
	}

	/**
	 * Digest of everything given so far; the hasher starts again empty.
	 */
	public String hexDigest() {
		StringBuilder sb = new StringBuilder();
		for( byte b : md5.digest() ) {
			// %02x prints a byte as unsigned, so -1 gives ff.
			sb.append( String.format( "%02x", b ) );
		}
		return sb.toString();
	}

}
