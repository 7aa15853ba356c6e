/*
 * Java side of a native RTMP player loaded from the rtmpPublisher library. An id from
 * n_CreatePlayer is passed to every native call. The native code reports events through
 * playerEventCallback and frames through onReceiveVideoFrame; neither has a Java caller in this
 * class. Events become FlyMediaStatusMessage posts tagged ID_RECEIVER, and getAudioData serves PCM
 * bytes to FlyAudioPlayer.
 */
package com.lorvalio.sixshot.player;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorvalio.sixshot.FlyMediaStatusMessage;

public class FlyRtmpReceiver implements IFlyMediaDataProvider {
	/**
	 * Zero until initReceiver; a negative value from the native side means creation failed.
	 */
	private int receiverId = 0;
    private Handler messageHandler = null;
    private IFlyMediaDataReceiver videoDataHandler = null;

	/**
	 * Native event codes differ from the MSG_* values; PLAYER_STOP 0 becomes MSG_STOP 2,
	 * PLAYER_START 1 becomes MSG_START 1.
	 */
	private static final int PLAYER_STOP = 0;
	private static final int PLAYER_START = 1;
	private static final int PLAYER_ERROR = 2;
    private static final int PLAYER_PAUSE = 3;
    private static final int PLAYER_RESUME = 4;

    private native int n_CreatePlayer();
	private native void n_DestroyPlayer(int playerId);
	private native int n_StartPlay(int playerId, String rtmpUrl);
	private native int n_StopPlay(int playerId);
    private native void n_SetOutputVideoSize(int playerId, int width, int height);
	private native byte[] n_GetAudioData(int playerId, int dataToRead);
	private native int[] n_GetAudioVideoInfo(int playerId);
	
	static {
		try {
			// Loaded once when the class is initialized, before any native method can run.
			System.loadLibrary("rtmpPublisher");
		} catch (Exception e) {
			Log.i("FlyRtmpReceiver", "loadLibrary failed: " + e.getMessage());
		}
	}
	
	/**
	 * result is only forwarded for PLAYER_ERROR; for the other events it is just logged.
	 */
	private void playerEventCallback(int evt, int result) {
		Log.i("FlyRtmpReceiver Callback", "Got me: " + evt + " " + result);
		
		switch (evt) {
		case PLAYER_STOP:
			onStop();
			break;
		case PLAYER_START:
			onStart();
			break;
		case PLAYER_ERROR:
			onError(result);
			break;
        case PLAYER_PAUSE:
            onPause();
            break;
        case PLAYER_RESUME:
            onResume();
            break;
		default:
			Log.w("FlyRtmpReceiver Callback", "Unhandled player event: " + evt);
			break;
		}		
	}

    private void onReceiveVideoFrame(byte[] y, byte[] u, byte[] v, int width, int height) {
        // Runs on whichever thread the native code calls from, not on the Handler's thread.
        this.videoDataHandler.onRecvVideoData(y, u, v, width, height);
    }
	
	public FlyRtmpReceiver(Handler handler, IFlyMediaDataReceiver dataHandler) {
		this.messageHandler = handler;
        this.videoDataHandler = dataHandler;
	}
	
	public boolean initReceiver() {
		receiverId = n_CreatePlayer();
		// Only a negative id fails, so 0 is accepted as a valid player.
		if (receiverId < 0) {			
			Log.i(this.toString(), "n_CreatePlayer return: " + receiverId);
			return false;
		}
		
		return true;
	}

    public void setOutputVideoSize(int width, int height) {
        this.n_SetOutputVideoSize(this.receiverId, width, height);
    }

    public int[] getAudioVideoInfo() {
    	return this.n_GetAudioVideoInfo(this.receiverId);
    }    
	
	public boolean start(String rtmpUrl) {
		int ret = this.n_StartPlay(this.receiverId, rtmpUrl);
		// Any nonzero native result counts as failure.
		if (ret != 0) {
			Log.e(this.toString(), "start failed: " + ret);
			return false;
		}
		
	    Log.i(this.toString(), "start play: " + rtmpUrl);

		return true;
	}
	
	public void stop() {
		n_StopPlay(receiverId);
		// MSG_STOP is posted here regardless of what n_StopPlay returns.
		notifyStatusChange(FlyMediaStatusMessage.MSG_STOP, 0);		
	}
	
	public boolean destroyReceiver() {
		n_DestroyPlayer(this.receiverId);
		return true;
	}
		
	/**
	 * errCode travels in intValue. strValue stays null, so engineError receives a null message.
	 */
	private void notifyStatusChange(int messageType, int errCode) {		
		if (this.messageHandler != null) {
			FlyMediaStatusMessage stMessage = new FlyMediaStatusMessage(FlyMediaStatusMessage.ID_RECEIVER);
			stMessage.setMessageType(messageType);
			stMessage.setIntValue(errCode);
			
			Message msg = this.messageHandler.obtainMessage();
			msg.obj = stMessage;
			this.messageHandler.sendMessage(msg);
		}		
	}

    private void onStart()
    {
        Log.i(this.toString(), "Event: onStart");
        notifyStatusChange(FlyMediaStatusMessage.MSG_START, 0);
    }

    private void onStop()
    {
        Log.i(this.toString(), "Event: onStop");
        notifyStatusChange(FlyMediaStatusMessage.MSG_STOP, 0);
    }

    private void onError(int result)
    {
        Log.i(this.toString(), "Event: onError");
        notifyStatusChange(FlyMediaStatusMessage.MSG_ERROR, result);
    }

    private void onPause()
    {
        Log.i(this.toString(), "Event: onPause");
        notifyStatusChange(FlyMediaStatusMessage.MSG_PAUSE, 0);
    }

    private void onResume()
    {
        Log.i(this.toString(), "Event: onResume");
        notifyStatusChange(FlyMediaStatusMessage.MSG_RESUME, 0);
    }

	@Override
	public byte[] getAudioData(int dataToRead) {
		// dataToRead is the byte count the audio player asks for.
		return this.n_GetAudioData(this.receiverId, dataToRead);
	}

}
