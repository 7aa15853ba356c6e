/*
 * End-to-end checks of the player against a local ffmpeg RTMP server. Engine callbacks are
 * recorded as strings in events, and PCM written to AudioTrack is collected through Robolectric's
 * static listener. The view's pending frame is read by reflection, since in the test no GL thread
 * takes it. The first test plays a tone and picture, checks audio format, pitch, view sizing and
 * the frame left after stop. The second drives errors, then pause and resume, through the
 * receiver's native-facing callback. tearDown removes the listener and destroys the player after
 * each test.
 */
package com.lorvalio.sixshot.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Point;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View.MeasureSpec;

import com.lorvalio.sixshot.IFlyMediaCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FlyRtmpPlayerTest {
	/**
	 * Filled from the player's callback thread and read by the test thread, hence a concurrent
	 * list.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
	private final List<String> formats = new CopyOnWriteArrayList<>();
	private final ShadowAudioTrack.OnAudioDataWrittenListener audioListener = (track, data, format) -> {
		pcm.write(data, 0, data.length);
		formats.add(format.getSampleRate() + " Hz, " + format.getChannelCount() + " channels");
	};
	/**
	 * Field initializers run in textual order, so the player exists before the instance
	 * initializer below sets its callback.
	 */
	private final FlyRtmpPlayer player = new FlyRtmpPlayer(Robolectric.buildActivity(Activity.class).setup().get());

	{
		player.setStatusCallback(new IFlyMediaCallback() {
			public void engineStart() { events.add("start"); }
			public void engineStop() { events.add("stop"); }
			public void enginePause() { events.add("pause"); }
			public void engineResume() { events.add("resume"); }
			public void engineError(int errCode, String errMsg) { events.add("error " + errCode); }
		});
		// Registered per test instance and removed in tearDown; the listener list is static, so
		// leaving it would feed later tests.
		ShadowAudioTrack.addAudioDataListener(audioListener);
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(audioListener);
		player.destroyPlayer();
	}

	private static void assertMeasures(SurfaceView view, int width, int height) {
		// UNSPECIFIED specs show that the reported size comes from the player, not from the
		// parent.
		view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
	}

	/**
	 * Reads VideoStreamsView's private pendingFrame, which nothing in the test clears, so it holds
	 * the last frame queued.
	 */
	private static VideoRenderer.I420Frame queuedFrame(SurfaceView view) {
		try {
			Field frame = VideoStreamsView.class.getDeclaredField("pendingFrame");
			frame.setAccessible(true);
			return (VideoRenderer.I420Frame) frame.get(view);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void playsTheStreamThenStops() throws Exception {
		assertTrue(player.initPlayer());
		SurfaceView view = player.getVideoView(new Point(320, 240));
		// A second call returns the same view and ignores the new size, as the measure below
		// shows.
		assertSame(view, player.getVideoView(new Point(1, 1)));
		assertMeasures(view, 320, 240);

		try (RtmpServer server = new RtmpServer()) {
			assertTrue(player.start(server.url));
			// 88200 bytes is one second of 16-bit mono at 44100 Hz: 44100 samples times 2 bytes.
			Waits.until("engineStart and 1 s of PCM", () -> events.contains("start") && pcm.size() >= 88200);
			assertTrue(player.isRunning());
			Waits.until("a frame in the view", () -> queuedFrame(view) != null);
			assertEquals(320, queuedFrame(view).width);
			assertEquals("44100 Hz, 1 channels", formats.get(0));
			// Two zero crossings a period of the tone.
			ShortBuffer samples = ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
			int crossings = 0;
			for (int i = 1; i < samples.limit(); i++) {
				crossings += (samples.get(i - 1) < 0) != (samples.get(i) < 0) ? 1 : 0;
			}
			// Crossings divided by 2 give periods, and samples divided by 44100 give seconds. For
			// example, 880 crossings over 44100 samples give 440 Hz; a 3% tolerance is allowed.
			assertEquals(440, crossings / 2.0 * 44100 / samples.limit(), 440 * 0.03);

			// The view is remeasured at the new size while the stream keeps its 320x240 frames.
			player.setVideoViewSize(160, 120);
			assertMeasures(view, 160, 120);

			player.stop();
			Waits.until("engineStop", () -> events.contains("stop"));
			assertFalse(player.isRunning());
			// Index 320 * 120 + 160 is the centre of a 320x240 luma plane. Luma 16 there, with
			// height 240, means the last queued frame is a black picture at the stream size.
			assertEquals(16, queuedFrame(view).yuvPlanes[0].get(320 * 120 + 160));
			assertEquals(240, queuedFrame(view).height);
		}
	}

	@Test
	public void errorsPauseAndResumeReachTheApp() throws Exception {
		// Not inited: the native start refuses, so nothing runs.
		assertFalse(player.start("rtmp://127.0.0.1:9/live/none"));
		// Start also fails to set the running state when the player was never initialized.
		assertFalse(player.isRunning());
		assertTrue(player.initPlayer());
		player.getVideoView(new Point(320, 240));
		// Port 9 (discard): nothing listens there.
		player.start("rtmp://127.0.0.1:9/live/none");
		Waits.until("engineError", () -> !events.isEmpty());
		// Only the first event is checked, and its code must be negative.
		assertTrue(events.toString(), events.get(0).matches("error -\\d+"));
		player.stop();

		// As native code calls it: by name, on the receiver.
		Field receiver = FlyRtmpPlayer.class.getDeclaredField("rtmpReceiver");
		receiver.setAccessible(true);
		Method eventCallback = FlyRtmpReceiver.class.getDeclaredMethod("playerEventCallback", int.class, int.class);
		eventCallback.setAccessible(true);
		// Codes 3 and 4 must come back as pause and resume, in that order, after the earlier
		// error.
		eventCallback.invoke(receiver.get(player), 3, 0);
		eventCallback.invoke(receiver.get(player), 4, 0);
		// Three events: the error plus pause and resume.
		Waits.until("enginePause and engineResume", () -> events.size() == 3);
		assertEquals(List.of("pause", "resume"), events.subList(1, 3));

		// An empty message is not handled by the player.
		assertFalse(player.handleMessage(Message.obtain()));
	}
}
