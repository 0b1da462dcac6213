/*
 * Runs the app under Robolectric: starts an AppServer, launches WebAppActivity, waits until the
 * app's prefs hold a deviceRegistrationID, then prints the WebView's last loaded URL, whether the
 * latest dialog is showing and the registrations the server recorded, and stops the server.
 */
package org.oblarel.gaoexpresstowingservices;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import example.appmaker.AppServer;

import org.oblarel.gaoexpresstowingservices.c2dm.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app in Robolectric, its Android host here, and prints what it shows and sent. */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		AppServer server = AppHost.startServer();
		WebAppActivity activity = AppHost.launch().get();
		// Waits on this key first so that the values printed below reflect the state after
		// registration.
		AppHost.await(() -> Prefs.get(activity).contains("deviceRegistrationID"));
		WebView webview = (WebView) activity.findViewById(R.id.webview);
		System.out.println("page loaded in the WebView: " + shadowOf(webview).getLastLoadedUrl());
		System.out.println("splash showing: " + ShadowDialog.getLatestDialog().isShowing());
		System.out.println("push registrations the server stand-in took: " + server.registrations);
		server.stop();
	}
}
