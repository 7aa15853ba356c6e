/*
 * Plays 16-bit PCM audio pulled from a data provider, on its own thread, through a streaming
 * AudioTrack. initPlayer sets the sample rate, channel layout and chunk size before startPlay
 * spawns the thread that runs run(). That thread builds the track, posts MSG_START, then
 * repeatedly fetches and writes chunks until stopPlay clears playerRunning. It then releases the
 * track and posts MSG_STOP. threadRunning stays true until cleanup ends, so isRunning covers the
 * teardown as well.
 */
package com.lorvalio.sixshot.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorvalio.sixshot.FlyMediaStatusMessage;

public class FlyAudioPlayer implements Runnable, AudioTrack.OnPlaybackPositionUpdateListener {
	private volatile boolean playerRunning = false;
	private volatile boolean threadRunning = false;
	private AudioTrack audioTrack = null;
	private int sampleRate = 11025;
	private int channelFormat = AudioFormat.CHANNEL_OUT_MONO;
	
	// Minimum size of the buffer requested from the data provider.
	private static final int AUDIO_BUFFER_SIZE = 2048;
	/**
	 * The track's internal buffer is this many chunks of bufSize bytes.
	 */
	private static final int NUM_BUFFER_MARKER = 3;	
	private int bufSize = AUDIO_BUFFER_SIZE;
	
	private Handler messageHandler = null;
	private IFlyMediaDataProvider dataProvider = null;	
	
	public FlyAudioPlayer(Handler handler, IFlyMediaDataProvider dataProvider) {
		this.messageHandler = handler;
		this.dataProvider = dataProvider;
	}
	
	public boolean initPlayer(int sampleRate, int channels) {
		this.sampleRate = sampleRate;
		if (channels > 1) {
			this.channelFormat = AudioFormat.CHANNEL_OUT_STEREO;
		} else {
			this.channelFormat = AudioFormat.CHANNEL_OUT_MONO;
		}
	
		// The chunk size is the larger of the platform minimum and 2048 bytes. If the minimum is
		// 1024, bufSize becomes 2048; if it is 4096, bufSize stays 4096.
		int minSize = AudioTrack.getMinBufferSize(this.sampleRate, this.channelFormat, AudioFormat.ENCODING_PCM_16BIT);
		minSize = Math.max(AUDIO_BUFFER_SIZE, minSize);
		bufSize = minSize;
		Log.i("Init FlyAudioPlayer", String.format("minSize=%d", minSize));	
		return true;
	}	
	
	public boolean isRunning() {
		// Running while either a play is requested or the thread has not finished cleanup.
		if ((playerRunning == false) && (threadRunning == false)) {
			return false;
		}
		return true;
	}
	
	public void startPlay() {
		// Refuses a restart while the previous thread is still draining, so two threads never
		// share audioTrack.
		if (isRunning()) {
			return;
		}
		playerRunning = true;
		
		new Thread(this).start();
	}
	
	public void stopPlay() {
		if (playerRunning == false) {
			return;
		}
		
		playerRunning = false;
	}
	
	@Override
	public void run() {
		threadRunning = true;
		
		try {
			// The buffer is bufSize * 3 bytes; with bufSize 2048 that is 6144.
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelFormat,
					AudioFormat.ENCODING_PCM_16BIT, bufSize * NUM_BUFFER_MARKER, AudioTrack.MODE_STREAM);
			
		} catch (IllegalArgumentException e) {
			// On a bad parameter, both flags are cleared and no status message is posted, so
			// listeners never see MSG_START or MSG_STOP.
			e.printStackTrace();
			Log.e("FlyAudioPlayer", e.getMessage());
			this.playerRunning = false;
			threadRunning = false;
			return;
		}
		
		notifyStatusChange(FlyMediaStatusMessage.MSG_START);
		
		audioTrack.play();
				
		while (playerRunning) {
			// If the track is not playing, the thread sleeps 1 s before checking again, so
			// stopPlay can take up to a second to take effect.
			if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {				
				fillBuffer(audioTrack);
			} else {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Log.w("FlyAudioPlayer", e.getMessage());
				}
			}
		}
		
		// Pausing and flushing before release drops any queued, unplayed samples.
		audioTrack.pause();
		audioTrack.flush();
		audioTrack.release();	
		threadRunning = false;
		
		notifyStatusChange(FlyMediaStatusMessage.MSG_STOP);		
	}
	
	private void fillBuffer(AudioTrack audioTrack)
	{
		// The returned array's length, not bufSize, decides how many bytes are written. In stream
		// mode write blocks until the data is queued, which paces this loop.
		byte[] audioBuffer = dataProvider.getAudioData(bufSize);
		int ret = audioTrack.write(audioBuffer, 0, audioBuffer.length);
		// Write errors are only logged; the loop keeps going.
		if ((ret == AudioTrack.ERROR_INVALID_OPERATION) ||
			(ret == AudioTrack.ERROR_BAD_VALUE)) {
			
			Log.e("FlyAudioPlayer", "write data failed: " + ret);
		}
	}
	
	private void notifyStatusChange(int messageType) {		
		if (messageHandler != null) {
			// Tagged ID_AUDIO_PLAYER so FlyRtmpPlayer maps these to engineStart and engineStop.
			FlyMediaStatusMessage stMessage = new FlyMediaStatusMessage(FlyMediaStatusMessage.ID_AUDIO_PLAYER);
			stMessage.setMessageType(messageType);
			
			Message msg = messageHandler.obtainMessage();
			msg.obj = stMessage;
			messageHandler.sendMessage(msg);
		}		
	}

	public void onMarkerReached(AudioTrack track) {
	}	

	public void onPeriodicNotification(AudioTrack track) {
	}	
}
