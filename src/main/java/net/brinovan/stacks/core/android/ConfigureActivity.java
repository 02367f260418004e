/*
 * A semi-transparent configuration screen that binds to MainService while resumed and registers
 * itself as the service's screen monitor. Each screenUpdated callback is posted to the UI thread.
 * There it may finish the activity, sets whether the play button is enabled, fills in the admin
 * URL and device label, and runs any pending remote command. A command is cleared on the service
 * and then dispatched to the exit, restart, reboot, halt, install, update or sync handling. Exit,
 * whether from the button or a command, broadcasts the shared exit action, so each activity with a
 * registered receiver finishes and the service is stopped.
 */
package net.brinovan.stacks.core.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.net.MalformedURLException;

import net.brinovan.stacks.core.ScreenMonitor;
import net.brinovan.stacks.core.android.install.InstallTool;
import net.brinovan.stacks.core.android.install.RebootTool;
import net.brinovan.stacks.core.android.install.UpdateTool;
import net.brinovan.stacks.core.android.service.MainService;
import net.brinovan.stacks.core.shared.dto.Screen;

public class ConfigureActivity extends Activity implements ScreenMonitor {

	/**
	 * Null until the connection binds, and null again after the service disconnects.
	 */
	private MainService service;
	private ExitActivityReceiver exitReceiver;
	private RebootTool rebootTool;
	private InstallTool installTool;
	private UpdateTool customUpdateTool;
	private Button playButton;
	private Handler handler;
	
	/**
	 * Used to bind in onResume and to unbind in onPause. On connect it registers this activity as
	 * the service's screen monitor, so updates start arriving only once binding completes.
	 */
	private ServiceConnection wtmConnection = new ServiceConnection() {

	    public void onServiceConnected(ComponentName className, IBinder binder) {
	        service = ((MainService.TargetRBinder) binder).getService();
	        service.setScreenMonitor(ConfigureActivity.this);
	    }

	    public void onServiceDisconnected(ComponentName className) {
	        service = null;
	    }
	};

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // An ARGB colour: alpha 0xCC (204 of 255, about 80% opaque) over dark grey, so what lies
        // behind shows through faintly.
        getWindow().setBackgroundDrawable( new ColorDrawable( 0xCC222222 ) );
        
        setContentView(R.layout.configure);
        // Created on the main thread here, so every Runnable posted from screenUpdated runs on the
        // UI thread.
        handler = new Handler();
        
        // Registered for the activity's whole life and released in onDestroy.
        exitReceiver = new ExitActivityReceiver( this );
        
        playButton = (Button) findViewById(R.id.playButton);
        playButton.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Play.
				final Intent playIntent = new Intent(ConfigureActivity.this, MainActivity.class );
				// With CLEAR_TOP, a MainActivity already in the task is brought forward and the
				// activities above it are closed, rather than a second copy being stacked.
				playIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		        startActivity( playIntent );
			}
		});
        
        Button exitButton = (Button) findViewById(R.id.exitButton);
        exitButton.setOnClickListener( new OnClickListener() {

			@Override
			public void onClick(View v) {
				ExitActivityReceiver.performExit( ConfigureActivity.this );
			}
        	
        });
        
        installTool = new InstallTool( this );
        rebootTool = new RebootTool( this );
        customUpdateTool = new UpdateTool( this );
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Start and bind to the service.
        final Intent startWtm = new Intent(this, MainService.class);
        // Starting the service as well as binding keeps it running after onPause unbinds, until
        // performExit stops it.
        startService(startWtm);
        Log.i("Configure", "Binding ConfigureActivity to service");
        // BIND_ABOVE_CLIENT ranks the service's importance above this activity's.
        bindService( startWtm, wtmConnection, Context.BIND_ABOVE_CLIENT );

	}
	
	@Override
	protected void onPause() {
		Log.i("Configure", "Unbinding ConfigureActivity from service");
		// Pairs with the bind in onResume, so each resume or pause cycle binds exactly once.
		unbindService(wtmConnection);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		exitReceiver.unregister();
		
        super.onDestroy();
	}
	
	@Override
	public void screenUpdated( final Screen screen ) {
		// The service may call from any thread, so all view work is posted to the main-thread
		// handler.
		handler.post( new Runnable() {
			@Override
			public void run() {
				final Intent i = getIntent();
				if( i.getExtras() != null ) {
					// When the launch extra exitWhenConfigured is true and the screen has a
					// displayId, the activity finishes. finish() does not return from run, so the
					// rest of this update still executes.
					final Boolean monitorScreen = (Boolean) i.getExtras().get("exitWhenConfigured");
					if( monitorScreen != null && monitorScreen == true && screen.displayId != null ) {
						ConfigureActivity.this.finish();
					}
				}

				String player = service != null ? service.getScreenSetting("player") : null;
				// Enabled only when a displayId exists and the "player" setting is exactly
				// "enable". An unbound service gives a null setting, which disables the button.
				playButton.setEnabled( screen.displayId != null && "enable".equals( player ) );
				
				// The local screen might not yet be available. If it isn't available, then we should
				// retry later.
				if( service != null && service.getLocalScreen() != null ) {
					// Actually update the UI.
					final TextView adminUrl = (TextView) ConfigureActivity.this.findViewById(R.id.adminUrl);
					adminUrl.setText( service.getLocalScreen().getMe().getAdminUrl() );
					// The MAC is shown unless the device has a non-null label, which then replaces
					// it.
					String label = service.getLocalScreen().getMe().mac;
					if( service.getLocalScreen().getMe().label != null ) {
						label = service.getLocalScreen().getMe().label;
					}
					final TextView deviceMac = (TextView) ConfigureActivity.this.findViewById(R.id.deviceMac);
					deviceMac.setText( label );
					// The click handler re-reads the admin URL from the service, so it opens the
					// current value rather than the one shown when the listener was set.
					adminUrl.setOnClickListener( new OnClickListener() {
						@Override
						public void onClick(View v) {
				           final Intent openIntent = new Intent( Intent.ACTION_VIEW );
				           openIntent.setData( Uri.parse( service.getLocalScreen().getMe().getAdminUrl() ) );
				           ConfigureActivity.this.startActivity( openIntent );
						}
					});
					
					// Commands run only once the local screen is known. Until then they stay
					// pending on the service for a later update.
					processCommand( screen.command );	
				}
			}
		} );

	}
	
	/**
	 * The command is cleared before it is acted on, so later updates do not run it again. "exit",
	 * "reboot" and "halt" must match exactly, while the others match by prefix, and any other text
	 * is ignored.
	 */
	public void processCommand( final String command ) {
		if( command != null ) {
			service.clearCommand();
			
			if( "exit".equals( command ) ) {
				ExitActivityReceiver.performExit(this);
			}
			else if( command.startsWith( "restart" ) ) {
				service.restart();
			}
			else if( command.equals( "reboot" ) ) {
				rebootTool.rebootAsync();
			}
			else if( command.equals( "halt" ) ) {
				rebootTool.haltAsync();
			}
			else if( command.startsWith( "install" ) ) {
				// 7 is the length of "install". For example, "install  app.apk" yields "app.apk"
				// after trimming.
				final String url = command.substring( 7 ).trim();
				installTool.installAsync(url);
			}
			else if( command.startsWith( "update" ) ) {
				// 6 is the length of "update", and the rest is trimmed to form the URL.
				final String url = command.substring( 6 ).trim();
				customUpdateTool.updateAsync(url);
			}
			else if( command.startsWith( "sync" ) ) {
				// 4 is the length of "sync", so "sync  x" yields "x".
				final String url = command.substring( 4 ).trim();
				try {
					service.triggerSyncFrom( url );
				}
				catch( MalformedURLException e ) {
					Log.i("Configure", "Invalid sync URL", e );
				}
			}
		}
	}

}
