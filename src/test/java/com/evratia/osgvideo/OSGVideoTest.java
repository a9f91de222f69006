/*
 * Robolectric tests for the video plugin. OSGVideo.playVideo is called as the game would call it,
 * and the activity is built from the intent it started. The tests then check that the player
 * starts, subtitles appear, and each way of ending (touch, back, playback end, releaseVideo)
 * finishes the activity, drops the player and clears OSGVideo.active. A file-descriptor transform
 * turns the bytes found at a descriptor's offset into a media source name, so the shadow player
 * only recognises the video when it is read at the entry's exact offset. The second test counts
 * the messages the game receives when a video ends.
 */
package com.evratia.osgvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.unity3d.player.UnityPlayer;

import testsupport.SdkTest;

public class OSGVideoTest extends SdkTest {

	/**
	 * Written into the zip and also used, as a string, as the registered media source name. The
	 * descriptor transform reads exactly VIDEO.length bytes, so the two must match.
	 */
	static final byte[] VIDEO = "VIDEO".getBytes();

	/** An expansion zip holding the "video" uncompressed, as a game's OBB holds its assets. */
	static File expansionZip() throws Exception {
		File zip = File.createTempFile("main.1.com.renbedor", ".obb");
		zip.deleteOnExit();
		ZipEntry entry = new ZipEntry("assets/intro.mp4");
		// STORED keeps the bytes uncompressed, at a fixed offset inside the zip. ZipOutputStream
		// requires size and CRC on a STORED entry before putNextEntry and throws without them,
		// hence the CRC32 pass over the same bytes.
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(VIDEO.length);
		CRC32 crc = new CRC32();
		crc.update(VIDEO);
		entry.setCrc(crc.getValue());
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(entry);
			out.write(VIDEO);
		}
		return zip;
	}

	/** Unity asks the plugin for a video; the activity it starts comes up. */
	OSGVideoActivity play(String obbPath, String srt) {
		new OSGVideo().playVideo("intro.mp4", true, srt, obbPath, "Menu", "OnVideoReleased", "intro");
		// getNextStartedActivity removes the intent it returns, so each call sees only the
		// activity its own playVideo started.
		OSGVideoActivity video = Robolectric.buildActivity(OSGVideoActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// the player plays what lies at the descriptor's offset: the video's own bytes
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(video.m_mediaPlayer).getState());
		return video;
	}

	static void assertEnded(OSGVideoActivity video) {
		assertTrue(video.isFinishing());
		assertNull(video.m_mediaPlayer);
		assertFalse(OSGVideo.active);
	}

	@Test
	public void videoPlaysFromAssetsAndExpansionWithSubtitlesAndEnds() throws Exception {
		UnityPlayer.currentActivity = activity;
		// Reads VIDEO.length bytes at the given offset and returns them as the source name. Only a
		// descriptor pointing exactly at the entry's data yields "VIDEO", the name registered
		// below.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			ByteBuffer bytes = ByteBuffer.allocate(VIDEO.length);
			try {
				new FileInputStream(fd).getChannel().read(bytes, offset);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return new String(bytes.array());
		});
		// MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay, so playback ends
		// one second of looper time after it starts.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new String(VIDEO)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		File zip = expansionZip();
		// the game's APK holds the same zip's assets
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(activity.getAssets(), zip.getPath());

		// from the assets, with subtitles; a second video is refused while one plays; a touch ends it
		final OSGVideoActivity fromAssets = play("", "1\n00:00:00,000 --> 00:00:30,000\nHello there\n\n2\n00:00:30,000 --> 00:00:40,000\nBye\n");
		// With the first video still active, this call starts no activity, so the started-activity
		// queue stays empty.
		new OSGVideo().playVideo("other.mp4", true, null, null, null, null, null);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The touch is sent only after m_bTouchLock has turned false and the first subtitle is
		// shown.
		waitUntil(() -> fromAssets.m_txtSubtitle.getText().toString().equals("Hello there") && !fromAssets.m_bTouchLock);
		fromAssets.m_surfaceView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEnded(fromAssets);

		// from the expansion zip: back ends it, the video's end ends it, and so does releaseVideo
		OSGVideoActivity fromZip = play(zip.getPath(), null);
		fromZip.onBackPressed();
		assertEnded(fromZip);
		fromZip = play(zip.getPath(), null);
		// Two seconds of main-looper time pass the 1000 ms duration, so completion is what ends
		// this one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEnded(fromZip);
		fromZip = play(zip.getPath(), null);
		new OSGVideo().releaseVideo();
		assertEnded(fromZip);
	}

	@Test
	public void theGameHearsOnceThatItsVideoEnded() throws Exception {
		UnityPlayer.currentActivity = activity;
		// Every descriptor maps to "video" whatever its offset, so this test does not depend on
		// where the entry lies.
		DataSource.setFileDescriptorTransform((fd, offset) -> "video");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("video"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		String zip = expansionZip().getPath();
		// back ends it, then the system destroys the activity
		ActivityController<OSGVideoActivity> video = Robolectric.buildActivity(OSGVideoActivity.class, started(zip, "Menu")).setup();
		video.get().onBackPressed();
		video.pause().stop().destroy();
		// Back followed by destroy produced exactly one message, in the form
		// object|method|parameter.
		assertEquals(Arrays.asList("Menu|OnVideoReleased|intro"), UnityPlayer.sentMessages);

		// a game that gave no object hears nothing
		Robolectric.buildActivity(OSGVideoActivity.class, started(zip, null)).setup();
		new OSGVideo().releaseVideo();
		assertFalse(OSGVideo.active);
		assertEquals(1, UnityPlayer.sentMessages.size());
	}

	/** The activity a video the game asks for starts, with the object told when it ends. */
	Intent started(String obbPath, String gameObject) {
		new OSGVideo().playVideo("intro.mp4", true, null, obbPath, gameObject, "OnVideoReleased", "intro");
		return shadowOf(activity).getNextStartedActivity();
	}
}
