/*
 * Checks that the audio player pulls PCM from its provider and writes it unchanged to an
 * AudioTrack. The track is observed through Robolectric's written-data listener, and status
 * messages reach a main-Looper Handler. A second startPlay must start no second provider thread
 * and post no second MSG_START. stopPlay must post MSG_STOP and leave the player not running. The
 * listener is removed in finally because it is registered statically and would leak into other
 * tests.
 */
package com.lorvalio.sixshot.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Handler;
import android.os.Looper;

import com.lorvalio.sixshot.FlyMediaStatusMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class FlyAudioPlayerTest {

	@Test
	public void providerPcmReachesTheTrackBetweenStartAndStop() throws Exception {
		List<Integer> messages = new CopyOnWriteArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper(), msg -> {
			FlyMediaStatusMessage status = (FlyMediaStatusMessage) msg.obj;
			assertEquals(FlyMediaStatusMessage.ID_AUDIO_PLAYER, status.getSenderId());
			// Every message must come from the audio player; returning add's true marks it
			// handled.
			return messages.add(status.getMessageType());
		});
		// 440 Hz at 22050 Hz, 16-bit little-endian: only the high bytes are set.
		byte[] tone = new byte[4096];
		for (int i = 0; i < tone.length; i += 2) {
			// i / 2 is the sample index, and the sine is scaled to at most 30 in the high byte.
			// Sample 0 is therefore 0, and near a quarter period (about 12.5 samples) it reaches
			// 30 * 256.
			tone[i + 1] = (byte) (30 * Math.sin(2 * Math.PI * 440 * (i / 2) / 22050.0));
		}
		Set<Thread> providerThreads = ConcurrentHashMap.newKeySet();
		FlyAudioPlayer player = new FlyAudioPlayer(handler, dataToRead -> {
			providerThreads.add(Thread.currentThread());
			// Each pull takes about 5 ms, so a busy loop is not needed for the track to receive
			// several chunks during the wait.
			LockSupport.parkNanos(5000000);
			return tone;
		});
		List<byte[]> written = new CopyOnWriteArrayList<>();
		List<String> formats = new CopyOnWriteArrayList<>();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
			written.add(data);
			formats.add(format.getSampleRate() + " Hz, " + format.getChannelCount() + " channels");
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			player.initPlayer(22050, 2);
			player.startPlay();
			// The repeated start is what the one-thread check and the exact message list below
			// test.
			player.startPlay();
			// More than two writes show the provider was polled repeatedly, not once.
			Waits.until("MSG_START and PCM", () -> messages.contains(FlyMediaStatusMessage.MSG_START) && written.size() > 2);
			assertArrayEquals(tone, written.get(0));
			assertEquals("22050 Hz, 2 channels", formats.get(0));
			assertEquals(1, providerThreads.size());

			player.stopPlay();
			Waits.until("MSG_STOP", () -> messages.contains(FlyMediaStatusMessage.MSG_STOP));
			assertFalse(player.isRunning());
			// Exactly one start and one stop, in that order; a duplicate MSG_START from the second
			// startPlay would fail here.
			assertEquals(List.of(FlyMediaStatusMessage.MSG_START, FlyMediaStatusMessage.MSG_STOP), messages);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}
}
