/*
 * Tests the track-info tasks against an HttpStandIn started once for the whole class.
 * UrlTrackInfoTask reads a stream's status and answers through a listener: a StreamInfo on
 * success; on failure, the URL and a reason code, followed by StreamInfo.empty() as a second
 * callback. The asset and stream tag tasks read their tags through MediaMetadataRetriever, which
 * Robolectric answers from metadata registered for each data source in advance. Every task is
 * awaited, and then the main looper is idled so that its callbacks have run before the checks.
 */
package com.mivorio.dev700805.app849895;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The track-info tasks: a live stream's status from its server, and a track's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private static HttpStandIn server;
	private final List<Object> heard = new ArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception {
		server = HttpStandIn.start(0);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/** Runs the task to its end, callbacks included. */
	private void await(AsyncTask<?, ?, ?> task) throws Exception {
		// get waits up to 10 s for the background result; the idle then runs the callbacks posted
		// to the main looper.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The listener appends whatever it receives in order, so the returned list shows the whole
	 * sequence of callbacks.
	 */
	private List<Object> status(String url) throws Exception {
		heard.clear();
		await(new UrlTrackInfoTask(new UrlTrackInfoTask.Listener() {
			@Override
			public void onTrackInfo(StreamInfo info) {
				heard.add(info);
			}

			@Override
			public void onFailure(String url, int reason) {
				heard.add(url);
				heard.add(reason);
			}
		}).execute(url));
		return heard;
	}

	private static List<Object> fields(StreamInfo info) {
		return Arrays.<Object>asList(info.online, info.currentListeners, info.uniqueListeners,
				info.peakListeners, info.maxListeners, info.bitrate, info.getName());
	}

	@Test
	public void statusPagesInTheStreamsFolderGiveTheirStatus() throws Exception {
		StreamInfo live = (StreamInfo) status(server.url("/live/stream")).get(0);
		// In order: online, current, unique, peak and max listeners, bitrate and name.
		assertEquals(Arrays.<Object>asList(1, 12, 9, 40, 100, 128, "Night Shift, Live at the Hall"), fields(live));
		// A status that loads gives exactly one callback.
		assertEquals(1, heard.size());
		StreamInfo radio = (StreamInfo) status(server.url("/radio/;")).get(0);
		// An offline station has 0 current listeners and an empty name.
		assertEquals(Arrays.<Object>asList(0, 0, 2, 3, 50, 64, ""), fields(radio));
	}

	@Test
	public void failuresTellTheirReasonThenShowNoStatus() throws Exception {
		String page = server.url("/news/stream");
		List<Object> notStatus = status(page);
		assertEquals(page, notStatus.get(0));
		// A page that isn't a status page fails with reason -1 or -3, and then an empty StreamInfo
		// follows.
		assertTrue(Arrays.asList(-1, -3).contains(notStatus.get(1)));
		assertSame(StreamInfo.empty(), notStatus.get(2));

		String missing = server.url("/gone/stream");
		// A path the server doesn't have fails with -3.
		assertEquals(Arrays.<Object>asList(missing, -3, StreamInfo.empty()), status(missing));

		// Starting and then stopping a server gives a port on which nothing listens any more.
		HttpStandIn closed = HttpStandIn.start(0);
		closed.stop();
		List<Object> unreachable = status(closed.url("/live/stream"));
		assertEquals(3, unreachable.size());
		// A refused connection still makes three callbacks, but its reason is neither -1 nor -3.
		assertTrue(!Arrays.asList(-1, -3).contains(unreachable.get(1)));
		assertSame(StreamInfo.empty(), unreachable.get(2));
	}

	@Test
	public void tagsAreThoseThePlatformReports() throws Exception {
		final List<TrackTags> tags = new ArrayList<>();
		TrackTagsCallback callback = new TrackTagsCallback() {
			@Override
			public void onResult(TrackTags result) {
				tags.add(result);
			}
		};
		AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio414434/track1.wav");
		// The fake retriever looks up metadata by data source, so this one is built from the
		// asset's descriptor, offset and length.
		DataSource asset = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Intro");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "First");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2001");
		await(new AssetTrackInfoTask(callback).execute(file));

		String url = server.url("/audio/track2.wav");
		// The stream is registered as its URL with an empty header map.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, Collections.<String, String>emptyMap()),
				METADATA_KEY_ARTIST, "Solo");
		await(new StreamTrackInfoTask(callback).execute(url));

		String broken = server.url("/audio/broken.wav");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
		// The retriever throws for this source, so the task has no tags to report.
		await(new StreamTrackInfoTask(callback).execute(broken));

		assertEquals(Arrays.asList("Intro", "The Band", "First", "2001"),
				Arrays.asList(tags.get(0).title, tags.get(0).artist, tags.get(0).album, tags.get(0).year));
		// Tags the retriever doesn't have come back as empty strings, not null.
		assertEquals(Arrays.asList("", "Solo", "", ""),
				Arrays.asList(tags.get(1).title, tags.get(1).artist, tags.get(1).album, tags.get(1).year));
		// A failure hands over the shared TrackTags.empty() object.
		assertSame(TrackTags.empty(), tags.get(2));
	}
}
