/*
 * Flag and stop hooks that PacketPollThread polls to end a source without traffic.
 */
package com.norvanix.media.codec;

public interface PacketFlagSource {

    public void terminate();

    boolean gotNewPacketFlag();

    void resetGotNewPacketFlag();

}
