/*
 * Drives a SIP user agent through the console's commands and reads back the callbacks it prints,
 * while SIPp plays the far end from a scenario file. Each test builds the console with
 * startConsole or its own RecordingConsole, starts SIPp, gives commands, awaits the expected
 * callback lines in order and ends with assertSippPassed, which waits for every SIPp process to
 * exit with success. Tests that make or take calls first install a licence through TestLicenses,
 * and removeLicenses clears it after every test, so each test starts unlicensed. The base class's
 * own @After shuts down the console's agent and kills any SIPp still running.
 */
package com.norvanix.example;

import com.norvanix.license.TestLicenses;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.sdk.softphone.ISoftphoneCall;
import com.norvanix.sdk.softphone.exception.LicenseRestictionException;
import com.norvanix.sdk.softphone.exception.PortsBusyException;
import com.norvanix.sip.SipUserAgent;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The gateway's SIP jobs through the console's agent, against SIPp.
 */
public class SipGatewayTest extends SipTestSupport {

	/**
	 * Runs after each test, next to the base class's stop; without it a licence installed by one
	 * test could leak into testCallsRefusedWithoutLicense.
	 */
	@After
	public void removeLicenses() throws Exception {
		TestLicenses.remove();
	}

	@Test
	public void testRegisterWithChallengeAndUnregister() throws Exception {
		startConsole();
		startSipp("register.xml", false);
		console.command(new String[] { "register" });
		// The balance notice arrives before the registered callback; await returns the whole
		// printed line, here a callback with a detail and no call, so it can be compared in full.
		Assert.assertEquals("notifyBalance 12.50", console.await("notifyBalance"));
		console.await("registered");
		Assert.assertTrue(console.agent.isRegistered());
		console.command(new String[] { "unregister" });
		// assertSippPassed waits for SIPp to finish the scenario, which includes the
		// unregistration, so isRegistered is checked only after that exchange is over.
		assertSippPassed();
		Assert.assertFalse(console.agent.isRegistered());
	}

	@Test
	public void testUnregisterLeavesOtherAgentsRefreshing() throws Exception {
		startConsole();
		RecordingConsole other = new RecordingConsole();
		try {
			// The extra -m 2 is appended after the default -m 1, as two agents register against
			// this one SIPp.
			startSipp("register_refresh.xml", false, "-m", "2");
			console.command(new String[] { "register" });
			console.await("registered");
			// A second agent built the same way takes another local port but registers as the same
			// user.
			other.command(new String[] { "register" });
			other.await("registered");
			other.command(new String[] { "unregister" });
			// the console's registration is still refreshed, at 95% of its 2 s
			assertSippPassed();
		} finally {
			// stop only shuts down the console's agent, so this one is shut down here, even when
			// the test fails, to give its port back.
			other.agent.shutdown();
		}
	}

	/**
	 * After the double shutdown the test takes agents until the port pool throws
	 * PortsBusyException, then shuts them all down; it passes as long as nothing else is thrown on
	 * the way.
	 */
	@Test
	public void testShutdownTwiceFreesThePortOnce() throws Exception {
		// The stack starts a listening point's threads after it is made, and a closed socket keeps
		// its port until the thread that waits on it wakes: the pauses let both happen before the
		// agents' sockets are closed or their ports taken again, here or by the next test.
		startConsole();
		Thread.sleep(500);
		console.agent.shutdown();
		console.agent.shutdown();
		Thread.sleep(500);
		List<SipUserAgent> agents = new ArrayList<SipUserAgent>();
		try {
			// each port of the pool goes to one agent, until none is left
			while (true) {
				agents.add(new RecordingConsole().agent);
			}
		} catch (PortsBusyException expected) {
		} finally {
			Thread.sleep(500);
			for (SipUserAgent agent : agents) {
				// These agents are not the console's, so stop would not shut them down and their
				// ports would stay taken.
				agent.shutdown();
			}
			Thread.sleep(500);
		}
	}

	@Test
	public void testOptionsAnswered() throws Exception {
		startConsole();
		// A caller scenario: SIPp sends to the agent's local port, and the agent has to answer
		// without any command.
		startSipp("options.xml", true);
		assertSippPassed();
	}

	@Test
	public void testMessageBothWays() throws Exception {
		startConsole();
		startSipp("message.xml", false);
		// The arguments are the target user and the text; the peer's reply comes back as a
		// messageReceived line whose detail holds the body.
		console.command(new String[] { "message", "bob", "hello bob" });
		console.await("messageDelivered");
		Assert.assertTrue(console.await("messageReceived").contains("body=hello alice"));
		assertSippPassed();
	}

	@Test
	public void testOutgoingCallAnsweredAndHungUp() throws Exception {
		// Calls need both licence fields filled; testCallsRefusedWithoutLicense shows that without
		// them makeCall throws.
		TestLicenses.install();
		startConsole();
		startSipp("uas_call.xml", false);
		console.command(new String[] { "call", "bob" });
		// Each awaited line is the callback name followed by the call's state, as print builds it,
		// so "ringing RINGING" is the ringing callback seen while the call is in RINGING.
		console.await("ringing RINGING");
		console.await("talk TALK");
		console.command(new String[] { "hangup" });
		console.await("finish FINISH");
		assertSippPassed();
		// Once the call has finished, the agent must hold no entry for it in its call registry.
		Assert.assertEquals(0, console.agent.getCallRegistry().size());
	}

	@Test
	public void testOutgoingCallCancelledWhileRinging() throws Exception {
		TestLicenses.install();
		startConsole();
		startSipp("uas_cancel.xml", false);
		console.command(new String[] { "call", "bob" });
		console.await("ringing RINGING");
		// Hanging up before any answer; the call must still end with the finish callback.
		console.command(new String[] { "hangup" });
		console.await("finish FINISH");
		assertSippPassed();
	}

	@Test
	public void testIncomingCallAnsweredThenPeerBye() throws Exception {
		TestLicenses.install();
		startConsole();
		// an offer of audio alone is answered with one m-line
		startSipp("uac_call.xml", true, "-key", "offer", "0 101");
		// The scenario is a caller, so SIPp dials the agent, and the call is announced by
		// incommingCall before the ring callback.
		console.await("incommingCall");
		console.await("ring RING");
		console.command(new String[] { "answer" });
		console.await("talk TALK");
		console.await("finish FINISH");
		assertSippPassed();
		// (?s) lets .* cross line ends in the whole trace; the pattern needs an m=audio line
		// listing exactly payload types 0 and 101 before its line end.
		Assert.assertTrue(sippMessages().matches("(?s).*m=audio [0-9]+ RTP/AVP 0 101\\s.*"));
	}

	@Test
	public void testAnswerWhileIncomingCallIsHandled() throws Exception {
		TestLicenses.install();
		// Assigned to console instead of going through startConsole, so stop still shuts this
		// agent down.
		console = new RecordingConsole() {
			@Override
			public void incommingCall(ISoftphoneCall call) {
				// super records the line first, so the test's await returns while the sleep below
				// still holds the calling thread, and the answer is given before this callback has
				// returned.
				super.incommingCall(call);
				// a client's round trip holds the SIP thread for a moment
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// Restores the interrupt flag that catching the exception cleared.
					Thread.currentThread().interrupt();
				}
			}
		};
		startSipp("uac_call.xml", true, "-key", "offer", "0 101");
		console.await("incommingCall");
		console.command(new String[] { "answer" });
		console.await("talk TALK");
		console.await("finish FINISH");
		assertSippPassed();
	}

	@Test
	public void testAnswerKeepsSpeexPriority() throws Exception {
		TestLicenses.install();
		// get(0) throws if no speex codec at 16000 Hz exists; Codecs is one shared instance, so
		// the old priority is kept and restored in finally for the tests that follow.
		Codec speex = Codecs.getInstance().findCodecs("speex", 16000).get(0);
		int priority = speex.getPriority();
		// as with speex16 first in codecs
		speex.setPriority(1000);
		try {
			startConsole();
			startSipp("uac_call.xml", true, "-key", "offer", "0 100");
			console.await("ring RING");
			console.command(new String[] { "answer" });
			console.await("finish FINISH");
			assertSippPassed();
			// With speex first, the answer must pick 100 alone from the offer "0 100", rather than
			// 0, which the offer lists first.
			Assert.assertTrue(sippMessages().matches("(?s).*m=audio [0-9]+ RTP/AVP 100\\s.*"));
		} finally {
			speex.setPriority(priority);
		}
	}

	@Test
	public void testIncomingCallCancelled() throws Exception {
		TestLicenses.install();
		startConsole();
		// No command is given: SIPp rings the agent and cancels by itself, and the call must still
		// finish.
		startSipp("uac_cancel.xml", true);
		console.await("ring RING");
		console.await("finish FINISH");
		assertSippPassed();
	}

	@Test
	public void testHoldAndResume() throws Exception {
		TestLicenses.install();
		startConsole();
		startSipp("uas_hold.xml", false);
		console.command(new String[] { "call", "bob" });
		console.await("talk TALK");
		console.command(new String[] { "hold", "on" });
		// The hold callback is printed while the call is still in TALK, with detail true; HOLD
		// only shows in the notifyHold line that follows.
		console.await("callbackHold TALK true");
		console.await("notifyHold HOLD");
		console.command(new String[] { "hold", "off" });
		// Going off hold, the callback sees HOLD and false, and talk follows once the call is back
		// in TALK.
		console.await("callbackHold HOLD false");
		console.await("talk TALK");
		console.command(new String[] { "hangup" });
		assertSippPassed();
	}

	@Test
	public void testDtmfByInfo() throws Exception {
		TestLicenses.install();
		startConsole();
		startSipp("uas_dtmf.xml", false);
		console.command(new String[] { "call", "bob" });
		console.await("talk TALK");
		console.command(new String[] { "dtmf", "5" });
		// The pause lets the digit's INFO be sent and answered before the hangup starts the BYE.
		Thread.sleep(500);
		console.command(new String[] { "hangup" });
		assertSippPassed();
	}

	@Test
	public void testTransferBothWays() throws Exception {
		TestLicenses.install();
		startConsole();
		startSipp("uas_transfer.xml", false);
		// carol, to whom the peer transfers the agent
		startSipp("5064", "uas_call.xml", false, "-mp", "6100");
		console.command(new String[] { "call", "bob" });
		console.await("talk TALK");
		// the peer's REFER, the agent's call to carol and its NOTIFYs go first
		Thread.sleep(1500);
		console.command(new String[] { "transfer", "dave" });
		// the peer's NOTIFY reports success, so the agent leaves the call; then carol's call ends
		console.await("finish FINISH");
		// Any call still in the registry, the one to the second SIPp, is hung up so that SIPp can
		// finish its scenario.
		for (String id : console.agent.getCallRegistry().getCallIds()) {
			console.agent.getCall(id).hangup();
		}
		// Waits for both SIPp processes.
		assertSippPassed();
	}

	@Test
	public void testOfferWithoutCommonCodecRefused() throws Exception {
		TestLicenses.install();
		startConsole();
		// The offer shares no codec with the agent; SIPp's scenario checks the refusal, and no
		// call may be left in the registry.
		startSipp("uac_488.xml", true);
		assertSippPassed();
		Assert.assertEquals(0, console.agent.getCallRegistry().size());
	}

	@Test
	public void testCallsRefusedWithoutLicense() throws Exception {
		startConsole();
		try {
			// No SIPp runs yet, so the refusal has to come without any peer involved.
			console.agent.makeCall(null, "bob", null, false, null);
			Assert.fail("call made without a licence");
		} catch (LicenseRestictionException expected) {
		}
		// The same scenario as the offer without a common codec: an unlicensed incoming call is
		// expected to be refused the way that scenario checks.
		startSipp("uac_488.xml", true);
		assertSippPassed();
	}
}
