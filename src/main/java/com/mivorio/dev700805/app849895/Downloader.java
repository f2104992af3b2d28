/*
 * Checks the status and content type before anything is written to disk, then streams the body
 * into the file. The listener is asked for the buffer size once and is told the progress only when
 * a full buffer, or the last partial one, has been written. The finally block always closes,
 * disconnects and, unless the loop ran to its end, deletes the file.
 */
package com.mivorio.dev700805.app849895;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file with the platform's URLConnection, in chunks of the listener's buffer
 * size, reporting the total and the progress after each chunk. An error status or an unacceptable
 * MIME type fails with IOException. A failed or cancelled download leaves no file behind.
 */
public final class Downloader {

	/** Told the total, asked the buffer size, and told the progress; answers true to cancel. */
	public interface ProgressListener {
		void setTotalBytes(long totalBytes);

		int getBufferSize();

		boolean reportProgress(long progressBytes);
	}

	private Downloader() {
	}

	public static void download(String from, File file, String acceptHeader,
			Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		// openConnection doesn't connect; the first call that needs the response, getResponseCode
		// or getContentType, does.
		URLConnection connection = new URL(from).openConnection();
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		InputStream in = null;
		OutputStream out = null;
		boolean complete = false;
		try {
			if (connection instanceof HttpURLConnection) {
				int status = ((HttpURLConnection) connection).getResponseCode();
				// Integer division maps every status from 200 to 299 onto 2, so a 304 or a 404
				// gives 3 or 4 and throws; a connection that isn't HTTP skips this check.
				if (status / 100 != 2) {
					throw new IOException("HTTP " + status + ": " + from);
				}
			}
			String type = connection.getContentType();
			if (type != null && unacceptableMimeTypes != null) {
				// Drops any parameters and the case, so "Audio/MPEG; charset=x" becomes
				// "audio/mpeg"; the collection must therefore hold lower-case bare types.
				String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + ": " + from);
				}
			}
			// getContentLength gives -1 when the length is unknown, and that is reported as 0.
			listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
			byte[] buffer = new byte[listener.getBufferSize()];
			in = connection.getInputStream();
			out = new FileOutputStream(file);
			long progress = 0;
			int filled = 0;
			int count = 0;
			while (count >= 0) {
				// The read fills the rest of the buffer, so several short reads can add up to one
				// chunk.
				count = in.read(buffer, filled, buffer.length - filled);
				if (count > 0) {
					filled += count;
				}
				// A chunk is written when the buffer is full or the data has ended.
				if (filled == buffer.length || (count < 0 && filled > 0)) {
					// With a 4096-byte buffer and a 10000-byte body, chunks are written at 4096
					// and 8192, then the last 1808 bytes once read returns -1, reporting 4096,
					// 8192 and 10000.
					out.write(buffer, 0, filled);
					progress += filled;
					filled = 0;
					if (listener.reportProgress(progress)) {
						// Returning here skips complete = true, so the finally block deletes the
						// partial file.
						return;
					}
				}
			}
			complete = true;
		} finally {
			// The streams are closed before the delete below runs.
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
			if (!complete) {
				file.delete();
			}
		}
	}
}
