/*
 * An immutable name and text-value pair; License, not this class, validates the value.
 */
package com.norvanix.license;

/**
 * One named parameter of a licence; the value is kept as text ("1", "24.10.11", "solution").
 */
public class LicenseParam {

	private final String name;
	private final String value;

	public LicenseParam(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

}
