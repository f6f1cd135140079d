/*
 * Robolectric tests for AudioFingerprintingActivity. The first checks the initial screen, that an
 * old rec.wav is deleted, and that play without a recording only reports it. The second runs the
 * whole cycle: PacedSource stands in for the microphone with numbered samples, and idleUntil pumps
 * the main looper while background jobs run, collecting status texts and progress. The test then
 * checks the WAV header and every sample, the Base64 form captured by PostRecordingWebView, and
 * media playback. The fake microphone must be installed before the record click, and the WebView
 * shadow comes from @Config.
 */
package org.evnotra.AudioFingerprinting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
public class AudioFingerprintingActivityTest {
	static final int SAMPLE_RATE = 44100;

	@Test
	public void startShowsScreenDeletesOldRecordingAndPlayAsksForOne() throws Exception {
		// This is the same path the activity records to; its absence after setup shows that start
		// deleted it.
		File old = new File(Environment.getExternalStorageDirectory(), "evnotra/AudioFingerprinting/rec.wav");
		old.getParentFile().mkdirs();
		assertTrue(old.createNewFile());

		AudioFingerprintingActivity a = Robolectric.setupActivity(AudioFingerprintingActivity.class);

		assertTrue(a.findViewById(R.id.wv) instanceof WebView);
		assertEquals(a.getString(R.string.recordPrompt), a.tv.getText().toString());
		assertEquals(a.getString(R.string.record), a.recordBtn.getText().toString());
		assertEquals(a.getString(R.string.play), a.playBtn.getText().toString());
		assertEquals(80, a.pgb.getMax());
		assertFalse(old.exists());

		a.playBtn.performClick();
		assertEquals("尚未錄音", a.tv.getText().toString());
	}

	@Test
	@Config(shadows = PostRecordingWebView.class)
	public void recordThenRecognitionThenPlay() throws Exception {
		ShadowAudioRecord.setSource(new PacedSource());
		AudioFingerprintingActivity a = Robolectric.setupActivity(AudioFingerprintingActivity.class);
		// The URL is read back later from the shadow's url field.
		a.queryURL = "http://127.0.0.1/recog";

		// Record job: status and progress while recording, then the WAV file.
		a.recordBtn.performClick();
		List<Integer> progress = new ArrayList<Integer>();
		assertEquals(Arrays.asList("錄音中...", "辨識中...", "辨識完畢！"), idleUntil(a, "辨識完畢！", progress));
		// Progress must pass 70 on a bar whose maximum is 80, and the loop below requires strictly
		// increasing values.
		assertTrue(progress.toString(), progress.size() > 1 && progress.get(progress.size() - 1) >= 70);
		for (int i = 1; i < progress.size(); i++) {
			assertTrue(progress.toString(), progress.get(i) > progress.get(i - 1));
		}
		assertEquals(0, a.pgb.getProgress());

		byte[] wav = Files.readAllBytes(a.wavFile.toPath());
		ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		int dataSize = wav.length - 44;
		// Checks the chunk tags at offsets 0, 8 (the 8 bytes "WAVEfmt ") and 36.
		assertEquals("RIFF WAVEfmt data", new String(wav, 0, 4) + " " + new String(wav, 8, 8) + new String(wav, 36, 4));
		// RIFF size, fmt size, PCM + mono, rate, byte rate, block align + 16 bits, data size
		int[] header = { wav.length - 8, 16, 1 | 1 << 16, SAMPLE_RATE, SAMPLE_RATE * 2, 2 | 16 << 16, dataSize };
		int[] at = { 4, 16, 20, 24, 28, 32, 40 };
		for (int i = 0; i < at.length; i++) {
			assertEquals("header at " + at[i], header[i], b.getInt(at[i]));
		}
		// 88200 bytes make one second, so 705600 bytes is 8 s; the 7.5 to 9.5 range allows timing
		// slack.
		double seconds = dataSize / (SAMPLE_RATE * 2.0);
		assertTrue(seconds + " s", seconds > 7.5 && seconds < 9.5);
		// Sample k must equal (short) k as PacedSource produced it, so no bytes were dropped or
		// reordered; sample 32768 reads as -32768.
		for (int k = 0; k < dataSize / 2; k++) {
			assertEquals((short) k, b.getShort(44 + 2 * k));
		}

		// Recognition job: the whole file, Base64 in the waveBase64 form field, posted to queryURL.
		PostRecordingWebView web = Shadow.extract(a.wv);
		assertEquals(a.queryURL, web.url);
		String form = new String(web.postData);
		assertTrue(form.startsWith("waveBase64="));
		// The field is URL-decoded first, and the MIME decoder tolerates line breaks in the
		// Base64.
		String base64 = URLDecoder.decode(form.substring("waveBase64=".length()), "UTF-8");
		assertArrayEquals(wav, Base64.getMimeDecoder().decode(base64));

		// Play job: plays rec.wav, gives the buttons back, and releases the player once it has played.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a.wavFilePath), new ShadowMediaPlayer.MediaInfo(8000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Captures the shadow of the player the activity creates.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		a.playBtn.performClick();
		assertFalse(a.recordBtn.isEnabled() || a.playBtn.isEnabled());
		assertEquals(Arrays.asList("播放中...", "播放完畢！"), idleUntil(a, "播放完畢！", progress));
		assertTrue(a.recordBtn.isEnabled() && a.playBtn.isEnabled());
		// Advancing the clock past the 8000 ms duration completes playback, after which the player
		// must be in END.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}

	/* Idles the main looper until tv shows last; returns each status shown on the way and adds the progress seen while recording. */
	static List<String> idleUntil(AudioFingerprintingActivity a, String last, List<Integer> progress) throws InterruptedException {
		List<String> seen = new ArrayList<String>();
		String shown = a.tv.getText().toString();
		// A wall-clock limit, since the background jobs run in real time.
		long deadline = System.currentTimeMillis() + 30000;
		while (!shown.equals(last)) {
			assertTrue("timed out after " + seen, System.currentTimeMillis() < deadline);
			// Sleeping lets the background threads advance between looper idles.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			String now = a.tv.getText().toString();
			if (!now.equals(shown)) {
				seen.add(now);
			}
			shown = now;
			int p = a.pgb.getProgress();
			// Progress is recorded only while recording is shown and only when it changes, so
			// repeats cannot break the strictly-increasing check.
			if (now.equals("錄音中...") && (progress.isEmpty() || progress.get(progress.size() - 1) != p)) {
				progress.add(p);
			}
		}
		return seen;
	}

	/* The microphone: sample k is (short) k, given no faster than the sample rate. */
	static class PacedSource implements ShadowAudioRecord.AudioRecordSource {
		long start;
		int given;

		@Override
		public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
			// Pacing is measured from the first read.
			if (given == 0) {
				start = System.nanoTime();
			}
			// Writes each sample as two little-endian bytes; a trailing odd byte is left
			// unwritten.
			for (int i = 0; i + 1 < size; i += 2, given++) {
				buffer[offset + i] = (byte) given;
				buffer[offset + i + 1] = (byte) (given >> 8);
			}
			// This is when the given samples are due at 44100 Hz, minus now; after 44100 samples
			// the target is start + 1 s, and wait / 1000000 turns nanoseconds into milliseconds.
			long wait = start + given * 1000000000L / SAMPLE_RATE - System.nanoTime();
			try {
				Thread.sleep(Math.max(0, wait / 1000000));
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// Reports only whole samples; for example, a size of 4097 returns 4096.
			return size & ~1;
		}
	}

	/* Robolectric's WebView sends nothing; this one keeps what postUrl was given, then runs WebView's own loadUrl and postUrl, which check their thread. */
	@Implements(WebView.class)
	public static class PostRecordingWebView extends ShadowWebView {
		@RealObject WebView real;
		String url;
		byte[] postData;

		@Implementation
		protected void loadUrl(String url) {
			// @Direct calls the real WebView method, bypassing this shadow.
			reflector(WebViewReflector.class, real).loadUrl(url);
		}

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			this.url = url;
			this.postData = postData;
			// Keeps url and postData for assertions before running WebView's own postUrl.
			reflector(WebViewReflector.class, real).postUrl(url, postData);
		}
	}

	/**
	 * The reflector used by the shadow to reach WebView's real methods.
	 */
	@ForType(WebView.class)
	interface WebViewReflector {
		@Direct
		void loadUrl(String url);

		@Direct
		void postUrl(String url, byte[] postData);
	}
}
