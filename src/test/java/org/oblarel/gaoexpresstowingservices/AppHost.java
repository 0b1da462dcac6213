package org.oblarel.gaoexpresstowingservices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import example.appmaker.AppServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Does the host's part: the server stand-in on loopback, the launcher's intent, the main looper. */
final class AppHost {

	/** Starts the server stand-in and points appmaker.example at it. */
	static AppServer startServer() throws IOException {
		AppServer server = new AppServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	/** Launches WebAppActivity through the manifest's launcher intent until it is resumed. */
	static ActivityController<WebAppActivity> launch() {
		Application app = RuntimeEnvironment.getApplication();
		return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	static ActivityController<WebAppActivity> launch(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		// Fails here if the manifest's launcher stops resolving to WebAppActivity, rather than
		// later in a cast.
		assertEquals(WebAppActivity.class.getName(),
				intent.resolveActivity(app.getPackageManager()).getClassName());
		return Robolectric.buildActivity(WebAppActivity.class, intent).setup();
	}

	/** Runs the main looper until done holds, for at most 10 s. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// 10 s past the start, the loop gives up with an AssertionError.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Each round idles the main looper so posted callbacks run, then sleeps so background
			// threads can progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
