/*
 * Mutable width and height pair with value equality, parsed from comma-separated WxH text.
 * parseList falls back to H264Profile.supportedResolutions for null input, and
 * H264Profile.changeLevel shrinks a passed instance in place through the setters.
 */
package com.norvanix.media.format;

import com.norvanix.media.format.exception.ResolutionParseException;
import com.norvanix.media.h264.profile.H264Profile;

import java.util.ArrayList;
import java.util.List;

public class VideoResolution {

    private int width;
    private int height;

    public VideoResolution(int w, int h) {
        this.width = w;
        this.height = h;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public String toString() {
        return "VideoResolution{" +
                "width=" + width +
                ", height=" + height +
                '}';
    }

    /**
     * Parse formats: 300x200,320x240,176x144
     */
    public static List<VideoResolution> parseList(String data) throws ResolutionParseException {
        // Null gives H264Profile's list, highest level first, including its repeated sizes.
        if (data == null) {
            return H264Profile.supportedResolutions();
        }
        List<VideoResolution> result = new ArrayList<VideoResolution>();
        // Each piece must be integer x integer with nothing around them: " 320x240" or an empty
        // input fails parseInt, extra x parts are ignored, and any failure throws with the whole
        // input, discarding pieces parsed so far.
        String splitted[] = data.split(",");
        for (String str : splitted) {
            int width;
            int height;
            try {
                String size[] = str.split("x");
                width = Integer.parseInt(size[0]);
                height = Integer.parseInt(size[1]);
            } catch (Exception ex) {
                throw new ResolutionParseException("Can not parse resolutions: " + data);
            }
            result.add(new VideoResolution(width, height));
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VideoResolution that = (VideoResolution) o;

        if (height != that.height) return false;
        if (width != that.width) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // 31*width+height, e.g. 320x240 gives 10160, agreeing with equals on both fields.
        int result = width;
        result = 31 * result + height;
        return result;
    }

    /**
     * Shared mutable instance; setters or changeLevel applied to it change it for every user.
     */
    public static final VideoResolution DEFAULT = new VideoResolution(320, 240);
}
