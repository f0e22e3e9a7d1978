/*
 * Starts SIPp processes from scenario files and gives tests a console whose agent registers
 * against SIPp's port. RecordingConsole keeps each printed callback as a line of text, and await
 * takes matching lines out of that list, so a test can wait for callbacks in the order it expects
 * them. startSipp builds the command line, starts the process with its output under target and
 * remembers it; assertSippPassed then waits for each remembered SIPp and checks its exit code, and
 * stop kills whatever is left and shuts the console's agent down.
 */
package com.norvanix.example;

import com.norvanix.sdk.sip.SipUserAgentConfig;
import com.norvanix.sdk.softphone.ISoftphoneCall;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.sip.call.CallStore;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assert;

/**
 * Runs SIPp (Debian sip-tester) on 127.0.0.1:5062 with a scenario of src/test/resources/sipp
 * against an agent of the console whose printed callbacks the test reads.
 */
public abstract class SipTestSupport {

	static final String SIPP_PORT = "5062";

	/**
	 * The console, with every printed callback kept for the test.
	 */
	static class RecordingConsole extends SoftphoneConsole {
		/**
		 * Guarded by synchronizing on the list itself, since await iterates and removes while
		 * callbacks keep adding.
		 */
		final List<String> lines = new ArrayList<String>();
		/**
		 * Every payload handed to playAudio, in a synchronized list.
		 */
		final List<byte[]> audio = Collections.synchronizedList(new ArrayList<byte[]>());
		final List<byte[]> video = Collections.synchronizedList(new ArrayList<byte[]>());

		RecordingConsole() throws Exception {
			super("alice");
			// the domain carries SIPp's port, so requests reach it with or without an outbound proxy
			agent = new SipUserAgent(new SipUserAgentConfig("alice", "secret", "127.0.0.1:" + SIPP_PORT,
					InetAddress.getByName("127.0.0.1")), this, new CallStore());
		}

		@Override
		void print(String callback, ISoftphoneCall call, Object detail) {
			super.print(callback, call, detail);
			synchronized (lines) {
				// The callback, then the call's state, then the detail, each after a space when
				// present; the ringing callback on a call in RINGING with no detail gives "ringing
				// RINGING".
				lines.add(callback + (call != null ? " " + call.getState() : "") + (detail != null ? " " + detail : ""));
			}
		}

		@Override
		public void playAudio(String callId, byte[] data, long timestamp) {
			super.playAudio(callId, data, timestamp);
			audio.add(data);
		}

		@Override
		public void playVideo(String callId, byte[] data, long timestamp) {
			super.playVideo(callId, data, timestamp);
			video.add(data);
		}

		/**
		 * Takes the first printed callback that starts with the given text, waiting up to 10 s.
		 */
		String await(String prefix) throws InterruptedException {
			// Polls every 20 ms until 10 s after the first look.
			long end = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < end) {
				synchronized (lines) {
					for (String line : lines) {
						if (line.startsWith(prefix)) {
							// The matched line is removed, so a second await for the same prefix
							// needs a new callback; returning at once keeps the removal from
							// disturbing the iteration.
							lines.remove(line);
							return line;
						}
					}
				}
				Thread.sleep(20);
			}
			Assert.fail("no callback " + prefix);
			// Not reached, as fail throws; it satisfies the compiler.
			return null;
		}
	}

	RecordingConsole console;
	/**
	 * Every SIPp started since the last assertSippPassed.
	 */
	private final List<Process> sipps = new ArrayList<Process>();
	/**
	 * Trace of the SIPp started last; sippMessages reads only this one.
	 */
	private File messages;

	void startConsole() throws Exception {
		console = new RecordingConsole();
	}

	/**
	 * SIPp with the scenario; a caller's scenario is aimed at the console's agent.
	 */
	void startSipp(String scenario, boolean caller, String... extra) throws Exception {
		startSipp(SIPP_PORT, scenario, caller, extra);
	}

	/**
	 * One more SIPp, on another port.
	 */
	void startSipp(String port, String scenario, boolean caller, String... extra) throws Exception {
		// Defaults are one run of the scenario, no keyboard input and a 30 s limit after which
		// SIPp exits with an error; extra arguments are appended after them.
		List<String> command = new ArrayList<String>(Arrays.asList("sipp", "-sf",
				new File("src/test/resources/sipp/" + scenario).getAbsolutePath(), "-i", "127.0.0.1", "-p", port, "-m", "1", "-nostdin",
				"-timeout", "30s", "-timeout_error", "-mi", "127.0.0.1", "-trace_err"));
		if (caller) {
			// A caller scenario dials the agent's own local port, addressed to the console's user.
			command.add("127.0.0.1:" + console.agent.getLocalPort());
			command.add("-s");
			command.add("alice");
		}
		command.addAll(Arrays.asList(extra));
		// Named after the scenario, so the same scenario run twice in one test overwrites its log
		// and trace.
		File log = new File("target/sipp-" + scenario + ".log");
		log.getParentFile().mkdirs();
		messages = new File(log.getPath() + ".messages");
		command.addAll(Arrays.asList("-trace_msg", "-message_file", messages.getAbsolutePath()));
		// target is the working directory, and SIPp's output and errors both go into the log.
		sipps.add(new ProcessBuilder(command).directory(log.getParentFile()).redirectErrorStream(true)
				.redirectOutput(log).start());
		// Gives SIPp time to bind its port before the test makes the agent send.
		Thread.sleep(500);
	}

	/**
	 * The SIP messages that the last SIPp sent and received.
	 */
	String sippMessages() throws Exception {
		// ISO-8859-1 maps every byte to one char, so any bytes in the trace read without error.
		return new String(Files.readAllBytes(messages.toPath()), "ISO-8859-1");
	}

	void assertSippPassed() throws Exception {
		for (Process sipp : sipps) {
			// Waits as long as SIPp's own -timeout; a nonzero exit then fails the test.
			Assert.assertTrue("SIPp did not finish", sipp.waitFor(30, TimeUnit.SECONDS));
			Assert.assertEquals("SIPp scenario failed", 0, sipp.exitValue());
		}
		// Forgets the processes already checked, so stop leaves them alone.
		sipps.clear();
	}

	@After
	public void stop() throws Exception {
		for (Process sipp : sipps) {
			// Kills any SIPp a failed test left running, so its ports are free for the next test.
			sipp.destroyForcibly().waitFor();
		}
		if (console != null) {
			console.agent.shutdown();
		}
	}
}
