/*
 * Command-line demo that feeds three RTP packets, read from fixed local files, through
 * H264Depacketizer for one video track built from a single profile-level-id parameter. The packets
 * have consecutive sequence numbers and one shared timestamp, and only the last sets the marker,
 * which in H.264 RTP payloads flags the last packet of a frame. Read failures only print a stack
 * trace.
 */
package com.norvanix.media.h264.demo;

import com.norvanix.media.codec.config.H264Codec;
import com.norvanix.media.format.FormatParameter;
import com.norvanix.media.h264.H264Depacketizer;
import com.norvanix.media.h264.VideoTrack;

import gov.nist.jrtp.RtpPacket;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class RtpPacketizerDemo {

    public static void main(String args[]) {
        H264Depacketizer depacketizer = new H264Depacketizer();
        H264Codec codecInfo = new H264Codec();
        List<FormatParameter> formats = new ArrayList<FormatParameter>();
        formats.add(new FormatParameter("profile-level-id", "42e00a"));
        codecInfo.setFormats(formats);
        VideoTrack videoTrack = new VideoTrack(codecInfo);

        RtpPacket rtpPacket = new RtpPacket();
        rtpPacket.setSN(6301);
        rtpPacket.setTS(410717);
        rtpPacket.setM(0);
        try {
            FileInputStream file = new FileInputStream("E:/1");
            // The buffer size fixes the payload length: setPayload gets buf.length whatever read
            // returns.
            byte[] buf = new byte[1176];
            file.read(buf);
            file.close();
            rtpPacket.setPayload(buf, buf.length);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Runs even if the file could not be read, on a packet whose payload was never set.
        depacketizer.depacketize(videoTrack, rtpPacket);

        rtpPacket = new RtpPacket();
        rtpPacket.setSN(6302);
        rtpPacket.setTS(410717);
        rtpPacket.setM(0);
        try {
            FileInputStream file = new FileInputStream("E:/2");
            byte[] buf = new byte[1193];
            file.read(buf);
            file.close();
            rtpPacket.setPayload(buf, buf.length);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        depacketizer.depacketize(videoTrack, rtpPacket);

        rtpPacket = new RtpPacket();
        rtpPacket.setSN(6303);
        rtpPacket.setTS(410717);
        // Marker 1 on the third packet closes the frame the three packets share.
        rtpPacket.setM(1);
        try {
            FileInputStream file = new FileInputStream("E:/3");
            byte[] buf = new byte[18];
            file.read(buf);
            file.close();
            rtpPacket.setPayload(buf, buf.length);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        depacketizer.depacketize(videoTrack, rtpPacket);
    }
}
