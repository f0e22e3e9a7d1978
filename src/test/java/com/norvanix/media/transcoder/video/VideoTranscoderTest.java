/*
 * Checks video transcoders that VideoTranscoderFactory makes from codec-name pairs. H.263 pictures
 * from a test resource are transcoded to H.264 at a set size, then each result is transcoded again
 * to Sorenson Spark, whose picture header must carry that size. Equal codecs need no transcoding,
 * have id 0 and throw on transcode. An unknown codec also has id 0 but returns no packets.
 */
package com.norvanix.media.transcoder.video;

import com.norvanix.media.transcoder.video.exception.TranscoderException;

import org.junit.Assert;
import org.junit.Test;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class VideoTranscoderTest {

    /**
     * Five QCIF pictures of H.263, made with
     * ffmpeg -f lavfi -i testsrc=size=176x144:rate=10 -frames:v 5 -c:v h263 -q:v 20 -f h263 testsrc.h263
     * and split at the byte-aligned picture start codes (00 00 8x).
     */
    private List<byte[]> pictures() throws Exception {
        byte[] b;
        try (InputStream in = getClass().getResourceAsStream("testsrc.h263")) {
            b = in.readAllBytes();
        }
        List<byte[]> list = new ArrayList<>();
        int start = 0;
        // The loop starts at 1 so that a start code at offset 0 does not cut off an empty piece.
        // Each piece runs up to the next start code, so codes at 0 and 900 make bytes 0 to 899 the
        // first picture.
        for (int i = 1; i + 2 < b.length; i++) {
            // This matches two zero bytes followed by a byte whose top six bits are 100000, that
            // is, 0x80 to 0x83.
            if (b[i] == 0 && b[i + 1] == 0 && (b[i + 2] & 0xfc) == 0x80) {
                list.add(java.util.Arrays.copyOfRange(b, start, i));
                start = i;
            }
        }
        list.add(java.util.Arrays.copyOfRange(b, start, b.length));
        return list;
    }

    /**
     * Reads n bits from bit position pos, most significant first, as an unsigned value; n must
     * stay under 32 and the bits must lie inside b. For b[0] = 0xA0, bits(b, 0, 3) is 5.
     */
    public static int bits(byte[] b, int pos, int n) {
        int v = 0;
        for (int i = pos; i < pos + n; i++) {
            v = (v << 1) | ((b[i / 8] >> (7 - i % 8)) & 1);
        }
        return v;
    }

    @Test
    public void testH263ToH264AtSetSizeDecodes() throws Exception {
        Transcoder toH264 = VideoTranscoderFactory.create(new TranscoderConfig("H263", "H264"));
        toH264.setVideoResolutions(96, 64);
        // The H.264 output is checked by decoding it again, into Sorenson Spark at the decoded size.
        Transcoder toFlv = VideoTranscoderFactory.create(new TranscoderConfig("H264", "FLV"));
        List<byte[]> pictures = pictures();
        Assert.assertEquals(5, pictures.size());
        for (int i = 0; i < pictures.size(); i++) {
            TranscoderResult h264 = toH264.transcode(pictures.get(i), 100 * i);
            Assert.assertEquals(1, h264.data.length);
            Assert.assertEquals(100 * i, h264.timestamp);
            TranscoderResult flv = toFlv.transcode(h264.data[0], h264.timestamp);
            Assert.assertEquals(1, flv.data.length);
            byte[] p = flv.data[0];
            // Sorenson picture header: start code 17 bits, version 5, reference 8, size code 3,
            // then for code 0 width and height in 8 bits each.
            Assert.assertEquals(1, bits(p, 0, 17));
            // A 17-bit start code, a 5-bit version and an 8-bit reference put the size code at bit
            // 30, the width at bit 33 and the height at bit 41.
            Assert.assertEquals(0, bits(p, 30, 3));
            Assert.assertEquals(96, bits(p, 33, 8));
            Assert.assertEquals(64, bits(p, 41, 8));
        }
        toH264.close();
        toFlv.close();
    }

    @Test
    public void testEqualCodecsOpenNothing() throws Exception {
        Transcoder transcoder = VideoTranscoderFactory.create(new TranscoderConfig("H264", "H264"));
        Assert.assertFalse(transcoder.needTranscoding());
        Assert.assertEquals(0, transcoder.getId());
        try {
            transcoder.transcode(new byte[1], 0);
            Assert.fail("transcode without a native codec");
        } catch (TranscoderException expected) {
        }
    }

    @Test
    public void testUnknownCodecGivesNoPackets() throws Exception {
        Transcoder transcoder = VideoTranscoderFactory.create(new TranscoderConfig("VP8", "H264"));
        Assert.assertEquals(0, transcoder.getId());
        // An unknown codec gives an empty result, whereas equal codecs throw on transcode.
        Assert.assertEquals(0, transcoder.transcode(pictures().get(0), 0).data.length);
        transcoder.close();
    }
}
