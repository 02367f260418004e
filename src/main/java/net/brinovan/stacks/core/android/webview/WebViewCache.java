/*
 * Keeps a pool of preconfigured WebViews keyed by the URL they show, so a page can be handed out
 * again instead of being rebuilt. create builds a view and starts loading it but does not pool it.
 * reuseMatching and reuseEldest take an entry out of the set, and recycle puts it back, reloading
 * it first if it is stale. While an entry is handed out it is absent from the set, so the caller
 * must pass it to recycle for it to be reused.
 */
package net.brinovan.stacks.core.android.webview;

import android.content.Context;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class WebViewCache {

	/**
	 * Ten minutes in milliseconds (600,000); recycle reloads entries last loaded longer ago than
	 * this.
	 */
	private static final long MAX_AGE = 10 * 60 * 1000;

	private Set<WebViewCacheEntry> entries;

	public WebViewCache() {
		entries = new HashSet<WebViewCacheEntry>(10);
	}

	public synchronized int size() {
		return entries.size();
	}

	/**
	 * Not synchronized and never touches the set; the new entry joins the pool only when it is
	 * passed to recycle.
	 */
	public WebViewCacheEntry create(Context context, String url) {
		WebViewCacheEntry entry = new WebViewCacheEntry();
		entry.url = url;
		entry.webView = new WebView(context);
		entry.lastUpdate = System.currentTimeMillis();

		// Enable JavaScript
		File cache = new File(context.getCacheDir(), "webviewcache");
		cache.mkdirs();
		entry.webView.getSettings().setJavaScriptEnabled(true);
		entry.webView.getSettings().setBuiltInZoomControls(true);
		entry.webView.getSettings().setLoadWithOverviewMode(true);
		entry.webView.getSettings().setUseWideViewPort(true);
		entry.webView.getSettings().setDomStorageEnabled(true);
		entry.webView.getSettings().setDisplayZoomControls(false);
		entry.webView.setScrollbarFadingEnabled(true);
		entry.webView.getSettings().setAppCachePath(cache.getAbsolutePath());
		entry.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		// Force links and redirects to open in the WebView instead of in a
		// browser
		entry.webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Errors are only logged; the entry stays usable and is not dropped from the pool.
				Log.i("WebView.onReceivedError = ", String.valueOf(errorCode)
						+ ": " + description);
			}

		});

		// Load the initial URL
		entry.webView.loadUrl(url);
		return entry;
	}

	public synchronized WebViewCacheEntry reuseMatching(String url,
			boolean reload) {
		WebViewCacheEntry toReuse = null;
		// There is no break, so if several pooled entries hold the same url, the last one iterated
		// is taken.
		for (WebViewCacheEntry entry : entries) {
			if (entry.url.equals(url)) {
				toReuse = entry;
			}
		}
		if (toReuse == null) {
			return null;
		}
		Log.i("WebViewCache", "Reusing existing WebView containing: " + url);
		entries.remove(toReuse);
		if (reload) {
			Log.i("WebViewCache", "Refreshing " + url);
			// If the view has navigated away from url, it is loaded again rather than reloaded;
			// lastUpdate only moves when reload is true.
			if (url.equals(toReuse.webView.getUrl())) {
				toReuse.webView.reload();
			} else {
				toReuse.webView.loadUrl(url);
			}
			toReuse.lastUpdate = System.currentTimeMillis();
		}
		return toReuse;
	}

	public synchronized WebViewCacheEntry reuseEldest(String url) {
		WebViewCacheEntry toReuse = null;
		for (WebViewCacheEntry entry : entries) {
			// Picks the entry with the smallest lastUpdate; an empty pool returns null.
			if (toReuse == null || entry.lastUpdate < toReuse.lastUpdate) {
				toReuse = entry;
			}
		}
		if (toReuse == null) {
			return null;
		}
		Log.i("WebViewCache", "Changing " + toReuse.url + " to " + url);
		// Remove while the hash still matches the old url
		entries.remove(toReuse);
		toReuse.url = url;
		toReuse.webView.loadUrl("about:blank");
		toReuse.webView.loadUrl(url);
		toReuse.lastUpdate = System.currentTimeMillis();
		return toReuse;
	}

	public synchronized void recycle(WebViewCacheEntry entry) {
		long time = System.currentTimeMillis();
		// The comparison is strict: with lastUpdate 0, a recycle at 600,000 keeps the page and one
		// at 600,001 reloads it.
		if (time > entry.lastUpdate + MAX_AGE) {
			Log.i("WebViewCache", "Reloading " + entry.url);
			entry.webView.reload();
			entry.lastUpdate = time;
		}
		entries.add(entry);
	}

}
