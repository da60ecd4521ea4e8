package com.fenvario;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import standin.TransitStandIn;

/**
 * Test helper: the stand-in server (started once, with the app's server settings pointed at it) and a
 * wait that runs the main looper while the app's background tasks finish.
 */
public final class StandIn {
	private static TransitStandIn server;

	public static synchronized TransitStandIn start() {
		if (server == null) {
			try {
				server = TransitStandIn.startForApp(0);
			} catch (Exception e) {
				// The checked failure is rethrown unchecked, so callers need no throws clause.
				throw new IllegalStateException(e);
			}
		}
		return server;
	}

	/** Runs the main looper until done is true; fails after ten seconds. */
	public static void waitFor(BooleanSupplier done) {
		// The deadline is ten seconds (10000 ms). The condition is checked after each idle, so one
		// that is already true returns after a single idle.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				// The 20 ms pause lets background threads progress between looper runs.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
