/*
 * Unit tests for FormatParameter, covering static lookups over a parameter list (null on a null
 * list, case-sensitive names, first match wins) and the width, height and equality rules of single
 * parameters.
 */
package com.norvanix.media.format;

import java.util.Arrays;
import java.util.List;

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

    @Test
    public void testLookups() {
        // Two packetization-mode entries let the first-match rule be told apart from a last-match
        // one.
        List<FormatParameter> params = Arrays.asList(new FormatParameter("profile-level-id", "42e00a"),
                new FormatParameter("packetization-mode", "x"), new FormatParameter("packetization-mode", "1"));
        Assert.assertEquals("42e00a", FormatParameter.getProfileLevelId(params));
        // Names match case-sensitively and the first match wins, so "x" gives 0
        Assert.assertNull(FormatParameter.findValue("Profile-Level-Id", params));
        Assert.assertEquals(0, FormatParameter.getPacketizationMode(params));
        // subList(2, 3) keeps only the "1" entry, so the mode parses to 1.
        Assert.assertEquals(1, FormatParameter.getPacketizationMode(params.subList(2, 3)));
    }

    @Test
    public void testSizeAndEquality() {
        Assert.assertEquals(352 * 288, new FormatParameter("CIF", "1").getWidth() * new FormatParameter("CIF", "1").getHeight());
        Assert.assertEquals(176 * 144, new FormatParameter("QCIF", "1").getWidth() * new FormatParameter("QCIF", "1").getHeight());
        Assert.assertEquals(176 * 144, new FormatParameter("4CIF", "1").getWidth() * new FormatParameter("4CIF", "1").getHeight());
        // Equality ignores the case of both name and value.
        Assert.assertEquals(new FormatParameter("CIF", "a"), new FormatParameter("cif", "A"));
        // A null value leaves two otherwise identical parameters unequal.
        Assert.assertNotEquals(new FormatParameter("CIF", null), new FormatParameter("CIF", null));
    }

}
