/*
 * Feature switches a license grants, plus codec filtering and a stream cap.
 */
package com.norvanix.license;

public interface LicenseFeatures {

	public boolean isVideoEnabled();

	public boolean isTranscodingEnabled();

	public boolean isG729Enabled();

	public boolean isWebRtcEnabled();

	public boolean isRecordingEnabled();

	public String filterCodecs( String codecs );

	public int getMaxStreams();

}
