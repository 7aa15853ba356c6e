package com.lorvalio.sixshot.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.AudioFormat;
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

@RunWith(RobolectricTestRunner.class)
public class FlyAudioPlayerTest {

	@Test
	public void providerPcmReachesTheTrackBetweenStartAndStop() throws Exception {
		List<Integer> audioMessages = new CopyOnWriteArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper(), msg -> {
			FlyMediaStatusMessage status = (FlyMediaStatusMessage) msg.obj;
			if (status.getSenderId() == FlyMediaStatusMessage.ID_AUDIO_PLAYER) {
				audioMessages.add(status.getMessageType());
			}
			return true;
		});
		Set<Thread> providerThreads = ConcurrentHashMap.newKeySet();
		byte[] tone = new byte[4096];
		for (int i = 0; i < tone.length / 2; i++) {
			short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * (i / 2) / 22050.0));
			tone[2 * i] = (byte) sample;
			tone[2 * i + 1] = (byte) (sample >> 8);
		}
		FlyAudioPlayer player = new FlyAudioPlayer(handler, dataToRead -> {
			providerThreads.add(Thread.currentThread());
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return tone;
		});
		List<byte[]> written = new CopyOnWriteArrayList<>();
		List<AudioFormat> formats = new CopyOnWriteArrayList<>();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
			written.add(data);
			formats.add(format);
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			player.initPlayer(22050, 2);
			player.startPlay();
			player.startPlay();
			Waits.until("MSG_START and PCM", () -> audioMessages.contains(FlyMediaStatusMessage.MSG_START) && written.size() > 2);
			assertArrayEquals(tone, written.get(0));
			assertEquals(22050, formats.get(0).getSampleRate());
			assertEquals(2, formats.get(0).getChannelCount());
			assertEquals(1, providerThreads.size());

			player.stopPlay();
			Waits.until("MSG_STOP", () -> audioMessages.contains(FlyMediaStatusMessage.MSG_STOP));
			assertFalse(player.isRunning());
			assertEquals(List.of(FlyMediaStatusMessage.MSG_START, FlyMediaStatusMessage.MSG_STOP), audioMessages);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}
}
