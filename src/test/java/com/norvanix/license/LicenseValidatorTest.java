/*
 * Builds LicenseValidator directly against the shared Config with several serial_number values.
 * Each construction may also create the server-id file under the configured home's conf directory.
 * The first three tests only require that construction and checkLicenseStatus throw nothing. They
 * set SipUserAgent.instanceCount to 100, above the developer limit of 10, and ignore the returned
 * status.
 */
package com.norvanix.license;

import com.norvanix.sip.SipUserAgent;
import com.norvanix.sdk.rtmp.Config;

import junit.framework.Assert;

import org.junit.Test;

public class LicenseValidatorTest {

	private LicenseValidator validator;

	@Test
	public void testFirstSerialNumber() {

		try {

			Config.getInstance().setProperty(
					"serial_number",
					"I3M7Z7OFDBOCY5B531-Q317Q79F8BQC25Q5-Q317Q79F8B2C25Q5" );
			validator = new LicenseValidator();

			SipUserAgent.instanceCount = 100;

			validator.checkLicenseStatus();

		} catch( Exception e ) {

			e.printStackTrace();

			Assert.fail();
		}
	}

	@Test
	public void testSecondSerialNumber() {

		try {

			Config.getInstance().setProperty(
					"serial_number",
					"Y3T7O7FFZB-Q317Q79F8BQC25Q5-Q317Q79F8B2C25Q5" );

			validator = new LicenseValidator();

			SipUserAgent.instanceCount = 100;

			validator.checkLicenseStatus();

		} catch( Exception e ) {

			e.printStackTrace();

			Assert.fail();
		}
	}

	@Test
	public void testThirdSerialNumber() {

		try {

			Config.getInstance().setProperty(
					"serial_number",
					"Y3T7O7FFZB-Q317Q79F8BQC25Q5-Q317Q79F8BQCQ505" );
			validator = new LicenseValidator();

			SipUserAgent.instanceCount = 100;

			validator.checkLicenseStatus();

		} catch( Exception e ) {

			e.printStackTrace();

			Assert.fail();
		}
	}

	@Test
	public void testRefusesWithoutValidKey() {
		// The constructor may overwrite the global video flag, so it is saved and restored to keep
		// other tests unaffected.
		boolean video = Config.VIDEO_ENABLED;
		try {
			Config.getInstance().setProperty( "serial_number", "" );
			validator = new LicenseValidator();
			// An empty serial fails validation, leaving license null, so the status is 0 and video
			// is reported off both by the validator and in Config.
			Assert.assertEquals( 0, validator.checkLicenseStatus() );
			Assert.assertFalse( validator.isVideoLicensed() );
			Assert.assertFalse( Config.VIDEO_ENABLED );
		} finally {
			Config.VIDEO_ENABLED = video;
		}
	}

}
