/*
 * Packs a softphone licence's named parameters into a compact bit code and back, and makes that
 * code into a server-bound serial. encode checks the list, then writes presence bits followed by
 * fixed-width values. decode reverses this and rebuilds the list in NAMES order. createSerial
 * encodes, converts to hex and signs; validate checks a serial's signature before decoding it.
 * toBits and fromBits convert one value by its kind, and fromBits runs toBits again, so a decoded
 * value must pass the same checks as an encoded one.
 */
package com.norvanix.license;

import com.norvanix.bitcodec.BitReader;
import com.norvanix.bitcodec.BitWriter;
import com.norvanix.bitcodec.HexUtils;
import com.norvanix.errors.DecodeException;
import com.norvanix.errors.EncodeException;
import com.norvanix.errors.ParamException;
import com.norvanix.errors.UpgradeException;
import com.norvanix.licenser.LicenseKeyCodec;
import com.norvanix.licenser.LicenseTypes;
import com.norvanix.licenser.hash.ServerIdHasher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Softphone licence: a list of parameters packed into a short byte code.
 *
 * The code holds one presence bit for each known parameter (in the order of NAMES), then the
 * value of each present parameter in a fixed number of bits. A serial is the code in hex, "-",
 * and a signature (MD5 of the hex and the server id) that binds it to one server.
 */
public class License {

	/**
	 * A type is stored as its index, so "service" is 1; reordering this array changes the meaning
	 * of existing codes.
	 */
	public static final String[] TYPES = { "developer", "service", "solution" };

	private static final int DATE = 0; // dd.MM.yy: day 5 bits, month 4, year 7
	private static final int FULL_DATE = 1; // dd.MM.yyyy: the same fields, year from 2000
	private static final int TYPE = 2; // index into TYPES
	private static final int FLAG = 3; // "0" or "1"
	private static final int NUMBER = 4; // 0..63

	/**
	 * Indexed by kind, not by parameter.
	 */
	private static final int[] WIDTHS = { 16, 16, 2, 1, 6 };

	/**
	 * NAMES and KINDS are parallel arrays, and their order is the layout of every code; changing
	 * either makes existing codes fail to decode.
	 */
	private static final String[] NAMES = { "date", "type", "dtmf", "video", "transfer", "chat",
			"g729", "support", "updates", "lines", "expDate" };
	private static final int[] KINDS = { DATE, TYPE, FLAG, FLAG, FLAG, FLAG, FLAG, NUMBER, NUMBER,
			NUMBER, FULL_DATE };

	private static final Pattern DATE_PATTERN = Pattern.compile("(\\d\\d)\\.(\\d\\d)\\.(\\d\\d|\\d{4})");
	/**
	 * Whole bytes of upper-case hex, a dash, then 32 upper-case hex characters for the signature.
	 */
	private static final Pattern SERIAL_PATTERN = Pattern.compile("((?:[0-9A-F]{2})+)-([0-9A-F]{32})");

	/**
	 * params feeds encode, and decode replaces it with what it reads from code.
	 */
	private List<LicenseParam> params;
	private byte[] code;

	public License(List<LicenseParam> params) {
		this.params = params;
	}

	/**
	 * A licence to be read from its code by decode().
	 */
	public License(byte[] code) {
		this.code = code;
		this.params = new ArrayList<LicenseParam>();
	}

	/**
	 * @return the value, or null when the licence has no such parameter
	 */
	public String getParam(String name) {
		// Returns the first match; check keeps names unique before any encode.
		for (LicenseParam param : params) {
			if (param.getName().equals(name)) {
				return param.getValue();
			}
		}
		return null;
	}

	/**
	 * Sets or adds a parameter.
	 * @throws ParamException when the name is unknown or the value does not fit
	 */
	public void setParam(String name, String value) throws ParamException {
		// Validates the name and value before the list changes; an existing entry is replaced in
		// its place.
		toBits(indexOf(name), value);
		for (int i = 0; i < params.size(); i++) {
			if (params.get(i).getName().equals(name)) {
				params.set(i, new LicenseParam(name, value));
				return;
			}
		}
		params.add(new LicenseParam(name, value));
	}

	/**
	 * One name=value a line.
	 */
	public String getParamsString() {
		StringBuffer sb = new StringBuffer();
		for (LicenseParam param : params) {
			sb.append(param.getName()).append("=").append(param.getValue()).append("\n");
		}
		return sb.toString();
	}

	public byte[] getCode() {
		return code;
	}

	/**
	 * Packs the parameters into the code.
	 */
	public void encode() throws EncodeException {
		// Size is 11 presence bits plus the width of each present value: date and type alone give
		// 11 + 16 + 2 = 29 bits, which is 4 bytes.
		int[] values = new int[NAMES.length];
		boolean[] present = new boolean[NAMES.length];
		int bits = NAMES.length;
		try {
			check();
			for (LicenseParam param : params) {
				int i = indexOf(param.getName());
				values[i] = toBits(i, param.getValue());
				present[i] = true;
				bits += WIDTHS[KINDS[i]];
			}
		} catch (ParamException e) {
			throw new EncodeException("Can not encode license", e);
		}
		BitWriter writer = new BitWriter(new byte[(bits + 7) / 8]);
		// Presence bits follow NAMES order whatever the order of params, and the values that
		// follow keep that same order.
		for (int i = 0; i < NAMES.length; i++) {
			writer.writeBits(present[i] ? 1 : 0, 1);
		}
		for (int i = 0; i < NAMES.length; i++) {
			if (present[i]) {
				writer.writeBits(values[i], WIDTHS[KINDS[i]]);
			}
		}
		code = writer.getBuffer();
	}

	/**
	 * Reads the parameters back from the code, in the order of the known names.
	 */
	public void decode() throws DecodeException {
		// Reading 11 presence bits needs at least 2 bytes.
		if (code == null || code.length * 8 < NAMES.length) {
			throw new DecodeException("License code is too short");
		}
		BitReader reader = new BitReader(code);
		boolean[] present = new boolean[NAMES.length];
		int bits = NAMES.length;
		for (int i = 0; i < NAMES.length; i++) {
			present[i] = reader.readBits(1) == 1;
			bits += present[i] ? WIDTHS[KINDS[i]] : 0;
		}
		// The length must match exactly, so extra trailing bytes are refused; the padding bits are
		// not checked.
		if ((bits + 7) / 8 != code.length) {
			throw new DecodeException("Wrong license code length: " + code.length);
		}
		List<LicenseParam> result = new ArrayList<LicenseParam>();
		for (int i = 0; i < NAMES.length; i++) {
			if (present[i]) {
				// fromBits validates each value, so a day of 0 or a month of 13 fails here.
				result.add(new LicenseParam(NAMES[i], fromBits(i, reader.readBits(WIDTHS[KINDS[i]]))));
			}
		}
		params = result;
	}

	/**
	 * @return the code in hex, "-" and the signature for the server id
	 */
	public String createSerial(String serverId) throws EncodeException {
		if (serverId == null) {
			throw new EncodeException("No server id");
		}
		// Always rebuilt from params, so setParam changes reach the serial.
		encode();
		// The code is at most 9 bytes, so toHex does not cut it.
		String hex = HexUtils.toHex(code);
		return hex + "-" + sign(hex, serverId);
	}

	/**
	 * @return true when the serial is well formed, readable and signed for the server id
	 */
	public static boolean validate(String serial, String serverId) {
		if (serial == null || serverId == null) {
			return false;
		}
		Matcher m = SERIAL_PATTERN.matcher(serial);
		// Checks the signature on the hex exactly as it appears in the serial, before decoding it.
		if (!m.matches() || !m.group(2).equals(sign(m.group(1), serverId))) {
			return false;
		}
		try {
			fromSerial(serial);
			return true;
		} catch (DecodeException e) {
			return false;
		}
	}

	/**
	 * Reads the parameters of a serial without checking its signature.
	 */
	public static License fromSerial(String serial) throws DecodeException {
		// A null serial becomes an empty string, fails the pattern and ends in DecodeException.
		Matcher m = SERIAL_PATTERN.matcher(serial == null ? "" : serial);
		if (!m.matches()) {
			throw new DecodeException("Wrong serial: " + serial);
		}
		License license = new License(HexUtils.parseHex(m.group(1)));
		license.decode();
		return license;
	}

	/**
	 * Turns a legacy key for the server id into a licence of the matching type
	 * (DEVELOPER: developer, LIMITED500: service, UNLIMITED and UNLIMITEDVIDEO: solution)
	 * with its start (date) and expiration (expDate) dates.
	 */
	public static License upgrade(String oldSerial, String serverId) throws UpgradeException {
		try {
			LicenseKeyCodec codec = new LicenseKeyCodec();
			com.norvanix.licenser.License old = codec.parseLicense(
					codec.decryptKeyWithServerId(oldSerial, serverId));
			// Any old type other than DEVELOPER and LIMITED_500 gives solution.
			String type = TYPES[2];
			if (LicenseTypes.DEVELOPER.equals(old.getType())) {
				type = TYPES[0];
			} else if (LicenseTypes.LIMITED_500.equals(old.getType())) {
				type = TYPES[1];
			}
			List<LicenseParam> params = new ArrayList<LicenseParam>();
			params.add(new LicenseParam("date", new SimpleDateFormat("dd.MM.yy").format(old.getStartDate())));
			params.add(new LicenseParam("type", type));
			params.add(new LicenseParam("expDate", new SimpleDateFormat("dd.MM.yyyy").format(old.getExpirationDate())));
			License license = new License(params);
			// Refuses an expiration year outside 2000..2127; every failure, decryption included,
			// becomes UpgradeException.
			license.check();
			return license;
		} catch (Exception e) {
			throw new UpgradeException("Can not upgrade license: " + oldSerial, e);
		}
	}

	/**
	 * Checks that every parameter is known, given once and fits its bits.
	 */
	void check() throws ParamException {
		boolean[] seen = new boolean[NAMES.length];
		for (LicenseParam param : params) {
			int i = indexOf(param.getName());
			if (seen[i]) {
				throw new ParamException("Parameter given twice: " + param.getName());
			}
			seen[i] = true;
			// Called only for its checks; the value is dropped.
			toBits(i, param.getValue());
		}
	}

	private static String sign(String hex, String serverId) {
		ServerIdHasher hasher = new ServerIdHasher();
		// Joins hex and server id with nothing between them, and upper-cases the digest to match
		// SERIAL_PATTERN.
		hasher.update(hex + serverId);
		return hasher.hexDigest().toUpperCase();
	}

	private static int indexOf(String name) throws ParamException {
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equals(name)) {
				return i;
			}
		}
		throw new ParamException("Unknown parameter: " + name);
	}

	private static int toBits(int i, String value) throws ParamException {
		int kind = KINDS[i];
		String error = NAMES[i] + " does not fit: " + value;
		if (value == null) {
			throw new ParamException(error);
		}
		if (kind == TYPE) {
			for (int t = 0; t < TYPES.length; t++) {
				if (TYPES[t].equals(value)) {
					return t;
				}
			}
			throw new ParamException(error);
		}
		if (kind == FLAG || kind == NUMBER) {
			// A flag is one digit, 0 or 1; a number has one or two digits and is below 64, so 64
			// fails.
			if (!value.matches(kind == FLAG ? "[01]" : "\\d{1,2}")
					|| Integer.parseInt(value) >= 1 << WIDTHS[kind]) {
				throw new ParamException(error);
			}
			return Integer.parseInt(value);
		}
		Matcher m = DATE_PATTERN.matcher(value);
		int yearLength = kind == DATE ? 2 : 4;
		// A four-digit year is refused for DATE, and a two-digit one for FULL_DATE.
		if (!m.matches() || m.group(3).length() != yearLength) {
			throw new ParamException(error);
		}
		int day = Integer.parseInt(m.group(1));
		int month = Integer.parseInt(m.group(2));
		// A full date's year is stored less 2000, so 2040 goes in as 40; both kinds allow 0..127.
		int year = Integer.parseInt(m.group(3)) - (kind == DATE ? 0 : 2000);
		// Day and month are checked only by range, so day 31 of month 2 passes.
		if (day < 1 || day > 31 || month < 1 || month > 12 || year < 0 || year > 127) {
			throw new ParamException(error);
		}
		// Day goes in bits 11 to 15, month in 7 to 10, year in 0 to 6: day 24, month 10, year 11
		// give 24*2048 + 10*128 + 11 = 50443.
		return day << 11 | month << 7 | year;
	}

	private static String fromBits(int i, int bits) throws DecodeException {
		int kind = KINDS[i];
		String value;
		if (kind == TYPE) {
			// Two bits can hold 3, which names no type; the resulting null then fails toBits
			// below.
			value = bits < TYPES.length ? TYPES[bits] : null;
		} else if (kind == FLAG || kind == NUMBER) {
			value = String.valueOf(bits);
		} else if (kind == DATE) {
			value = String.format("%02d.%02d.%02d", bits >> 11, bits >> 7 & 0xF, bits & 0x7F);
		} else {
			value = String.format("%02d.%02d.%04d", bits >> 11, bits >> 7 & 0xF, 2000 + (bits & 0x7F));
		}
		try {
			// The round trip refuses decoded values that no encoder could have written.
			toBits(i, value);
		} catch (ParamException e) {
			throw new DecodeException("Wrong value of " + NAMES[i] + " in license code");
		}
		return value;
	}

}
