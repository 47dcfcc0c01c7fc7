/*
 * Reads a wrapped input stream to its end and returns it as text; the stream stays open until
 * close is called.
 */
package cn.teldero.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class JFile {
	private InputStream in;

	public JFile(InputStream in) {
		this.in = in;
	}

	public String readAllText() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		// Decodes with the platform default charset.
		return out.toString();
	}

	public void close() throws IOException {
		in.close();
	}
}
