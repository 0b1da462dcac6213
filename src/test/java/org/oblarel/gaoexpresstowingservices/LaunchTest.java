/*
 * Launches WebAppActivity through the launcher intent with a local AppServer reached via the HTTP
 * proxy properties, then checks the start page, the showing splash dialog and that a registration
 * carrying viewuid gaoexpress reaches the server.
 */
package org.oblarel.gaoexpresstowingservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.google.android.c2dm.C2DMessaging;

import example.appmaker.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oblarel.gaoexpresstowingservices.c2dm.Prefs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launchLoadsTheStartPageShowsTheSplashAndRegistersForPush() throws Exception {
		AppServer server = AppHost.startServer();
		try {
			WebAppActivity activity = AppHost.launch().get();
			WebView webview = (WebView) activity.findViewById(R.id.webview);
			assertEquals("http://appmaker.example/view/gaoexpress/", shadowOf(webview).getLastLoadedUrl());
			assertTrue(ShadowDialog.getLatestDialog().isShowing());

			// Registration completes off the main path, so the main looper is pumped until the
			// preferences hold an id; reading the server map earlier would find nothing.
			AppHost.await(() -> Prefs.get(activity).contains("deviceRegistrationID"));
			String registrationId = C2DMessaging.getRegistrationId(activity);
			assertEquals("gaoexpress", server.registrations.get(registrationId).getString("viewuid"));
		} finally {
			server.stop();
		}
	}
}
