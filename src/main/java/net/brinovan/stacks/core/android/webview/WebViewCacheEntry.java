/*
 * A pooled WebView with the url it shows and its last load time; its hash derives solely from url.
 */
package net.brinovan.stacks.core.android.webview;

import android.webkit.WebView;

public class WebViewCacheEntry {;

	public String url;
	public WebView webView;
	public long lastUpdate;
	
	public boolean equals(WebViewCacheEntry obj) {
		return hashCode() == obj.hashCode();
	}
	
	@Override
	public int hashCode() {
		return url.intern().hashCode();
	}
	
}
