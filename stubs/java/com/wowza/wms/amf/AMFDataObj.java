package com.wowza.wms.amf;

import java.util.LinkedHashMap;

/**
 * Stand-in for the media server's AMF object (the host is not rebuilt here): named values that
 * the host sends to the Flash client; only the members that this project calls.
 */
public class AMFDataObj extends LinkedHashMap<String, Object> {

	public void put(String name, int value) {
		super.put(name, Integer.valueOf(value));
	}
}
