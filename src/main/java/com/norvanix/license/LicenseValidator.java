/*
 * Decides at construction whether this server holds a valid license and answers feature questions
 * from it. The constructor first writes a server-id file if none exists. It then validates the
 * configured serial_number against the current server id and decodes the license, leaving license
 * null on any failure. Finally, it may turn the global video flag off. getInstance shares one
 * validator. The feature getters read the decoded license directly, while checkLicenseStatus and
 * isVideoLicensed also handle the null case.
 */
package com.norvanix.license;

import com.norvanix.serial.LicenseInfo;
import com.norvanix.serial.LicenseKey;
import com.norvanix.serial.ServerIdProvider;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.softphone.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Validator of server license
 * 
 * Print license status and features in log on creation
 * Filter codecs according to license
 */
public class LicenseValidator implements LicenseFeatures {

	private static LicenseValidator instance = null;
	
	private LicenseInfo license;

	LicenseValidator() {
        File file = new File(Config.WOWZA_HOME+"/conf/norvanix.serverid");
        // serverId is only filled when the file is created; validation always uses
        // currentServerId, computed fresh on every construction.
        String serverId = "", currentServerId = ServerIdProvider.getServerId();
        if (!file.exists()) {
            FileOutputStream fos = null;
            try {
                file.createNewFile();
                fos = new FileOutputStream(file);
                serverId = ServerIdProvider.getServerId();
                fos.write(serverId.getBytes());
            } catch (Exception e) { Logger.logger.info(4, "Error creating server id. It is not saved to file"); } finally {
                if (fos != null) try {fos.close();} catch (IOException e) {Logger.logger.info(4,"IOException in close fos");}
            }
         }

        String serialNumber = null;
        Config.getInstance();
		try {
			serialNumber = Config.getInstance().getProperty( "serial_number" );
			// Any failure here, including a null or empty serial, lands in the catch below and
			// leaves license null.
			if (!LicenseKey.isValid(serialNumber, currentServerId))
				throw new Exception("Serial, serverId validation failed");
			license = LicenseKey.decode(serialNumber).getLicenseInfo();
			Logger.logger.info( 4, license.toString() );

		} catch( Exception e ) {
			license = null;
			Logger.logger
					.error( "Streamvendor license is WRONG!!!\n" +
							"Please set the license key. You can get it here - www.streamvendor.example/license.\n" +
							"Your server_id is '" +currentServerId+"'" );
		} finally {

			// Runs on success and failure alike, so a missing or invalid license always forces
			// Config.VIDEO_ENABLED to false. Video can only be switched off here, never on.
			if( Config.VIDEO_ENABLED ) {

				Config.VIDEO_ENABLED = isVideoLicensed();

				Logger.logger
						.info( "Validator Config.VIDEO_ENABLED: " + Config.VIDEO_ENABLED );

			}

		}
	}

	/**
	 * Lazily creates one shared validator without synchronization.
	 */
	public static LicenseValidator getInstance() {
		if( instance == null ) {
			instance = new LicenseValidator();
		}
		return instance;
	}

	/**
	 * Lower-cases and trims each comma-separated codec and drops those the license forbids, but
	 * keeps the separators. For example, "PCMU, G729 ,h264" with G.729 not allowed and video
	 * allowed gives "pcmu,,h264". Requires a decoded license.
	 */
	@Override
	public String filterCodecs( String codecs ) {

		String[] parsedCodecs = codecs.split( "," );

		StringBuffer result = new StringBuffer();

		for( int i = 0; i < parsedCodecs.length; i++ ) {

			String codec = parsedCodecs[i];

			codec = codec.trim().toLowerCase();

			// Checking validity for some specific features

			boolean codecValid = isCodecAllowed( codec );

			if( codecValid ) {

				result.append( codec );

			}

			if( i != parsedCodecs.length - 1 ) {

				result.append( "," );

			}

		}

		String finalCodecs = result.toString();

		return finalCodecs;
	}

	/**
	 * This getter and the ones below read license fields directly, so they require a decoded
	 * license.
	 */
	@Override
	public boolean isRecordingEnabled() {
		return license.recordingAllowed;
	}

	@Override
	public boolean isG729Enabled() {
		return license.g729Allowed;
	}

	@Override
	public boolean isTranscodingEnabled() {
		return license.transcodingAllowed;
	}

	@Override
	public boolean isVideoEnabled() {
		return license.videoAllowed;
	}

	@Override
	public boolean isWebRtcEnabled() {
		return license.webRtcAllowed;
	}

	@Override
	public int getMaxStreams() {
		return license.maxStreams;
	}

	/**
	 * Only g729, h264 and h263 are restricted; every other name passes. The match is exact, so the
	 * caller must pass trimmed lower-case names.
	 */
	private boolean isCodecAllowed( String codec ) {

		boolean result = true;

		boolean g729Enabled = license.g729Allowed;

		if( "g729".equals( codec ) && !g729Enabled ) {

			result = result && false;

		}

		boolean videoEnabled = license.videoAllowed;

		// Codec names are lower-cased by the caller
		if( "h264".equals( codec ) || "h263".equals( codec ) ) {

			result = result && videoEnabled;
		}

		return result;

	}
	
	/**
	 * Returns 0 when no license was decoded and -1 when the license is unusable. A "developer"
	 * license is unusable once more than 10 SipUserAgent instances exist, and any other license is
	 * unusable once its expiration date has passed. Otherwise it returns 1.
	 */
	public int checkLicenseStatus() {
		if (license == null)
			return 0;
		if ("developer".equals(license.getType())) {
			if(SipUserAgent.instanceCount > 10) {
				return -1;
			}
		} else {
			if (license.getExpirationDate().before(new java.util.Date()))
				return -1;
		}
		
		
		return 1;		
	}
	
	/**
	 * Unlike isVideoEnabled, this method tolerates a missing license and also rejects an expired
	 * one, which is why the constructor uses it.
	 */
	public boolean isVideoLicensed() {
		if (license == null)
			return false;
		if (license.getExpirationDate().before(new java.util.Date()))
			return false;
		
		return license.videoAllowed;
	}
}
