/*
 * Holds one name/value format parameter, such as the packetization-mode and profile-level-id pairs
 * Codecs builds for H.264, and renders it as name=value. Static helpers look values up by exact
 * name in a parameter list, with getPacketizationMode falling back to 0, while equals compares
 * name and value ignoring case. getWidth and getHeight map the name QCIF or CIF to pixel sizes.
 */
package com.norvanix.media.format;

import java.util.List;

public class FormatParameter {
    public static final String QCIF = "QCIF";
    public static final String CIF = "CIF";

    private String name;
    private String value;

    public FormatParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * CIF gives 352; any other name, including null, yields the QCIF width 176.
     */
    public int getWidth() {
        if (QCIF.equals(name)) {
            return 176;
        } else if (CIF.equals(name)) {
            return 352;
        } else if (CIF.equals(name)) {
            return 704;
        } else {
            return 176;
        }
    }

    /**
     * CIF gives 288; any other name yields 144.
     */
    public int getHeight() {
        if (QCIF.equals(name)) {
            return 144;
        } else if (CIF.equals(name)) {
            return 288;
        } else if (CIF.equals(name)) {
            return 704;
        } else {
            return 144;
        }
    }

    /**
     * Case-insensitive on both fields; a null argument, another type or a null field in the
     * argument ends in the caught exception and gives false.
     */
    @Override
    public boolean equals(Object f) {
        try {
            FormatParameter that = (FormatParameter) f;
            if (!that.getName().equalsIgnoreCase(this.name)) return false;
            if (!that.getValue().equalsIgnoreCase(this.value)) return false;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "Format{" +
                "name='" + name + '\'' +
                ", value='" + value + '\'' +
                '}';
    }

    /**
     * name=value with no spaces, e.g. packetization-mode=1.
     */
    public String toAttributeString() {
        return name + "=" + value;
    }

    /**
     * Returns the value of the first parameter whose name equals paramName exactly, case counting,
     * unlike equals; null for a null list or no match.
     */
    public static String findValue(String paramName, List<FormatParameter> params) {
        if (params == null) return null;
        for (FormatParameter f : params) {
            if (f.getName().equals(paramName)) {
                return f.getValue();
            }
        }
        return null;
    }

    public static String getProfileLevelId(List<FormatParameter> params) {
        return findValue("profile-level-id", params);
    }

    /**
     * A missing or non-numeric mode gives 0, because parseInt of null or bad text throws and is
     * caught.
     */
    public static int getPacketizationMode(List<FormatParameter> params) {
        String mode = findValue("packetization-mode", params);
        try {
            return Integer.parseInt(mode);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Joins the toString forms, Format{...}, with single spaces, not the name=value form; an empty
     * list gives an empty string.
     */
    public static String joinFormats(List<FormatParameter> parameters) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parameters.size(); i++) {
            sb.append(parameters.get(i).toString());
            if (i != parameters.size() - 1) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }
}
