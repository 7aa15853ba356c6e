/*
 * Plays an RTMP stream by tying a native receiver, an audio player and a video view together. The
 * Handler is bound to the constructing thread's looper, so status messages from the native side
 * and the audio thread land in handleMessage on that thread. The expected order is initPlayer,
 * then start(url). The receiver's MSG_START triggers doPublisherStart, which reads the stream
 * info, starts audio and sizes the video. Decoded frames arrive through onRecvVideoData.
 * getVideoView must have been called before any frame or receiver status arrives, because those
 * paths use videoView directly.
 */
package com.lorvalio.sixshot.player;

import android.app.Activity;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.lorvalio.sixshot.FlyMediaStatusMessage;
import com.lorvalio.sixshot.IFlyMediaCallback;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class FlyRtmpPlayer implements Handler.Callback, IFlyMediaDataReceiver {
	/**
	 * Set only by start and stop; isRunning is also true while the audio thread is still alive.
	 */
	private boolean playerRunning = false;
	private FlyAudioPlayer audioPlayer = null;
	private FlyRtmpReceiver rtmpReceiver = null;
	private Handler messageHandler = null;
    private IFlyMediaCallback statusCallback = null;

    private Activity mainActivity = null;
    private VideoStreamsView videoView = null;
    private Point frameSize = new Point(0, 0);
    private VideoRenderer.I420Frame blackImage = null;
	
	public FlyRtmpPlayer(Activity activity) {
        mainActivity = activity;
		
		// Handler(Callback) uses the current thread's looper, so this constructor must run on a
		// thread that has one.
		messageHandler = new Handler(this);		
		rtmpReceiver = new FlyRtmpReceiver(this.messageHandler, this);
		// The receiver doubles as the audio player's data source.
		audioPlayer = new FlyAudioPlayer(this.messageHandler, rtmpReceiver);
	}
	
	public void setStatusCallback(IFlyMediaCallback cb) {
		statusCallback = cb;
	}

	public boolean initPlayer() {
		if (!rtmpReceiver.initReceiver()) {
			return false;
		}		
		
		return true;
	}

	public void destroyPlayer() {
		if (rtmpReceiver != null) {
			rtmpReceiver.destroyReceiver();
		}
	}
	
	public boolean isRunning() {
		if ((playerRunning == false) && (audioPlayer.isRunning() == false)) {
			return false;
		}
		return true;
	}
	
	public boolean start(String rtmpUrl) {
		// playerRunning is set only when the native start returns 0.
		if (!rtmpReceiver.start(rtmpUrl)) {
			return false;
		}
		playerRunning = true;
		return true;
	}
	
	public boolean stop() {
		playerRunning = false;
		
		// The audio loop is told to stop before the native stop. The receiver then posts MSG_STOP,
		// which draws the black frame; engineStop follows later, once the audio thread has
		// finished.
		audioPlayer.stopPlay();
		rtmpReceiver.stop();
		
		return true;
	}

	public boolean handleMessage(Message msg) {
		if (msg.obj instanceof FlyMediaStatusMessage) {
			Log.i("FlyRtmpPlayer", msg.obj.toString());			
			
			FlyMediaStatusMessage fmsMessage = (FlyMediaStatusMessage)msg.obj;
			// Receiver messages need statusCallback and return false without it. Messages from any
			// other sender id are ignored but still return true.
			if (fmsMessage.getSenderId() == FlyMediaStatusMessage.ID_RECEIVER) {
                if (statusCallback == null) {
                    Log.e("FlyRtmpPlayer", "statusCallback == null!");
                    return false;
                }
                switch (fmsMessage.getMessageType()) {
                    case FlyMediaStatusMessage.MSG_START:
                        // A receiver start does not call engineStart; that comes when the audio
                        // thread posts its own MSG_START.
                        doPublisherStart();
                        break;
                    case FlyMediaStatusMessage.MSG_STOP:
                        drawBackground();
                        break;
                    case FlyMediaStatusMessage.MSG_ERROR:
                        statusCallback.engineError(fmsMessage.getIntValue(), fmsMessage.getStrValue());
                        break;
                    case FlyMediaStatusMessage.MSG_PAUSE:
                        statusCallback.enginePause();
                        break;
                    case FlyMediaStatusMessage.MSG_RESUME:
                        statusCallback.engineResume();
                        break;
                    default:
                        Log.e("FlyRtmpPlayer", "Message not implemented: " + fmsMessage.getMessageType());
                        break;
                }
			} else if (fmsMessage.getSenderId() == FlyMediaStatusMessage.ID_AUDIO_PLAYER) {
                switch (fmsMessage.getMessageType()) {
                    case FlyMediaStatusMessage.MSG_START:
                        statusCallback.engineStart();
                        break;
                    case FlyMediaStatusMessage.MSG_STOP:
                        statusCallback.engineStop();
                        break;
                    default:
                        Log.e("FlyRtmpPlayer", "Message not implemented: " + fmsMessage.getMessageType());
                        break;
                }
            }			
			return true;
		}
		Log.e("FlyRtmpPlayer", "Unknown message received!");
		return false;
	}
	
	private boolean doPublisherStart() {
		// Index use: 0 sample rate, 1 channel count, 2 video width, 3 video height.
		int[] avInfo = rtmpReceiver.getAudioVideoInfo();
		Log.i("FlyRtmpPlayer", "AudioVideoInfo: " + Arrays.toString(avInfo));

		if (!audioPlayer.initPlayer(avInfo[0], avInfo[1])) {
			Log.e("FlyRtmpPlayer", "initPlayer falied!");
			return false;
		}

        this.setSourceVideoSize(avInfo[2], avInfo[3]);
        audioPlayer.startPlay();
		
		return true;
	}

    public SurfaceView getVideoView(Point dispSize) {
        // The view is created once; dispSize passed on later calls is ignored.
        if (this.videoView == null) {
            videoView = new VideoStreamsView(mainActivity, dispSize);
        }
        return videoView;
    }

    public void setVideoViewSize(int width, int height) {
        if (this.videoView != null) {
            videoView.setScreenSize(width, height);
        }
    }

    private void setSourceVideoSize(int width, int height) {
        // An unchanged size is skipped, so the black image and view size are rebuilt only on
        // change. frameSize starts at 0x0, so the first real size always applies; 640x480 followed
        // by 640x480 does nothing the second time.
        if ((width == this.frameSize.x) && (height == this.frameSize.y)) {
            return;
        }
        this.frameSize.x = width;
        this.frameSize.y = height;
        this.blackImage = VideoRenderer.I420Frame.createBlackImage(width, height);

        // Runs later on the view's render thread and reads frameSize at that moment.
        videoView.queueEvent(new Runnable() {
            @Override
            public void run() {
                videoView.setSize(VideoStreamsView.Endpoint.REMOTE, frameSize.x, frameSize.y);
            }
        });
    }

    private void drawBackground() {
        Log.i("FlyRtmpPlayer", "drawBackground called.");
        // blackImage stays null until a source size has been set.
        videoView.queueFrame(VideoStreamsView.Endpoint.REMOTE, this.blackImage);
    }

    @Override
    public void onRecvVideoData(byte[] y, byte[] u, byte[] v, int width, int height) {
        ByteBuffer[] dataPlanes = new ByteBuffer[3];
        // wrap shares the native arrays without copying, so they must not be reused while the
        // frame is queued.
        dataPlanes[0] = ByteBuffer.wrap(y);
        dataPlanes[1] = ByteBuffer.wrap(u);
        dataPlanes[2] = ByteBuffer.wrap(v);

        int[] planeStride = new int[3];
        // I420 chroma planes are half width: width 640 gives strides 640, 320, 320; an odd width
        // such as 641 gives 320.
        planeStride[0] = width;
        planeStride[1] = width / 2;
        planeStride[2] = width / 2;
        videoView.queueFrame(VideoStreamsView.Endpoint.REMOTE, new VideoRenderer.I420Frame(width, height, planeStride, dataPlanes));
    }
}
