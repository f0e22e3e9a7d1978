/*
 * Builds an unsigned licence from one of two fixed templates and runs check on it before
 * returning.
 */
package com.norvanix.license;

import com.norvanix.errors.ParamException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Creates licences from named templates.
 */
public class LicenseFactory {

	/**
	 * @param name "solution-base" (DTMF, one line) or "solution-full" (every feature, eight lines)
	 * @return a new licence dated today, without an expiration date
	 * @throws ParamException for another name or a value that does not fit the code
	 */
	public static License createLicense(String name) throws ParamException {
		boolean full;
		if ("solution-base".equals(name)) {
			full = false;
		} else if ("solution-full".equals(name)) {
			full = true;
		} else {
			// Any other name, null included, is refused before any parameter is built.
			throw new ParamException("Unknown license template: " + name);
		}
		// One flag covers every optional feature: all on for full, all off for base; DTMF is on in
		// both.
		String on = full ? "1" : "0";
		List<LicenseParam> params = new ArrayList<LicenseParam>();
		// Uses today's date with a two-digit year; there is no expDate, so LicenseManager applies
		// no end.
		params.add(new LicenseParam("date", new SimpleDateFormat("dd.MM.yy").format(new Date())));
		params.add(new LicenseParam("type", "solution"));
		params.add(new LicenseParam("dtmf", "1"));
		params.add(new LicenseParam("video", on));
		params.add(new LicenseParam("transfer", on));
		params.add(new LicenseParam("chat", on));
		params.add(new LicenseParam("g729", on));
		params.add(new LicenseParam("support", full ? "12" : "3"));
		params.add(new LicenseParam("updates", full ? "12" : "6"));
		params.add(new LicenseParam("lines", full ? "8" : "1"));
		License license = new License(params);
		license.check();
		return license;
	}

}
