/*
 * Checks VideoResolution.parseList: comma-separated WIDTHxHEIGHT entries, null giving
 * H264Profile's supported list, and the whole list rejected for any bad entry.
 */
package com.norvanix.media.format;

import com.norvanix.media.format.exception.ResolutionParseException;
import com.norvanix.media.h264.profile.H264Profile;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class VideoResolutionTest {

    @Test
    public void testParseList() throws Exception {
        Assert.assertEquals(Arrays.asList(new VideoResolution(320, 240), new VideoResolution(176, 144)),
                VideoResolution.parseList("320x240,176x144x9"));
        Assert.assertEquals(H264Profile.supportedResolutions(), VideoResolution.parseList(null));
        // Entries are not trimmed; one bad entry rejects the list
        for (String bad : new String[] { "320x240, 176x144", "320", "320xa" }) {
            try {
                VideoResolution.parseList(bad);
                Assert.fail(bad);
            } catch (ResolutionParseException e) {
            }
        }
    }

}
