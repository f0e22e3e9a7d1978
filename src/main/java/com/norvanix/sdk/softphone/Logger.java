/*
 * One shared instance writes timestamped, level-tagged lines to standard error. Each line is
 * prefixed with the thread's SIP port and call from LogContext when either is present. The debug
 * flag is read once when that instance is created, so setting the system property later has no
 * effect.
 */
package com.norvanix.sdk.softphone;

import com.norvanix.context.LogContext;
import com.norvanix.sip.call.SipCall;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log of the plug-in. Lines go to standard error, each with the SIP port and call of its thread;
 * detail lines (info with a level) only when the system property norvanix.debug is true.
 */
public class Logger {

	public static final Logger logger = new Logger();

	private final boolean debug = Boolean.getBoolean("norvanix.debug");

	public void info(String message) {
		write("INFO", message);
	}

	/**
	 * The level is only appended to the tag; for example, level 2 gives "INFO2".
	 */
	public void info(int level, String message) {
		if (debug) {
			write("INFO" + level, message);
		}
	}

	public void debug(String message) {
		if (debug) {
			write("DEBUG", message);
		}
	}

	public void error(String message) {
		write("ERROR", message);
	}

	public void error(Throwable e) {
		error(null, e);
	}

	public void error(String message, Throwable e) {
		StringWriter trace = new StringWriter();
		// The full stack trace follows on new lines; a null message drops the leading line.
		e.printStackTrace(new PrintWriter(trace));
		write("ERROR", (message != null ? message + "\n" : "") + trace);
	}

	public void sipLog(String prefix, String method, String message) {
		write("SIP", prefix + " " + method + "\n" + message);
	}

	private void write(String level, String message) {
		System.err.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + level + " "
				+ context() + message);
	}

	/**
	 * "[port callId] " of the thread's SIP context, when LogContext has one.
	 */
	private String context() {
		Integer port = LogContext.getSipPort();
		SipCall call = LogContext.getSipCall();
		if (port == null && call == null) {
			return "";
		}
		// A missing part prints as a dash; for example, port 5060 with no call gives "[5060 -] ".
		return "[" + (port != null ? port : "-") + " " + (call != null ? call.getId() : "-") + "] ";
	}
}
