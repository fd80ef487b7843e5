/*
 * Decodes little-endian values from a byte array in the order ByteStreamWriter appended them,
 * moving one cursor, ndx, forward on each read. Fixed-size reads check the remaining length before
 * advancing, so a DataNotEnoughException leaves the cursor unchanged, except in readDate, where
 * the first int may already be consumed when the second fails. Strings are zero-terminated UTF-8.
 */
package com.obrorex.support.byteStream;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public class ByteStreamReader {
	public static class DataNotEnoughException extends Exception {
		private static final long serialVersionUID = 1L;
	}
	private byte[] data;
	
	/**
	 * Offset of the next unread byte, from 0 up to length.
	 */
	private int ndx = 0;
	private int length;
	
	public ByteStreamReader(byte[] data) {
		this.data = data;
		this.length = data.length;
	}
	
	public byte readByte() throws DataNotEnoughException {
		int start = ndx;
		if( ndx + 1 > length) {
			throw new DataNotEnoughException();
		}
		ndx += 1;
		return data[start];
	}
	
	public boolean readBoolean() throws DataNotEnoughException {
		int start = ndx;
		if( ndx + 1 > length) {
			throw new DataNotEnoughException();
		}
		ndx += 1;
		return data[start] != 0;
	}
	
	public short readShort() throws DataNotEnoughException {
		int start = ndx;
		if( ndx + 2 > length) {
			throw new DataNotEnoughException();
		}
		ndx += 2;
		// The low byte is masked to 0..255 and the high byte keeps its sign, so bytes 0x34, 0x12
		// give 0x1234 and 0xFF, 0xFF give -1.
		return (short)((data[start]&0xFF) + ((int)data[start+1] << 8));
	}

	public short readUShort() throws DataNotEnoughException {
		int start = ndx;
		if( ndx + 2 > length) {
			throw new DataNotEnoughException();
		}
		ndx += 2;
		return (short)((data[start]&0xFF) + ((data[start+1]&0xFF) << 8));
	}

	public int readInt() throws DataNotEnoughException {
		int start = ndx;
		if( ndx + 4 > length) {
			throw new DataNotEnoughException();
		}
		ndx += 4;
		return  (data[start]&0xFF) 
				+ ((data[start+1]&0xFF) << 8)
				+ ((data[start+2]&0xFF) << 16)
				+ ((int)data[start+3] << 24);
	}

	public java.util.Date readDate() throws DataNotEnoughException {
		// The low word is masked to unsigned so that a negative low int cannot spill ones into the
		// upper 32 bits.
		long r = readInt() & 0xffffffffL;
		r += ((long)readInt()) << 32;
		// A stored 0 is the writer's null marker, so a Date at epoch millisecond 0 also reads back
		// as null.
		if( r == 0 ) {
			return null;
		}
		return new java.util.Date(r);
	}
	
	public String readString() throws DataNotEnoughException {
		if (ndx >= length) {
			throw new DataNotEnoughException();
		}
		int end = ndx;
		// Scans for the zero terminator; a string that runs to the end without one throws and
		// leaves ndx unmoved.
		while (data[end] != 0) {
			end++;
			if( end >= length ) {
				throw new DataNotEnoughException();
			}
		}
		String s = null;
		if (end == ndx) {
			s = new String();
		} else {
			try {
				s = new String(data, ndx, end - ndx, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		ndx = end + 1;
		return s;
	}

	public String readNullOrString() throws DataNotEnoughException {
		String r = readString();
		// Turns the empty string that ByteStreamWriter writes for null back into null.
		if( r.isEmpty() ) {
			return null;
		}
		return r;
	}
	
	public void readBytes(byte[] bs) throws DataNotEnoughException {
		if (ndx + bs.length > length) {
			throw new DataNotEnoughException();
		}
		System.arraycopy(data, ndx, bs, 0, bs.length);
		this.ndx += bs.length;
	}

	public byte[] readBytes(int count) throws DataNotEnoughException {
		byte[] bytes = new byte[count];
		readBytes(bytes);
		return bytes;
	}

	public int remainBytes() {
		return this.length - this.ndx;
	}
}
