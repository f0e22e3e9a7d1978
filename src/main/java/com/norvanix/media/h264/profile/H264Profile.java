/*
 * Parses a three-byte hex profile-level-id into profile, constraint and level, and can lower the
 * level to fit one of a fixed set of level, resolution and frame-rate limits. SUPPORTED_CONFIGS is
 * built once in the static block; changeLevel walks it to pick a level and shrink the caller's
 * VideoResolution, and supportedResolutions lists its sizes for VideoResolution.parseList.
 */
package com.norvanix.media.h264.profile;

import com.norvanix.media.format.VideoResolution;
import com.norvanix.sdk.softphone.Logger;
import com.wowza.util.BufferUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class H264Profile {

    public static final int PROFILE_BASELINE = 66;

    /**
     * Levels are the level number times ten, e.g. 1.3 is 13, the same value the last byte of a
     * profile-level-id gives.
     */
    public static final int LEVEL_1 = 10;
    public static final int LEVEL_1_1 = 11;
    public static final int LEVEL_1_2 = 12;
    public static final int LEVEL_1_3 = 13;
    public static final int LEVEL_2 = 20;
    public static final int LEVEL_2_1 = 21;
    public static final int LEVEL_2_2 = 22;
    public static final int LEVEL_3 = 30;

    /**
     * Each entry: level, width, height, max frame rate.
     * Reversed after filling, so the highest level comes first.
     */
    private static List<float[]> SUPPORTED_CONFIGS;

    static {
        SUPPORTED_CONFIGS = new ArrayList<float[]>();
        SUPPORTED_CONFIGS.add(new float[]{LEVEL_1, 128F, 96F, 30.9f});
        SUPPORTED_CONFIGS.add(new float[]{LEVEL_1_1, 176F, 144F, 15F});
        SUPPORTED_CONFIGS.add(new float[]{LEVEL_1_2, 320F, 240F, 20F});
        SUPPORTED_CONFIGS.add(new float[]{LEVEL_1_2, 352F, 288F, 15.2f});
        SUPPORTED_CONFIGS.add(new float[]{LEVEL_1_3, 320F, 240F, 36F});
        SUPPORTED_CONFIGS.add(new float[]{LEVEL_1_3, 352F, 288F, 30F});
        SUPPORTED_CONFIGS.add(new float[]{LEVEL_3, 704F, 576F, 25F});
        Collections.reverse(SUPPORTED_CONFIGS);
    }

    private int profile;
    private int constrained;
    private int level;

    /**
     * Leaves profile, constraint and level at 0, which is below every config level, so changeLevel
     * then always falls back to level 1.
     */
    public H264Profile() {
    }

    /**
     * Null gives baseline profile 66, constraint 0 and level 1; otherwise the hex is decoded and
     * the first three bytes are stored as signed values, and fewer than three bytes makes the
     * array access throw.
     */
    public H264Profile(String profileLevelId) {
        if (profileLevelId == null) {
            this.profile = PROFILE_BASELINE;
            this.constrained = 0x00;
            this.level = LEVEL_1;
        } else {
            byte bytes[] = BufferUtils.decodeHexString(profileLevelId);
            this.profile = bytes[0];
            this.constrained = bytes[1];
            this.level = bytes[2];
        }
    }

    public int getProfile() {
        return profile;
    }

    public void setProfile(int profile) {
        this.profile = profile;
    }

    public int getConstrained() {
        return constrained;
    }

    public void setConstrained(int constrained) {
        this.constrained = constrained;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Picks the first supported config not above the current level that fits into
     * the given resolution and frame rate, and shrinks the resolution to it.
     * Falls back to level 1 if nothing fits.
     */
    public void changeLevel(VideoResolution testResolution, int fps) {
        Logger.logger.info("changeLevel resolution: " + testResolution + " frameRate: " + fps);
        for (float[] config : SUPPORTED_CONFIGS) {
            int configLevel = (int) config[0];
            int width = (int) config[1];
            int height = (int) config[2];
            float frameRate = config[3];
            // Configs are checked highest level first, so the first pass is the highest level not
            // above the current one and the level can only drop; at level 12, 352x288 and 15 fps,
            // both 1.3 entries are skipped and 352x288 at 15.2 passes.
            if (configLevel > this.level) continue;
            if (width > testResolution.getWidth() || height > testResolution.getHeight()) continue;
            // A config passes when its maximum frame rate is at least the requested fps: 15.2
            // admits 15 but not 20.
            if (frameRate < fps) continue;
            this.level = configLevel;
            this.constrained = 0x00;
            testResolution.setWidth(width);
            testResolution.setHeight(height);
            return;
        }
        // The fallback leaves the resolution and the constraint unchanged.
        this.level = LEVEL_1;
    }

    /**
     * Sizes in config order, highest level first: seven entries, with 352x288 and 320x240 each
     * listed twice.
     */
    public static List<VideoResolution> supportedResolutions() {
        List<VideoResolution> result = new ArrayList<VideoResolution>();
        for (float[] config : SUPPORTED_CONFIGS) {
            result.add(new VideoResolution((int) config[1], (int) config[2]));
        }
        return result;
    }

    @Override
    public String toString() {
        return "H264Profile{" +
                "profile=" + profile +
                ", constrained=" + constrained +
                ", level=" + level +
                '}';
    }
}
