/*
 * Writes this machine's LicenseKeyCodec server id into the file named by the first argument,
 * creating the file if needed and overwriting any content. Errors are swallowed, so a failed run
 * prints nothing.
 */
package com.norvanix.licenser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CreateServerId {

	public static void main(String[] args) {
		File file = new File(args[0]);

        LicenseKeyCodec lic = new LicenseKeyCodec();

        FileOutputStream fos = null;

		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			try {
				fos = new FileOutputStream(file);
				fos.write(lic.getServerId().getBytes());
			} catch (Exception e) {
				
			} finally {
				if (fos != null)
					fos.close();
			}
		} catch (IOException e) {
			
		}
		
	}
}
