/*
 * Deprecated codec that turns license parts (type, start date, expiration date) into a
 * dash-separated key bound to a server id, and back. Each part is translated through a
 * substitution cycle derived from the server id, then interleaved with check symbols taken from
 * the translated ENCRYPTION_KEY. Decoding verifies and strips those symbols before reversing the
 * substitution. Server ids are built by repeatedly hashing a MAC address, or an OS fingerprint
 * when no MAC is available. Changing the alphabet, key, rounds or cycle construction changes every
 * key produced.
 */
package com.norvanix.licenser;

import com.norvanix.licenser.error.CipherException;
import com.norvanix.licenser.error.LicenseCreationException;
import com.norvanix.licenser.error.LicenseDecodeException;
import com.norvanix.licenser.error.LicenseKeyException;
import com.norvanix.licenser.error.LicenseParseException;
import com.norvanix.licenser.error.MacAddressException;
import com.norvanix.licenser.error.MapReverseException;
import com.norvanix.licenser.error.ServerIdException;
import com.norvanix.licenser.hash.ServerIdHasher;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public class LicenseKeyCodec {

	/**
	 * Every character in a part or a server id must come from this alphabet or the server id
	 * itself, or translate throws. It contains no '-', so encoded parts never contain the key
	 * separator.
	 */
	private final static String KEY_ALPHABET = "QWERTYUIOPASDFGHJKLZXCVBNM0123456789";
	// WARNING Do not change encryption key! It can break old keys.
	private final static String ENCRYPTION_KEY = "D33AEB6670374C958EED8C608FE30006D019B0044F02407C82B7C217134786C4DC2AE0061317460C8C53B18F263D7102CF10803505074FDCA1D264E4F9A6AD22";
	// WARNING Do not change server id rounds! It can break old keys.
	private final static int SERVER_ID_ROUNDS = 4;

	/**
	 * Shared static SimpleDateFormat, which is not thread-safe, so concurrent format or parse
	 * calls must not overlap.
	 */
	public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"ddMMyyyy" );

	/**
	 * Produces the inverse of parseLicense: type, then start and expiration dates as ddMMyyyy
	 * strings.
	 */
	public String[] licenseToParts(License license) {

		String[] result = new String[3];

		result[0] = license.getType();
		result[1] = DATE_FORMAT.format( license.getStartDate() );
		result[2] = DATE_FORMAT.format( license.getExpirationDate() );

		return result;
	}

	/**
	 * Expects at least three parts and rejects types outside LicenseTypes.VALID_TYPES. The dates
	 * are parsed with the shared ddMMyyyy format.
	 */
	public License parseLicense(String[] parts)
			throws LicenseParseException {

		// Check license type

		String typeValue = parts[0];

		if( !LicenseTypes.VALID_TYPES.contains( typeValue ) ) {

			throw new LicenseParseException( "Wrong type: "
					+ typeValue );
		}

		Date start;

		try {

			start = DATE_FORMAT.parse( parts[1] );

		} catch( ParseException e ) {

			throw new LicenseParseException( "Wrong date: "
					+ parts[1] );

		}

		Date expDate;

		try {

			expDate = DATE_FORMAT.parse( parts[2] );

		} catch( ParseException e ) {

			throw new LicenseParseException( "Wrong expDate: "
					+ parts[2] );

		}

		License result = new License( typeValue, start, expDate );

		return result;
	}

	/**
	 * Same as decryptKeyWithServerId but bound to this machine's server id, which is recomputed
	 * twice per part by hashing. Any failure is wrapped in LicenseKeyException.
	 */
	public String[] decryptKey(String key) throws LicenseKeyException {

		String[] rawKeyParts = key.split( "-" );

		for( int i = 0; i < rawKeyParts.length; i++ ) {

				String encodedPart;
				try {
					encodedPart = stripCheckSymbols(
							rawKeyParts[i], getServerId() );

					rawKeyParts[i] = decodeWithServerId(
							encodedPart, getServerId() );
				} catch( Exception e ) {
					throw new LicenseKeyException( e );
				}

		}

		return rawKeyParts;
	}

	/**
	 * Splits the key on '-', then for each part verifies and removes the check symbols and
	 * reverses the substitution. A key from createLicenseKey with the same serverId round-trips to
	 * the original parts.
	 */
	public String[] decryptKeyWithServerId(String key, String serverId) throws LicenseKeyException {

		String[] rawKeyParts = key.split("-");

		for (int i = 0; i < rawKeyParts.length; i++) {

			String encodedPart;
			try {
				encodedPart = stripCheckSymbols(rawKeyParts[i],
						serverId);

				rawKeyParts[i] = decodeWithServerId(encodedPart, serverId);
			} catch (Exception e) {
				throw new LicenseKeyException(e);
			}

		}

		return rawKeyParts;
	}

	/**
	 * For each part, encodes it with the server-id cycle, interleaves check symbols, and joins the
	 * results with '-'. Each encoded part may be no longer than the check key, or
	 * insertCheckSymbols fails.
	 */
	public String createLicenseKey(String serverId, String[] keyParts)
			throws LicenseCreationException {

		StringBuffer key = new StringBuffer();

		for( int i = 0; i < keyParts.length; i++ ) {

			try {

				String encodedPart = encodeWithServerId( keyParts[i],
						serverId );

				encodedPart = insertCheckSymbols( encodedPart, serverId );

				key.append( encodedPart );

				if( i != keyParts.length - 1 ) {

					key.append( "-" );

				}

			} catch( Exception e ) {

				throw new LicenseCreationException(
						"Can not create license key by license", e );

			}

		}

		return key.toString();
	}

	/**
	 * Keeps characters at even indexes and requires each odd-index character to equal the next
	 * check-key symbol. For example, with a check key starting "K7", "AKB7" becomes "AB", while
	 * "AKBX" throws. A trailing even-index character with no check symbol is accepted.
	 */
	String stripCheckSymbols(String str, String serverId)
			throws CipherException, LicenseDecodeException {

		String checkKey = encodeWithServerId( ENCRYPTION_KEY, serverId );

		StringBuffer result = new StringBuffer();

		int checkCounter = 0;

		for( int i = 0; i < str.length(); i++ ) {

			String curLetter = str.charAt( i ) + "";

			if( i % 2 == 0 ) {

				result.append( curLetter );

			} else {

				String checkLetter = checkKey.charAt( checkCounter ) + "";

				if( !curLetter.equals( checkLetter ) ) {

					throw new CipherException( "Wrong hash symbol: d="
							+ checkLetter + " s=" + curLetter );

				}

				checkCounter++;
			}
		}

		return result.toString();
	}

	/**
	 * Appends checkKey[i] after each character i. For example, "AB" with a check key starting "K7"
	 * becomes "AKB7".
	 */
	String insertCheckSymbols(String str, String serverId)
			throws CipherException {

		String checkKey = encodeWithServerId( ENCRYPTION_KEY, serverId );

		StringBuffer result = new StringBuffer();

		for( int i = 0; i < str.length(); i++ ) {

			String curLetter = str.charAt( i ) + "";

			result.append( curLetter );

			curLetter = checkKey.charAt( i ) + "";

			result.append( curLetter );

		}

		return result.toString();
	}

	/**
	 * One hashing round; ServerIdHasher does the digesting.
	 */
	private String hashServerId(String unHashedServerId) {
		ServerIdHasher serverIdHasher = new ServerIdHasher();
		serverIdHasher.update(unHashedServerId);
		return serverIdHasher.hexDigest();
	}

	/**
	 * Forward substitution: each character becomes its successor in the server-id cycle.
	 */
	private String encodeWithServerId(String sourceStr, String serverId)
			throws CipherException {

		Map<String, String> cipherMap = buildCipherMap( serverId );

		return translate( cipherMap, sourceStr );
	}

	/**
	 * Inverts the cycle so each character maps back to its predecessor. Any map or translation
	 * error is wrapped with the offending text and server id.
	 */
	private String decodeWithServerId(String encodedStr, String serverId)
			throws LicenseDecodeException {

		try {

			Map<String, String> map = buildCipherMap( serverId );

			Map<String, String> reversedMap = reverseMap( map );

			return translate( reversedMap, encodedStr );

		} catch( Exception e ) {

			throw new LicenseDecodeException(
					"Can not decode license: " + encodedStr
							+ " by serverId: " + serverId, e );
		}

	}

	/**
	 * Uses the MAC address when one can be read and otherwise falls back to the OS fingerprint.
	 * The input is hashed SERVER_ID_ROUNDS times, each round hashing the previous digest, and the
	 * concatenation of all digests is upper-cased into the id.
	 */
	public String getServerId() throws ServerIdException {

		String unHashedServerId = null;

		try {

			unHashedServerId = getMacAddress();

		} catch (Exception e) {
		}

		if (unHashedServerId == null)

			unHashedServerId = getOsFingerprint();

		String result;

		try {

			StringBuffer hash = new StringBuffer();

			for (int i = 0; i < SERVER_ID_ROUNDS; i++) {

				result = hashServerId(unHashedServerId.toString());

				hash.append(result);

				unHashedServerId = result;

			}

			String serverId = hash.toString().toUpperCase();

			return serverId;

		} catch (Exception e) {

			throw new ServerIdException("Can not create serverId ", e);

		}

	}

	/**
	 * Concatenates OS name, arch and version, reverses them, keeps letters and digits, and pads
	 * short results. It then turns non-hex characters into '0' and inserts a dash after every
	 * second character, stopping at 12 characters. For example, "Linux"+"amd64"+"5.4" reverses to
	 * "4546dmaxuniL", which gives "45-46-d0-a0-00-00". Letter case is kept, unlike the upper-case
	 * MAC form.
	 */
	String getOsFingerprint() {
		String fp = System.getProperty("os.name")
				+ System.getProperty("os.arch")
				+ System.getProperty("os.version");
		fp = new StringBuffer(fp).reverse().toString();
		fp = keepLettersAndDigits(fp);
		if (fp.length() < 12) {
			fp = fp + "A1B2C3D4E5F6";
		}
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < fp.length(); i++) {
			String c = Character.toString(fp.charAt(i));
			if (!c.matches("[A-Fa-f0-9]"))
				c = "0";
			result.append(c);
			if (i == 11)
				break;
			if ((i % 2 == 1) && ((i < fp.length() - 1)))
				result.append("-");
		}
		return result.toString();
	}

	private String keepLettersAndDigits(String inpStr) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < inpStr.length(); i++) {
			char c = inpStr.charAt(i);
			if (Character.isLetterOrDigit(c))
				result.append(c);
		}
		return result.toString();
	}

	/**
	 * Takes the first interface whose hardware address is non-null and formats it as
	 * dash-separated upper-case hex, so bytes {0x00, 0x1A, (byte)0xE0} give "00-1A-E0". Any socket
	 * error stops the search with an exception instead of trying the next interface.
	 */
	public String getMacAddress() throws MacAddressException {

		Enumeration<NetworkInterface> interfaces;
		try {
			interfaces = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			throw new MacAddressException(
					"Can not access to network interfaces", e);
		}

		byte[] mac = null;
		
		while (interfaces.hasMoreElements()) {
			NetworkInterface network = interfaces.nextElement();
			try {
				
				mac = network.getHardwareAddress();
			} catch (SocketException e) {
				throw new MacAddressException("Can not get hardware address",
						e);
			}
			if (mac != null)
				break;
		}
		if (mac == null)
			throw new MacAddressException("Can not get mac address");

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < mac.length; i++) {
			sb.append(String
					.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : "")
					.toString());
		}

		return sb.toString();
	}

	/**
	 * Builds a dictionary from serverId followed by the alphabet, drops repeats, maps each
	 * character to the next, and maps the last back to the first. For example, serverId "AB12"
	 * gives A→B, B→1, 1→2, 2→Q … 9→A. A single cycle maps distinct keys to distinct values, so the
	 * reverse map is complete.
	 */
	private Map<String, String> buildCipherMap(String serverId) {

		String newDictionary = removeDuplicateChars( serverId
				+ KEY_ALPHABET );

		Map<String, String> map = new HashMap<String, String>();

		for( int i = 0; i < newDictionary.length() - 1; i++ ) {

			map.put( newDictionary.charAt( i ) + "",
					newDictionary.charAt( i + 1 ) + "" );

		}

		map.put(
				newDictionary.charAt( newDictionary.length() - 1 ) + "",
				newDictionary.charAt( 0 ) + "" );

		return map;
	}

	/**
	 * Two keys sharing a value would collapse in the reverse map, which the size comparison
	 * detects.
	 */
	private Map<String, String> reverseMap(Map<String, String> map)
			throws MapReverseException {

		Map<String, String> reversedMap = new HashMap<String, String>();

		for( String key : map.keySet() ) {

			String value = map.get( key );

			reversedMap.put( value, key );

		}

		if( map.size() != reversedMap.size() ) {

			throw new MapReverseException(
					"Can not reverse map correctly: " + map.size()
							+ " " + reversedMap.size() );

		}

		return reversedMap;
	}

	/**
	 * Fails on the first character with no mapping, such as a lower-case letter or '-', rather
	 * than copying it through.
	 */
	private String translate(Map<String, String> map, String sourceStr)
			throws CipherException {

		StringBuffer result = new StringBuffer();

		for( int i = 0; i < sourceStr.length(); i++ ) {

			String encodedValue = map.get( sourceStr.charAt( i ) + "" );

			if( encodedValue != null ) {

				result.append( encodedValue );

			} else {

				throw new CipherException( "Can not find value for key: "
						+ sourceStr.charAt( i ) + " in map "
						+ map.size() );

			}

		}

		return result.toString();
	}

	/**
	 * Keeps the first occurrence of each character, so server-id characters take their place in
	 * the cycle ahead of the alphabet.
	 */
	private String removeDuplicateChars(String str) {

		StringBuffer newStr = new StringBuffer();

		for( int i = 0; i < str.length(); i++ ) {

			String c = str.charAt( i ) + "";

			if( newStr.indexOf( c ) == -1 ) {
				newStr.append( c );
			}

		}

		return newStr.toString();
	}

}
