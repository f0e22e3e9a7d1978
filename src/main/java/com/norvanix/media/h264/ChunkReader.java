/*
 * Presents a list of ByteChunk regions as one stream: position counts the bytes consumed across
 * all chunks, read copies from whichever chunks cover it, and truncate trims a list in place to a
 * byte count.
 */
package com.norvanix.media.h264;

import java.util.List;

/**
 * Reads a list of byte chunks as one stream of bytes.
 */
public class ChunkReader {

	private final List<ByteChunk> chunks;
	private final int length;
	private int position = 0;

	/**
	 * @param chunks chunks to read
	 * @param length number of bytes to read from the chunks
	 */
	public ChunkReader(List<ByteChunk> chunks, int length) {
		this.chunks = chunks;
		this.length = length;
	}

	/**
	 * Returns the number of bytes read or skipped so far.
	 *
	 * @return the position in the stream
	 */
	public int getPosition() {
		return position;
	}

	public int available() {
		return length - position;
	}

	public void skip(int count) {
		position += count;
	}

	public void readFully(byte[] buffer) {
		read(buffer, 0, buffer.length);
	}

	/**
	 * Copies len bytes from the current position.
	 */
	public void read(byte[] buffer, int off, int len) {
		int start = 0;
		// Each call rescans from the first chunk, with start as the stream offset of the current
		// chunk, and copies from every chunk that reaches past position until len is met.
		for(ByteChunk chunk : chunks) {
			int end = start + chunk.getLength();
			if(len > 0 && position < end) {
				int count = Math.min(len, end - position);
				System.arraycopy(chunk.getData(), chunk.getOffset() + position - start, buffer, off, count);
				position += count;
				off += count;
				len -= count;
			}
			start = end;
		}
	}

	/**
	 * Keeps the first length bytes of the chunks and drops the rest.
	 */
	public static void truncate(List<ByteChunk> chunks, int length) {
		int start = 0;
		for(int i=0;i<chunks.size();++i) {
			ByteChunk chunk = chunks.get(i);
			// Example: chunk lengths 5, 8 and 4 with a length of 10 shorten the second chunk to 5
			// and drop the third; a list shorter than length stays unchanged.
			if(start + chunk.getLength() >= length) {
				chunks.set(i, new ByteChunk(chunk.getData(), chunk.getOffset(), length - start));
				chunks.subList(i + 1, chunks.size()).clear();
				return;
			}
			start += chunk.getLength();
		}
	}
}
