/*
 * Callback through which decoded I420 frames arrive as separate Y, U and V byte arrays with the
 * picture size.
 */
package com.lorvalio.sixshot.player;

/**
 * Receives the decoded I420 frames that FlyRtmpReceiver hands over on the receiver's native thread.
 */
public interface IFlyMediaDataReceiver {
	void onRecvVideoData(byte[] y, byte[] u, byte[] v, int width, int height);
}
