package com.valbeza.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Gives a text file the line endings of this platform: CR LF, CR and LF each become the
 * line.separator. Files whose name does not end in a text suffix pass through unchanged.
 */
public class LineEndingInputFilter extends FilterInputStream {

	static final String[] TextSuffixes = { ".txt", ".properties", ".sh", ".bat", ".html", ".htm" };

	boolean text = false;
	/**
	 * next starts at lineEnd.length, meaning no separator bytes are pending.
	 */
	byte[] lineEnd = System.getProperty("line.separator", "\n").getBytes();
	int next = lineEnd.length;

	public int read() throws IOException {
		if (!text)
			return in.read();
		if (next < lineEnd.length)
			return lineEnd[next++];
		int c = in.read();
		if (c == '\r' || c == '\n') {
			if (c == '\r') {
				int following = in.read();
				// The byte after a lone CR goes back to the stream to be read next. The cast holds
				// because the constructor always wraps the input in a PushbackInputStream.
				if (following != '\n' && following != -1)
					((PushbackInputStream) in).unread(following);
			}
			// The first separator byte is returned now and the rest on later calls. With a CR LF
			// separator, "a\nb" reads as a, CR, LF, b.
			next = 1;
			c = lineEnd[0];
		}
		return c;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (!text)
			return in.read(b, off, len);
		int count = 0;
		int c = 0;
		while (count < len && c != -1) {
			c = read();
			if (c != -1)
				b[off + count++] = (byte) c;
		}
		// -1 only when nothing was read. A len of 0 returns 0.
		if (count == 0 && len > 0)
			return -1;
		return count;
	}

	public LineEndingInputFilter(String filename, InputStream is) {
		super(new PushbackInputStream(is));
		// The suffix test ignores case, so README.TXT counts as text.
		String name = filename.toLowerCase();
		for (int i = 0; i < TextSuffixes.length; i++) {
			if (name.endsWith(TextSuffixes[i]))
				text = true;
		}
	}
}
