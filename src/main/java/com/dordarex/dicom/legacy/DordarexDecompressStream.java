/*
 * Decodes a run-based compressed byte stream on the fly as an InputStream. The constructor reads a
 * header code, a 4-byte length and a seed byte or short. Each refill then reads one block, made of
 * a function code and a count byte followed by a payload of repeats, differences or literal
 * values, and writes the decoded values into a 512-byte buffer that the read methods drain.
 * lastByte and lastShort carry the latest value across blocks as the base for repeats and
 * differences, and an end code makes every later read report end of stream.
 */
package com.dordarex.dicom.legacy;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DordarexDecompressStream extends FilterInputStream {

	// -- constructor

	public DordarexDecompressStream(InputStream in)
		throws IOException
	{
		super(in);
		outBuff = new byte[SIZE];
		decompress_init();
	}

    // -- public

	public final int read()
		throws IOException
	{
		// Refills only after the buffer is fully consumed, past blocks that yield no value. A block
		// yields at most 255 values, 510 bytes for shorts, which fits in SIZE 512.
		while ( outPosRead >= outPos && !endOfDecompress ) {
			outPos     = 0;
			outPosRead = 0;
			decompress_more();
		}
		return endOfDecompress ? -1 : outBuff[outPosRead++] & 0x000000FF;
	}

	public final int read(byte[] buff, int pos, int len)
		throws IOException
	{
		// Refills at most once, so a call returns only what is left in the buffer and may give
		// fewer than len bytes; readFully() loops until len is reached.
		if ( outPosRead >= outPos ) {
			outPos     = 0;
			outPosRead = 0;
			decompress_more();
		}
		if ( endOfDecompress && outPosRead >= outPos )  {
			return -1;
		}
		int cnt = Math.min(len, outPos - outPosRead);
		System.arraycopy(outBuff, outPosRead, buff, pos, cnt);
		outPosRead += cnt;
		return cnt;
	}

	public final int read(byte[] buff) throws IOException {
		return read(buff, 0, buff.length);
	}

	public final void readFully(byte[] buff) throws IOException {
		readFully(buff, 0, buff.length);
	}

	public final void readFully(byte[] buff, int off, int len)
		throws IOException
	{
		if (len < 0)
			throw new IndexOutOfBoundsException();
		int n = 0;
		// Throws EOFException if the stream ends first, leaving the bytes already copied in buff.
		while (n < len) {
			int count = read(buff, off + n, len - n);
			if (count < 0)
				throw new EOFException();
			n += count;
		}
	}

	// -- static, public

	public static final byte
		SH_INIT_SWAP   =   1,   // Short history initialization
		SH_INIT_NOSWAP =   2,   // Short history initialization
		CH_INIT        =   3,   // Char history initialization
		CH_END         =  -2,   // End marker
		SH_END         =  -1,   // End marker
		SH_REP         =  10,   // Short Repetition: repeats the last
								//   short value for a fixed number of times
								// byte length
		SH_NIB_DIF     =  12,   // Short Nibble Difference
								// byte length
		SH_CHAR_DIF    =  14,   // Short Character Difference with 127 offset
								// byte length
		SH_INCOMP_12   =  16,   // Incompressible 12 Bit/Pixel
								// byte length
		SH_INCOMP      =  18,   // Incompressible
								// byte length
		CH_REP         = 110,   // Character Repetition: repeats the last
								// character for a fixed number of times
								// byte length
		CH_NIB_DIF     = 112,   // Character Nibble Difference
								// byte length
		CH_INCOMP      = 118;   // Incompressible byte-wise
								// byte length;


	// -- private

	private final void decompress_init()
		throws IOException
	{
		byte function = readByte();
		switch(function) {
			case SH_INIT_SWAP:
			case SH_INIT_NOSWAP:
			case CH_INIT:
				// compressed length, read but not used
				int
					length = ((((readByte() & 0xFF) << 8
							| readByte() & 0xFF) << 8
						 | readByte() & 0xFF) << 8
					  | readByte() & 0xFF);
		}
		// Either short code seeds a short from a high byte then a low byte; the seed is the first
		// output and the base for the first block. Other codes seed nothing.
		switch(function) {
			case SH_INIT_SWAP:
			case SH_INIT_NOSWAP:
				byte high = readByte();
				byte low = readByte();
				out(high, low);
				break;

			case CH_INIT:
				byte value = readByte();
				out(value);
				break;
		}
	}

	private final void decompress_more()
		throws IOException
	{
		if ( endOfDecompress ) {
			return;
		}
		byte fc = readByte();
		switch ( fc ) {
		case CH_END:        // end marker
			endOfDecompress = true;
			return;

		case SH_END: // no more data return
			endOfDecompress = true;
			return;

		default:
			// The count byte is unsigned, 0 to 255, and counts output values, not input bytes.
			int cnt =  readByte() & 0xFF;
			switch ( fc ) {
			case SH_REP: // 10
				for(short ls = getLastShort(); cnt-- > 0;) {
					out(ls);
				}
				return;

			case SH_CHAR_DIF: // 14
				// Each byte adds its value minus 127: from 1000, bytes 130 and 120 give 1003 and
				// 996, wrapping to 16 bits.
				int ds = getLastShort() & 0xFFFF;
				while(cnt-- > 0) {
					ds += (readByte() & 0xFF) - 127;
					out((short)ds);
				}
				return;

			case SH_NIB_DIF: // 12
				int dis = getLastShort() & 0xFFFF;
				if ( cnt == 0 ) {
					throw new DordarexInvalidFormatException(
						"length decoding mismatch");
				}
				// Each byte holds two steps, high nibble first, each minus 7: byte 0x95 from 1000
				// gives 1002 then 1000. An odd count stops after the high nibble.
				do {
					int x = readByte();
					int r = (x >> 4 & 0x000F) - 7;
					dis += r;
					out((short)dis);
					if ( --cnt == 0) {
						return;
					}
					r = (x & 0x000F) - 7;
					dis += r;
					out((short)dis);
				} while(--cnt != 0);
				return;

			case SH_INCOMP_12: // 16
				// Three bytes pack two 12-bit values: 0xAB 0xCD 0xEF give 0x0ABC and 0x0DEF. An
				// odd count stops after the first value, and a count of 0 fails after one value.
				do {
					int n  = readByte();
					int n1 = readByte();
					out((byte)(n >> 4 & 0x0F), (byte)(n << 4 & 0x00F0 | n1 >> 4 & 0x0000000F));
					if ( --cnt == 0) {
						return;
					}
					if ( cnt < 0 ) {
						throw new DordarexInvalidFormatException(
							"length decoding mismatch");
					}
					n = readByte();
					out((byte)(n1 & 0x000F), (byte)(n));
				} while(--cnt != 0);
				return;

			case CH_REP: // 110
				for(byte b = getLastByte(); cnt-- > 0;) {
					out(b);
				}
				return;

			case CH_NIB_DIF: // 112
				int d = getLastByte() & 0xFF;
				if ( cnt == 0 ) {
					throw new DordarexInvalidFormatException(
						"length decoding mismatch");
				}
				do {
					int x = readByte();
					int r = (x >> 4 & 0x000F) - 7;
					d += r;
					out((byte)d);
					if ( --cnt == 0) {
						return;
					}
					r = (x & 0x000F) - 7;
					d += r;
					out((byte)d);
				} while(--cnt != 0);
				return;

			case SH_INCOMP: // 18
				while(cnt-- > 0) {
					int n  = readByte();
					int n1 =  readByte();
					out((byte)n, (byte)n1);
				}
				return;

			case CH_INCOMP: // 118
				while(cnt-- > 0) {
					int n =  readByte();
					out((byte)n);
				}
				return;

			// An unknown code fails only after its count byte has been read.
			default:
				throw new DordarexInvalidFormatException(
					"illegal function code while decompressing: "
					+ fc);
			}
		}
	}

	private final void out(byte b) {
		lastByte = b;
		outCnt++;
		outBuff[outPos++] = b;
	}

	/**
	 * Shorts go into the buffer low byte first, so 0x0ABC is read back as BC 0A.
	 */
	private final void out(short s) {
		lastShort = s;
		outCnt += 2;
		outBuff[outPos++] = (byte)(s                & 0x00FF);
		outBuff[outPos++] = (byte)(s >> 8);
	}

	/**
	 * b1 is the high byte and b2 the low byte of the short.
	 */
	private final void out(byte b1, byte b2) {
		short s = (short)((b1 << 8) | (b2 & 0xFF));
		out(s);
	}

	/**
	 * Running out of input inside a header or block is a format error, unlike the end codes.
	 */
	private final byte readByte() throws IOException {
		int b = super.read();
		if ( b == -1 ) {
			throw new DordarexInvalidFormatException(
				"Unexpected end of file");
		}
		inCnt++;
		return (byte)b;
	}

	private final  byte getLastByte() {
		return lastByte;
	}
	private byte  lastByte = (byte)0;

	private final  short getLastShort() {
		return lastShort;
	}
	private short lastShort = (short)0;

	// -- private, instance

	private int   outCnt = 0;

	private static final int SIZE = 512;

	private byte[] outBuff = new byte[SIZE];
	private int    outPos  = 0,
				   outPosRead = 0;
	private boolean endOfDecompress = false;

	private int   inCnt = 0;

}
