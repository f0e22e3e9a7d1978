/*
 * Rebuilds H.264 frames from RTP payloads as NAL units, each behind a 4-byte big-endian length.
 * Each call to depacketize processes the packet stored on the previous call, so a new RTP
 * timestamp in the arriving packet can close a frame even when the marker bit was lost. Single
 * units, STAP-A aggregates and FU-A fragments are appended as chunks to the frame being built. A
 * sequence gap or a parse error drops the frame and skips packets until a marker. Completed frames
 * pass through buildTimecode, which holds each one back until the next frame completes so that
 * their timestamps can be compared.
 */
package com.norvanix.media.h264;

import com.norvanix.sdk.softphone.Logger;
import com.wowza.util.BufferUtils;
import com.wowza.util.RolloverLong;
import com.wowza.wms.util.RTPUtils;

import gov.nist.jrtp.RtpPacket;

public class H264Depacketizer implements Depacketizer {

	/**
	 * Fed each raw RTP sequence number; getSequenceNumber then gives the value compared against
	 * lastSeq.
	 */
	private RtpSequenceTracker seqTracker = new RtpSequenceTracker();
	/**
	 * Frame being assembled. It is null between frames and is created by startFrame on the first
	 * unit.
	 */
	private H264Packet current = null;
	/**
	 * Sequence number of the last accepted packet, or -1 before any packet is parsed. The next
	 * packet must be exactly one greater.
	 */
	private long lastSeq = -1;
	/**
	 * While true, packets are dropped until one carries the marker bit.
	 */
	private boolean resyncing = false;
	/**
	 * Bytes of the open FU-A unit, including its rebuilt header byte. writeFuHeader writes this
	 * value into fuBuffer.
	 */
	private int fuLength = 0;
	/**
	 * Five bytes: a 4-byte length still to be filled in, then the rebuilt NAL header. It is null
	 * when no fragmented unit is open.
	 */
	private byte[] fuBuffer = null;
	/**
	 * Set from each RTP timestamp. Its value becomes the start time of each new frame.
	 */
	private RolloverLong timestampRollover = new RolloverLong(32);
	/**
	 * Start time of the last emitted frame, or -1 before the first. It places the decode time of a
	 * reordered frame.
	 */
	private long lastTimecode = -1;
	/**
	 * Completed frame held back one step until the following frame is known.
	 */
	private H264Packet previous = null;
	protected RtpTimestampConverter tsConverter = new RtpTimestampConverter();
	/**
	 * Counts consecutive packets that fall behind lastSeq. After more than 30, the depacketizer
	 * resyncs. It is reset only when a packet is accepted.
	 */
	private int lossCount = 0;
	/**
	 * The previously received RTP packet, processed when the next one arrives.
	 */
	protected RtpPacket lastPacket;
	
	/**
	 * Writes the final length into the open FU-A prefix, then closes it. This must run before any
	 * other unit is appended and when a frame ends, because the total fragment size is only known
	 * then. With no open prefix it only resets the counter.
	 */
	private void writeFuHeader() {
		if(fuBuffer != null) {
			fuBuffer[0] = (byte)(fuLength >> 24 & 255);
			fuBuffer[1] = (byte)(fuLength >> 16 & 255);
			fuBuffer[2] = (byte)(fuLength >> 8 & 255);
			fuBuffer[3] = (byte)(fuLength & 255);
		}
		fuBuffer = null;
		fuLength = 0;
	}
	
	/**
	 * Creates the frame only on its first unit, so the frame keeps the timestamp and sequence
	 * number of that first packet. The frame type starts as 1.
	 */
	private void startFrame(long timestamp) {
		if(current == null) {
			current = new H264Packet();
			current.setFrameType(1);
			current.setStartTime(timestamp);
			current.setSeqNo(seqTracker.getSequenceNumber());
		}
	}

	/**
	 * Returns the frame completed before the one just closed, or null. The first call only stores
	 * the packet.
	 */
	@Override
	public H264Packet depacketize(VideoTrack track, RtpPacket packet) {
		Logger.logger.debug("RTPDePacketizerRFC3984H264 handleRTPPacket rtpData=" + track+ " packet.TS=" + packet.getTS());
		H264Packet result = null;

		if (lastPacket != null) {

			// A new timestamp means the stored packet was the last of its frame, so its marker is
			// forced on.
			if (packet.getTS() != lastPacket.getTS()) {
				lastPacket.setM(1);
			}

			byte[] payload = lastPacket.getPayload();

			seqTracker.update(lastPacket.getSN());

			// get timestamp
			timestampRollover.set(lastPacket.getTS());

			int base = 0;
			int length = payload.length;
			int off = 0;

			// Handle the marker
			boolean marker = lastPacket.getM() == 1;

			// If we're resyncing
			if (resyncing) {
				// If this was the end of the frame we can start up next time
				if (marker) {
					// Get the current sequence number
					lastSeq = seqTracker.getSequenceNumber();
					// Reset resync state
					resyncing = false;
				}
				// Lose the frame
				current = null;
				// The new packet is stored even when the old one is dropped, which keeps
				// processing one packet behind.
				lastPacket = packet;

				return null;
			}

			// Get the current sequence number
			long seq = seqTracker.getSequenceNumber();

			// If it's out of order start resyncing
			if ((lastSeq != -1) && (lastSeq + 1 != seq)) {
				lossCount++;
				// A forward jump means packets were lost, so the frame is incomplete and resync
				// starts. A packet behind lastSeq is late or repeated and is skipped alone, with
				// lastSeq unchanged, unless this happens more than 30 times in a row.
				if ((lossCount > 30) || (lastSeq < seq)) {
					// Start resyncing
					resyncing = true;

					if (current != null) {
						// Closes any open FU-A prefix before the frame is discarded.
						writeFuHeader();
					}
					// Lose the frame
					current = null;
					// Get the current sequence number
					lastSeq = seqTracker.getSequenceNumber();
					lastPacket = packet;

					return null;
				} else {
					lastPacket = packet;
					return null;
				}
			}

			// parse NALs
			try {
				lastSeq = seqTracker.getSequenceNumber();
				lossCount = 0;

				int nalType = payload[base + off] & 0x1f;

				int naluSize;
				// For type 30 payloads, the type is read again 12 bytes further in, and that
				// offset applies to the rest of the parsing.
				if (nalType == 0x1e) {
					off = off + 12;
					nalType = payload[base + off] & 0x1f;
				}
				// Single NAL unit: everything from off onward is one unit. For example, a
				// 1200-byte payload gets the prefix 00 00 04 B0.
				if(nalType >= 1 && nalType <= 23) {
					naluSize = length - off;
					if (naluSize > 0) {
						startFrame(timestampRollover.get());
						writeFuHeader();

						byte[] lenBytes = new byte[4];
						lenBytes[0] = ((byte) (naluSize >> 24 & 0xff));
						lenBytes[1] = ((byte) (naluSize >> 16 & 0xff));
						lenBytes[2] = ((byte) (naluSize >> 8 & 0xff));
						lenBytes[3] = ((byte) (naluSize & 0xff));

						ByteChunk lenChunk = new ByteChunk(lenBytes, 0, lenBytes.length);
						current.addChunk(lenChunk);

						ByteChunk dataChunk = new ByteChunk(payload, base + off, length - off);
						current.addChunk(dataChunk);
					}
				} else if (nalType == 0x18) { // STAP-A
					// naluSize counts the bytes after the STAP-A header, and each inner unit has a
					// 2-byte size in front of it. For example, a 30-byte payload gives 29; if the
					// first size is 10, consumed goes to 12 and the next size is read at
					// offset+12.
					naluSize = length - off - 1;
					// skip nal indicator
					int offset = base + off + 1;
					int consumed = 0;
					do {
						// must have at least 2 bytes remaining
						if (naluSize - consumed < 2)
							break;
						// get size
						int nlen = BufferUtils.byteArrayToInt(payload, offset + consumed, 2);
						if (nlen == 0)
							break; // 2 zerobytes => end of packet
						consumed += 2;

						// A unit that does not fit is not copied, but consumed still moves past
						// it, which ends the loop.
						if (nlen > 0 && nlen <= (naluSize - consumed)) {
							int naluType = payload[offset + consumed] & 0x1f;
							if (naluType >= 1 && naluType <= 23) {
								// Units of type 14 are left out of the frame.
								if (naluType != 14) {
									startFrame(timestampRollover.get());
									writeFuHeader();

									byte[] lenBytes = new byte[4];
									lenBytes[0] = ((byte) (nlen >> 24 & 0xff));
									lenBytes[1] = ((byte) (nlen >> 16 & 0xff));
									lenBytes[2] = ((byte) (nlen >> 8 & 0xff));
									lenBytes[3] = ((byte) (nlen & 0xff));

									ByteChunk lenChunk = new ByteChunk(lenBytes, 0, lenBytes.length);
									current.addChunk(lenChunk);
									ByteChunk dataChunk = new ByteChunk(payload, offset + consumed, nlen);
									current.addChunk(dataChunk);
								}
							}
						}

						consumed += nlen;
					} while (consumed < naluSize);

				} else if (nalType == 0x1c) { // FU-A
					// get start bit
					boolean start = ((payload[base + off + 1] >> 7) & 0x1) == 1;

					startFrame(timestampRollover.get());

					if (start) {
						writeFuHeader();
						// The original NAL header is rebuilt from the top three bits of the
						// indicator and the type in the FU header.
						int nalRefIdc = payload[base + off] & 0xFF & 0xe0;
						int nalUnitType = payload[base + off + 1] & 0xFF & 0x1f;

						fuBuffer = new byte[5];
						// Counts the fragment data (the payload minus its 2 FU bytes) plus the
						// rebuilt header byte. For example, a 1000-byte start fragment gives 999.
						fuLength = length - off - 2 + 1;
						fuBuffer[4] = (byte) ((nalRefIdc + nalUnitType) & 0xFF);
						ByteChunk fuChunk = new ByteChunk(fuBuffer, 0, fuBuffer.length);
						current.addChunk(fuChunk);
					} else {
						// Continuation fragments only add their data length. The end bit is never
						// read, so the length is written when the next unit, the marker or a
						// resync closes the unit.
						fuLength += length - off - 2;
					}
					ByteChunk dataChunk = new ByteChunk(payload, base + off + 2, length - off - 2);
					current.addChunk(dataChunk);
				}
				// If end of frame
				if (marker) {
					// On the marker, the FU-A length is fixed and the frame goes to buildTimecode,
					// which returns the frame before it.
					if (current != null) {
						writeFuHeader();
						result = buildTimecode(track);
					}
					// Lose the frame
					current = null;
				}
			} catch (Exception ex) {
				// Any failure, such as reading past a short payload, drops the frame and resyncs
				// at the next marker.
				ex.printStackTrace();
				// Lose the frame, and the rest of it up to its end
				current = null;
				resyncing = true;
			}
		}
		lastPacket = packet;
		return result;
	}

	/**
	 * Returns the previously completed frame with its timecode set, and keeps current as the new
	 * previous; for the very first frame it returns null. If the current frame starts before the
	 * previous one, the previous start moves to the midpoint of lastTimecode and the current
	 * start, and the distance back to its own start becomes its composition time. For example,
	 * lastTimecode 0, previous 6000 and current 3000 give a start of 1500 and a composition time
	 * of toTimecode(6000) − toTimecode(1500).
	 */
	private H264Packet buildTimecode(VideoTrack track) {
		Logger.logger.debug("RTPDePacketizerRFC3984H264 buildTimecode rtpData=" + track);
		H264Packet result = null;
		if(previous != null) {
			long prevStart = previous.getStartTime();
			long curStart = current.getStartTime();
			if(curStart < prevStart) {
				long adjusted = curStart;
				// With no earlier emitted frame, the current start is used unchanged.
				if(lastTimecode != -1) {
					adjusted = (lastTimecode + curStart) / 2;
				}
				int sampleRate = track.getTrackInfo().getSampleRate();
				long curBase = ByteChunk.toTimecode(adjusted, sampleRate);
				long prevBase = ByteChunk.toTimecode(prevStart, sampleRate);
				
				previous.setStartTime(adjusted);
				previous.setCompositionTime(prevBase - curBase);
			}
			
			lastTimecode = previous.getStartTime();
			int sampleRate = track.getTrackInfo().getSampleRate();
			
			// The codec config comes from the first frame that yields both SPS and PPS, plus the
			// track's profile-level-id decoded from hex when present.
			if(!track.hasCodecConfig()) {
				H264Config config = previous.extractConfig(track);
				if(config != null) {
					byte[] profileBytes = null;
					String profileLevelId = track.getTrackInfo().getFormatByName("profile-level-id");
					if(profileLevelId != null) {
						profileBytes = BufferUtils.decodeHexString(profileLevelId);
					}
					track.setCodecConfig(RTPUtils.formatH264CodecConfig(config.sps, config.ppsList, profileBytes));
				}
			}
			
			previous.setTimecode(ByteChunk.toTimecode(previous.getStartTime(), sampleRate));
			result = previous;
		}
		previous = current;
		return result;
	}
}
