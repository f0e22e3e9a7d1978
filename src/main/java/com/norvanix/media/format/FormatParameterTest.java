package com.norvanix.media.format;

import org.junit.Assert;
import org.junit.Test;

public class FormatParameterTest {

    /**
     * A null list must give null rather than throw.
     */
    @Test
    public void testFindValueNullList() {
        Assert.assertTrue(FormatParameter.findValue("packetization-mode", null) == null);
    }

}
