/*
 * Supplies the NIST SIP stack's client-authentication helper with credentials from one user-agent
 * config. Every challenge gets the same user name, password and domain, whatever its transaction
 * or realm.
 */
package com.norvanix.sip;

import com.norvanix.sdk.sip.SipUserAgentConfig;

import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import javax.sip.ClientTransaction;

public class SipAccountManager implements AccountManager {
	
	private SipUserAgentConfig config;
	
	public SipAccountManager(SipUserAgentConfig config) {
		this.config = config;
	}

	@Override
	public UserCredentials getCredentials(ClientTransaction challengedTransaction, String realm) {
		// Each getter reads the config when it is called, not when this object is built.
		return new UserCredentials() {

			@Override
			public String getPassword() {
				return config.getPassword();
			}

			@Override
			public String getSipDomain() {
				return config.getDomain();
			}

			@Override
			public String getUserName() {
				return config.getAuthenticationName();
			}
		};
	}
	
	public SipUserAgentConfig getSipUserAgentConfig() {
		return this.config;
	}
}
