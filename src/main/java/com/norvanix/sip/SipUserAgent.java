/*
 * Runs one SIP user agent per softphone client on top of a single SIP stack that every instance
 * shares. Static initializers read settings from Config, fill a shared pool of local ports, and
 * build the stack and one shared listener. The constructor takes a port from the pool and opens
 * UDP and TCP listening points on it. It then creates a provider and stores this agent against
 * that provider in the shared listener. register, unregister and handleChallenge send REGISTER
 * requests that share a cached Call-ID and Via list and a per-agent CSeq counter; makeCall builds
 * and sends an INVITE and returns the new call. shutdown undoes init and gives the port back to
 * the pool.
 */
package com.norvanix.sip;

import com.norvanix.sip.call.CallSession;
import com.norvanix.sip.call.CallStore;
import com.norvanix.sip.call.SipCall;
import com.norvanix.sip.dialog.InstantMessageSupport;
import com.norvanix.sip.dialog.SipDialogHandler;
import com.norvanix.sip.exception.AuthenticationException;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.rtmp.IRtmpClient;
import com.norvanix.sdk.sip.SipHeader;
import com.norvanix.sdk.sip.SipUserAgentConfig;
import com.norvanix.sdk.softphone.ISoftphoneCall;
import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sdk.softphone.Logger;
import com.norvanix.sdk.softphone.exception.LicenseRestictionException;
import com.norvanix.sdk.softphone.exception.PortsBusyException;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;

import gov.nist.javax.sip.SipProviderImpl;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.Utils;
import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.header.CallID;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.sip.ClientTransaction;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.PeerUnavailableException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipException;
import javax.sip.SipProvider;
import javax.sip.TransactionUnavailableException;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ReferToHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class SipUserAgent implements SoftphoneAgent {

	// //////////////////////////////////////
	// static members
	// //////////////////////////////////////
	private static SipStackImpl sipStack;
	/**
	 * One listener for all agents: init stores each agent under its provider and attaches the
	 * listener, shutdown removes both, and getCallCount and auditStack read calls from it rather
	 * than from this agent's CallStore.
	 */
	private static SipUserAgentListener callRegistry;
	/**
	 * Stays null until init reaches provider creation; shutdown checks it before detaching the
	 * listener.
	 */
	SipProvider sipProvider;
	private SipMessageFactory messageFactory;
	SipUserAgentConfig config;
	IRtmpClient rtmpClient;

	public static final String COST_HEADER;
	public static final String BALANCE_HEADER;
	public static final String USER_AGENT;

	static {
		// Read once at class loading; this block comes before the one calling initStack, and
		// static blocks run in text order, so USER_AGENT is already set when it becomes the stack
		// name.
		COST_HEADER = Config.getInstance().getProperty("cost_header");
		BALANCE_HEADER = Config.getInstance().getProperty("balance_header");
		USER_AGENT = Config.getInstance().getProperty("user_agent");
	}

	/**
	 * Plain static counter, raised at the end of each init and lowered in shutdown only while it
	 * is above zero.
	 */
	public static int instanceCount = 0;
	// //////////////////////////////////////
	// members
	// //////////////////////////////////////
	private Request registerRequest;
	/**
	 * nextCSeq increments before returning, so the first REGISTER carries CSeq 2: the value goes
	 * from 1 to 2.
	 */
	private long cseq = 1L;
	private ArrayList<ViaHeader> viaHeaders;
	private UserAgentHeader userAgentHeader;
	AccountManager accountManager;
	private AuthenticationHelper authHelper;
	/**
	 * Volatile so a value written through setRegistered on one thread is seen by isRegistered on
	 * another.
	 */
	private volatile boolean registered = false;
	/**
	 * Cleared by init and set by shutdown and by a completed unregister; unregister returns at
	 * once while it is set.
	 */
	private boolean shutdown = false;
	private ListeningPoint udpListeningPoint;
	private ListeningPoint tcpListeningPoint;
	private CallStore calls;
	private ContactHeader contactHeader;
	private InstantMessageSupport instantMessageSupport;

	/**
	 * Shared by all instances; allocatePort takes from the head and freeSipPort appends at the
	 * tail, so a port that comes back is handed out again only after the others.
	 */
	private static List<Integer> freePorts = Collections
			.synchronizedList(new ArrayList<Integer>());

	static {
		// A missing or non-numeric value makes parseInt throw here and class loading fails; unlike
		// the thread pool size below, these keys have no default.
		int from = Integer.parseInt(Config.getInstance()
				.getProperty("port_from"));
		int to = Integer.parseInt(Config.getInstance().getProperty("port_to"));
		// The range is inclusive: port_from 5060 and port_to 5062 give three ports. If from is
		// greater than to, the pool is empty and every init fails with PortsBusyException.
		for (int i = from; i <= to; i++) {
			freePorts.add(i);
		}
	}

	private static int threadPoolSize = 1;

	static {
		try {
			// Any failure, including a missing key, falls back to a pool size of 1.
			threadPoolSize = Integer.parseInt(Config.getInstance()
					.getProperty("sip_thread_pool_size"));
		} catch (Exception e) {
			threadPoolSize = 1;
		}
	}

	static {
		initStack();
	}

	/**
	 * Called once, from the last static block; if SipStackImpl throws, the error is only logged
	 * and sipStack stays null.
	 */
	private static void initStack() {
		Logger.logger.info("SIP stack initializing...");

		String outboundProxy = Config.getInstance()
				.getProperty("outbound_proxy");
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", USER_AGENT);
		// The proxy is set only when it is non-empty; makeCall later reads it back from the stack
		// router as the INVITE's default route.
		if (null != outboundProxy && 0 != outboundProxy.length()) {
			properties.setProperty("javax.sip.OUTBOUND_PROXY", outboundProxy);
		}
		properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE",
				threadPoolSize + "");

		try {
			sipStack = new SipStackImpl(properties);
			Logger.logger
					.info("SIP stack has been initialized with such properties: "
							+ USER_AGENT
							+ " outbound proxy: "
							+ outboundProxy
							+ " THREAD_POOL_SIZE: " + threadPoolSize);
		} catch (PeerUnavailableException e) {
			Logger.logger.error("Can not create SipStack", e);
		}

		// Created whether or not the stack was built.
		callRegistry = new SipUserAgentListener();
	}

	/**
	 * Leaves every field unset: no port, listening point or provider is created.
	 */
	public SipUserAgent() {
	}

	private SipDialogHandler dialogHandler;
	
	/**
	 * The fields are set before init because init and shutdown use config, rtmpClient, calls and
	 * accountManager. If init fails, shutdown releases whatever was already taken and the original
	 * exception is rethrown.
	 */
	public SipUserAgent(final SipUserAgentConfig config, IRtmpClient rtmpClient,
			CallStore calls) throws Exception {
		this.config = config;
		this.messageFactory = new SipMessageFactory(config);
		this.rtmpClient = rtmpClient;
		this.calls = calls;
		this.accountManager = new SipAccountManager(config);
		this.dialogHandler = new SipDialogHandler(this);
		try {
			init(config);
		} catch (Exception e) {
			shutdown();
			throw e;
		}
	}

	public Request getRegisterRequest() {
		return registerRequest;
	}

	public ContactHeader getContactHeader() throws ParseException {
		
		// Built on first use and then reused by every INVITE from this agent.
		if (null == contactHeader)
			contactHeader = messageFactory.createContactHeader();
		
		return contactHeader;
	}

	/**
	 * remove(0) on an empty list throws IndexOutOfBoundsException, which becomes
	 * PortsBusyException; the block holds the list's own lock around the read and the removal.
	 */
	private int allocatePort() throws PortsBusyException {
		int port;
		try {
			synchronized (freePorts) {
				port = freePorts.remove(0);
			}
		} catch (IndexOutOfBoundsException e) {
			throw new PortsBusyException("All local sip ports are busy");
		}
		Logger.logger.info(4,
				"SipUserAgent getSipPort port: " + port);
		return port;

	}

	/**
	 * Ports of 0 or below are skipped. No check for duplicates is made, so each port must be
	 * returned once, which shutdown ensures by zeroing the config port afterwards.
	 */
	private void freeSipPort(int port) {
		Logger.logger.info(4,
				"SipUserAgent.freeSipPort() my port: " + port);

		if (port > 0) {
			synchronized (freePorts) {
				freePorts.add(port);
			}
		}
	}

	/**
	 * Steps run in order: take a port, build the authentication helper, bind UDP and TCP to the
	 * same IP and port, create the provider on the UDP point, then hook this agent into the shared
	 * listener. When no port is free, the RTMP client is told SIP_PORTS_BUSY before the exception
	 * goes up.
	 */
	private void init(SipUserAgentConfig config) throws Exception {
		this.shutdown = false;
		try {
			config.setLocalPort(allocatePort());
		} catch (PortsBusyException e) {
			rtmpClient.fail("SIP_PORTS_BUSY", null);
			throw e;
		}

		authHelper = sipStack.getAuthenticationHelper(accountManager,
				this.messageFactory.getHeaderFactory());

		udpListeningPoint = sipStack.createListeningPoint(config.getLocalIp()
				.getHostAddress(), config.getLocalPort(), "UDP");
		tcpListeningPoint = sipStack.createListeningPoint(config.getLocalIp()
				.getHostAddress(), config.getLocalPort(), "TCP");

		// The provider is created from the UDP point, and both points are added to it below.
		sipProvider = SipUserAgent.sipStack.createSipProvider(udpListeningPoint);
		
		sipProvider.addListeningPoint(udpListeningPoint);
		sipProvider.addListeningPoint(tcpListeningPoint);

		// Stores this agent under its provider in the shared listener before the listener is
		// attached to the provider; shutdown removes both.
		SipUserAgent.callRegistry.put(sipProvider, this);
		sipProvider.addSipListener(SipUserAgent.callRegistry);
		instanceCount++;
		
		// Created last, so sendMessage works only after init has fully succeeded.
		instantMessageSupport = new InstantMessageSupport(this);
		Logger.logger.info(4,
				"SipUserAgent init instance count: " + instanceCount);
	}

	@Override
	public int getCallCount() {
		// Counts what the shared listener returns, not the calls in this agent's own CallStore.
		return SipUserAgent.callRegistry.getAllCalls().size();
	}

	public void auditStack() {

		SipUserAgent.sipStack.auditStack(SipUserAgent.callRegistry
				.getAllCalls(), 10000, 50000);
	}

	public UserAgentHeader getUserAgentHeader() throws ParseException {
		// Built once from the configured USER_AGENT and reused in every request and response that
		// goes through this agent.
		if (userAgentHeader == null) {
			Vector<String> v = new Vector<String>();
			v.add(USER_AGENT);
			userAgentHeader = messageFactory.createUserAgentHeader(v);
		}
		return userAgentHeader;
	}

	public ReferToHeader createReferHeader(String referTo)
			throws ParseException {
		return messageFactory.createReferToHeader(referTo);
	}

	public void addUserAgentHeader(Request request) throws ParseException {
		request.setHeader(getUserAgentHeader());
	}

	public Response createResponse(RequestEvent event) throws ParseException {
		return messageFactory.createResponse(event, getUserAgentHeader());
	}

	/**
	 * Shared by REGISTER, unregister and REGISTER challenge retries; increments before returning,
	 * so a value is never handed out twice.
	 */
	public long nextCSeq() {
		cseq++;
		Logger.logger.info(4,
				"SipUserAgent getNextCSeqValue: " + cseq);
		return cseq;
	}

	public ArrayList<ViaHeader> getViaHeaders() throws ParseException,
			InvalidArgumentException {

		// This is built once and cached, so every REGISTER from this agent shares the same Via
		// list; register() drops its branch, and the stack sets a new one.
		if (viaHeaders == null) {
			viaHeaders = new ArrayList<ViaHeader>();
			ViaHeader viaHeader = messageFactory.createViaHeader(config.getExternalInetAddress().getHostAddress(), config.getLocalPort(),
					Utils.getInstance().generateTag());
			viaHeaders.add(viaHeader);
		}
		return viaHeaders;
	}

	/**
	 * Builds a fresh header on every call with a newly generated value, unlike the cached list in
	 * getViaHeaders.
	 */
	public ViaHeader createViaHeader() throws Exception {

		return messageFactory.createViaHeader(config.getExternalInetAddress().getHostAddress(), config.getLocalPort(),
				Utils.getInstance().generateTag());

	}
	
	@Override
	public void shutdown() {
		Logger.logger.info(4,
				"SipUserAgent shutdown");
	
		try {
			calls.clearCalls();
		} catch (SoftphoneCallException e) {
			Logger.logger.error("Can not clear calls collection", e);
		}
		SipUserAgent.callRegistry.remove(sipProvider);
		if (sipProvider != null) {
			sipProvider.removeSipListener(SipUserAgent.callRegistry);

		}

		if (SipUserAgent.sipStack != null) {
			try {
				if (udpListeningPoint != null)
					SipUserAgent.sipStack.deleteListeningPoint(udpListeningPoint);
				if (tcpListeningPoint != null)
					SipUserAgent.sipStack.deleteListeningPoint(tcpListeningPoint);
			} catch (ObjectInUseException e) {
				Logger.logger.error("Can not delete listening point! " + udpListeningPoint.getIPAddress()+":"+udpListeningPoint.getPort(), e);
			}
		}
		// The port is returned after the listening points are deleted, and once: a second
		// shutdown finds port 0, which freeSipPort skips.
		freeSipPort(config.getLocalPort());
		config.setLocalPort(0);

		shutdown = true;
		
		// The guard only keeps the counter from going below zero; a repeated shutdown still lowers
		// it when other instances have raised it.
		if (instanceCount > 0) {
			instanceCount--;
			Logger.logger.info(4,
					"SipUserAgent shutdown instance count: " + instanceCount);
		}
		
		if (instantMessageSupport != null) {
			try {
				instantMessageSupport.close();
			} catch (IOException e) {
				Logger.logger.error("Can not close instantMessageSupport",e);
			} 
		}
	}

	// //////////////////////////////////////
	// public methods
	// //////////////////////////////////////
	@Override
	@Deprecated
	public ISoftphoneCall makeCall(String from, String to, String visibleName,
			Boolean hasVideo, Map<String, String> params) throws AuthenticationException,
			LicenseRestictionException {
		
		// Audio is always sendrecv, video is sendrecv only when hasVideo is true and recvonly
		// otherwise, and screen state is passed as null.
		SdpState audioState = SdpState.sendrecv;
		SdpState videoState;
		if (hasVideo) {
			videoState = SdpState.sendrecv;
		} else {
			videoState = SdpState.recvonly;
		}
		
		return this.makeCall(from, to, visibleName, audioState, videoState, null, params);
	}
	
	@Override
	public ISoftphoneCall makeCall(String from, String to, String visibleName,
			SdpState audioState, SdpState videoState, SdpState screenState,
			Map<String, String> params)
			throws AuthenticationException, LicenseRestictionException {
		
		SipCall call = null;

		try {

			// The space-stripped target is used only for isVideoCall; the builder and the callee
			// fields get the raw to. For example, " 100 200@pbx" is stripped to "100200@pbx".
			String strippedTo = stripSpaces(to.trim());

			boolean videoCall = messageFactory.isVideoCall(strippedTo);
			InviteBuilder invBuilder = new InviteBuilder();
			
			invBuilder.setDefaultRoute(sipStack.getRouter().getOutboundProxy());
			invBuilder.setTo(to);
			invBuilder.setFrom(null != from ? from : config.getUserName());
			invBuilder.setVisibleName(null != visibleName ? visibleName : config.getVisibleName());
			// A new Call-ID for each call; it later becomes the SipCall's id.
			invBuilder.setCallId(sipProvider.getNewCallId());

			try {
				invBuilder.setContactHeader(getContactHeader());
			} catch (ParseException e) {
				throw new AuthenticationException("Can not set contact header", e);
			}

			invBuilder.setPort(sipProvider.getListeningPoint("UDP")
					.getPort());
			invBuilder.setVideoCall(videoCall);

			try {
				invBuilder.setUserAgentHeader(getUserAgentHeader());
			} catch (ParseException e) {
				throw new AuthenticationException("Can not set UserAgentHeader", e);
			}

			ViaHeader viaHeader = null;
			try {
				// Unlike createViaHeader, the last argument here is null, and the port is read
				// from the provider's UDP listening point.
				viaHeader = messageFactory.createViaHeader(config.getExternalInetAddress().getHostAddress(),
						sipProvider.getListeningPoint("UDP").getPort(),
						null);
			} catch (Exception e) {
				throw new AuthenticationException("Can not create via header", e);
			}
			invBuilder.setViaHeader(viaHeader);

			Request inviteRequest = null;
			try {
				inviteRequest = messageFactory.createInviteRequest(invBuilder);
			} catch (Exception e) {
				throw new AuthenticationException("Can not create INVITE REQUEST", e);
			}
			
			Logger.logger.info("INVITE createInviteRequest:\n" + inviteRequest);

			// Applied before the SipCall copies the request and before the transaction is created,
			// so the parameters are part of what is sent.
			messageFactory.setParameters(inviteRequest, params);
			
			try {
				// LicenseRestictionException passes through unchanged; any other failure while
				// building the call is wrapped as AuthenticationException.
				call = new SipCall(((CallID) inviteRequest.getHeader(CallIdHeader.NAME)).getCallId(), this, audioState, videoState, screenState);
				call.setIncomming(false);
				// The sip: prefix is cut only when it starts the string and an @ is present:
				// "sip:100@pbx" gives "100", while "100@pbx" and "sip:100" are kept whole. The
				// visible name always keeps the full value.
				int index = to.indexOf("@");
				if (to.indexOf("sip:")==0 && -1 != index)
					call.setCallee(to.substring(4, index)); //Strip sip:
				else 
					call.setCallee(to);
				call.setCalleeVisibleName(to);
				if (null != from) {
					int callerIndex = from.indexOf("@");
					if (from.indexOf("sip:")==0 && -1 != callerIndex)
						call.setCaller(from.substring(4, callerIndex));  //Strip sip:
					else
						call.setCaller(from);
				} else {
					call.setCaller(config.getUserName());
				}
				call.setCallerVisibleName(null != visibleName ? visibleName : config.getVisibleName());
			} catch (LicenseRestictionException e) {
				throw e;
			}  catch (Exception e) {
				throw new AuthenticationException("Can not create sipCall", e);
			}
			
			try {
				call.setContent(inviteRequest);
			} catch (Exception e) {
				throw new AuthenticationException("Can not set content SDP", e);
			}
			
			Logger.logger.info("INVITE request before transaction creation:\n" + inviteRequest);

			ClientTransaction inviteTransaction = null;
			try {
				inviteTransaction = sipProvider
						.getNewClientTransaction(inviteRequest);
			} catch (TransactionUnavailableException e) {
				throw new AuthenticationException("Can not create client transaction for INVITE REQUEST", e);
			}

			// The dialog is attached to the call before sendRequest, so the call already holds it
			// when the request goes out.
			call.setDialog(inviteTransaction.getDialog());
				
			Logger.logger.sipLog("REQUEST >>> ",
					inviteRequest.getMethod(), inviteRequest.toString());
				
			try {
				inviteTransaction.sendRequest();
			} catch (SipException e) {
				throw new AuthenticationException("Can not send INVITE request", e);
			}

		} catch (AuthenticationException ex) {
			throw ex;
		}   catch (LicenseRestictionException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new AuthenticationException(
					"Unknown error", ex);
		}

		// Reached only when the INVITE was sent, since every failure above throws first.
		rtmpClient.streamStart(call.getId());
		return call;
	}

	@Override
	public void register() throws AuthenticationException {
		Logger.logger.info(4, "SipUserAgent register");

		Request registerReq = null;
		try {
			// Each REGISTER reuses the cached Via list and Call-ID with the next CSeq, so
			// refreshes differ only in CSeq and branch.
			registerReq = createRegisterRequest();
		} catch (Exception e) {
			throw new AuthenticationException("Can not create REGISTER message", e);
		}
		// drop the branch of the cached Via, so that a refresh gets a transaction of its own
		((ViaHeader) registerReq.getHeader(ViaHeader.NAME)).removeParameter("branch");

		ClientTransaction registerTransaction = null;
		try {
			registerTransaction = sipProvider
					.getNewClientTransaction(registerReq);
		} catch (TransactionUnavailableException e) {
			throw new AuthenticationException("Can not create client transaction for REGISTER REQUEST", e);
		}
		Logger.logger.sipLog("REQUEST >>>", "REGISTER", registerReq
				.toString());
		try {
			registerTransaction.sendRequest();
		} catch (SipException e) {
			throw new AuthenticationException("Can not send REGISTER request", e);
		}

		// Stored only after a successful send; unregister clones it, so unregister needs an
		// earlier register.
		registerRequest = registerReq;
	}

	@Override
	public void unregister() throws AuthenticationException {
		Logger.logger.info(4, "SipUserAgent unregister");
		// Does nothing after shutdown or when the RTMP client says registration is not required.
		if (shutdown || !rtmpClient.isRegRequired())
			return;

		try {
			calls.clearCalls();
		} catch (SoftphoneCallException e1) {
			throw new AuthenticationException("Can not clear calls", e1);
		}
		Request unregisterRequest = (Request) registerRequest
				.clone();
		try {
			// Expiry is set to 0 in both the Expires header and the Contact, and the CSeq is
			// replaced with the next counter value.
			unregisterRequest.getExpires().setExpires(0);
			CSeqHeader cseq = messageFactory.createCSeqHeader(nextCSeq(),
					Request.REGISTER);
			unregisterRequest.setHeader(cseq);
			((ContactHeader) unregisterRequest
					.getHeader(ContactHeader.NAME)).setExpires(0);
		} catch (Exception e) {
			throw new AuthenticationException("Can not set expires or cseq header in unregister REQUEST",e);
		}

		// drop the branch copied from the REGISTER request before sending it in a new transaction
		ViaHeader via = (ViaHeader) unregisterRequest
				.getHeader(ViaHeader.NAME);		
		if (via != null) {
			via.removeParameter("branch");
		}

		// Adds the helper's authentication headers directly to the cloned request before it is
		// sent.
		authHelper.setAuthenticationHeaders(unregisterRequest);

		try {
			sipProvider.getNewClientTransaction(unregisterRequest)
					.sendRequest();
		} catch (Exception e) {
			throw new AuthenticationException("Can not send unregister REQUEST",e);
		}
		Logger.logger.sipLog("REQUEST >>> ", unregisterRequest.getMethod(), unregisterRequest
				.toString());
		// After sending, the agent counts as unregistered and shut down, so a second unregister
		// returns at once; registerRequest now holds the unregister request.
		registered = false;
		registerRequest = unregisterRequest;
		shutdown = true;
	}

	public void handleChallenge(ResponseEvent responseReceivedEvent) throws AuthenticationException {
		ClientTransaction authTransaction = null;
		try {
			authTransaction = authHelper.handleChallenge(responseReceivedEvent
					.getResponse(), responseReceivedEvent
					.getClientTransaction(), sipProvider, 3600);
		} catch (SipException e) {
			throw new AuthenticationException("Can not create authentication transaction", e);
		}

		// Only REGISTER retries move the local counter on; retries of other methods leave it
		// unchanged.
		if (authTransaction.getRequest().getMethod().equals(Request.REGISTER))
			nextCSeq();

		Logger.logger.sipLog("AUTHENTICATION CHALLENGE REQUEST >>> ", authTransaction
				.getRequest().getMethod(), authTransaction.getRequest().toString());
		try {
			authTransaction.sendRequest();
		} catch (SipException e) {
			throw new AuthenticationException("Can not send authentication transaction", e);
		}
	}

	public SipProvider getSipProvider() {
		return sipProvider;
	}

	@Override
	public boolean isRegistered() {
		return registered;
	}

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}

	// //////////////////////////////////////
	// private methods
	// //////////////////////////////////////

	private String stripSpaces(String str) {

		String result = "";
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) != ' ') {
				result += str.charAt(i);
			}
		}
		return result;

	}

	private Request createRegisterRequest() throws ParseException,
			InvalidArgumentException {

		// Java evaluates the arguments left to right, so the Via list and Call-ID are fetched
		// before the CSeq is incremented.
		return messageFactory.createRegisterRequest(getViaHeaders(), getCallIdHeader(),
				nextCSeq());
	}

	private CallIdHeader callIdHeader;

	/**
	 * Created once per agent from the provider and kept for all later REGISTERs; it needs init to
	 * have created sipProvider.
	 */
	private CallIdHeader getCallIdHeader() {
		if (callIdHeader == null) {
			callIdHeader = sipProvider.getNewCallId();
		}
		return callIdHeader;
	}

	public void setAuthHeaders(Request request) {
		authHelper.setAuthenticationHeaders(request);
	}

	@Override
	public CallSession getCall(String callId) {
		return this.calls.getCall(callId);
	}

	@Override
	public CallStore getCallRegistry() {
		return this.calls;
	}

	public void notifyBalance(String balance) {
		// Each notification passes a new, empty SipHeader.
		rtmpClient.notifyBalance(balance, new SipHeader());
	}

	public void notifyRegistered() {
		rtmpClient.registered(new SipHeader());
	}

	public void notifyFail(String reason) {
		rtmpClient.fail(reason, null);
	}

	public int getLocalPort() {
		// Read from the UDP listening point, not from config, whose port shutdown resets to 0.
		return udpListeningPoint.getPort();
	}

	public boolean isShutdown() {
		return shutdown;
	}

	@Override
	public IRtmpClient getRtmpClient() {
		return rtmpClient;
	}
	
	public SipMessageFactory getMessageFactory() {
		return messageFactory;
	}
	
	public AccountManager getAccountManager() {
		return accountManager;
	}
	
	@Override
	public void sendMessage(InstantMessage message)
			throws AuthenticationException {
		// Delegates to the helper created at the end of init.
		instantMessageSupport.sendMessage(message);	
		
	}
	
	public SipUserAgentConfig getConfig() {
		return config;
	}
	
	public InstantMessageSupport getInstantMessageSupport() {
		return instantMessageSupport;
	}
	
	/**
	 * Only swaps the reference; the port already stored in the old config is what shutdown will
	 * read from the new one.
	 */
	public void setConfig(SipUserAgentConfig config) {
		this.config = config;
	}
	
	public void setMessageFactory(SipMessageFactory messageFactory) {
		// The cached Contact, User-Agent and Via headers built by the previous factory are kept as
		// they are.
		this.messageFactory = messageFactory;
	}
}
