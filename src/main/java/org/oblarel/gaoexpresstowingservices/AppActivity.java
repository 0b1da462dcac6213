package org.oblarel.gaoexpresstowingservices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Shows the page given as the intent's data (the Google Docs viewer for a PDF), or the
 * information text when there is none.
 */
public class AppActivity extends Activity {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_container);
		// Any intent data is treated as a page to load. The PDF case passes the Google Docs viewer
		// URL, whose page needs JavaScript to render.
		Uri data = getIntent().getData();
		if (data != null) {
			WebView webview = (WebView) findViewById(R.id.webview);
			webview.getSettings().setJavaScriptEnabled(true);
			webview.loadUrl(data.toString());
		} else {
			((TextView) findViewById(R.id.text)).setText(R.string.label_info);
		}
	}
}
