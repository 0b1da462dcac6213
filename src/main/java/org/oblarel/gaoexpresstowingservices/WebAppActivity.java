/*
 * Hosts one WebView that loads the app's site, either the default address from R.string.url or an
 * intent extra on the same host, and links it to native features. onCreate sets up the WebView and
 * shows a splash dialog on first creation. It installs a chrome client for progress, storage
 * quotas, location prompts and pop-up windows shown in dialogs. It installs a view client that
 * sends off-host links to other apps and PDFs to AppActivity through a viewer URL, and it gives
 * page script objects for key-value storage, audio and closing. The splash is hidden by a page
 * finish, a load error or a 5-second timer that starts when it shows, and onResume handles push
 * registration on every return to the foreground.
 */
package org.oblarel.gaoexpresstowingservices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.lannoren.android.newname.service.MediaStreamingService;
import com.google.android.c2dm.C2DMessaging;

import org.oblarel.gaoexpresstowingservices.c2dm.DeviceRegister;

public class WebAppActivity extends Activity implements
		DialogInterface.OnShowListener {

	/**
	 * Bundle key that carries firstRun across recreation, so a rotation does not show the splash
	 * again.
	 */
	private static final String FIRST_RUN = "first_run";

	private static final String TAG = "com.lannoren.android.newname.WebAppActivity";

	/**
	 * Fragment added to the start URL when EXTRA_SHOW_MAP is true.
	 */
	private static final String MAP_PREFIX = "#poi-map_306452";
	/**
	 * Built from the package name, giving org.oblarel.gaoexpresstowingservices.action_open_url.
	 */
	public static final String ACTION_OPEN_URL = WebAppActivity.class
			.getPackage().getName() + ".action_open_url";
	public static final String EXTRA_OPEN_URL = "open_url";
	public static final String EXTRA_SHOW_MAP = "show_map";
	private WebView webview;
	private ProgressBar progress;
	private String url;
	private static final int DIALOG_SPLASH = 1;
	private ProgressBar mSplashProgress;
	/**
	 * True until the splash has been shown once; saved in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private boolean firstRun = true;

	/**
	 * Tracks whether the splash is up, so onPageFinished and onReceivedError dismiss it at most
	 * once.
	 */
	private boolean dialogVisible = false;


	/**
	 * Loads url into the existing WebView only when it is non-empty and on the app host; other
	 * values are dropped without notice. webview is only set in onCreate, so this needs onCreate
	 * to have run.
	 */
	public void onOpenUrl(String url) {
		if (!TextUtils.isEmpty(url) && isAppUrl(url)) {
			webview.loadUrl(url);
		}
	}

	private boolean isAppUrl(String target) {
		Uri uri = Uri.parse(target);
		String scheme = uri.getScheme();
		String appHost = Uri.parse(getString(R.string.url)).getHost();
		return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& appHost != null && appHost.equals(uri.getHost());
	}

	/**
	 * Takes a View so it fits the onClick handler signature; starts AppActivity with no data.
	 */
	public void handleInformation(View view) {
		Log.d(TAG, "called handleInformation");
		startActivity(new Intent(this, AppActivity.class));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// firstRun is already false after the first onCreate, so the recreated activity skips the
		// splash.
		outState.putBoolean(FIRST_RUN, firstRun);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is never passed to the system here; the page's appExtControl_goBack function
		// decides what happens, and the key is consumed either way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			webview.loadUrl("javascript:window.appExtControl_goBack()");
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "called WebAppActivity onCreate");
		setContentView(R.layout.main);

		if (savedInstanceState != null) {
			// The default of true makes a bundle without the key behave like a first run.
			firstRun = savedInstanceState.getBoolean(FIRST_RUN, true);
		}
		if (firstRun) {
			Log.d(TAG, "called WebAppActivity onCreate firstRun block");
			showDialog(DIALOG_SPLASH);
			// Cleared at once so that any later saved state records the splash as shown.
			firstRun = false;
			dialogVisible = true;
		}

		String extraUrl = getIntent().getStringExtra(EXTRA_OPEN_URL);
		Log.d(TAG, "called WebAppActivity onCreate extraUrl: " + extraUrl);
		// Falls back to the default URL, formatted with viewuid as its argument, when the extra is
		// missing or off-host.
		if (TextUtils.isEmpty(extraUrl) || !isAppUrl(extraUrl)) {
			url = getString(R.string.url, getString(R.string.viewuid));
		} else {
			url = extraUrl;
		}
		boolean showMap = getIntent().getBooleanExtra(EXTRA_SHOW_MAP, false);
		if (showMap) {
			// Added after the URL is chosen, so it also applies to a URL from the extra.
			url += MAP_PREFIX;
		}
		webview = (WebView) this.findViewById(R.id.webview);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setAllowFileAccess(false);
		webSettings.setSavePassword(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setPluginState(WebSettings.PluginState.OFF);
		webSettings.setGeolocationEnabled(true);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		webSettings.setDomStorageEnabled(true);
		// 1024 * 1024 * 8 = 8,388,608 bytes of application cache.
		final long MAX_CACHE_SIZE = 1024 * 1024 * 8;
		webSettings.setAppCacheMaxSize(MAX_CACHE_SIZE);
		String cacheDirPath = getApplicationContext().getCacheDir()
				.getAbsolutePath();
		webSettings.setAppCachePath(cacheDirPath);
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDatabaseEnabled(true);

		// Set path for databases
		String databasePath = "/data/data/" + webview.getContext().getPackageName() + "/databases/";
		webSettings.setDatabasePath(databasePath);
		webSettings.setGeolocationDatabasePath(databasePath);
		
		Log.d(TAG, "android.os.Build.VERSION.RELEASE: " + android.os.Build.VERSION.RELEASE);
		// Only on releases whose version string starts with "4.1" is a fixed origin granted
		// location access up front.
		if (android.os.Build.VERSION.RELEASE.startsWith("4.1")) {
			Log.d(TAG, "API 16 detected");
			webSettings.setGeolocationEnabled(true);
			String origin = "http://apphost.example/";
			GeolocationPermissions.getInstance().allow(origin);
		}
		
		// Page script reaches this as window.LocalStorage; it is backed by the SQLite table in the
		// inner class.
		webview.addJavascriptInterface(
				new LocalStorageJavaScriptInterface(getApplicationContext()),
				"LocalStorage");

		progress = (ProgressBar) this.findViewById(R.id.progress);

		// Captured so the anonymous clients below can call back into this activity.
		final WebAppActivity activity = this;
		webview.setWebChromeClient(new WebChromeClient() {

			public boolean onConsoleMessage(ConsoleMessage cm) {
				Log.e(TAG,
						cm.message() + " -- From line " + cm.lineNumber()
								+ " of " + cm.sourceId());
				// Returning true marks the message as handled once it has been logged at error
				// level.
				return true;
			}

			public void onExceededDatabaseQuota(String url,
					String databaseIdentifier, long currentQuota,
					long estimatedSize, long totalUsedQuota,
					WebStorage.QuotaUpdater quotaUpdater) {
				Log.d(TAG,
						"setWebChromeClient: called onExceededDatabaseQuota: url["
								+ url + "] databaseIdentifier["
								+ databaseIdentifier + "]");
				// Increase maximum size to 5MB
				final long newTotalQuota = 5 * 1024 * 1024;
				// Always grants a 5 MB total, whatever size was estimated.
				quotaUpdater.updateQuota(newTotalQuota);
			}

			public void onProgressChanged(WebView view, int progress) {
				activity.changeProgress(progress);
			}

			public void onReachedMaxAppCacheSize(long spaceNeeded,
					long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				Log.d(TAG,
						"setWebChromeClient: called onReachedMaxAppCacheSize");
				// Grants twice the space asked for; a request for 3 MB gets 6 MB.
				quotaUpdater.updateQuota(spaceNeeded * 2);
			}

			// Asks the user on every request; the callback passes retain=false, so the choice is
			// not remembered and the next request prompts again.
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin,
					final GeolocationPermissions.Callback callback) {
				Log.d(TAG, "::onGeolocationPermissionsShowPrompt:origin = "
						+ origin);

				AlertDialog.Builder builder = new AlertDialog.Builder(
						WebAppActivity.this);
				builder.setTitle(R.string.locations);
				builder.setMessage(R.string.application_want_to_know_your_location)
						.setCancelable(true)
						.setPositiveButton(R.string.share_location,
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										callback.invoke(origin, true, false);
									}
								})
						.setNegativeButton(R.string.decline,
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										callback.invoke(origin, false, false);
									}
								});
				AlertDialog alert = builder.create();
				alert.setOwnerActivity(WebAppActivity.this);
				alert.show();
			}

			// A pop-up opened by script gets a new WebView in a dialog, handed back through the
			// WebViewTransport in resultMsg. sendToTarget must come after setWebView so the parent
			// attaches the new view, and returning true reports that the window was created.
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog,
					boolean isUserGesture, Message resultMsg) {
				Log.d(TAG, "new window (onCreateWindow method)");
				final Dialog dialog = new Dialog(WebAppActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View content = inflater.inflate(R.layout.dialog_popup,
						null);
				WebView wv = (WebView) content.findViewById(R.id.webview);
				ImageButton close = (ImageButton) content
						.findViewById(android.R.id.button1);
				close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				// Keeps every link followed in the pop-up inside the pop-up instead of handing it
				// to another app.
				wv.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						Log.d(TAG,
								"vw client shouldOverrideUrlLoading method get url: "
										+ url);
						view.loadUrl(url);
						return true;
					}
				});
				WebSettings settings = wv.getSettings();
				settings.setJavaScriptEnabled(true);
				settings.setJavaScriptCanOpenWindowsAutomatically(true);
				// window.close() in the pop-up cancels its dialog.
				wv.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onCloseWindow(WebView window) {
						dialog.cancel();
						super.onCloseWindow(window);
					}
				});
				dialog.setContentView(content);
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(wv);
				resultMsg.sendToTarget();
				dialog.show();
				return true;
			}

			public void onCloseWindow(WebView window) {
				Log.i(TAG, "close window");
				super.onCloseWindow(window);
			}

		});

		webview.setWebViewClient(new WebViewClient() {

			// Links to other hosts, except about:blank, go to ACTION_VIEW and return true so the
			// WebView does not load them; same-host links return false and load in place.
			// "mailto:x" has no host, so it goes to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG,
						"webview client shouldOverrideUrlLoading method get url: "
								+ url);
				boolean result = false;
				Uri uri = Uri.parse(url);
				Uri appUri = Uri.parse(getString(R.string.url));

				if (!appUri.getHost().equals(uri.getHost())
						&& !url.equals("about:blank")) {
					Log.d(TAG, "starting activity with Intent.ACTION_VIEW and uri: " + uri);
					result = true;
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					// The catch stops a scheme no app handles from crashing the activity; the link
					// is then dropped.
					try {
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						Log.w(TAG, "no activity handles uri: " + uri);
					}
				} else {
					Log.d(TAG,
							"shouldOverrideUrlLoading: appUri.getHost() ["
									+ appUri.getHost() + "] uri.getHost()["
									+ uri.getHost() + "]");
				}
				return result;
			}


			@Override
			public void onLoadResource(WebView view, String url) {
				String gv = "http://docs.google.com/gview?embedded=true&url=";
				if (url.endsWith(".pdf") && ! url.startsWith(gv) ) {
					Log.d(TAG, "create Google Docs activity with link " + gv
							+ url);
					createGDactivity(gv + url);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d(TAG, "called onPageStarted: url[" + url + "]");
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d(TAG, "called onPageFinished: url[" + url + "]");
				// Whichever of page finish or load error comes first hides the splash; the flag
				// stops a second dismiss.
				if (dialogVisible) {
					dismissDialog(DIALOG_SPLASH);
					dialogVisible = false;
				}

				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				if (dialogVisible) {
					dismissDialog(DIALOG_SPLASH);
					dialogVisible = false;
				}
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

		});

		// The URL loads only after both clients are installed, so callbacks for the first page
		// reach them.
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webview.loadUrl(url);
		// Page script reaches this as window.androidAudio; each method forwards to
		// MediaStreamingService with this activity as context.
		final Object audioInterface = new Object() {

			public void play(String url) {
				Log.d(TAG, "::play:url");
				MediaStreamingService.startServiceAndPlay(activity, url);
			}

			public void stop() {
				Log.d(TAG, "::stop:");
				MediaStreamingService.stopPlaying(activity);
			}

			public void pause() {
				Log.d(TAG, "::pause:");
				MediaStreamingService.pausePlaying(activity);
			}
		};

		webview.addJavascriptInterface(audioInterface, "androidAudio");
		// window.androidBack: back only logs, and close finishes the activity.
		final Object backInterface = new Object() {
			public void back() {
				Log.d(TAG, "::back:");
			}

			public void close() {
				Log.d(TAG, "::close:");
				finish();
			}
		};

		webview.addJavascriptInterface(backInterface, "androidBack");
	}

	/**
	 * Opens AppActivity with the viewer URL as its data Uri.
	 */
	private void createGDactivity(String gv) {
		Intent i = new Intent(getApplicationContext(), AppActivity.class);
		i.setData(Uri.parse(gv));
		startActivity(i);
	}

	/**
	 * Only DIALOG_SPLASH builds a dialog, and any other id returns null. The splash can be
	 * cancelled, registers this activity as its show listener to start the timer, and keeps its
	 * progress bar so page progress shows on it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {

		case (DIALOG_SPLASH):

			dialog = new Dialog(this, R.style.Theme_Splash);
			dialog.setContentView(R.layout.splash);
			dialog.setCancelable(true);
			dialog.setOnShowListener(this);
			mSplashProgress = (ProgressBar) dialog
					.findViewById(android.R.id.progress);
			break;
		}

		return dialog;
	}

	/**
	 * Copies page progress (0 to 100) to the main and splash bars; at 100 the main bar hides, and
	 * any lower value shows it again, so a new navigation brings it back.
	 */
	private void changeProgress(int p) {
		progress.setProgress(p);
		if (mSplashProgress != null) {
			mSplashProgress.setProgress(p);
		}
		if (p >= 100) {
			progress.setVisibility(View.INVISIBLE);
		} else {
			if (!progress.isShown()) {
				progress.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * On every resume, a stored non-empty C2DM registration id is sent to the server through
	 * DeviceRegister; otherwise a new registration is requested.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		String regId = C2DMessaging
				.getRegistrationId(WebAppActivity.this);
		if (regId != null && !"".equals(regId)) {
			DeviceRegister.registerWithServer(
					WebAppActivity.this, regId);
		} else {
			C2DMessaging.register(this,
					"push.sender@mail.example");
		}
	}

	@Override
	public void onShow(final DialogInterface splashDialog) {
		// The Handler is created on the UI thread, so the runnable runs there 5000 ms after the
		// splash shows.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (splashDialog != null) {
					splashDialog.dismiss();
					dialogVisible = false;
				}
			}

		}, 5000);
	}
	/**
	 * Keeps key-value pairs in local_storage_table, with the key in _id and the value read from
	 * column 1; each method opens and closes the database within its own call.
	 */
	private class LocalStorageJavaScriptInterface {
		private final Context mContext;
		private SQLiteDatabase database;
		private final LocalStorage localStorageDBHelper;

		/** Instantiate the interface and set the context */
		LocalStorageJavaScriptInterface(Context c) {
			mContext = c;
			this.localStorageDBHelper = LocalStorage.getInstance(mContext);
		}

		@JavascriptInterface
		public String getItem(String key) {
			// A null key returns null without opening the database; a missing key also returns
			// null.
			String result = null;

			if (key != null) {
				database = localStorageDBHelper.getReadableDatabase();
				Cursor localStorageCursor = database.query(
						"local_storage_table", null, "_id = ?",
						new String[] { key }, null, null, null);

				if (localStorageCursor.moveToFirst()) {
					result = localStorageCursor.getString(1);
				}

				localStorageCursor.close();
				database.close();
			}
			return result;
		}

		@JavascriptInterface
		public void setItem(String key, String value) {
			if (key != null && value != null) {
				// getItem decides between update and insert. Null values are refused above, so
				// null here means absent: setItem("k","a") inserts, and a later setItem("k","b")
				// updates.
				String oldValue = getItem(key);
				database = localStorageDBHelper.getWritableDatabase();
				ContentValues insertValues = new ContentValues();
				insertValues.put("_id", key);
				insertValues.put("value", value);
				if (oldValue != null) {
					database.update("local_storage_table",
							insertValues, "_id = ?", new String[] { key });
				} else {
					database.insert("local_storage_table", null,
							insertValues);
				}
				database.close();
			}
		}

		@JavascriptInterface
		public void removeItem(String key) {
			// Deleting a key that is not stored affects no rows.
			if (key != null) {
				database = localStorageDBHelper.getWritableDatabase();
				database.delete("local_storage_table",
						"_id = ?", new String[] { key });
				database.close();
			}
		}

		@JavascriptInterface
		public void clear() {
			database = localStorageDBHelper.getWritableDatabase();
			// A null where clause deletes every row.
			database.delete("local_storage_table", null, null);
			database.close();
		}
	}
}
