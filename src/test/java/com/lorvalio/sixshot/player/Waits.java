/*
 * Polling helper for asynchronous tests that drains the main Looper between checks, so Handler
 * messages are delivered while waiting.
 */
package com.lorvalio.sixshot.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main Looper until a condition holds, failing after ten seconds. */
final class Waits {
	static void until(String what, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		// Drains the Looper every 10 ms until the condition holds or 10 s pass.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The condition is evaluated once more so a late success still passes.
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}
}
