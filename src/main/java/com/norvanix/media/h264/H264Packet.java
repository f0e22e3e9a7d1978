/*
 * Holds one H.264 frame as an ordered list of byte chunks, whose content is a run of NAL units,
 * each behind a 4-byte big-endian length. The depacketizer appends chunks with addChunk and sets
 * the start time, composition time and timecode. extractConfig and write walk the same chunks
 * through a ChunkReader: each reads a 5-byte length-plus-header, then either reads or skips the
 * rest of the unit. write also classifies the frame as key, inter or B from its NAL types and
 * slice headers, sends a new codec config when SPS or PPS change, and sends the frame to the
 * call's RTMP client behind a 5-byte video tag header.
 */
package com.norvanix.media.h264;

import com.norvanix.sdk.softphone.Logger;
import com.norvanix.sip.call.SipCall;
import com.wowza.util.BitReader;
import com.wowza.util.BufferUtils;
import com.wowza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A frame read from a H.264 elementary stream.
 */
public class H264Packet {
	
	private final static int MIN_CHUNK_SIZE = 7;
	
	/**
	 * A queue storing byte chunks.
	 */
	private List<ByteChunk> chunks = new ArrayList<ByteChunk>();

	/**
	 * Sequence number.
	 */
	private long seqNo = 0;
	/**
	 * The start time of the packet.
	 */
	private long startTime = 0;
	/**
	 * The composition time of the packet.
	 */
	private long compositionTime = 0;
	/**
	 * The length of the packet.
	 */
	private int length = 0;
	/**
	 * The packet type.
	 */
	private int frameType = 0;
	protected boolean configSent = false;

	/**
	 * Timestamp passed to the RTMP client with every message for this frame. The depacketizer sets
	 * it.
	 */
	private long timecode;
	
	/**
	 * Copies every field into a new packet with its own chunk list. The ByteChunk objects in the
	 * list are shared, not copied.
	 */
	@Override
	public H264Packet clone() throws CloneNotSupportedException {		
		H264Packet clonePacket = new H264Packet();
		clonePacket.seqNo = seqNo;
		clonePacket.startTime = startTime;
		clonePacket.compositionTime = compositionTime;
		clonePacket.frameType = frameType;
		clonePacket.length = length;
		clonePacket.configSent = configSent;
		clonePacket.timecode = timecode;
		clonePacket.chunks.addAll(chunks);
		return clonePacket;
	}

	public void setSeqNo(long seqNo) {
		this.seqNo = seqNo;
	}

	public long getTimecode() {
		return timecode;
	}

	public void setTimecode(long timecode) {
		this.timecode = timecode;
	}

	/**
	 * Returns the start time of the packet.
	 *
	 * @return the start time of the packet
	 */
	public long getStartTime() {
		return startTime;
	}
	
	/**
	 * Sets the start time of the packet.
	 *
	 * @param startTime the start time of the packet
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Returns the length of the packet.
	 *
	 * @return the length of the packet
	 */
	public int getLength() {
		return length;
	}
	
	/**
	 * Sets the type of the packet.
	 *
	 * @param frameType the type of the packet
	 */
	public void setFrameType(int frameType) {
		this.frameType = frameType;
	}
	
	/**
	 * Appends a chunk of bytes data.
	 *
	 * @param chunk chunk of bytes data to append
	 */
	public void addChunk(ByteChunk chunk) {
		chunks.add(chunk);
		// length is summed from getSize, while totalLength and toBytes use getLength.
		length += chunk.getSize();
	}

	/**
	 * Sets the composition time.
	 *
	 * @param compositionTime the composition time to set
	 */
	public void setCompositionTime(long compositionTime) {
		this.compositionTime = compositionTime;
	}
	
	/**
	 * Searches for a SPS and PPS in the frame.
	 * If found SPS and PPS at least once, returns an H264Config object
	 * with the currently known values.
	 *
	 * @param track video track
	 * @return an <b>H264Config</b> object with the currently known values, or
	 *         <b>null</b>, if the frame does not contain SPS or PPS.
	 */
	public H264Config extractConfig(VideoTrack track) {
		H264Config config = null;
		byte[] data = new byte[5];
		ChunkReader r = new ChunkReader(chunks, getLength());
		// Each unit starts with a 4-byte length, which counts the NAL header, followed by that
		// header. So naluSize - 1 bytes of the unit remain to be read.
		while(r.available() >= 5) {
			r.readFully(data);
			int naluSize = BufferUtils.byteArrayToInt(data, 0, 4);
			int nalType = data[4] & 0x1F;
			int bytesRead = 0;
			// SPS and PPS are read whole, with their header byte at index 0. A later SPS replaces
			// an earlier one, while PPS units accumulate.
			if(naluSize > 1 && (nalType == 7 || nalType == 8)) { // SPS, PPS
				if(r.available() >= naluSize - 1 - bytesRead) {
					byte[] configData = new byte[naluSize];
					configData[0] = data[4];
					r.read(configData, 1, naluSize - 1);
					bytesRead += naluSize - 1;
					if(config == null) {
						config = new H264Config();
					}
					if(nalType == 7) {
						config.sps = configData;
					} else if(nalType == 8) {
						if(config.ppsList == null) {
							config.ppsList = new ArrayList<byte[]>();
						}
						config.ppsList.add(configData);
					}
				}
			} else if(naluSize > 1 && nalType == 9) {
				// For type 9 units, the bytes from index 3 onward are scanned for 00 00 01 start
				// codes. A config found there replaces the one built so far, and a key frame sets
				// frameType to 1.
				if(r.available() >= naluSize - 1 - bytesRead) {
					byte[] configData = new byte[naluSize];
					configData[0] = data[4];
					r.read(configData, 1, naluSize - 1);
					bytesRead += naluSize - 1;
					ParseResult result = parseNalUnits(configData, 3, configData.length - 3);
					if(result.keyFrame) {
						frameType = 1;
					}
					if(result.config != null) {
						config = result.config;
					}
				}
			}
			// Skips the unread rest of the unit and stops if the unit runs past the data. For
			// example, a 16-byte SPS has all 15 remaining bytes read, so nothing is skipped; any
			// other 16-byte unit skips 15.
			if(r.available() < naluSize - 1 - bytesRead) {
				break;
			}
			r.skip(naluSize - 1 - bytesRead);
			if(r.available() == 0) {
				break;
			}
		}
		// Missing parts are filled from the track's stored SPS or PPS. If either is still missing,
		// the result is null.
		if(config != null) {
			if(config.sps == null && track != null) {
				config.sps = track.getSps();
			}
			if(config.ppsList == null && track != null) {
				config.ppsList = track.getPpsList();
			}
			if(config.sps == null || config.ppsList == null) {
				config = null;
			}
		}
		return config;
	}
	
	/**
	 * Parses a NAL unit of the frame data.
	 *
	 * @param result parse result holder
	 * @param data data to parse
	 * @param offset offset of the NAL unit within the data
	 * @param length size of the NAL unit
	 */
	public void parseNal(ParseResult result, byte[] data, int offset, int length) {
		// Only the header type decides the outcome: IDR (5) marks a key frame, SPS (7) and PPS (8)
		// are copied into result.config, and a non-IDR slice (1) has its slice header read.
		if(length >= 1) {
			int nalType = data[offset] & 0x1F;
			if(nalType == 5) { // IDR
				result.keyFrame = true;
			} else if(nalType == 7 || nalType == 8) { // SPS, PPS
				if(result.config == null) {
					result.config = new H264Config();
				}
				byte[] config = new byte[length];
				System.arraycopy(data, offset, config, 0, length);
				if(nalType == 7) {
					result.config.sps = config;
				} else {
					if(result.config.ppsList == null) {
						result.config.ppsList = new ArrayList<byte[]>();
					}
					result.config.ppsList.add(config);
				}
			} else if(nalType == 1) { // non-IDR slice
				// At most 20 bytes after the header are unescaped before decoding. A 3 that
				// follows two zero bytes is dropped.
				byte[] sliceData = new byte[20];
				int sliceSize = 0;
				for(int i=1;i<sliceData.length + 1 && i<length;++i) {
					// drop emulation prevention bytes
					if(i < 2 || data[offset+i] != 3 || data[offset+i-1] != 0 || data[offset+i-2] != 0) {
						sliceData[sliceSize] = data[offset+i];
						++sliceSize;
					}
				}
				BitReader bitReader = new BitReader(sliceData, sliceSize);
				@SuppressWarnings("unused")
				int first_mb_in_slice = bitReader.readExpGolomb();
				int slice_type = bitReader.readExpGolomb();
				if(slice_type == 2 || slice_type == 7) {//I_All, SI_All
					result.keyFrame = true;
				}
			} 
		}
	}

	/**
	 * Parses NAL units of the frame data.
	 *
	 * @param data data to parse
	 * @param offset offset of the NAL units within the data
	 * @param length size of the NAL units
	 * @return parse result
	 */
	public ParseResult parseNalUnits(byte[] data, int offset, int length) {
		// Each unit runs from just after one 00 00 01 up to the next start code; the last unit
		// runs to the end of the range. Bytes before the first start code are ignored, and the
		// scan stops 3 bytes before the end.
		ParseResult ret = new ParseResult();
		int unitStart = -1;
		for(int i=0;i<length-3;++i) {
			if(data[offset+i] == 0 && data[offset+i+1] == 0 && data[offset+i+2] == 1) {
				if(unitStart >= 0) {
					parseNal(ret, data, offset + unitStart, i - unitStart);
				}
				unitStart = i + 3;
			}
		}
		// unitStart is at least 3 once a start code has been found, so this only checks that one
		// was found.
		if(unitStart > 0) {
			parseNal(ret, data, offset + unitStart, length - unitStart);
		}
		return ret;
	}
	
	/**
	 * Writes a frame to RTMP client
	 *
	 * @param track video track
	 * @param call call providing the RTMP client and the stream id
	 */
	public void write(VideoTrack track, SipCall call) {
		Logger.logger.debug("H264Packet.write rtpData=" + track + " rtmpClient=" + (call.getRtmpClient() != null ? call.getRtmpClient().getLogin() : null));
		try {
			frameType = 2;
			
			byte[] data = new byte[5];
			byte[] sliceData = new byte[20];
			byte[] sliceRaw = new byte[20];
			H264Config config = null;
			boolean hasSlice = false;
			ChunkReader r = new ChunkReader(chunks, getLength());
			do {
				// Fewer than 5 remaining bytes cannot hold a length and a header. They are cut
				// off, and length becomes the number of bytes kept.
				if(r.available() < 5) {
					int pos = r.getPosition();
					if(pos < 0) {
						pos = 0;
					}
					if(pos > 0) {
						ChunkReader.truncate(chunks, pos);
					}
					this.length = pos;
					break;
				}
				r.readFully(data);
				int naluSize = BufferUtils.byteArrayToInt(data, 0, 4);
				int nalType = data[4] & 0x1F;
				int bytesRead = 0;
				// An IDR header alone marks a key frame; the unit's body is skipped unread.
				if(nalType == 5) { // IDR
					frameType = 1;
					hasSlice = true;
				} else if(nalType == 7 || nalType == 8) { // SPS, PPS
					if(r.available() >= naluSize - 1 - bytesRead) {
						byte[] configData = new byte[naluSize];
						configData[0] = data[4];
						r.read(configData, 1, naluSize - 1);
						bytesRead += naluSize - 1;
						if(config == null) {
							config = new H264Config();
						}
						if(nalType == 7) {
							config.sps = configData;
						} else if(nalType == 8) {
							if(config.ppsList == null) {
								config.ppsList = new ArrayList<byte[]>();
							}
							config.ppsList.add(configData);
						}
					}
				} else if(nalType == 9) {
					hasSlice = true;
					if(r.available() >= naluSize - 1 - bytesRead) {
						byte[] configData = new byte[naluSize];
						configData[0] = data[4];
						r.read(configData, 1, naluSize - 1);
						bytesRead += naluSize - 1;
						ParseResult result = parseNalUnits(configData, 3, configData.length - 3);
						if(result.keyFrame) {
							frameType = 1;
						}
						if(result.config != null) {
							config = result.config;
						}
					}
				} else if(nalType == 1) { // non-IDR slice
					hasSlice = true;
					// Reads at most 20 bytes of the slice, limited by what remains and by the unit
					// size. These bytes are used to decode first_mb_in_slice and slice_type.
					int toCopy = sliceRaw.length;
					if(toCopy > r.available()) {
						toCopy = r.available();
					}
					if(toCopy > naluSize - 1) {
						toCopy = naluSize - 1;
					}
					r.read(sliceRaw, 0, toCopy);
					bytesRead = toCopy;
					int sliceSize = 0;
					for(int i=0;i<toCopy;++i) {
						// drop emulation prevention bytes
						if(i < 2 || sliceRaw[i] != 3 || sliceRaw[i-1] != 0 || sliceRaw[i-2] != 0) {
							sliceData[sliceSize] = sliceRaw[i];
							++sliceSize;
						}
					}
					BitReader bitReader = new BitReader(sliceData, sliceSize);
					@SuppressWarnings("unused")
					int first_mb_in_slice = bitReader.readExpGolomb();
					int slice_type = bitReader.readExpGolomb();
					if(slice_type == 2 || slice_type == 7) {//I_All, SI_All
						frameType = 1;
					} else if(slice_type == 1 || slice_type == 6) {//B, B_All
						frameType = 3;
					}
				} else if(nalType <= 6) {
					hasSlice = true;					
				}
				// If the unit runs past the data, the frame is cut back to where the unit began:
				// the position minus the 5 header bytes and the bytes already read. For example, a
				// unit at 80 with 15 bytes read leaves the position at 100, and the frame is cut
				// to 80.
				if(r.available() < naluSize - 1 - bytesRead) {
					int pos = r.getPosition();
					pos -= 5 + bytesRead;
					if(pos < 0) {
						pos = 0;
					}
					if(pos > 0) {
						ChunkReader.truncate(chunks, pos);
					}
					this.length = pos;
					break;
				}
				r.skip(naluSize - 1 - bytesRead);
			} while(r.available() != 0);
			
			// A codec config is sent only when both SPS and PPS are known and the result differs
			// from the track's stored config. Storing it on the track first keeps the same config
			// from being sent twice.
			if(config != null) {
				boolean updateConfig = false;
				boolean writeConfig = false;
				byte[] codecConfig = null;
				if(config.sps != null && config.ppsList != null) {
					byte[] profileBytes = null;
					String profileLevelId = track.getTrackInfo().getFormatByName("profile-level-id");
					if(profileLevelId != null) {
						profileBytes = BufferUtils.decodeHexString(profileLevelId);
					}
										
					codecConfig = RTPUtils.formatH264CodecConfig(config.sps, config.ppsList, profileBytes);
					if(codecConfig != null) {
						byte[] oldConfig = track.getCodecConfig();
						if(oldConfig == null) {
							updateConfig = true;
							writeConfig = true;
						} else {
							if(!Arrays.equals(oldConfig, codecConfig)) {
								updateConfig = true;
								writeConfig = true;
							}
						}
					}
				}
				
				if(updateConfig) {
					track.setCodecConfig(codecConfig);
				}
				
				if(writeConfig) {
					// Sequence header: 23 is frame type 1 in the high nibble plus codec 7 in the
					// low nibble. It is followed by packet type 0, a zero 24-bit composition time,
					// and then the config record.
					byte[] codecPrefix = new byte[codecConfig.length + 5];
					System.arraycopy(codecConfig, 0, codecPrefix, 5, codecConfig.length);
					codecPrefix[0] = 23;
					codecPrefix[1] = 0;
					codecPrefix[2] = 0;
					codecPrefix[3] = 0;
					codecPrefix[4] = 0;
					call.getRtmpClient().playVideo(call.getId(), codecPrefix, timecode);
				}
			}
			
			// Frame tag: the frame type and codec 7, then packet type 1, then the composition time
			// as 24 bits big-endian.
			byte[] frameData = new byte[5];
			frameData[0] = (byte)((frameType << 4) + 7);
			frameData[1] = 1;
			frameData[2] = (byte)(compositionTime >> 16 & 0xFF);
			frameData[3] = (byte)(compositionTime >> 8 & 0xFF);
			frameData[4] = (byte)(compositionTime & 0xFF);
						
			// A frame is sent only if it has slice-type content, still has bytes after truncation,
			// and the call has an RTMP client.
			if(hasSlice && getLength() > 0) {
				if (call.getRtmpClient() != null) {
					int frameDataLength = frameData.length;
					byte[] dataPacket = new byte[totalLength() + frameDataLength];
					System.arraycopy(frameData, 0, dataPacket, 0, frameDataLength);
					byte[] packet = toBytes();
					System.arraycopy(packet, 0, dataPacket, frameDataLength, packet.length);
					call.getRtmpClient().playVideo(call.getId(), dataPacket, timecode);
				}
			}
		} catch (Exception e) {
			// Any failure while parsing or sending is printed, and the frame is not sent.
			e.printStackTrace();
		}
	}
	
	/**
	 * Get the full length of the packet data.
	 *
	 * @return the length of the data
	 */
	public int totalLength() {
		// Sums getLength over every chunk, which gives the size of the array toBytes produces.
		int total = 0;
		Iterator<ByteChunk> it = chunks.iterator();
		while(it.hasNext()) {
			ByteChunk chunk = it.next();
			total += chunk.getLength();
		}
		return total;
	}
	
	/**
	 * Packet content as array of bytes.
	 *
	 * @return array of bytes with the packet data
	 */
	public byte[] toBytes() {
		// Copies each chunk's range of its backing array, in list order.
		byte[] data = new byte[totalLength()];
		int pos = 0;
		Iterator<ByteChunk> it = chunks.iterator();
		while(it.hasNext()) {
			ByteChunk chunk = it.next();
			System.arraycopy(chunk.getData(), chunk.getOffset(), data, pos, chunk.getLength());
			pos += chunk.getLength();
		}
		return data;
	}

	/**
	 * NAL units parse result.
	 */
	class ParseResult {
		/**
		 * Whether the frame is a key frame.
		 */
		public boolean keyFrame = false;
		/**
		 * Codec config record for the frame.
		 */
		public H264Config config = null;
	}

}
