/*
 * Runs the same player as an API 17 daydream, set interactive and fullscreen so that touches reach
 * the player. The player is built and started when the dream attaches to its window and stopped
 * when dreaming stops. performExit then closes any open activities and stops the service. Touch
 * events pass through the player first, as in MainActivity.
 */
package net.brinovan.stacks.core.android;

import android.annotation.TargetApi;
import android.service.dreams.DreamService;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

@TargetApi(17)
public class MainDayDream extends DreamService
{
    private MainPlayer player;

    @Override
    public void onAttachedToWindow()
    {
        Log.i( "MainDayDream", MainDayDream.class.getName() + " onAttachedToWindow called" );
        
        super.onAttachedToWindow();
        // An interactive dream receives touches instead of being dismissed by them.
        setInteractive(true);
        setFullscreen(true);

        setContentView(R.layout.main);

        final FrameLayout mainLayout = (FrameLayout) this.findViewById(R.id.mainFrame);
        player = new MainPlayer( this, mainLayout );
        
        player.onStart();
    }

    @Override
    public void onDreamingStopped()
    {
        Log.i( "MainDayDream", MainDayDream.class.getName() + " onDreamingStopped called" );

        player.onStop();
        ExitActivityReceiver.performExit(this);
        super.onDestroy();
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	// Starts as true, so an event blocked by the player's TouchEventsDisabledException is
    	// reported as consumed and is not delivered.
    	boolean result = true;
    	try {
			player.dispatchTouchEvent( ev );
			result = super.dispatchTouchEvent( ev );
    	}
    	catch( TouchEventsDisabledException e ) {
    		// Do nothing
    	}
    	return result;
    }

}
