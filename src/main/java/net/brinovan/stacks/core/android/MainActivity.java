/*
 * A full-screen host for MainPlayer, which renders into the main frame layout. Each lifecycle
 * callback is forwarded to the player. The window shows over the lock screen and finishes on the
 * shared exit broadcast. The player can block a touch event by throwing
 * TouchEventsDisabledException. hideSystemUi hides the bars. When the user reveals them, the
 * visibility listener restores the bars and insets and asks the player to hide them again later.
 */
package net.brinovan.stacks.core.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class MainActivity extends Activity {

	private MainPlayer player;
	
	private ExitActivityReceiver exitReceiver;
	
	private FrameLayout mainLayout;
	
	private FrameLayout infoLayout;
	
    /**
     * Sticky immersive mode with the status and navigation bars hidden. The layout flags lay
     * content out as if the bars were absent, so it does not shift when they reappear.
     */
    private static final int HIDE_UI_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    		| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    		| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    		| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    		| View.SYSTEM_UI_FLAG_FULLSCREEN;
    
    /**
     * Zero clears every flag, so both bars are shown.
     */
    private static final int SHOW_UI_FLAGS = 0;
    
    private OnSystemUiVisibilityChangeListener systemUiListener = new OnSystemUiVisibilityChangeListener() {
		
		@Override
		public void onSystemUiVisibilityChange(int vis) {
			// A cleared FULLSCREEN bit means the bars are visible. Below API 16 the window-level
			// fullscreen flag is also cleared, and below 19 the info frame reserves space for the
			// bars. The player then schedules hiding them again.
			if( ( vis & View.SYSTEM_UI_FLAG_FULLSCREEN ) == 0 ) {
				mainLayout.setSystemUiVisibility( SHOW_UI_FLAGS );
				if( Build.VERSION.SDK_INT < 16 ) {
					getWindow().setFlags( 0, WindowManager.LayoutParams.FLAG_FULLSCREEN );
				}
				if( Build.VERSION.SDK_INT < 19 ) {
					infoLayout.setFitsSystemWindows( true );
				}
				player.hideUiLater();
			}
			else {
				if( Build.VERSION.SDK_INT < 16 ) {
					getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
				}
				// Once the bars are hidden again, the info frame stops reserving space for them.
				infoLayout.setFitsSystemWindows( false );
			}
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i( "MainActivity", MainActivity.class.getName() + " onCreate called" );

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Clearing FORCE_NOT_FULLSCREEN allows fullscreen, and SHOW_WHEN_LOCKED shows this window
        // over the lock screen.
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
        		WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED );
        setContentView( R.layout.main );
        
        mainLayout = (FrameLayout) findViewById( R.id.mainFrame );
        mainLayout.setOnSystemUiVisibilityChangeListener( systemUiListener );
        
        infoLayout = (FrameLayout) mainLayout.findViewById( R.id.infoFrame );

        // Built after the layout and visibility listener exist, and before onStart forwards
        // lifecycle calls to it.
        player = new MainPlayer( this, mainLayout );
        exitReceiver = new ExitActivityReceiver( this );
    }

    @Override
    protected void onStart()
    {
        Log.i( "MainActivity", MainActivity.class.getName() + " onStart called" );
        super.onStart();
        
        player.onStart();
    }

    @Override
    protected void onResume()
    {
        Log.i( "MainActivity", MainActivity.class.getName() + " onResume called" );
        super.onResume();

        player.onResume();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	return player.onKeyUp( keyCode, event );
    }
    
    @Override
    public boolean dispatchTouchEvent( MotionEvent ev ) {
    	// Starts as true, so an event blocked by the player's exception is reported as consumed.
    	boolean result = true;
    	try {
			// If this throws, super is skipped and the event never reaches the view tree.
			player.dispatchTouchEvent( ev );
			result = super.dispatchTouchEvent( ev );
    	}
    	catch( TouchEventsDisabledException e ) {
    		// Do nothing
    	}
    	return result;
    }

    @Override
    public void onPause()
    {
        Log.i( "MainActivity", MainActivity.class.getName() + " onPause called" );
        player.onPause();
        super.onPause();
    }

    @Override
    public void onStop()
    {
        Log.i( "MainActivity", MainActivity.class.getName() + " onStop called" );
        
        player.onStop();
        
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        Log.i( "MainActivity", MainActivity.class.getName() + " onDestroy called" );
    	exitReceiver.unregister();
        super.onDestroy();
    }
    
    @Override
    public void onNewIntent( Intent intent ) {
    	// Only logs the action. Without setIntent, getIntent keeps returning the launching intent.
    	String action = intent.getAction();
    	Log.i( "MainActivity", MainActivity.class.getName() + " onNewIntent called with action " + action );
    }
    
    /**
     * 	Note that main activity manually sets system ui visibility.
     */
    public void hideSystemUi() {
    	// Try to hide system UI manually.
		mainLayout.setSystemUiVisibility(HIDE_UI_FLAGS);
		
		// Also ask the launcher to hide the status bar.
		final Intent hideUIIntent = new Intent();
		// A broadcast with the extra isHide set to true, sent to the launcher action alongside the
		// flag-based hiding above.
		hideUIIntent.setAction( "com.android.launcher.action.HIDE_STATUS_BAR" );
		hideUIIntent.putExtra( "isHide", true );
		this.sendBroadcast( hideUIIntent );
    }
}
