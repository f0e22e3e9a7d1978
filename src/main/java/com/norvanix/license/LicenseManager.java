/*
 * Holds this server's one licence, loaded on the first getInstance call, and answers feature
 * queries from it. A serial that fails validation, or any error while reading it, leaves the
 * licence null, and every query then returns null, false or 0.
 */
package com.norvanix.license;

import com.norvanix.licenser.LicenseKeyCodec;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.softphone.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Softphone licence of this server, read once from the Config key softphone_serial_number.
 *
 * Without a valid licence (or after its expDate) every feature is refused.
 */
public class LicenseManager {

	private static LicenseManager instance = null;

	private License license;

	LicenseManager() {
		// Declared outside the try so the error log can show it; it stays null when getServerId
		// itself fails.
		String serverId = null;
		try {
			serverId = new LicenseKeyCodec().getServerId();
			String serial = Config.getInstance().getProperty("softphone_serial_number");
			if (!License.validate(serial, serverId)) {
				throw new Exception("Serial, serverId validation failed");
			}
			// validate has already decoded the serial once; this second decode keeps the result.
			license = License.fromSerial(serial);
			Logger.logger.info(4, "Softphone license:\n" + license.getParamsString());
		} catch (Exception e) {
			license = null;
			Logger.logger.error("Softphone license is WRONG! Set softphone_serial_number. "
					+ "Your server_id is '" + serverId + "'");
		}
	}

	public static synchronized LicenseManager getInstance() {
		if (instance == null) {
			instance = new LicenseManager();
		}
		return instance;
	}

	/**
	 * Transfer, hold and more than one call at a time.
	 */
	public boolean isCallControlAllowed() {
		return "1".equals(getParam("transfer"));
	}

	public boolean isDtmfAllowed() {
		return "1".equals(getParam("dtmf"));
	}

	public int getMaxLines() {
		try {
			return Integer.parseInt(getParam("lines"));
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * @return the value, or null without a licence or after the last day of its expDate
	 */
	private String getParam(String name) {
		License current = license;
		if (current == null) {
			return null;
		}
		String expDate = current.getParam("expDate");
		if (expDate != null) {
			try {
				Date end = new SimpleDateFormat("dd.MM.yyyy").parse(expDate);
				// The licence holds through its last day: expDate parses to the midnight that
				// starts that day in the default time zone, and parameters are refused from the
				// midnight one day later.
				if (new Date().getTime() >= end.getTime() + 24L * 60 * 60 * 1000) {
					return null;
				}
			} catch (Exception e) {
				return null;
			}
		}
		return current.getParam(name);
	}

}
