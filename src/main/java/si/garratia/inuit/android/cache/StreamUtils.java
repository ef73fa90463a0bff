/*
 * Static helpers for closing streams while only logging close failures, choosing a charset from a
 * response's Content-Type header, opening a Reader on the response body with it, and reading a
 * Reader or InputStream to its end.
 */
package si.garratia.inuit.android.cache;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

import si.garratia.inuit.android.log.Logger2;

public class StreamUtils {
	private StreamUtils() {
	}

	public static void closeQuietly(InputStream input) {
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				Logger2.warning("Could not close stream", e);
			}
		}
	}

	public static void closeQuietly(OutputStream output) {
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				Logger2.warning("Could not close out stream", e);
			}
		}
	}

	public static String getCharset(HttpResponse response) {
		String charset = null;
		Header contentTypeHeader = response.getFirstHeader("Content-Type");
		if (contentTypeHeader != null) {
			String contentType = contentTypeHeader.getValue();
			if (contentType != null) {
				int charsetPos = contentType.indexOf("charset=");
				// The value is everything after "charset=" up to the end, so "text/html;
				// charset=UTF-8" gives "UTF-8"; a match at position zero is not used.
				if (charsetPos > 0) {
					charset = contentType.substring(charsetPos + "charset=".length());
				}
			}
		}
		// No header, no charset parameter or an empty value all fall back to ISO-8859-1.
		if (TextUtils.isEmpty(charset)) {
			charset = "ISO-8859-1";
		}
		return charset;
	}

	public static Reader getReader(HttpResponse response) throws IOException {
		String charset = getCharset(response);
		InputStream input = response.getEntity().getContent();
		InputStreamReader reader;
		try {
			reader = new InputStreamReader(input, charset);
		} catch (UnsupportedEncodingException e) {
			Logger2.warning("Could not open", e);
			reader = new InputStreamReader(input);
		}
		return reader;
	}

	public static String readString(Reader reader) throws IOException {
		StringBuffer buffer = new StringBuffer();
		try {
			char[] buf = new char[1024 * 4];
			int r = reader.read(buf);
			while (r >= 0) {
				buffer.append(buf, 0, r);
				r = reader.read(buf);
			}
		} finally {
			// The reader is closed even when reading throws, so callers get no stream to reuse.
			reader.close();
		}
		return buffer.toString();
	}

	public static byte[] readBytes(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			byte[] buf = new byte[1024 * 4];
			int r = in.read(buf);
			while (r >= 0) {
				byteArrayOutputStream.write(buf, 0, r);
				r = in.read(buf);
			}
			return byteArrayOutputStream.toByteArray();
		} finally {
			// in is closed whether or not reading succeeds.
			in.close();
		}
	}
}
