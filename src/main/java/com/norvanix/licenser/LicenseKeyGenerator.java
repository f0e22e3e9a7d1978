/*
 * Command-line generator that builds a license key for a given server id and prints it. It also
 * writes it to a file named "result" in the working directory. It takes a type selector, the
 * server id, and an optional ddMMyyyy expiration date. Without a date, a fixed built-in expiration
 * is used. The key encodes the type, today's date as the start, and the expiration date.
 */
package com.norvanix.licenser;

import com.norvanix.licenser.error.LicenseCreationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

public class LicenseKeyGenerator {

	/**
	 * Generates a license key
	 * 
	 * @param args
	 */
	public static void main(String[] args) {

		String exp = "01012040";

		// Any argument count other than two or three prints usage and exits without output files.
		if( (args.length == 2) || (args.length == 3) ) {

			String type;

			// "VIDEO" and "500" select those types; any other first argument, DEVELOPER included,
			// yields UNLIMITED.
			type = LicenseTypes.UNLIMITED;

			if( args[0].equals( "VIDEO" ) ) {
				type = LicenseTypes.UNLIMITED_VIDEO;
			} else if( args[0].equals( "500" ) ) {
				type = LicenseTypes.LIMITED_500;
			}

			String serverId = args[1];

			if( args.length == 3 ) {

				exp = args[2];

				try {

					// Parsing only checks the date; the raw argument string, not the parsed value,
					// goes into the key.
					LicenseKeyCodec.DATE_FORMAT.parse( exp );

				} catch( ParseException e ) {

					System.out.println( "ERROR" );
					System.out.println( "Format of date is wrong" );

					return;

				}
			}

			System.out.println( "Creating license key:" );
			System.out.println( "type: " + type );
			System.out.println( "serverId: " + serverId );
			System.out.println( "expDate: " + exp );

			LicenseKeyCodec licenseKeyCodec = new LicenseKeyCodec();

			try {
				String key = licenseKeyCodec.createLicenseKey( serverId,
						new String[] { type,
								LicenseKeyCodec.DATE_FORMAT.format( new Date() ),
								exp } );

				System.out.println( "KEY: " + key );

				try {
					// Overwrites any existing "result" file.
					File result = new File( "result" );

					FileOutputStream fos = new FileOutputStream(
							result );
					fos.write( key.getBytes() );
					fos.close();
				} catch( FileNotFoundException e ) {
					System.out.println( "ERROR" );

				} catch( IOException e ) {
					System.out.println( "ERROR" );
				}

				System.out.println( "Finish" );

			} catch( LicenseCreationException e ) {

				System.out.println( "ERROR" );

				e.printStackTrace();
			}

		} else {

			System.out.println( "ERROR" );
			System.out.println( "Usage:type serverId expirationDate" );

		}

	}
}
