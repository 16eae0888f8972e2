/*
 * Lets at most a fixed number of bytes be read through the wrapped stream, then reports end of
 * stream.
 */
package com.pelsavio.neutron.scheduler;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ChunkedInputStream extends FilterInputStream {
	private final int limit;
	private int position;

	public ChunkedInputStream(InputStream in, int bytesToWrite) {
		super(in);
		position = 0;
		limit = bytesToWrite;
	}

	/**
	 * Reports the whole limit, not what remains, so it equals the length only before reading
	 * starts.
	 */
	public int available() {
		return limit;
	}

	// Reads at most up to the configured limit, then reports end of stream.
	public int read(byte buffer[], int offset, int byteCount) throws IOException {
		int ret;
		if (position == limit) {
			ret = -1;
		} else {
			// For example, with limit 100, 90 already read and 50 requested, only 10 are asked
			// for.
			if (position + byteCount > limit)
				byteCount = limit - position;
			ret = super.read(buffer, offset, byteCount);
			if (ret > 0)
				position += ret;
		}

		return ret;
	}
}
