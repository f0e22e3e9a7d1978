/*
 * Runs RtpPacketizerDemo in a separate JVM whose working folder is a temporary folder, after
 * writing there the three payload files it reads. The child gets this JVM's java binary and class
 * path, with debug on and WOWZA_HOME taken from Config. Its console output must show a normal
 * exit, no exception, and the given timestamp text three times.
 */
package com.norvanix.media.h264.demo;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.norvanix.sdk.rtmp.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class RtpPacketizerDemoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The demo reads E:/1 to E:/3 from its working folder, so it runs in a child JVM there. The
     * files hold one IDR NAL unit as FU-A start, middle and end.
     */
    @Test
    public void runsOnThreePayloadFiles() throws Exception {
        File dir = folder.newFolder("E:");
        int[] sizes = {1176, 1193, 18};
        byte[] fuHeaders = {(byte) 0x85, 0x05, 0x45};
        for (int i = 0; i < 3; i++) {
            byte[] payload = new byte[sizes[i]];
            // Each file begins with the same first byte, then the FU header for its place (start,
            // middle or end); the rest is a fixed byte pattern that differs per file.
            payload[0] = 0x7c;
            payload[1] = fuHeaders[i];
            for (int j = 2; j < payload.length; j++) {
                payload[j] = (byte) (j * 31 + i);
            }
            Files.write(new File(dir, String.valueOf(i + 1)).toPath(), payload);
        }
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dnorvanix.debug=true", "-DWOWZA_HOME=" + Config.WOWZA_HOME, "-cp", System.getProperty("java.class.path"),
                RtpPacketizerDemo.class.getName())
                .directory(folder.getRoot()).redirectErrorStream(true).start();
        String output;
        // Error output is merged into this stream and read to the end before waitFor, so the child
        // cannot stall on a full pipe and every message reaches the asserts, which print it on
        // failure.
        try (InputStream in = process.getInputStream()) {
            output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Assert.assertEquals(output, 0, process.waitFor());
        Assert.assertFalse(output, output.contains("Exception"));
        Assert.assertEquals(output, 3, output.split("packet.TS=410717").length - 1);
    }
}
