/*
 * Account and address settings of one SIP agent; everything except the local port is fixed at
 * construction.
 */
package com.norvanix.sdk.sip;

import java.net.InetAddress;

/**
 * The SIP account of one client and the addresses its agent uses.
 */
public class SipUserAgentConfig {

	private String userName;
	private String authenticationName;
	private String visibleName;
	private String password;
	private String domain;
	private InetAddress localIp;
	private InetAddress externalInetAddress;
	/**
	 * Zero until setLocalPort is called; createContactHeader copies this port into the Contact
	 * URI.
	 */
	private int localPort;

	/**
	 * The user name serves as authentication and visible name, the local address as external one.
	 */
	public SipUserAgentConfig(String userName, String password, String domain, InetAddress localIp) {
		this.userName = userName;
		// The authentication and visible names start equal to the user name and have no setters.
		this.authenticationName = userName;
		this.visibleName = userName;
		this.password = password;
		this.domain = domain;
		this.localIp = localIp;
		// The external address starts as the local one, so Contact headers built from it carry the
		// local IP.
		this.externalInetAddress = localIp;
	}

	public String getUserName() {
		return userName;
	}

	public String getAuthenticationName() {
		return authenticationName;
	}

	public String getVisibleName() {
		return visibleName;
	}

	public String getPassword() {
		return password;
	}

	public String getDomain() {
		return domain;
	}

	public InetAddress getLocalIp() {
		return localIp;
	}

	public InetAddress getExternalInetAddress() {
		return externalInetAddress;
	}

	public int getLocalPort() {
		return localPort;
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}
}
