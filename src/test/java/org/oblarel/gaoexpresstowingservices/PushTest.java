/*
 * Drives the push code end to end by broadcasting C2DM intents to the app, calling DeviceRegister
 * and checking a local AppServer reached through the HTTP proxy properties that AppHost sets.
 * setUp starts a fresh server for every test and listens for the UPDATE_UI broadcast, whose status
 * extras land in statuses; tearDown stops the server. push adds the package name as category and
 * idles the main looper so the receiver's work runs before the asserts. Asynchronous steps are
 * awaited through AppHost.await, either on the preferences, the server map, a log line or
 * statuses.
 */
package org.oblarel.gaoexpresstowingservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.c2dm.C2DMessaging;

import example.appmaker.AppServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oblarel.gaoexpresstowingservices.c2dm.DeviceRegister;
import org.oblarel.gaoexpresstowingservices.c2dm.Prefs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The push jobs through the manifest's C2DMReceiver, DeviceRegister and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Statuses in arrival order; tests clear the list before a step and read only its first entry.
	 */
	private final List<Integer> statuses = new ArrayList<>();
	private AppServer server;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without the status extra is recorded as 0.
				statuses.add(intent.getIntExtra(DeviceRegister.STATUS_EXTRA, 0));
			}
		}, new IntentFilter("com.google.ctp.UPDATE_UI"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void push(Intent intent) {
		app.sendBroadcast(intent.addCategory(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void registrationReachesTheServerAndIsRegisteredAgainOnResume() throws Exception {
		// A fixed ANDROID_ID lets the test check that the server stored it as udid.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		ActivityController<WebAppActivity> controller = AppHost.launch();
		AppHost.await(() -> Prefs.get(app).contains("deviceRegistrationID"));
		String registrationId = C2DMessaging.getRegistrationId(app);
		assertEquals(registrationId, Prefs.get(app).getString("deviceRegistrationID", null));
		assertEquals("device-1", server.registrations.get(registrationId).getString("udid"));

		// Emptying the server map before pause and resume shows that resuming registers the same
		// id again.
		server.registrations.clear();
		controller.pause().resume();
		AppHost.await(() -> server.registrations.containsKey(registrationId));
	}

	@Test
	public void registrationWithTheServerUnreachableSavesNoId() throws Exception {
		// The server is stopped before the REGISTRATION broadcast, so the wait ends on the
		// DeviceRegistrar error log and no id may have been saved.
		server.stop();
		push(new Intent(REGISTRATION).putExtra("registration_id", "r-1"));
		AppHost.await(() -> ShadowLog.getLogsForTag("DeviceRegistrar").stream()
				.anyMatch(log -> log.msg.startsWith("Registration error")));
		assertFalse(Prefs.get(app).contains("deviceRegistrationID"));
	}

	@Test
	public void unregistrationDropsTheIdEvenWithTheServerUnreachable() throws Exception {
		// Same unregistration twice, server up then down: both passes report UNREGISTERED_STATUS
		// and remove both preference keys, but r-1 leaves the server map only in the reachable
		// pass, hence containsKey equals !reachable.
		for (boolean reachable : new boolean[] { true, false }) {
			if (!reachable) {
				server.stop();
			}
			// commit writes synchronously, so the keys are in place before the broadcast is
			// handled.
			Prefs.get(app).edit().putString("deviceRegistrationID", "r-1").putString("accountName", "a").commit();
			server.registrations.put("r-1", new JSONObject());
			statuses.clear();
			push(new Intent(REGISTRATION).putExtra("unregistered", app.getPackageName()));
			AppHost.await(() -> !statuses.isEmpty());
			assertEquals(DeviceRegister.UNREGISTERED_STATUS, (int) statuses.get(0));
			assertEquals(!reachable, server.registrations.containsKey("r-1"));
			assertFalse(Prefs.get(app).contains("deviceRegistrationID"));
			assertFalse(Prefs.get(app).contains("accountName"));
		}
	}

	@Test
	public void pushErrorKeepsNoId() {
		// An error extra is only logged by the C2DM tag; getRegistrationId then still returns the
		// empty string.
		push(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertTrue(ShadowLog.getLogsForTag("C2DM").stream().anyMatch(log -> log.msg.equals("Error: SERVICE_NOT_AVAILABLE")));
		assertEquals("", C2DMessaging.getRegistrationId(app));
	}

	@Test
	public void pushMessagesPostNotificationsThatOpenTheirUrl() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A RECEIVE without a message posts no notification.
		push(new Intent(RECEIVE));
		assertEquals(0, shadowOf(manager).size());

		// The first message becomes notification 0 and opens WebAppActivity with its URL in
		// EXTRA_OPEN_URL.
		push(new Intent(RECEIVE).putExtra("message", "truck on its way").putExtra("url", "http://appmaker.example/view/job/1"));
		Notification notification = shadowOf(manager).getNotification(0);
		assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
		assertEquals("truck on its way", shadowOf(notification).getContentText());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(WebAppActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("http://appmaker.example/view/job/1", open.getStringExtra(WebAppActivity.EXTRA_OPEN_URL));
		// Reading notification 0 again after the second message shows its saved URL is still
		// job/1, so a later message does not overwrite an earlier one's intent.
		push(new Intent(RECEIVE).putExtra("message", "next job").putExtra("url", "http://appmaker.example/view/job/2"));
		open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("http://appmaker.example/view/job/1", open.getStringExtra(WebAppActivity.EXTRA_OPEN_URL));

		// The third message is notification 2, so ids count 0, 1, 2; its URL on another host opens
		// as ACTION_VIEW with that URL as data.
		push(new Intent(RECEIVE).putExtra("message", "elsewhere").putExtra("url", "http://other.example/x"));
		open = shadowOf(shadowOf(manager).getNotification(2).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://other.example/x", open.getDataString());

		// Seeding the stored counter with 31 makes the next notification use id 31, after which
		// the stored counter reads 0; a message without url opens WebAppActivity.
		Prefs.get(app).edit().putInt("notificationID", 31).commit();
		push(new Intent(RECEIVE).putExtra("message", "no link"));
		open = shadowOf(shadowOf(manager).getNotification(31).contentIntent).getSavedIntent();
		assertEquals(WebAppActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(0, Prefs.get(app).getInt("notificationID", -1));
	}

	/** Reports a position as the app does and returns the status its UPDATE_UI broadcast carries. */
	private int sendPosition() throws InterruptedException {
		statuses.clear();
		// The server stores the second argument as latitude and the first as longitude: 24.1, 56.9
		// arrive as longitude 24.1, latitude 56.9.
		DeviceRegister.sendPosition(app, 24.1, 56.9);
		AppHost.await(() -> !statuses.isEmpty());
		return statuses.get(0);
	}

	@Test
	public void positionReportsReachTheServerOnlyForAKnownRegistration() throws Exception {
		// The report fails with ERROR_STATUS until both the local id and a server entry for it
		// exist; once they do it returns REGISTERED_STATUS and adds the coordinates without any
		// udid.
		assertEquals(DeviceRegister.ERROR_STATUS, sendPosition());
		Prefs.get(app).edit().putString("deviceRegistrationID", "r-1").commit();
		assertEquals(DeviceRegister.ERROR_STATUS, sendPosition());

		server.registrations.put("r-1", new JSONObject());
		assertEquals(DeviceRegister.REGISTERED_STATUS, sendPosition());
		assertEquals("56.9", server.registrations.get("r-1").getString("latitude"));
		assertEquals("24.1", server.registrations.get("r-1").getString("longitude"));
		assertNull(server.registrations.get("r-1").opt("udid"));
	}
}
