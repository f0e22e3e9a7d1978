/*
 * Process-wide settings: a lazily built singleton loads one properties file, and static helpers
 * describe the JVM's data model and the native library ending. A missing or unreadable file is
 * only reported on standard error, so every getProperty then returns null unless setProperty
 * filled the key.
 */
package com.norvanix.sdk.rtmp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the plug-in, read once from WOWZA_HOME/conf/norvanix.properties.
 */
public class Config {

	/**
	 * Folder of the media server: the system property WOWZA_HOME, else the environment variable
	 * WOWZA_HOME, else the working folder; made absolute, as System.load needs.
	 */
	public static String WOWZA_HOME = new File(System.getProperty("WOWZA_HOME",
			System.getenv("WOWZA_HOME") != null ? System.getenv("WOWZA_HOME") : ".")).getAbsolutePath();

	/**
	 * Video is offered until the server licence check lowers it.
	 */
	public static boolean VIDEO_ENABLED = true;

	private static Config instance;

	private final Properties properties = new Properties();

	private Config() {
		// Read only once, at the first getInstance; later edits to the file are not seen, and
		// setProperty changes only the in-memory copy.
		try (InputStream in = new FileInputStream(WOWZA_HOME + "/conf/norvanix.properties")) {
			properties.load(in);
		} catch (IOException e) {
			System.err.println("Can not read " + WOWZA_HOME + "/conf/norvanix.properties: " + e);
		}
	}

	/**
	 * Synchronized so that concurrent first calls still build a single instance.
	 */
	public static synchronized Config getInstance() {
		if (instance == null) {
			instance = new Config();
		}
		return instance;
	}

	/**
	 * The value, or null when the key is missing or empty.
	 */
	public String getProperty(String key) {
		String value = properties.getProperty(key);
		// Whitespace-only values count as missing; for example " 60 " comes back as "60".
		return value == null || value.trim().isEmpty() ? null : value.trim();
	}

	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	/**
	 * "x8664" on a 64-bit JVM, "X86" on a 32-bit one.
	 */
	public static String getOsArch() {
		// Any value other than "32", including a missing property, is treated as 64-bit.
		return "32".equals(System.getProperty("sun.arch.data.model")) ? "X86" : "x8664";
	}

	/**
	 * File ending of a native library on this system.
	 */
	public static String getExtension() {
		String os = System.getProperty("os.name").toLowerCase();
		if (os.startsWith("windows")) {
			return ".dll";
		}
		return os.startsWith("mac") ? ".dylib" : ".so";
	}
}
