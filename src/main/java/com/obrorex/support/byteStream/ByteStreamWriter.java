/*
 * Builds a byte array by appending values in the little-endian, zero-terminated layout that
 * ByteStreamReader decodes; callers append fields in order and take the result with getBytes.
 */
package com.obrorex.support.byteStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

public class ByteStreamWriter {
	protected ByteArrayOutputStream baos = new ByteArrayOutputStream();
	
	public void append(String s) {
		// Null is written as the empty string, which readNullOrString turns back into null.
		if( s==null ) s = "";
		try {
			byte[] bytes = s.getBytes("UTF-8");
			baos.write(bytes, 0, bytes.length);
			baos.write(0);
		} catch (UnsupportedEncodingException e) {
		}
	}
	
	public void append(int d) {
		// ByteArrayOutputStream.write keeps only the low 8 bits, so 0x12345678 becomes 78 56 34
		// 12.
		baos.write(d);
		baos.write(d>>8);
		baos.write(d>>16);
		baos.write(d>>24);
	};
	
	public void appendShort(int d) {
		baos.write(d);
		baos.write(d>>8);
	}
	
	public void append(short d) {
		baos.write(d);
		baos.write(d>>8);
	}
	
	public void appendByte(int d) {
		baos.write(d);
	}
	
	public void append(byte d) {
		baos.write(d);
	}
	
	public void append(boolean flag) {
		baos.write( flag ? 1 : 0 );
	}
	
	public void append(java.util.Date d) {
		if( d == null ) {
			append(0);
			append(0);
			return;
		}
		long n = d.getTime();
		append((int)n);
		append((int)(n>>32));
	}
	
	public void append(byte[] bs) {
		try {
			baos.write(bs);
		} catch (IOException e) {
		}
	}
	
	public byte[] getBytes() {
		return baos.toByteArray();
	}
}
