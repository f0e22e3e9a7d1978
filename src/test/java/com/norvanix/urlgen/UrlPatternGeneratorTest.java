/*
 * Captures what UrlPatternGenerator.printUrlPatterns writes to standard output and checks its 66
 * lines. There must be 32 solution url-pattern lines, then 32 service ones, each numbered 0 to 31,
 * so the line at index 33 ends in service_1.do. Two brace-wrapped lists of 32 quoted names follow,
 * solution first.
 */
package com.norvanix.urlgen;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Assert;
import org.junit.Test;

public class UrlPatternGeneratorTest {

	@Test
	public void testPrintUrlPatterns() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and restored in finally, so a failing call cannot
		// leave later output going into the buffer.
		System.setOut(new PrintStream(buffer, true));
		try {
			UrlPatternGenerator.printUrlPatterns(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = buffer.toString().split("\\R");
		Assert.assertEquals(66, lines.length);
		for (int i = 0; i < 64; i++) {
			String kind = i < 32 ? "solution" : "service";
			Assert.assertEquals("<url-pattern>/get_license_" + kind + "_" + i % 32 + ".do</url-pattern>", lines[i]);
		}
		for (int l = 64; l < 66; l++) {
			String kind = l == 64 ? "solution" : "service";
			String[] names = lines[l].substring(1, lines[l].length() - 1).split(",");
			Assert.assertTrue(lines[l].startsWith("{") && lines[l].endsWith("}"));
			Assert.assertEquals(32, names.length);
			for (int i = 0; i < 32; i++) {
				Assert.assertEquals("\"" + kind + "_url_" + i + "\"", names[i]);
			}
		}
	}

}
