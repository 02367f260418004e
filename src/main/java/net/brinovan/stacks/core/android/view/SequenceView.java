package net.brinovan.stacks.core.android.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import net.brinovan.stacks.core.android.R;
import net.brinovan.stacks.core.android.controller.AbstractController;
import net.brinovan.stacks.core.android.controller.PreparedMedia;
import net.brinovan.stacks.core.android.controller.TouchData;
import net.brinovan.stacks.core.android.webview.WebViewCache;
import net.brinovan.stacks.core.shared.dto.event.Action;

/**
 * A FrameLayout that contains a blanker, a ViewFlipper with 2 instances of SequenceMediaView
 * and a single SurfaceView for Video.
 * 
 * The flipper is used to host 2 Views of type SequenceMediaView, "front" view 
 * is the current view, the "back" view is used to load the next 
 * media, and then the two are flipped to give a transition. 
 * 
 * The blanker layer is shown to cover the SurfaceView when no video is showing.
*/

public class SequenceView extends FrameLayout implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener 
{	
	/*
	 * The two SequenceMediaView instances that are flipped between
	 */
	private final ViewFlipper flipper;
	
	/*
	 * The SequenceMediaView currently showing
	 */
	private SequenceMediaView currentView;
	
	/*
	 * The single SurfaceView is part of the SequenceView layer, it is not a child of the SequenceMediaView instances
	 */
	private SurfaceView surfaceView;
	
	/*
	 * Animations fired when the user touches the screen
	 * The up Animation onCompletion causes the action to perform
	 */
	private Animation touchDown;
	private Animation touchUp;
	
	/*
	 * Set while a transition is running, swipes are ignored until it completes
	 */
	private Runnable transitionComplete;
	private boolean transitioning;
	
	/*
	 * Used when performing actions after a delay
	 */
	private Handler handler;
	
	/*
	 * Media player used for audio and video
	 */
	private MediaPlayer mediaPlayer;
	private boolean mediaPlayerNeedsReset;
	
	/*
	 * Start position of the current gesture
	 */
	private float downX;
	private float downY;
	private boolean gestureHandled;
	
	/*
	 * Controller that receives navigation and touch actions
	 */
	private AbstractController controller;
	
	private ImageView blanker;
	
	/*
	 * Need to reference the last touchData when getting the action when clicking
	 * and then again when we perform the action.
	 */
	private TouchData touchData;
	private Action pendingAction;
	
	/**
	 * Shake the current view when a touch has no action and the media is not touchable.
	 */
	private boolean shakeIfNoAction;
	private Animation shake;
	
	static final int MAX_WEB_VIEWS = 10;
	private WebViewCache webViewCache;

	private int backgroundColor;

    public SequenceView(Context context, AttributeSet attrs) 
    {    
    	super(context, attrs);
    	
    	webViewCache = new WebViewCache();
    	
    	handler = new Handler();
    	
    	transitionComplete = new Runnable()
    	{
			@Override
			public void run() {
				setTransitioning(false);
			}
    	};
    	
    	//blank layer, added first
    	blanker = new ImageView(context);
    	blanker.setVisibility(View.GONE);
    	addView(blanker);
    	
    	flipper = new ViewFlipper(context, attrs);
    	currentView = new SequenceMediaView(context, attrs);
    	flipper.addView(currentView);
    	flipper.addView(new SequenceMediaView(context, attrs));
    	addView(flipper);
       
        touchDown = AnimationUtils.loadAnimation(getContext(), R.anim.touch_down);
        touchDown.setAnimationListener(new Animation.AnimationListener()
        {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) 
			{
				Log.i("SequenceView", "End touch down animation");
				currentView.startAnimation(touchUp);
			}   	
        });
        
        touchUp = AnimationUtils.loadAnimation(getContext(), R.anim.touch_up);
        touchUp.setAnimationListener(new Animation.AnimationListener()
        {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) 
			{
				Log.i("SequenceView", "End touch up animation");
				SequenceView.this.controller.performAction(touchData, pendingAction);
				pendingAction = null;
			}   	
        });
        
        shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
    }
    
    public void setController(AbstractController controller)
    {
    	this.controller = controller;
    	transitioning = false;
    }
    
    @Override
    public void setBackgroundColor(int color)
    {
    	super.setBackgroundColor(color);
    	
    	//background color used with transparent images and ESPECIALLY video.
    	this.backgroundColor = color;
    	
    	blanker.setBackgroundColor(color);
    }
     
    public void release()
    {
    	for (int i=0; i<flipper.getChildCount(); i++)
    	{
    		SequenceMediaView mv = (SequenceMediaView) flipper.getChildAt(i);
    		mv.release();
    	}
    	
    	//destruction order is really important.
    	if (surfaceView != null)
    	{
    		//stop playback before removing the view.
    		stopMediaPlayer();
    		
			removeView(surfaceView);
			surfaceView = null;
    	}

    	if (mediaPlayer != null)
    	{
    		try
    		{
    			log("Releasing MediaPlayer");
    			mediaPlayer.release();
    		}
    		catch (Exception ex) 
    		{ 
    		}
    		
    		mediaPlayer = null;
    	} 
    }
    
    public AbstractController getController()
    {
    	return this.controller;
    }
    
    public SurfaceView getSurfaceView()
    {
    	return surfaceView;
    }
    
    public MediaPlayer getMediaPlayer()
    {
    	return mediaPlayer;
    }

    public void showPreparedMedia(PreparedMedia prepared)
    {
    	currentView.showPreparedMedia(prepared);
    	shakeIfNoAction = !prepared.touchable;
    }
    
    public void showPreparedMedia(final PreparedMedia prepared, final TransType direction)
    {
    	handler.post(new Runnable()
    	{ 
			@Override
			public void run() 
			{
				stopMediaPlayer();
				
				blanker.clearAnimation();
				
				flipper.setInAnimation(null);
		        flipper.setOutAnimation(null);
		        boolean fromBehind = false;
		        
		        String transition = getTransitionSetting();
		        
        		if ("fade".equals(transition))
        		{
        			flipper.setInAnimation(getContext(), R.anim.fade_in);
        			flipper.setOutAnimation(getContext(), R.anim.fade_out);
        		}
        		else if ("slide".equals(transition))
        		{
	        		if (direction == TransType.LEFT_TO_RIGHT)
	        		{
	        			flipper.setInAnimation(getContext(), R.anim.in_from_left);
	        			flipper.setOutAnimation(getContext(), R.anim.out_to_center);
	        		}
	        		else
	        		{
	        			flipper.setInAnimation(getContext(), R.anim.in_from_center);
	        			flipper.setOutAnimation(getContext(), R.anim.out_to_left);
	        			fromBehind = true;
	        		}
        		}
        		
        		if ("disable".equals(transition))
        		{
        			//no transition, show on current view
        			currentView.setSequenceView(SequenceView.this);
        			showPreparedMedia(prepared);
        		}
        		else
        		{
        			//else get the view that was previously in the background.
        			int backView = flipper.getCurrentView() == flipper.getChildAt(0) ? 1 : 0;
        			
        			SequenceMediaView backLayer = (SequenceMediaView) flipper.getChildAt(backView);
        			backLayer.setSequenceView(SequenceView.this);
	        		
        			//load the back view before it is flipped to the front.
	        		if (fromBehind)
	        		{
	        			flipper.removeViewAt(backView);
	        			
	        			//re-add as the first child
	        			flipper.addView(backLayer,0);
	        			backLayer.showPreparedMedia(prepared);
	        			flipper.showPrevious();
	        			currentView = backLayer;
	        		}
	        		else
	        		{
	        			flipper.removeViewAt(backView);
	        			flipper.addView(backLayer,1);
	        			backLayer.showPreparedMedia(prepared);
	        			flipper.showNext();
	        			currentView = backLayer;
	        		}
        			
		        	flipper.requestLayout();
					flipper.invalidate();
        		}
        		
		        handler.removeCallbacks(transitionComplete);
    			handler.postDelayed(transitionComplete, 500);
    			
    			shakeIfNoAction = !prepared.touchable;
			}
    	});
    }
    
    public void createSurfaceView()
    {
    	log("Creating SurfaceView");
    	
    	try
    	{
			surfaceView = new SurfaceView(getContext());
			surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			surfaceView.getHolder().addCallback(new SurfaceHolder.Callback()
			{ 	
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
				{
					controller.notifyReadyForVideo();
				}
		
				public void surfaceCreated(SurfaceHolder holder) 
				{
				}
		
				public void surfaceDestroyed(SurfaceHolder holder) 
				{
				}	
			});
			addView(surfaceView, 0);
			
	        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
	        params.gravity = Gravity.CENTER;
	        surfaceView.setLayoutParams(params);
    	}
		catch (Throwable t)
		{
			log("Failed to create VideoView", t);
		}
    }
    
    public void createMediaPlayer()
    {
    	log("Creating media player");
   	
		try
		{
			mediaPlayer = new MediaPlayer();
			
	        mediaPlayer.setOnErrorListener(this);
	        mediaPlayer.setOnCompletionListener(this);
	        mediaPlayer.setDisplay(surfaceView.getHolder());
		}
		catch (Throwable t)
		{
			log("Failed to create media player", t);
		}
    }
     
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
		//let child views handle the event first
    	boolean handledElsewhere = super.dispatchTouchEvent(event);
    	boolean handledLocally = handleTouch(event);
    	
    	if (handledLocally)
    		return true;
    	
		return handledElsewhere;
    }
    

    public boolean handleTouch(MotionEvent event)
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		String touchEventsOption = prefs.getString("touchEvents", "enableAll");
    	
    	if (controller != null && !touchEventsOption.equals("disableAll"))
    	{
	    	float currentX = event.getX();
	    	float currentY = event.getY();
	    	float moveX = currentX - downX;
	    	float moveY = currentY - downY;
	    	boolean left = false;
	    	boolean right = false;
	    	boolean up = false;
	    	boolean down = false;
	    	boolean touch = false;
	    	boolean horizontal = Math.abs(moveX) > Math.abs(moveY);
	    	
	    	if (horizontal)
	    	{					    	
		    	if (moveX > 50)
		    		right = true;
		    	
		    	if (moveX < -50)
		    		left = true;
	    	}
	    	else
	    	{
		    	if (moveY > 50)
		    		down = true;
		    	
		    	if (moveY < -50)
		    		up = true;
	    	}
	    	
	    	if (!left && !right && !up && !down)
	    		touch = true;
	    	
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					downX = event.getX();
					downY = event.getY();
					gestureHandled = false;
					
					return event.getPointerCount() == 1;
					
				case MotionEvent.ACTION_UP:
					//if we have other finger remaining then don't handle it (yet)
					if (event.getPointerCount() > 1)
						return false;
					
					if (!gestureHandled && event.getPointerCount() == 1)
					{
						if (touch)
						{
							touch((int)currentX, (int)currentY, getWidth(), getHeight());
						}

						gestureHandled = true;
					}
					//falls through
					
				case MotionEvent.ACTION_MOVE:
				    {
						//swipe left for next, right for previous
						if (!gestureHandled && event.getPointerCount() == 1 && touchEventsOption.equals("enableAll") && !isTransitioning())
						{
							if (left)
							{
								controller.next();
								gestureHandled = true;
							}
							else if (right)
							{
								controller.previous();
								gestureHandled = true;
							}
						}
					}
					break;
					
				default:
					break;
			}	
    	}
    	
    	return false; 
    }
    
	private void log(String info)
	{
		log(info, null);
	}
	
	private void log(String info, Throwable t)
	{
		if (t != null)
			Log.e("SequenceView", info, t);
		else
			Log.i("SequenceView", info);
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) 
	{
		resetMediaPlayer();
		controller.notifyVideoPlaybackComplete();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) 
	{
		//returning true marks the error as handled, so onCompletion is not called.
		Log.e("MediaPlayer", "onError what: " + what + " extra: " + extra);
 
		//try to release and switch to blank.
		if (surfaceView != null)
		{
			removeView(surfaceView);
			
			//avoid re-using SurfaceView.
			surfaceView = null;
		}
		
		if (mediaPlayer != null)
		{
    		mediaPlayer.release();		
    		mediaPlayer = null;
		}
		
		return true;
	}

	public void setTransitioning(boolean value) {
		transitioning = value;
	}
	
	public boolean isTransitioning() {
		return transitioning;
	}


	public void stopMediaPlayer()
	{
		//stop only when playing, otherwise IllegalStateException
		if (isMediaPlaying())
			mediaPlayer.stop();				
	}

	//mark that the MediaPlayer must be reset before it is used again.
	public void notifyResetRequired()
	{
		mediaPlayerNeedsReset = true;
	}
	
	public void resetMediaPlayer()
	{
		try
		{
			if (mediaPlayerNeedsReset)
			{
				log("Reset MediaPlayer");
				mediaPlayer.reset();
				
				Thread.sleep(50);
				
				//re-attach the display after the reset
				mediaPlayer.setDisplay(surfaceView.getHolder());
				
				mediaPlayerNeedsReset = false;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	 
	private boolean isMediaPlaying()
	{
		boolean isPlaying = false;
		
		try
		{
			if (mediaPlayer != null && mediaPlayer.isPlaying())
				isPlaying = true;
		}
		catch (Exception ex)
		{
			//IllegalStateException
		}
		
		return isPlaying;
	}
	
	public void touch(int x, int y, int maxX, int maxY)
	{
		log("onTouch");

		touchData = new TouchData();
		touchData.x = x;
		touchData.y = y;
		touchData.maxX = maxX;
		touchData.maxY = maxY;
		
		String transition = getTransitionSetting();
		
		pendingAction = controller.getAction(touchData);
		if (pendingAction == null)
		{
			Log.i("SequenceView", "No action defined for touch event at (" + x + "," + y + ")");
			
			if (!"disable".equals(transition) && shakeIfNoAction)
			{
				currentView.startAnimation(shake);
			}
		}
		else if (!"disable".equals(transition))
		{
			//give a response with the touch animation, then run the action after the animations end.
			Log.i("SequenceView", "Start touch down animation");
			currentView.startAnimation(touchDown);
		}
		else
		{
			controller.performAction(touchData, pendingAction);
			pendingAction = null;		
		}
    }
    
    private String getTransitionSetting()
    {
    	return controller.getService().getScreenSetting("transition");
    }
    
    public int getBackgroundColor()
    {
    	return backgroundColor;
    }
    
    public WebViewCache getWebViewCache()
    {
    	return this.webViewCache;
    }
    
    public void setBlankerVisible(boolean on)
    {
    	blanker.setVisibility(on ? View.VISIBLE : View.GONE);
    }

}
