/*
 * Watchdog loop: while the source reports a new packet, clear the flag and sleep one second; once
 * a check finds no packet, including the very first check, terminate the source.
 */
package com.norvanix.media.codec;

public class PacketPollThread extends Thread {

    private PacketFlagSource source;

    public static final long POLL_INTERVAL_MS = 1000;

    public PacketPollThread(PacketFlagSource source) {
        this.source = source;
    }

    @Override
    public void run() {
        while (source.gotNewPacketFlag()) {
            source.resetGotNewPacketFlag();
            pause();
        }
        source.terminate();
    }

    private void pause() {
        try {
            // An interrupt only cuts the pause short; the loop goes on checking the flag.
            sleep(POLL_INTERVAL_MS);
        } catch (InterruptedException ignored) {
        }
    }

}
