package com.norvanix.media.h264.profile;

import com.norvanix.media.format.VideoResolution;

import org.junit.Assert;
import org.junit.Test;

public class H264ProfileTest {

    @Test
    public void testCifLevel12() {
        H264Profile profile = new H264Profile();
        // Expects CIF at 15 fps to map to level 1.2.
        profile.changeLevel(new VideoResolution(352, 288), 15);
        Assert.assertEquals(profile.getLevel(), H264Profile.LEVEL_1_2);
    }

    @Test
    public void testUnsupportedResolutionLevel() {
        H264Profile profile = new H264Profile();
        // Height 286 is two rows short of CIF; the test expects the level 1 fallback.
        profile.changeLevel(new VideoResolution(352, 286), 15);
        Assert.assertEquals(profile.getLevel(), H264Profile.LEVEL_1);
    }

}
