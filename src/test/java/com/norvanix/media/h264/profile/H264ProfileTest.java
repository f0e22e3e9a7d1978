/*
 * Tests H264Profile parsing of profile-level-id strings and changeLevel's choice of level and
 * resolution under size and frame-rate limits.
 */
package com.norvanix.media.h264.profile;

import com.norvanix.media.format.VideoResolution;

import org.junit.Assert;
import org.junit.Test;

public class H264ProfileTest {

    @Test
    public void testCifLevel12() {
        // Level 12 comes from the last byte; both 1.3 entries are skipped, and 352x288 at 15.2 fps
        // admits 15 fps, so level 12 remains.
        H264Profile profile = new H264Profile("42e00c");
        profile.changeLevel(new VideoResolution(352, 288), 15);
        Assert.assertEquals(profile.getLevel(), H264Profile.LEVEL_1_2);
    }

    @Test
    public void testUnsupportedResolutionLevel() {
        // The no-argument constructor leaves the level at 0, so every config is skipped on level
        // before any size is compared and the fallback sets level 1.
        H264Profile profile = new H264Profile();
        profile.changeLevel(new VideoResolution(352, 286), 15);
        Assert.assertEquals(profile.getLevel(), H264Profile.LEVEL_1);
    }

    @Test
    public void testParseProfileLevelId() {
        H264Profile profile = new H264Profile("42e00d");
        // Bytes are signed: 0xe0 is -32
        Assert.assertEquals(H264Profile.PROFILE_BASELINE, profile.getProfile());
        Assert.assertEquals(-32, profile.getConstrained());
        Assert.assertEquals(H264Profile.LEVEL_1_3, profile.getLevel());
        Assert.assertEquals(H264Profile.LEVEL_1, new H264Profile(null).getLevel());
    }

    @Test
    public void testLevelNeverRaised() {
        H264Profile profile = new H264Profile("42e00d");
        VideoResolution resolution = new VideoResolution(704, 576);
        // Level 3 would fit 704x576 at 25 fps but lies above 1.3: the resolution shrinks instead
        profile.changeLevel(resolution, 25);
        Assert.assertEquals(H264Profile.LEVEL_1_3, profile.getLevel());
        Assert.assertEquals(0, profile.getConstrained());
        Assert.assertEquals(new VideoResolution(352, 288), resolution);
    }

}
