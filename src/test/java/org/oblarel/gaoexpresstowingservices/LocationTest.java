/*
 * Exercises LocationResolver and LauncherUtils against Robolectric's shadow LocationManager,
 * MediaPlayer and notifications. Before each test the resolver's static singleton is cleared and
 * both providers are enabled, so getInstance chooses a provider from the current state. simulate
 * delivers a fix and idles the main looper so that queued callbacks run before the asserts. The
 * ResultReceiver records the latitude of each reported fix in reported, so the expected lists show
 * exactly which fixes were forwarded.
 */
package org.oblarel.gaoexpresstowingservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.Settings;

import com.lannoren.android.newname.util.LocationResolver;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oblarel.gaoexpresstowingservices.c2dm.LauncherUtils;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	private static final String GPS = LocationManager.GPS_PROVIDER;
	private static final String NETWORK = LocationManager.NETWORK_PROVIDER;

	private final Application app = RuntimeEnvironment.getApplication();
	private final LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	private final List<Double> reported = new ArrayList<>();
	/**
	 * With a null handler the result is handled on the sending thread, and every result must carry
	 * LOCATION_UPDATED.
	 */
	private final ResultReceiver receiver = new ResultReceiver(null) {
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			assertEquals(LocationResolver.LOCATION_UPDATED, resultCode);
			reported.add(((Location) resultData.getParcelable(LocationResolver.KEY_LOCATION)).getLatitude());
		}
	};
	/**
	 * Base timestamp; fix adds 1000 ms before each use, so the first fix is stamped 1001000 and
	 * every later fix is strictly newer.
	 */
	private long time = 1000000;

	@Before
	public void setUp() {
		// Without clearing the cached instance, getInstance would reuse the provider picked in an
		// earlier test.
		ReflectionHelpers.setStaticField(LocationResolver.class, "instance", null);
		shadowOf(manager).setProviderEnabled(GPS, true);
		shadowOf(manager).setProviderEnabled(NETWORK, true);
	}

	/** A fix of the provider at the given latitude, a second after the last one. */
	private Location fix(String provider, double latitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setTime(time += 1000);
		return location;
	}

	private void simulate(String provider, double latitude) {
		shadowOf(manager).simulateLocation(fix(provider, latitude));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theProviderIsGpsThenNetworkAndNeitherThrows() throws Exception {
		shadowOf(manager).setLastKnownLocation(GPS, fix(GPS, 1));
		shadowOf(manager).setLastKnownLocation(NETWORK, fix(NETWORK, 2));
		assertEquals(1, LocationResolver.getInstance(app).getLastLocation().getLatitude(), 0);

		// Running setUp again drops the resolver so the next getInstance looks at the providers
		// anew.
		setUp();
		shadowOf(manager).setProviderEnabled(GPS, false);
		shadowOf(manager).setProviderEnabled(NETWORK, false);
		// With both providers off getInstance throws; with only the network provider on, its last
		// fix (latitude 2) is returned.
		assertThrows(NoSuchProviderException.class, () -> LocationResolver.getInstance(app));
		shadowOf(manager).setProviderEnabled(NETWORK, true);
		assertEquals(2, LocationResolver.getInstance(app).getLastLocation().getLatitude(), 0);
	}

	@Test
	public void getLocationAndUpdateReportsOneFix() throws Exception {
		shadowOf(manager).setLastKnownLocation(GPS, fix(GPS, 1));
		LocationResolver resolver = LocationResolver.getInstance(app);
		// The last known fix comes back at once, and of the later fixes 10 and 20 only 10 is
		// reported; a null second argument is rejected.
		assertEquals(1, resolver.getLocationAndUpdate(receiver).getLatitude(), 0);
		simulate(GPS, 10);
		simulate(GPS, 20);
		assertEquals(List.of(10.0), reported);
		assertThrows(InvalidAlgorithmParameterException.class, () -> resolver.getLocationAndUpdate(receiver, null));
	}

	@Test
	public void getLocationAndStartUpdateReportsEveryFixUntilStopped() throws Exception {
		LocationResolver resolver = LocationResolver.getInstance(app);
		// Without a last known fix the call returns null; of the five fixes only 10, 30 and 40 are
		// reported, 20 being a second network fix and 50 arriving after stopLocationUpdates.
		assertNull(resolver.getLocationAndStartUpdate(receiver, 0));
		simulate(NETWORK, 10);
		simulate(NETWORK, 20);
		simulate(GPS, 30);
		simulate(GPS, 40);
		resolver.stopLocationUpdates();
		simulate(GPS, 50);
		assertEquals(List.of(10.0, 30.0, 40.0), reported);
	}

	@Test
	public void theForegroundNotificationOpensTheIntentAndTheSoundPlays() {
		Intent main = new Intent(app, WebAppActivity.class);
		// The foreground notification is checked for title, retrieving text, map icon and a
		// content intent aimed at the given component.
		Notification notification = LauncherUtils.prepareForegroundNotification(app, main);
		assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
		assertEquals(app.getString(R.string.location_retrieving_msg), shadowOf(notification).getContentText());
		assertEquals(R.drawable.ic_tab_map, notification.icon);
		assertEquals(main.getComponent(), shadowOf(notification.contentIntent).getSavedIntent().getComponent());

		List<MediaPlayer> players = new ArrayList<>();
		// The listener captures every MediaPlayer created during playback; the media info gives
		// the default notification sound 500 ms of length and no preparation delay, and the
		// notification stream is set to volume 5.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		DataSource sound = DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI);
		ShadowMediaPlayer.addMediaInfo(sound, new ShadowMediaPlayer.MediaInfo(500, 0));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		LauncherUtils.playNotificationSound(app);
		// Passes when any captured player is playing the default notification URI.
		assertTrue(players.stream().anyMatch(p -> p.isPlaying() && sound.equals(shadowOf(p).getDataSource())));
	}
}
