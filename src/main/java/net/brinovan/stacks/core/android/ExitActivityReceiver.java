/*
 * Each activity that creates one gets a receiver, registered in the constructor, that finishes
 * that activity when the shared exit action is broadcast. performExit sends that broadcast and
 * stops MainService, so every live activity holding a receiver closes along with the service.
 * Owners call unregister in onDestroy to release the registration.
 */
package net.brinovan.stacks.core.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.brinovan.stacks.core.android.service.MainService;

public class ExitActivityReceiver extends BroadcastReceiver
{
    private static final String EXIT_ACTION = "net.brinovan.stacks.core.android.ACTION_EXIT";
    private Activity activity;

    public ExitActivityReceiver(Activity activity)
    {
    	this.activity = activity;
    	final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( EXIT_ACTION );
        activity.registerReceiver(this, intentFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
    	activity.finish();
    }
    
    /**
     * Remove the receiver, probably as part of an onDestroy action.
     */
    public void unregister() {
    	activity.unregisterReceiver(this);
    }
    
    /**
     * Works from any Context, including the dream service, which holds no receiver of its own.
     */
    public static void performExit( final Context context ) {
		final Intent i = new Intent();
		i.setAction( EXIT_ACTION );
		context.sendBroadcast( i );
		
		// Stop the service (if it is running).
        final Intent startWtm = new Intent(context, MainService.class);
        context.stopService( startWtm );
    }
}
