/*
 * Runs the receiver alone against a local ffmpeg RTMP server. A main-Looper Handler records its
 * status messages, which must come from the receiver. A lambda data receiver records each frame's
 * size, chroma lengths and luma plane. One test checks frames and audio info at the stream's own
 * size, the picture content and PCM. The other sets an output size before start and expects scaled
 * frames. Each test destroys the receiver in finally.
 */
package com.lorvalio.sixshot.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.lorvalio.sixshot.FlyMediaStatusMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FlyRtmpReceiverTest {
	private final List<Integer> receiverMessages = new CopyOnWriteArrayList<>();
	private final List<int[]> frameSizes = new CopyOnWriteArrayList<>();
	private final List<byte[]> lumaPlanes = new CopyOnWriteArrayList<>();
	private final FlyRtmpReceiver receiver = new FlyRtmpReceiver(new Handler(Looper.getMainLooper(), msg -> {
		FlyMediaStatusMessage status = (FlyMediaStatusMessage) msg.obj;
		assertEquals(FlyMediaStatusMessage.ID_RECEIVER, status.getSenderId());
		receiverMessages.add(status.getMessageType());
		return true;
	}), (y, u, v, width, height) -> {
		// Stores width, height and the U and V lengths so a whole frame shape can be compared in
		// one array.
		frameSizes.add(new int[] { width, height, u.length, v.length });
		lumaPlanes.add(y);
	});

	@Test
	public void framesAtTheStreamSizeCarryItsPicture() throws Exception {
		try (RtmpServer server = new RtmpServer()) {
			assertTrue(receiver.initReceiver());
			assertTrue(receiver.start(server.url));
			Waits.until("MSG_START and a frame", () -> receiverMessages.contains(FlyMediaStatusMessage.MSG_START) && !frameSizes.isEmpty());
			// The info array compares as sample rate, channels, width and height.
			assertArrayEquals(new int[] { 44100, 1, 320, 240 }, receiver.getAudioVideoInfo());
			// Chroma planes are a quarter of the luma: 160 * 120 = 19200 bytes each for 320x240.
			assertArrayEquals(new int[] { 320, 240, 160 * 120, 160 * 120 }, frameSizes.get(0));
			// White in video range: luma 235.
			int luma = lumaPlanes.get(0)[320 * 120 + 160] & 0xff;
			// The threshold leaves room below 235 for encoding loss.
			assertTrue("luma " + luma, luma > 225);
			// PCM must also come through the receiver's own pull method, with 4096 as the
			// requested amount.
			Waits.until("PCM", () -> receiver.getAudioData(4096).length > 0);

			receiver.stop();
			Waits.until("MSG_STOP", () -> receiverMessages.contains(FlyMediaStatusMessage.MSG_STOP));
		} finally {
			receiver.destroyReceiver();
		}
	}

	@Test
	public void outputVideoSizeScalesFrames() throws Exception {
		try (RtmpServer server = new RtmpServer()) {
			assertTrue(receiver.initReceiver());
			// Set before start so that the first frame is already scaled.
			receiver.setOutputVideoSize(160, 120);
			receiver.start(server.url);
			Waits.until("a frame", () -> !frameSizes.isEmpty());
			// 160x120 halves to 80x60 chroma planes of 4800 bytes each.
			assertArrayEquals(new int[] { 160, 120, 80 * 60, 80 * 60 }, frameSizes.get(0));
			assertArrayEquals(new int[] { 44100, 1, 160, 120 }, receiver.getAudioVideoInfo());
			receiver.stop();
		} finally {
			receiver.destroyReceiver();
		}
	}
}
