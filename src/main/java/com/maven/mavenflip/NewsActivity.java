/*
 * Loads the news URL in a JavaScript-enabled WebView, and the back key steps through its page
 * history before it leaves the screen.
 */
package com.maven.mavenflip;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.maven.mavenflip.util.MavenFlipBaseActivity;

/**
 * Shows the news page of R.string.urlNews.
 */
public class NewsActivity extends MavenFlipBaseActivity {

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		viewBackground = findViewById(R.id.linearLayout);

		webView = (WebView) findViewById(R.id.webViewNews);
		// Without a client, link taps would be handed to another app instead of loading in this
		// view.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(getResources().getString(R.string.urlNews));

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onBackPressed() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
