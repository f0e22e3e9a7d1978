/*
 * Pairs a near-end and a far-end codec with one resampler in each direction. Near-to-far audio
 * goes through decodeNearEnd, resampleNearToFar and encodeFarEnd; the reverse path uses
 * decodeFarEnd, resampleFarToNear and encodeNearEnd. Callers chain these steps themselves and can
 * check isAvoidTranscoding to see whether the two codecs share name and rate. setCodecs can
 * replace both codecs and rebuild the resamplers.
 */
package com.norvanix.media.transcoder.audio;

import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.transcoder.audio.resample.Resampler;
import com.norvanix.media.transcoder.audio.resample.ResamplerFactory;
import com.norvanix.sdk.softphone.Logger;

public class AudioTranscoder {
	
    private Codec nearEndCodec;
    private Codec farEndCodec;
    
    private Resampler farToNearResampler;
    private Resampler nearToFarResampler;
    
    /**
     * Starts true and keeps its previous value whenever the name and rate comparison throws, for
     * example on a null codec name.
     */
    private boolean avoidTranscoding = true;
	
    public boolean isAvoidTranscoding() {
		return avoidTranscoding;
	}

	/**
	 * Exceptions from setCodecs are logged rather than rethrown, so the object is still returned,
	 * with any fields not yet assigned left null.
	 */
	public AudioTranscoder(Codec nearEndCodec, Codec farEndCodec) {
    	try {
            setCodecs(nearEndCodec, farEndCodec);
        } catch (Exception e) {
        	Logger.logger.info(4, "Transcoder nearEndCodec=" + nearEndCodec + " farEndCodec=" + farEndCodec +
        			" nearEndResampler=" + farToNearResampler + " farEndResampler=" + nearToFarResampler);
        	Logger.logger.error(e);
        }
    }

	private void updateAvoidTranscoding() {
		try {
			// The name match ignores case and the rates must also be equal: "speex" at 16000
			// against "SPEEX" at 16000 gives true, while "speex" against "g729" gives false.
			avoidTranscoding = nearEndCodec.getName().equalsIgnoreCase(farEndCodec.getName()) &&
			(nearEndCodec.getSampleRate() == farEndCodec.getSampleRate());
		} catch (Exception e) {
			Logger.logger.error("avoidTranscoding error", e);
		}
		Logger.logger.info("avoidTranscoding: " + avoidTranscoding + " nearEndCodec: " + nearEndCodec + " farEndCodec: " + farEndCodec);
		
	}
	
	public synchronized void setCodecs(Codec nearEndCodec, Codec farEndCodec) {
		this.nearEndCodec = nearEndCodec;
        this.farEndCodec = farEndCodec;
        updateAvoidTranscoding();
        // The old resamplers are released by their finalize().
        farToNearResampler = ResamplerFactory.create(farEndCodec.getSampleRate(), nearEndCodec.getSampleRate());
        nearToFarResampler = ResamplerFactory.create(nearEndCodec.getSampleRate(), farEndCodec.getSampleRate());
	}
	
	@Deprecated
	public byte[] transcode(byte[] data) throws CodecException {
		// Equal payload types return the same array without decoding or resampling.
		if (nearEndCodec.getPt() == farEndCodec.getPt()) return data;
        return encodeFarEnd(resampleNearToFar(decodeNearEnd(data)));
    }
	
	public byte[] decodeNearEnd(byte[] data) throws CodecException {
		return nearEndCodec.decode(data);
	}
	
	public byte[] encodeFarEnd(byte[] data) throws CodecException {
		Logger.logger.debug("encodeOut pt: " + farEndCodec.getPt() + " length: " + data.length);
		return farEndCodec.encode(data);
	}
	
    public byte[] resampleNearToFar(byte[] data) {
        return nearToFarResampler.resample(data);
    }

	/**
	 * Unlike the other steps, a failure here is logged and yields an empty array instead of an
	 * exception.
	 */
	public byte[] encodeNearEnd(byte[] data) {
		try {
			Logger.logger.debug("encodeIn pt: " + nearEndCodec.getPt() + " length: " + data.length);
			return nearEndCodec.encode(data);
		} catch (Exception e) {
			Logger.logger.info(4, "Encode first incoming frame");
			Logger.logger.error(e);
			return new byte[0];
		}
	}
	
	public byte[] decodeFarEnd(byte[] data) throws CodecException {
		return farEndCodec.decode(data);
	}

	public byte[] resampleFarToNear(byte[] data) {
		return farToNearResampler.resample(data);
	}
	
	public boolean isSameCodec() {
		return nearEndCodec.equals(farEndCodec);
	}
	
	/**
	 * Closes both resamplers and then both codecs; Speex16 and G729BA codecs release their native
	 * handles on a background thread after this returns.
	 */
	public void close() {
		nearToFarResampler.close();
		farToNearResampler.close();
		nearEndCodec.close();
		farEndCodec.close();
		Logger.logger.info(4, "Close AUDIO transcoder nearEndCodec=" + nearEndCodec + " farEndCodec=" + farEndCodec +
    			" nearEndResampler=" + farToNearResampler + " farEndResampler=" + nearToFarResampler);
	}

	public Codec getFarEndCodec() {
		return farEndCodec;
	}

	public Codec getNearEndCodec() {
		return nearEndCodec;
	}

}
