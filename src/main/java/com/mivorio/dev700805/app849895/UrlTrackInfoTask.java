/*
 * doInBackground fetches and parses the status page and leaves url and reason in fields.
 * onPostExecute reads them on the main thread after the background step has finished. A null
 * result always means failure, and reason then says which kind. Since an AsyncTask runs only once,
 * each lookup needs a new instance.
 */
package com.mivorio.dev700805.app849895;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a live stream's server for its status page and gives it as StreamInfo.
 *
 * The status page is "7.html" resolved against the stream's URL, as a browser resolves a link:
 * it sits in the stream's own folder. "http://host:8000/" and "http://host:8000/;" give
 * "http://host:8000/7.html", "http://host:8000/live/stream" gives "http://host:8000/live/7.html",
 * so two streams in different folders of one server have different status pages.
 *
 * A status page is a Shoutcast-style line, in the page's body or on its own: current listeners,
 * status (1 online), peak listeners, max listeners, unique listeners, bitrate and the song, split
 * by commas (the song may hold commas itself), e.g. "12,1,40,100,9,128,Artist - Song".
 *
 * On failure the listener hears onFailure(stream url, reason), then onTrackInfo(StreamInfo.empty()),
 * so the screen still shows the track without status. Both run on the main thread.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String, StreamInfo> {
	/** The server answers with a page that is not a status page. */
	public static final int NOT_A_STATUS_PAGE = -1;
	/** The server can't be reached or the answer can't be read. */
	public static final int UNREACHABLE = -2;
	/** The server has no status page at that address. */
	public static final int NO_STATUS_PAGE = -3;

	/** Hears the status of a live stream, or why there is none. */
	public interface Listener {
		void onTrackInfo(StreamInfo info);

		void onFailure(String url, int reason);
	}

	private final Listener listener;
	private String url;
	/**
	 * Set only on the failure paths, and read only when the result is null.
	 */
	private int reason;

	public UrlTrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		url = urls[0];
		try {
			// Resolving against the stream's url keeps the page in the stream's folder. A
			// malformed url throws MalformedURLException, an IOException, and so reports
			// UNREACHABLE.
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "7.html").openConnection();
			// Shoutcast servers answer a client that isn't a browser with the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				// Any answer other than 200, such as 404, counts as having no status page.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					reason = NO_STATUS_PAGE;
					return null;
				}
				String type = connection.getContentType();
				// "text/html; charset=..." passes the check. A missing type or a non-text type
				// such as an audio stream is rejected before any of the body is read.
				if (type == null || !type.startsWith("text/")) {
					reason = NOT_A_STATUS_PAGE;
					return null;
				}
				StringBuilder page = new StringBuilder();
				// The body is decoded as UTF-8 whatever charset the server names.
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						// Lines are joined with no separator, so a status line split over two
						// lines becomes one again.
						page.append(line);
					}
				} finally {
					reader.close();
				}
				StreamInfo info = parse(page.toString());
				if (info == null) {
					reason = NOT_A_STATUS_PAGE;
				}
				return info;
			} finally {
				// Runs on every path after the connection is opened, including the early returns.
				connection.disconnect();
			}
		} catch (IOException e) {
			reason = UNREACHABLE;
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (info == null) {
			listener.onFailure(url, reason);
			info = StreamInfo.empty();
		}
		listener.onTrackInfo(info);
	}

	/** The status line of a page, or null when the page holds none. */
	private static StreamInfo parse(String page) {
		// (?is) makes the match case-insensitive and lets . cross line breaks, and the lazy group
		// takes the first body only.
		Matcher body = Pattern.compile("(?is)<body[^>]*>(.*?)</body>").matcher(page);
		// For example, "<html><body><p>12,1,40,100,9,128,Song</p></body></html>" reduces to
		// "12,1,40,100,9,128,Song". A page without a body is stripped of its tags as a whole.
		String line = (body.find() ? body.group(1) : page).replaceAll("<[^>]*>", "").trim();
		// The limit of 7 leaves any further commas in the song. "12,1,40,100,9,128,Artist - Song,
		// Live" gives a seventh field of "Artist - Song, Live", and fewer than seven fields means
		// no status line.
		String[] fields = line.split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		// The fields are reordered for the constructor. For 12,1,40,100,9,128 that gives online 1,
		// current 12, unique 9, peak 40, max 100 and bitrate 128.
		return new StreamInfo(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3], numbers[5], fields[6].trim());
	}
}
