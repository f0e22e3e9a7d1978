/*
 * Synchronized map from Call-ID to call, kept in insertion order. Lookups never return null: an
 * unknown ID yields a new FakeSipCall, which is not stored.
 */
package com.norvanix.sip.call;

import com.norvanix.sdk.softphone.exception.SoftphoneCallException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The calls of one agent by Call-ID. An unknown Call-ID gives a FakeSipCall, never null.
 */
public class CallStore {

    private final Map<String, SipCall> calls = new LinkedHashMap<String, SipCall>();

    public synchronized void add(SipCall call) {
        // A second call with the same ID replaces the first.
        calls.put(call.getId(), call);
    }

    public synchronized void remove(String callId) {
        calls.remove(callId);
    }

    public synchronized CallSession getCall(String callId) {
        SipCall call = calls.get(callId);
        return call != null ? call : new FakeSipCall(callId);
    }

    public synchronized int size() {
        return calls.size();
    }

    public synchronized Set<String> getCallIds() {
        // A copy, so callers may iterate while calls are added or removed.
        return new HashSet<String>(calls.keySet());
    }

    /**
     * Hangs up every call; the first failure is thrown after all have been tried.
     */
    public void clearCalls() throws SoftphoneCallException {
        List<SipCall> copy;
        synchronized (this) {
            // Hangup runs on a snapshot outside the lock, so the map may change meanwhile and the
            // lock is not held while each hangup works.
            copy = new ArrayList<SipCall>(calls.values());
        }
        SoftphoneCallException failure = null;
        for (SipCall call : copy) {
            try {
                call.hangup();
            } catch (SoftphoneCallException e) {
                failure = failure == null ? e : failure;
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
