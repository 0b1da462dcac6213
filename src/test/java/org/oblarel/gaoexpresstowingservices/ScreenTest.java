/*
 * Checks WebAppActivity's screen behaviour by taking the clients and JavaScript bridges it set on
 * its WebView from Robolectric's shadow and calling them as the WebView or the page would. Each
 * test launches the activity through AppHost, so the first page is START; loaded reads the
 * shadow's last loaded URL and idle runs pending main-looper tasks such as posted dialog changes.
 * call reaches a bridge reflectively, which is how the LocalStorage, androidAudio and androidBack
 * bridges are driven. AppActivity, LocalStorage persistence across activities and
 * MediaStreamingService are also covered, the service being built directly from the intents the
 * audio bridge starts.
 */
package org.oblarel.gaoexpresstowingservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannoren.android.newname.service.MediaStreamingService;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oblarel.gaoexpresstowingservices.c2dm.LauncherUtils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The screen jobs of WebAppActivity, through the clients and bridges it sets on its WebView. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	private static final String START = "http://appmaker.example/view/gaoexpress/";

	private static WebView webview(Activity activity) {
		return (WebView) activity.findViewById(R.id.webview);
	}

	private static String loaded(Activity activity) {
		return shadowOf(webview(activity)).getLastLoadedUrl();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls a bridge method as the page's script would. */
	private static Object call(WebView webview, String bridge, String method, Object... args) throws Exception {
		// Methods are matched by name and argument count only; setAccessible lets the call succeed
		// when the bridge's class is not public, and an unmatched name raises
		// NoSuchMethodException as bridge.method.
		Object target = shadowOf(webview).getJavascriptInterface(bridge);
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(bridge + "." + method);
	}

	@Test
	public void splashGoesWhenThePageFinishesAndTheProgressBarFollowsThePage() {
		WebAppActivity activity = AppHost.launch().get();
		WebView webview = webview(activity);
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());

		ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progress);
		// A progress value goes to both the activity's bar and the splash's android.R.id.progress;
		// the bar stays visible at 40 and turns INVISIBLE at 100.
		shadowOf(webview).getWebChromeClient().onProgressChanged(webview, 40);
		assertEquals(40, progress.getProgress());
		assertEquals(40, ((ProgressBar) splash.findViewById(android.R.id.progress)).getProgress());
		assertEquals(View.VISIBLE, progress.getVisibility());
		shadowOf(webview).getWebChromeClient().onProgressChanged(webview, 100);
		assertEquals(View.INVISIBLE, progress.getVisibility());

		// Finishing the page dismisses the splash.
		shadowOf(webview).getWebViewClient().onPageFinished(webview, START);
		assertFalse(splash.isShowing());
	}

	@Test
	public void splashGoesOnALoadErrorOrAfterFiveSecondsAndNotOnRecreate() {
		ActivityController<WebAppActivity> controller = AppHost.launch();
		WebView webview = webview(controller.get());
		// A load error dismisses the splash at once, without waiting for the page.
		shadowOf(webview).getWebViewClient().onReceivedError(webview, -2, "offline", START);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// After recreate and an idle no shown dialog is still showing, so recreating does not
		// bring the splash back.
		controller.recreate();
		idle();
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

		AppHost.launch();
		Dialog splash = ShadowDialog.getLatestDialog();
		// Still showing at 4900 ms and gone at 5000 ms, so the splash closes itself five seconds
		// after launch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertTrue(splash.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(splash.isShowing());
	}

	@Test
	public void aGivenPageOpensOnlyOnTheAppsHost() {
		String page = "http://appmaker.example/view/job/7";
		// ACTION_OPEN_URL loads an appmaker.example page as given, and with EXTRA_SHOW_MAP the
		// fragment #poi-map_306452 is appended.
		Intent open = new Intent(WebAppActivity.ACTION_OPEN_URL).putExtra(WebAppActivity.EXTRA_OPEN_URL, page);
		assertEquals(page, loaded(AppHost.launch(open).get()));
		open.putExtra(WebAppActivity.EXTRA_SHOW_MAP, true);
		assertEquals(page + "#poi-map_306452", loaded(AppHost.launch(open).get()));
		open = new Intent(WebAppActivity.ACTION_OPEN_URL);
		// The same intent is reused, its extra replaced each round; another host and the empty
		// string both fall back to START.
		for (String other : Arrays.asList("http://other.example/view/job/7", "")) {
			assertEquals(START, loaded(AppHost.launch(open.putExtra(WebAppActivity.EXTRA_OPEN_URL, other)).get()));
		}

		WebAppActivity activity = AppHost.launch().get();
		// onOpenUrl keeps the same host rule: another host reloads START, the app's host loads the
		// page.
		activity.onOpenUrl("http://other.example/x");
		assertEquals(START, loaded(activity));
		activity.onOpenUrl(page);
		assertEquals(page, loaded(activity));
	}

	@Test
	public void linksToOtherHostsOpenOutsideTheWebView() {
		WebAppActivity activity = AppHost.launch().get();
		WebView webview = webview(activity);
		WebViewClient client = shadowOf(webview).getWebViewClient();
		// For another host the client returns true and starts an ACTION_VIEW activity with that
		// URL; the app's host and about:blank return false and start nothing.
		assertTrue(client.shouldOverrideUrlLoading(webview, "http://other.example/x"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://other.example/x", view.getDataString());

		assertFalse(client.shouldOverrideUrlLoading(webview, "http://appmaker.example/view/job/7"));
		assertFalse(client.shouldOverrideUrlLoading(webview, "about:blank"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// checkActivities makes startActivity throw when nothing resolves the intent; the client
		// still returns true for the unknown scheme, so that failure does not escape.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(webview, "unknown-scheme:x"));
	}

	@Test
	public void aPdfOpensInTheGoogleDocsViewer() {
		WebAppActivity activity = AppHost.launch().get();
		WebView webview = webview(activity);
		String viewer = "http://docs.google.com/gview?embedded=true&url=http://appmaker.example/terms.pdf";
		shadowOf(webview).getWebViewClient().onLoadResource(webview, "http://appmaker.example/terms.pdf");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AppActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(viewer, intent.getDataString());
		assertEquals(viewer, loaded(Robolectric.buildActivity(AppActivity.class, intent).setup().get()));

		// A resource that is already the viewer URL starts nothing, so the viewer page does not
		// reopen itself.
		shadowOf(webview).getWebViewClient().onLoadResource(webview, viewer);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void theInfoButtonShowsTheInformation() {
		WebAppActivity activity = AppHost.launch().get();
		ViewGroup main = (ViewGroup) webview(activity).getParent();
		// The info button is taken as the last child of the WebView's parent; it starts
		// AppActivity without data, which shows label_info.
		main.getChildAt(main.getChildCount() - 1).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AppActivity.class.getName(), intent.getComponent().getClassName());
		AppActivity info = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
		assertEquals(info.getString(R.string.label_info), ((TextView) info.findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void aNewWindowOpensInAPopupThatClosesItself() {
		WebView webview = webview(AppHost.launch().get());
		List<WebView> handedOver = new ArrayList<>();
		// Two rounds open a popup, closed first with its dialog button and then through
		// onCloseWindow; onCreateWindow returns true and, after idle, the message hands the
		// popup's WebView to the handler.
		for (int close = 0; close < 2; close++) {
			WebView.WebViewTransport transport = webview.new WebViewTransport();
			Message message = Message.obtain(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					handedOver.add(((WebView.WebViewTransport) msg.obj).getWebView());
				}
			}, 0, transport);
			assertTrue(shadowOf(webview).getWebChromeClient().onCreateWindow(webview, false, true, message));
			idle();
			Dialog popup = ShadowDialog.getLatestDialog();
			WebView window = (WebView) popup.findViewById(R.id.webview);
			assertSame(window, handedOver.get(close));
			assertTrue(popup.isShowing());
			// Links inside the popup load in the popup itself, even for another host.
			assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "http://other.example/form"));
			assertEquals("http://other.example/form", shadowOf(window).getLastLoadedUrl());
			if (close == 0) {
				popup.findViewById(android.R.id.button1).performClick();
			} else {
				shadowOf(window).getWebChromeClient().onCloseWindow(window);
			}
			assertFalse(popup.isShowing());
		}
	}

	@Test
	public void theLocationPromptAnswersThePage() {
		WebView webview = webview(AppHost.launch().get());
		List<String> answers = new ArrayList<>();
		// The positive button answers origin, true, false and the negative origin, false, false,
		// so the answer is never retained.
		for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
			shadowOf(webview).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://appmaker.example/",
					(origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			idle();
		}
		assertEquals(Arrays.asList("http://appmaker.example/ true false", "http://appmaker.example/ false false"), answers);
	}

	@Test
	public void localStorageKeepsValuesAcrossActivities() throws Exception {
		// Dropping the cached helper makes the bridge open the database for this test's
		// application.
		ReflectionHelpers.setStaticField(LocalStorage.class, "instance", null);
		WebView webview = webview(AppHost.launch().get());
		call(webview, "LocalStorage", "setItem", "a", "1");
		call(webview, "LocalStorage", "setItem", "a", "2");
		call(webview, "LocalStorage", "setItem", "b", "3");
		// After the null key and null value writes, getItem for c is null; a, overwritten from 1,
		// reads 2.
		call(webview, "LocalStorage", "setItem", null, "4");
		call(webview, "LocalStorage", "setItem", "c", null);
		assertEquals("2", call(webview, "LocalStorage", "getItem", "a"));
		assertNull(call(webview, "LocalStorage", "getItem", "c"));

		// A second activity sees the first one's values; removeItem drops only b, and clear
		// removes everything.
		WebView next = webview(AppHost.launch().get());
		assertEquals("3", call(next, "LocalStorage", "getItem", "b"));
		call(next, "LocalStorage", "removeItem", "b");
		assertNull(call(next, "LocalStorage", "getItem", "b"));
		assertEquals("2", call(next, "LocalStorage", "getItem", "a"));
		call(next, "LocalStorage", "clear");
		assertNull(call(next, "LocalStorage", "getItem", "a"));
	}

	/** The streaming service's notification, told from a push one by its text. */
	private static Notification player(NotificationManager manager) {
		// Picks the service's notification by its radio info text, since a push notification is
		// posted too.
		String info = RuntimeEnvironment.getApplication().getString(R.string.notification_radio_info);
		return shadowOf(manager).getAllNotifications().stream()
				.filter(n -> info.equals(shadowOf(n).getContentText())).findFirst().get();
	}

	@Test
	public void theAudioBridgeDrivesTheStreamingService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WebView webview = webview(AppHost.launch().get());
		String stream = "http://appmaker.example/radio.mp3";
		call(webview, "androidAudio", "play", stream);
		call(webview, "androidAudio", "pause");
		call(webview, "androidAudio", "stop");
		// Each bridge call starts the service once, so the started intents come back in call
		// order: play, pause, stop.
		Intent play = shadowOf(app).getNextStartedService();
		Intent pause = shadowOf(app).getNextStartedService();
		Intent stop = shadowOf(app).getNextStartedService();
		assertEquals(MediaStreamingService.class.getName(), play.getComponent().getClassName());
		assertEquals(stream, play.getStringExtra(MediaStreamingService.EXTRA_URL));

		// The stream gets 60000 ms of length and a 10 ms preparation delay, which is why the title
		// moves from loading to playing only after idling 10 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(60000, 10));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A push notification is posted first to show that stopping removes only the player's
		// notification.
		LauncherUtils.generateNotification(app, "truck on its way", "push", LauncherUtils.getLaunchIntent(app));
		ServiceController<MediaStreamingService> service = Robolectric.buildService(MediaStreamingService.class, play)
				.create().startCommand(0, 1);
		Notification notification = player(manager);
		assertEquals(app.getString(R.string.notification_loading), shadowOf(notification).getContentTitle());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertEquals(app.getString(R.string.notification_playing), shadowOf(player(manager)).getContentTitle());

		// The service's player is read from its mMediaPlayer field.
		MediaPlayer player = ReflectionHelpers.getField(service.get(), "mMediaPlayer");
		// Trace: pause pauses, play resumes without a self-stop, then pause pauses and a second
		// pause plays again, ending with the playing title.
		service.withIntent(pause).startCommand(0, 2);
		assertFalse(player.isPlaying());
		assertEquals(app.getString(R.string.notification_paused), shadowOf(player(manager)).getContentTitle());
		service.withIntent(play).startCommand(0, 3);
		assertTrue(player.isPlaying());
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		service.withIntent(pause).startCommand(0, 4);
		service.withIntent(pause).startCommand(0, 5);
		assertTrue(player.isPlaying());
		assertEquals(app.getString(R.string.notification_playing), shadowOf(player(manager)).getContentTitle());
		assertSame(service.get(), ((MediaStreamingService.MediaStreamingBinder) service.get().onBind(play)).getService());
		service.withIntent(stop).startCommand(0, 6);
		// After stop only the push notification remains.
		assertEquals(1, shadowOf(manager).size());
		assertEquals("truck on its way", shadowOf(shadowOf(manager).getNotification(0)).getContentText());

		// Starting with pause creates the service; the following play still prepares and plays
		// after 10 ms.
		service = Robolectric.buildService(MediaStreamingService.class, pause).create().startCommand(0, 1);
		service.withIntent(play).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(service.get(), "mMediaPlayer")).isPlaying());

		// A missing URL or a file URL makes the service stop itself.
		for (String url : Arrays.asList(null, "file:///sdcard/radio.mp3")) {
			Intent intent = new Intent(app, MediaStreamingService.class).putExtra(MediaStreamingService.EXTRA_URL, url);
			MediaStreamingService stopped = Robolectric.buildService(MediaStreamingService.class, intent)
					.create().startCommand(0, 5).get();
			assertTrue(shadowOf(stopped).isStoppedBySelf());
		}
	}

	@Test
	public void backRunsThePagesBackOtherKeysPassAndCloseFinishes() throws Exception {
		WebAppActivity activity = AppHost.launch().get();
		// Keys other than back return false; back loads window.appExtControl_goBack() in the page
		// instead of finishing, and only the androidBack bridge's close finishes the activity.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("javascript:window.appExtControl_goBack()", loaded(activity));
		assertFalse(activity.isFinishing());
		call(webview(activity), "androidBack", "close");
		assertTrue(activity.isFinishing());
	}
}
