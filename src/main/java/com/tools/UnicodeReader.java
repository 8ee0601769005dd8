package com.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * A Reader over a byte stream that skips a leading byte-order mark. A UTF-8 or UTF-16 mark
 * chooses the charset; without one the text is read as defaultEncoding, or as UTF-8 when that is
 * null. The mark is looked for at the first read.
 */
public class UnicodeReader extends Reader {
	private final PushbackInputStream in;
	private final String defaultEncoding;
	private Reader reader = null;

	public UnicodeReader(InputStream in, String defaultEncoding) {
		this.in = new PushbackInputStream(in, 3);
		this.defaultEncoding = defaultEncoding;
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		if (reader == null) {
			// Reads up to three bytes, then puts back whatever is not a mark.
			byte[] bom = new byte[3];
			int n = 0;
			int r;
			while (n < 3 && (r = in.read(bom, n, 3 - n)) > 0)
				n += r;

			String encoding;
			int skip;
			if (n == 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF) {
				encoding = "UTF-8";
				skip = 3;
			} else if (n >= 2 && (bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF) {
				encoding = "UTF-16BE";
				skip = 2;
			} else if (n >= 2 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE) {
				encoding = "UTF-16LE";
				skip = 2;
			} else {
				encoding = (defaultEncoding != null) ? defaultEncoding : "UTF-8";
				skip = 0;
			}
			if (n > skip)
				in.unread(bom, skip, n - skip);
			reader = new InputStreamReader(in, encoding);
		}
		return reader.read(cbuf, off, len);
	}

	@Override
	public void close() throws IOException {
		if (reader != null)
			reader.close();
		else
			in.close();
	}
}
