/*
 * Runnable Robolectric example of the app's side of playback. It builds an Activity, attaches a
 * status callback that prints each engine event, and initializes the player. It then puts the
 * video view in the Activity and plays the URL from the url property, pumping the main Looper for
 * the configured number of seconds. After that it stops, pumps one more second and destroys the
 * player.
 */
package com.lorvalio.sixshot.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.Looper;

import com.lorvalio.sixshot.IFlyMediaCallback;
import com.lorvalio.sixshot.player.FlyRtmpPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's part, and no more: plays an RTMP stream for a few seconds in an Activity and prints what
 * the player reports. Run it with
 * mvn -B test -Dtest=PlayerExample -Durl=rtmp://127.0.0.1:1935/live/demo [-Dseconds=5]
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

	@Test
	public void play() throws InterruptedException {
		// Sends Robolectric's android.util.Log output to standard output so the player's logs
		// appear next to the printed events.
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FlyRtmpPlayer player = new FlyRtmpPlayer(activity);
		player.setStatusCallback(new IFlyMediaCallback() {
			public void engineStart() { System.out.println("engineStart"); }
			public void engineStop() { System.out.println("engineStop"); }
			public void enginePause() { System.out.println("enginePause"); }
			public void engineResume() { System.out.println("engineResume"); }
			public void engineError(int errCode, String errMsg) { System.out.println("engineError " + errCode + " " + errMsg); }
		});
		// Without a successful init nothing else is attempted.
		if (!player.initPlayer()) {
			System.out.println("initPlayer failed");
			return;
		}
		activity.setContentView(player.getVideoView(new Point(640, 480)));
		player.start(System.getProperty("url", "rtmp://127.0.0.1:1935/live/demo"));
		// The seconds property defaults to 5, so the Looper runs for 5000 ms.
		runMainLooper(1000L * Integer.getInteger("seconds", 5));
		player.stop();
		// Gives the stop's status messages a second on the Looper before the player is torn down.
		runMainLooper(1000);
		player.destroyPlayer();
	}

	// The player's Handler runs on the main Looper.
	private static void runMainLooper(long millis) throws InterruptedException {
		// Drains whatever is queued on the main Looper every 10 ms until the time is up, so
		// callbacks land on this thread.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
