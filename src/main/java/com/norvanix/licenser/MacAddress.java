/*
 * Prints the first usable MAC address of this machine as dash-separated upper-case hex.
 */
package com.norvanix.licenser;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class MacAddress {

    public static String getMacAddress() {

        Enumeration<NetworkInterface> interfaces = null;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }

        byte[] mac = null;
        while (interfaces.hasMoreElements()) {
            NetworkInterface network = interfaces.nextElement();
            try {
                mac = network.getHardwareAddress();
            } catch (SocketException e) {
                e.printStackTrace();
            }
            // Unlike LicenseKeyCodec.getMacAddress, it skips empty addresses as well as null ones,
            // and socket errors are only printed before the search moves on.
            if (mac == null || mac.length == 0) {
            	continue;
            } else {
            	break;
            }
                
        }
        if (mac == null) {
        	System.err.println("mac=null");
        }

		// Each byte is printed as two upper-case hex digits with '-' between bytes, so {0x0A,
		// 0x1B} gives "0A-1B".
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < mac.length; i++) {
			sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-"
					: "").toString());
		}
		return sb.toString();
    }

    public static void main(String[] args) {
        System.out.println(getMacAddress());
    }

}
