/*
 * Cycles RSS item titles through the player's bottom text area. A background single-thread
 * executor refetches the feed and its image every UPDATE_PERIOD ms. Meanwhile a Handler on the
 * thread that called start shows one item at a time and reposts itself after the delay the player
 * returns. setRssUrl starts or stops both.
 */
package net.brinovan.stacks.core.android.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.brinovan.stacks.core.android.MainPlayer;
import net.brinovan.stacks.core.shared.dto.rss.RssFeed;
import net.brinovan.stacks.core.shared.dto.rss.RssItem;

public class BottomTextController {

	private static final long UPDATE_PERIOD = 60000;
	private MainPlayer player;
	private RssFeed feed;
	private Bitmap feedBitmap;
	private String rssUrl;
	private int idx;
	private Handler handler;
	private ScheduledExecutorService executor;
	
	/**
	 * Runs on the executor thread; any failure is logged and the previous feed and bitmap stay in
	 * place.
	 */
	private Runnable dataUpdate = new Runnable() {
		@Override
		public void run() {
			try {
				if(rssUrl != null) {
					feed = player.getController().getService().getRss(rssUrl);
					if(feed.imageUrl != null) {
						String path = player.getController().getService().getMediaFetcher().getPath(feed.imageUrl, true);
						URL url =  null;
						if(path.contains("://")) {
							url = new URL(path);
						} else {
							url = new File(path).toURI().toURL();
						}
						InputStream in = url.openStream();
						try {
							feedBitmap = BitmapFactory.decodeStream(in);
						} finally {
							in.close();
						}
					} else {
						feedBitmap = null;
					}
					Log.d("BottomTextController", "RSS items found: " + feed.getItems().size());
				}
			} catch(Exception e) {
				Log.w("BottomTextController", "Failed to read RSS data", e);
			}
		}
	};
	
	private Runnable uiUpdate = new Runnable() {
		@Override
		public void run() {
			// With no feed or no items, the runnable just polls again after one second.
			int millis = 1000; // If no items ...
			if(feed != null && feed.getItems().size() > 0) {
				// The modulo keeps idx in range when the feed shrinks, e.g. idx 7 over 5 items
				// shows item 2.
				RssItem item = feed.getItems().get(idx % feed.getItems().size());
				millis = player.showBottomText(feedBitmap, item.title, item.link);
				idx++;
			}			
			if(handler != null) {
				handler.postDelayed(uiUpdate, millis);
			}
		}
	};
	
	public BottomTextController(MainPlayer player) {
		this.player = player;
	}
	
	/**
	 * A changed non-empty URL triggers an extra immediate fetch when already running; null or
	 * empty stops everything, and the first non-empty URL starts.
	 */
	public synchronized void setRssUrl(String rssUrl) {
		if(rssUrl != null && !rssUrl.equals(this.rssUrl) && executor != null) {
			executor.execute(dataUpdate);
		}
		this.rssUrl = rssUrl;
		if(rssUrl == null || rssUrl.length() == 0) {
			stop();
		} else if(executor == null) {
			start();	
		}
	}
	
	/**
	 * Must run on a thread with a Looper, since the new Handler binds to it; the first fetch is
	 * scheduled with zero delay.
	 */
	private void start() {
		stop();
		executor = Executors.newSingleThreadScheduledExecutor();
		executor.scheduleAtFixedRate(dataUpdate, 0, UPDATE_PERIOD, TimeUnit.MILLISECONDS);
		handler = new Handler();
		handler.post(uiUpdate);
	}

	public void stop() {
		if(executor != null) {
			executor.shutdownNow();
			executor = null;
		}
		if(handler != null) {
			handler.removeCallbacks(uiUpdate);
			handler = null;
		}
	}
}
