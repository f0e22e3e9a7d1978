/*
 * Checks that parseHexByte reads two hex digits as one value: A is 10 and B is 11, so 10*16+11 =
 * 171.
 */
package com.norvanix.media.codec;

import org.junit.Assert;
import org.junit.Test;

public class HexParseTest {

    @Test
    public void testHexParse() {
        Assert.assertEquals(PcmConverter.parseHexByte("AB"), 171);
    }

}
