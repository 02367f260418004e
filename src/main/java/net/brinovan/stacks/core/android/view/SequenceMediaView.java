/*
 * A FrameLayout that shows one prepared media item, either as a still image, as a web page from a
 * shared WebView cache, or as audio or video played through the parent SequenceView's single
 * MediaPlayer and SurfaceView. showPreparedMedia picks the path. showImage, showWebView and
 * showVideo then choose the visible layer, using the parent's blanker to cover the surface, and
 * they hand any WebView back to the cache when leaving web mode. setSequenceView must be called
 * before showing media, because almost every path reads the parent.
 */
package net.brinovan.stacks.core.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.brinovan.stacks.core.android.controller.PreparedMedia;
import net.brinovan.stacks.core.android.webview.WebViewCache;
import net.brinovan.stacks.core.android.webview.WebViewCacheEntry;

/**
*
* A view wrapper around an ImageView or WebView, for animations.
* 
*/
public class SequenceMediaView extends FrameLayout 
{		
	/**
	 * Parent that owns the SurfaceView, MediaPlayer, WebView cache and background color. It is
	 * null until setSequenceView is called.
	 */
	private SequenceView sequenceView;
	private ImageView imageView;
	/**
	 * WebView now attached here, borrowed from the parent's cache. It is null when none is shown
	 * and is recycled whenever it is replaced or the view switches to image or video.
	 */
	private WebViewCacheEntry webViewEntry;
	
	public SequenceMediaView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		// WebViews are later inserted at index 0, so they always sit beneath this ImageView.
		imageView = new ImageView(context);
		addView(imageView);
	}
	
	public void setImageBackgroundColor(int color)
	{
		imageView.setBackgroundColor(color);	
	}

	public void setSequenceView(SequenceView sequenceView)
	{
		this.sequenceView = sequenceView;
	}
	
	public void release()
	{
		log("Releasing Bitmap");
		imageView.setImageBitmap(null);	
		imageView.setImageDrawable(null);
	}
	
	/**
	 * A web page wins over streams, and video wins over audio. When no SurfaceView exists yet,
	 * this call only shows the image and creates the surface, so playback starts on a later call,
	 * after the surface's surfaceChanged callback has notified the controller.
	 */
	public void showPreparedMedia(PreparedMedia prepared)
	{
		//start setting the image, while the video loads behind the scenes
		imageView.setImageBitmap(prepared.bitmap);
		
		if (prepared.webPageUrl != null)
		{
			createWebView(prepared.webPageUrl, prepared.touchable);
			showWebView();
		}
		else if (prepared.videoStream != null || prepared.audioStream != null)
		{
			//if no SurfaceView yet, show the image and create one
			if (sequenceView.getSurfaceView() == null)
			{
				imageView.setVisibility(ImageView.VISIBLE);
				showImage();
				
				sequenceView.createSurfaceView();
			}
			else
			{
				if (sequenceView.getMediaPlayer() == null)
				{
					sequenceView.createMediaPlayer();
				}
    
				try
				{
					long startTime = System.currentTimeMillis();
					
					// Reset runs only if a previous play flagged it. The flag is set right after,
					// so the next item resets the player before setDataSource reuses it.
					sequenceView.resetMediaPlayer();
					sequenceView.notifyResetRequired();
					
					boolean isVideo = prepared.videoStream != null;
					
					String mediaStream;
					if (isVideo)
						mediaStream = prepared.videoStream;
					else
						mediaStream = prepared.audioStream;
					
					log("MediaPlayer setDataSource " + mediaStream);
					sequenceView.getMediaPlayer().setDataSource(mediaStream);
					// prepare() blocks the calling thread until the stream is ready.
					sequenceView.getMediaPlayer().prepare();										
					
					if (prepared.videoStream != null)
					{
						//size the SurfaceView to match the aspect ratio of the video.
						FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) sequenceView.getSurfaceView().getLayoutParams();
						int boxW = sequenceView.getWidth();
						int boxH = sequenceView.getHeight();
						// If the parent has no height yet, the ratio is infinite or NaN, and the
						// pillarbox branch is taken.
						double boxRatio = (double)boxW/boxH;
						
						int w = sequenceView.getMediaPlayer().getVideoWidth();
						int h = sequenceView.getMediaPlayer().getVideoHeight();
						
						// Only one retry after 50 ms. If the size is still not positive, the
						// surface keeps its current layout size.
						if (w <= 0 || h <= 0)
						{
							//must wait some time for video size to become available.
							int wait = 50;
							log("Video size not available, waiting " + wait + "ms");
							Thread.sleep(wait);
							w = sequenceView.getMediaPlayer().getVideoWidth();
							h = sequenceView.getMediaPlayer().getVideoHeight();
						}
						
						if (w > 0 && h > 0)
						{
							double videoAspect = (double)w/h;						
							// Example: in a 1920x1080 box (1.78), a 640x480 video (1.33) is
							// pillarboxed to 1440x1080, while a 1920x800 video (2.4) is
							// letterboxed to 1920x800.
							if (videoAspect > boxRatio)
							{
								//letterbox							
								w = boxW;
								h = (int)(boxW / videoAspect);
							}
							else
							{
								//pillarbox
								h = boxH;
								w = (int)(boxH * videoAspect);
							}
							
							log("Set SurfaceView size: " + w + "x" + h);
							lp.width = w;
							lp.height = h;						
							sequenceView.getSurfaceView().setLayoutParams(lp);
						}
					}					

					// The display is attached after any resize and before start().
					sequenceView.getMediaPlayer().setDisplay(sequenceView.getSurfaceView().getHolder());

					sequenceView.getSurfaceView().requestFocus();
					sequenceView.getMediaPlayer().start();
					
					log("Media start took: " + (System.currentTimeMillis() - startTime) + "ms");
					
					//with no duration set, tell the controller that media playback has started.
					if (prepared.media.duration == null)
						sequenceView.getController().notifyMediaPlaybackStarted();
					
					if (isVideo)
						showVideo();
					else
						showImage();
				}
				catch (Throwable t)
				{
					log("MediaPlayer Exception", t);
					showImage();
				}

			}
		}
		else
		{
			showImage();
		}		
	}
	
	/**
	 * Makes the image the visible layer, covers any surface with the blanker, and removes and
	 * recycles the current WebView.
	 */
	public void showImage()
	{
		log("Show Image");
		
		imageView.setVisibility(View.VISIBLE);
		// Matches the parent's color, so transparent images sit on the same background as video.
		imageView.setBackgroundColor(sequenceView.getBackgroundColor());
		
		if (sequenceView.getSurfaceView() != null)
			sequenceView.setBlankerVisible(true);
		
		if (webViewEntry != null)
		{
			removeView(webViewEntry.webView);
			WebViewCache webViewCache = sequenceView.getWebViewCache();
			webViewCache.recycle(webViewEntry);
			webViewEntry = null;
		}
		
	}
	
	public void showWebView()
	{
		log("Show WebView");

		// Hiding the image reveals the WebView that createWebView placed beneath it.
		imageView.setVisibility(View.GONE);
		
		if (sequenceView.getSurfaceView() != null)
			sequenceView.setBlankerVisible(true);
		
		if (webViewEntry != null)
			webViewEntry.webView.setBackgroundColor(sequenceView.getBackgroundColor());
	}
	
	public void showVideo()
	{
		log("Show Video");

		imageView.setVisibility(View.GONE);	
		
		//if showing video, recycle any WebView
		if (webViewEntry != null)
		{
			removeView(webViewEntry.webView);
			WebViewCache webViewCache = sequenceView.getWebViewCache();
			webViewCache.recycle(webViewEntry);
			webViewEntry = null;
		}
		
		if (sequenceView.getSurfaceView() != null)
		{
			//instead of show/hide, using blanker to cover up timing issues. 
			sequenceView.setBlankerVisible(false);
			
			getHandler().postDelayed(new Runnable()
			{
				@Override
				public void run() 
				{
					sequenceView.getSurfaceView();
				}
			}, 250);
			
		}
	}
	
	/**
	 * Tries a cached entry matching the URL and touch mode first. Failing that, it reuses the
	 * eldest entry once the cache holds MAX_WEB_VIEWS (10) or more. Only then does it create a new
	 * one.
	 */
	public void createWebView(String nextWebViewUrl, boolean touchable)
	{
		WebViewCache webViewCache = sequenceView.getWebViewCache();
		
		//try to reuse one matching key.
		WebViewCacheEntry nextWebViewEntry = webViewCache.reuseMatching(nextWebViewUrl, touchable);

		//if nothing to reuse and at capacity, reuse oldest
		if (nextWebViewEntry == null && webViewCache.size() >= SequenceView.MAX_WEB_VIEWS)
		{
			nextWebViewEntry = webViewCache.reuseEldest(nextWebViewUrl);
		}
		
		//create WebView when none available to reuse, catch Exceptions to deal with non-WebView devices.
		if (nextWebViewEntry == null)
		{
			try
			{
				log("Creating WebView");
				// On failure the entry stays null, the current WebView is left in place, and the
				// caller still runs showWebView.
				nextWebViewEntry = webViewCache.create(getContext(), nextWebViewUrl);
			}
			catch (Throwable t)
			{
				log("Failed to create WebView", t);
			}
		}
		
		//show new WebView while hiding current one.
		if (nextWebViewEntry != null)
		{
			if (webViewEntry != null)
			{
				removeView(webViewEntry.webView);
				webViewCache.recycle(webViewEntry);
			}
			
			//webview beneath the Image view
			addView(nextWebViewEntry.webView, 0);
			
			// A reused WebView may keep its old scroll position, so it is reset to the top-left.
			nextWebViewEntry.webView.setScrollX(0);
			nextWebViewEntry.webView.setScrollY(0);					
					
			if (touchable)
			{
				nextWebViewEntry.webView.setOnTouchListener(new OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event) 
					{
						//let the WebView handle the event, but start scheduler again if resumeDelay has a value
						int delay = sequenceView.getController().getService().getScreenIntSetting("resumeDelay");
						if (delay > 0)
							sequenceView.getController().scheduleNext(delay * 1000);

						// Returning false lets the WebView itself still handle the touch.
						return false;	
					}
				});
			}
			else
			{
				nextWebViewEntry.webView.setOnTouchListener(new OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event) 
					{
						// Consumes every touch so the page cannot be interacted with. The parent's
						// dispatchTouchEvent still runs handleTouch, so swipes and taps keep
						// working.
						return true;	
					}
				});
			}
			webViewEntry = nextWebViewEntry;
		}
	}
	
	private void log(String info)
	{
		log(info, null);
	}
	
	/**
	 * Logs under the MediaView tag, at error level when a Throwable is given and at info level
	 * otherwise.
	 */
	private void log(String info, Throwable t)
	{
		if (t != null)
			Log.e("MediaView", info, t);
		else
			Log.i("MediaView", info);
	}

}
