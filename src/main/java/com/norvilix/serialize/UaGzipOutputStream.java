/*
 * Gzip output stream whose reset() restarts compression on the same underlying stream. It resets
 * the deflater, writes a fixed ten-byte header that starts with the gzip magic and the deflate
 * method, and clears the CRC. Output written after the reset therefore follows a fresh header and
 * uses a fresh checksum.
 */
package com.norvilix.serialize;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

public class UaGzipOutputStream extends GZIPOutputStream {
	public UaGzipOutputStream(OutputStream out) throws IOException {
		super(out);
	}

	public UaGzipOutputStream(OutputStream out, int size) throws IOException {
		super(out, size);
	}
	
	private final static int GZIP_MAGIC = 0x8b1f;

	private final static byte[] header = new byte[] {
        (byte) GZIP_MAGIC,
        (byte)(GZIP_MAGIC >> 8),
        Deflater.DEFLATED,
        0,
        0,
        0,
        0,
        0,
        0,
        0
	};
	
	private void writeHeader() throws IOException {
		out.write(header);
	}
	
	public void reset() throws IOException {
		def.reset();
		writeHeader();
		crc.reset();
	}
}
