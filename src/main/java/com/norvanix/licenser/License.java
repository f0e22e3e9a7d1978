/*
 * Deprecated holder for a decoded license. The type and the start and expiration dates are set by
 * the constructor and are what LicenseKeyCodec packs and parses. The public feature flags and
 * stream cap are not touched here, so they keep the defaults false and 0 unless callers assign
 * them.
 */
package com.norvanix.licenser;

import java.util.Date;

@Deprecated
public class License {

	private String type;
	private Date startDate;
	private Date expirationDate;
	public boolean g729Allowed;
	public boolean transcodingAllowed;
	public boolean recordingAllowed;
	public boolean videoAllowed;
	public boolean webRtcAllowed;
	public int maxStreams; 
	
	public License(String type, Date start, Date exp) {
		this.type = type;
		this.startDate = start;
		this.expirationDate = exp;
	}

	/**
	 * Joins the header, type and start date with no separators between them. The expiration date
	 * and feature flags are left out. The date uses the shared DATE_FORMAT.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("============ Streamvendor license =============");
		sb.append("type: " + type);
		sb.append("date: " + LicenseKeyCodec.DATE_FORMAT.format(startDate));
		return sb.toString();
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

}
