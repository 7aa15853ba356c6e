package com.lorvalio.sixshot.player;

/**
 * PCM source that FlyAudioPlayer pulls from on its playback thread.
 */
public interface IFlyMediaDataProvider {
	/**
	 * Get audio data in byte array.
	 * 
	 * @return a byte[] of audio data.
	 */
	byte[] getAudioData(int dataToRead);
}
