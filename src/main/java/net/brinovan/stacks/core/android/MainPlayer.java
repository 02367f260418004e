/*
 * Runs the signage player screen inside an activity context. onStart keeps the screen awake and
 * waits for writable storage unless data is internal, then startPlayback starts and binds
 * MainService, and onServiceConnected registers this object as the service's ScreenMonitor. Each
 * screenUpdated call posts updateView to the shared Handler, which swaps the display controller by
 * displayId prefix, applies layout, audio, camera and system UI settings, and then runs the
 * screen's one-shot command. The same Handler schedules every timed runnable: label hiding, system
 * UI hiding, the configuration hold, bottom text hiding and storage retries. onStop undoes the
 * setup from onStart and from screen updates.
 */
package net.brinovan.stacks.core.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import net.brinovan.stacks.core.ScreenMonitor;
import net.brinovan.stacks.core.android.controller.AbstractController;
import net.brinovan.stacks.core.android.controller.BottomTextController;
import net.brinovan.stacks.core.android.controller.SequenceController;
import net.brinovan.stacks.core.android.controller.SingleItemSequenceController;
import net.brinovan.stacks.core.android.fd.CameraPreview;
import net.brinovan.stacks.core.android.fd.FaceDetection;
import net.brinovan.stacks.core.android.install.InstallTool;
import net.brinovan.stacks.core.android.install.RebootTool;
import net.brinovan.stacks.core.android.install.UpdateTool;
import net.brinovan.stacks.core.android.service.MainService;
import net.brinovan.stacks.core.android.service.NfcManager;
import net.brinovan.stacks.core.android.view.SequenceView;
import net.brinovan.stacks.core.shared.dto.Screen;
import net.brinovan.stacks.core.shared.dto.event.ShowWebPageAction;

/**
 * Implements ScreenMonitor so the service can push Screen updates; view changes from those updates
 * go through handler rather than running inside the callback.
 */
public class MainPlayer implements ScreenMonitor {
	
	/**
	 * Delay in ms after which showLabel's scheduled hideControlsRunnable slides the info label
	 * out; 10000 ms is 10 s, restarted on every showLabel call.
	 */
	private static final int INFO_HIDE_DELAY_MILLIS = 10000;
	/**
	 * Idle delay in ms before hideUiRunnable runs; hideUiLater re-arms it on each key or touch, so
	 * system UI hides 10 s after the last interaction.
	 */
	private static final int SYSTEM_UI_HIDE_DELAY_MILLIS = 10000;
	/**
	 * Static, so a lock acquired by an earlier MainPlayer instance is still seen by onStart, which
	 * creates a new one only when none is held.
	 */
	private static PowerManager.WakeLock wakelock;
	/**
	 * Static, so the alarm set by setRestartAlarm stays reachable by cancelResumeAlarm from any
	 * instance.
	 */
	private static PendingIntent pendingRestartIntent;
	private Context context;
	private Handler handler;
	private MainService service;
	private FrameLayout mainLayout;
	private SequenceView sequenceView;
	private RelativeLayout infoView;
	private TextView labelView;
	private TextView addressView;
	/**
	 * Null until the first screen whose displayId starts with "sequence-" or "media-"; replaced
	 * only when the kind of controller must change.
	 */
	private AbstractController controller;
	/**
	 * displayId last applied; onServiceConnected resets it to null so the next update rebuilds the
	 * controller even if the id is unchanged.
	 */
	private String currentDisplayId;
	private LinearLayout bottomTextLayout;
	private LinearLayout bottomTextImageWrapper;
	private ImageView bottomTextImage;
	private TextView bottomTextView;
	/**
	 * Text size in pixels; setupBottomText resets these three fields to these defaults whenever
	 * the matching screen data key is absent.
	 */
	private int bottomTextSize = 100;
	private int bottomTextLogoWidth = 200;
	/**
	 * Time in ms the bottom text stays before its hide animation starts.
	 */
	private int bottomTextDuration = 10000;
	private ProgressDialog waitStorageDialog;
	/**
	 * Set once setupSystemUi has stopped the system UI through su; stops a repeat, makes
	 * hideUiRunnable skip, and tells onStop to restart it.
	 */
	private boolean systemUiRemoved = false;
	private FaceDetection faceDetector;
	/**
	 * Camera config hash at the time the preview was last added; setupFaceDetection rebuilds the
	 * preview when the detector reports a different hash.
	 */
	private String currentFaceDetectionConfigHash;
	private BottomTextController bottomTextController;
	private AlertDialog generalAlert;
	private InstallTool installTool;
	private RebootTool rebootTool;
	private UpdateTool customUpdateTool;
	private Animation infoInAnimation, infoOutAnimation;
	private NfcManager nfcManager;
	/**
	 * True from bindService in startPlayback until onStop unbinds; onStop checks it because
	 * playback may still be waiting for storage and never bound.
	 */
	private boolean serviceBound;
   
    /**
     * Every view is looked up by id in appLayout, so that layout must contain each id used here
     * before the player is created.
     */
    public MainPlayer(Context ctx, FrameLayout appLayout) {
    	context = ctx;
    	
    	Log.i("MainPlayer", "MainPlayer created");
    	
    	handler = new Handler();
    	
    	mainLayout = (FrameLayout)appLayout.findViewById(R.id.mainFrame);
		sequenceView = (SequenceView)appLayout.findViewById(R.id.sequenceView);
		infoView = (RelativeLayout) appLayout.findViewById(R.id.infoView);
		labelView = (TextView) appLayout.findViewById(R.id.labelView);
		addressView = (TextView) appLayout.findViewById(R.id.addressInfo);
		bottomTextLayout = (LinearLayout) appLayout.findViewById(R.id.bottomTextLayout);
		bottomTextImageWrapper = (LinearLayout) appLayout.findViewById(R.id.bottomTextImageWrapper);
		bottomTextImage = (ImageView) appLayout.findViewById(R.id.bottomTextImage);
		bottomTextView = (TextView) appLayout.findViewById(R.id.bottomText);
		
		infoInAnimation  = AnimationUtils.loadAnimation(context, R.anim.top_info_in);
		infoOutAnimation = AnimationUtils.loadAnimation(context, R.anim.top_info_out);
				
		// The label is removed from the layout only when the slide-out ends, so the out animation
		// stays visible while it plays.
		infoOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// removeLabel posts the removal to the handler instead of changing the view tree
				// from inside the animation callback.
				removeLabel();
			}
		});
					
		infoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent showHelp = new Intent(context, ConfigureActivity.class);
				context.startActivity(showHelp);
			}
		});
		
		// infoView starts detached: infoIsVisible treats being a child of mainLayout as visible,
		// so showLabel can then add it with the slide-in animation.
		ViewGroup viewParent = (ViewGroup) infoView.getParent();
		viewParent.removeView(infoView);
							
		// Built once and reused by processCommand: an "exit <message>" command swaps in its own
		// message before showing it, and the Exit button ends the app through
		// ExitActivityReceiver.
		AlertDialog.Builder expiredAlert = new AlertDialog.Builder(context);
		expiredAlert.setIcon(R.drawable.ic_launcher);
		expiredAlert.setTitle("Signage Player");
		expiredAlert.setMessage("This version of Signage Player has expired. Please visit www.signage-player.example for more information.");
		expiredAlert.setPositiveButton("Exit", new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ExitActivityReceiver.performExit(context);
			}
		});
		generalAlert = expiredAlert.create();
						
        bottomTextController = new BottomTextController(this);
        installTool = new InstallTool(context);
        rebootTool = new RebootTool(context);
        customUpdateTool = new UpdateTool(context);
        
        // NfcManager is created only on API 16 or later; elsewhere nfcManager stays null, which is
        // why onPause checks it.
        if(Build.VERSION.SDK_INT>=16){
        	nfcManager = new NfcManager(this);
        }
	}
    
    public Context getContext(){
    	return context;
    }
    
    public AbstractController getController(){
    	return controller;
    }
    
    /**
     * Installs an HTTP response cache in the app's cache directory.
     */
    private void setupHttpResponseCache() {
	    try {
	    	Log.i("MainPlayer", "Installating HTTP response cache");
	        File httpCacheDir = new File(context.getCacheDir(), "http");
	        // 100 * 1024 * 1024 = 104,857,600 bytes; if install throws, the failure is only logged
	        // and playback carries on without the cache.
	        long httpCacheSize = 100*1024 * 1024; // 100 MiB
	        HttpResponseCache.install(httpCacheDir, httpCacheSize);
	    } catch (IOException e) {
	        Log.i("MainPlayer", "HTTP response cache installation failed:" + e);
	    }
	}
    
    /**
     * Wake locking applies only when the context is MainActivity; the storage preference then
     * chooses between direct playback and polling for storage.
     */
    protected void onStart(){
    	if(context instanceof MainActivity){
	        // Acquire wakelock if this is the main activity
			PowerManager powerMan = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
	        // A new lock is made only when none exists or onStop has released it, so repeated
	        // onStart calls do not stack acquisitions.
	        if(wakelock==null||(!wakelock.isHeld())){
	        	// FULL_WAKE_LOCK keeps the screen on at full brightness, and ACQUIRE_CAUSES_WAKEUP
	        	// also turns the screen on at the moment of acquiring.
	        	int wakeFlags = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
	        	
	        	wakelock = powerMan.newWakeLock(wakeFlags, "SignagePlayer");
	        	wakelock.acquire();
	        }
    	}
        
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String dataLocation = prefs.getString("dataLocation", "external");
		
        if(!"internal".equals(dataLocation)){
        	// The storage may not be ready yet,
        	// so wait until it can be written to
        	waitStorage.run();
        }
        else{
        	startPlayback();
        }
        
        // Runs hideUiRunnable right away; until the service connects it hides the system UI for
        // MainActivity without reading any setting.
        handler.post(hideUiRunnable);
	}
    
    /**
     * Re-registers as monitor only when already connected; before that, onServiceConnected does
     * the registration.
     */
    public void onResume(){
    	if(service!=null){
    		service.setScreenMonitor(this);
    	}
    }
    
    /**
     * Resolves the data directory from the "dataLocation" preference ("internal" gives the files
     * dir, "external" the external files dir or the files dir when that is missing, any other
     * value a path), probes it for writes, and either retries in 500 ms behind a progress dialog
     * or starts playback.
     */
    private Runnable waitStorage = new Runnable(){

		@Override
		public void run() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String dataLocation = prefs.getString("dataLocation", "external");
			File dir;
			
			if("internal".equals(dataLocation)){
				dir = context.getFilesDir();
			}
			else if("external".equals(dataLocation)){
				dir = context.getExternalFilesDir(null);
				
				if(dir==null||!dir.exists()){
					dir = context.getFilesDir();
				}
			}
			else{
				dir = new File(dataLocation);
			}
			
			if(!externalStorageAvailable(dir)){
				if(waitStorageDialog==null){
					waitStorageDialog = new ProgressDialog(context);
					waitStorageDialog.setMessage("Waiting for storage...");
					waitStorageDialog.setCancelable(true);
					// Cancelling stores "internal", so the next poll resolves getFilesDir and
					// normally succeeds, which ends the wait.
					waitStorageDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
						
						@Override
						public void onCancel(DialogInterface dialog) {
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					        prefs.edit().putString("dataLocation", "internal").commit();
						}
					});
					
					waitStorageDialog.show();
				}
				
				// Removing before posting keeps at most one pending retry, even if onStart calls
				// run while a retry is already queued.
				handler.removeCallbacks(waitStorage);
				handler.postDelayed(waitStorage, 500);
			}
			else{
				if(waitStorageDialog!=null){
					waitStorageDialog.hide();
				}
				
				startPlayback();
			}
		}
		
		// Storage counts as available when a ".testDir" directory can be created or already exists
		// under dir; it is deleted again, and any exception means unavailable.
		private boolean externalStorageAvailable(File dir){
			try{
				File testDir = new File(dir, ".testDir");
				testDir.mkdirs();
				
				if(testDir.exists()&&testDir.isDirectory()){
					testDir.delete();
					return true;
				}
			}
			catch(Exception ex){
			}
			
			return false;
		}
    };
    
    /**
     * startService keeps the service running on its own, while bindService supplies the binder to
     * wtmConnection; serviceBound is set at once so onStop unbinds even before the connection
     * callback arrives.
     */
    private void startPlayback(){
		// Start the WTM service and bind this activity to it
		Intent startWtm = new Intent(context, MainService.class);
		context.startService(startWtm);
		Log.i("MainPlayer", "Binding MainPlayer to service");
		context.bindService(startWtm, wtmConnection, Context.BIND_ABOVE_CLIENT);
		serviceBound = true;
	}
    
    /**
     * The view update is posted, but the restart alarm decision runs right here in the caller's
     * thread using the service settings.
     */
    public void screenUpdated(final Screen screen){
    	handler.post(new Runnable(){

			@Override
			public void run() {
				updateView(screen);
			}
    	});
    	
		String keepRunningOption = service.getScreenSetting("autoRestart");
		
		if("enable".equals(keepRunningOption)){
			// Set an alarm to wake this activity
			// if it's shown.
			if(mainLayout.isShown()){
				int restartSeconds, resumeDelay;
				resumeDelay = service.getScreenIntSetting("resumeDelay");
				// Example: resumeDelay 30 gives max(30, 60) + 5 = 65 s, so 65000 ms; resumeDelay
				// 120 gives 125 s. Each update cancels and resets the alarm, so it fires only when
				// updates stop for that long while the layout is shown.
				restartSeconds = Math.max(resumeDelay, 60) + 5;
				setRestartAlarm(restartSeconds*1000);
			}
		}
		else{
			// If the activity was restarted by the OS
			// get rid of the alarm
			cancelResumeAlarm();
		}
    }
    
    /**
     * Order matters: the disabled-player check, the label text, the controller swap, the settings
     * and then the command; a null screen or a missing service ends it at once.
     */
    private void updateView(Screen screen){
    	Log.i("MainPlayer", "Update MainPlayer view");
    	
    	if(screen==null||service==null){
			return;
		}
		
    	String player = service.getScreenSetting("player");
		if("disable".equals(player)&&context instanceof Activity){
			// Player disabled: close the activity
			service.showPlayerActiveNotification(false);
			((Activity)context).finish();
			return;
		}
		
		service.showPlayerActiveNotification(true);
		
		String title;
		if(screen.label!=null){
			title = screen.label;
		}
		else{
			title = screen.id;
		}
		
		labelView.setText(title);
		addressView.setText(screen.getMe().getAdminUrl());
		
		// A null displayId always enters here. Example: "sequence-a" to "sequence-b" keeps the
		// SequenceController and rebinds the view, while "sequence-a" to "media-x" stops it and
		// makes a SingleItemSequenceController; other prefixes update currentDisplayId and leave
		// the controller alone.
		if(screen.displayId==null||!screen.displayId.equals(currentDisplayId)){
			// Replace the current controller
			currentDisplayId = screen.displayId;
			
			if(screen.displayId==null){
				Log.i("MainPlayer", "Screen has no displayId");
				
				// Show configuration app
				Intent showHelp = new Intent(context, ConfigureActivity.class);
				// ConfigureActivity gets exitWhenConfigured; the return skips all settings and the
				// command for this update.
				showHelp.putExtra("exitWhenConfigured", Boolean.valueOf(true));
				context.startActivity(showHelp);
				return;
			}
			else if(screen.displayId.startsWith("sequence-")){
				if(controller!=null){
					if(!(controller instanceof SequenceController)){
						controller.stop();
						controller = null;
					}
				}
				
				if(controller==null){
					Log.i("MainPlayer", "Creating sequence controller");
					controller = new SequenceController(context);
				}
				
				// Service and view must be set before show(); sequenceView also gets the
				// controller so it can reach it in return.
				controller.setService(service);
				controller.setSequenceView(sequenceView, screen.displayId);
				sequenceView.setController(controller);
				
				controller.show();
			}
			else if(screen.displayId.startsWith("media-")){
				if(controller!=null){
					if(!(controller instanceof SingleItemSequenceController)){
						controller.stop();
						controller = null;
					}
				}
				
				if(controller==null){
					Log.i("MainPlayer", "Creating single item controller");
					controller = new SingleItemSequenceController(context);
				}
				
				controller.setService(service);
				controller.setSequenceView(sequenceView, screen.displayId);
				sequenceView.setController(controller);
				
				controller.show();
			}
		}
		
		// These run on every update, even when the displayId is unchanged, each reading the
		// service's current settings.
		setupOrientation();
		setupBackground();
		setupScreenLabel();
		setupBottomText(screen);
		setupSystemUi();
		setupFaceDetection();
		
		processCommand(screen.command);
    }
    
    /**
     * Only an Activity can request an orientation; an unrecognised value leaves the current
     * request as it was.
     */
    private void setupOrientation(){
    	if(!(context instanceof Activity)){
    		return;
    	}
    	
		Activity activity = (Activity)context;
		String orientation = service.getScreenSetting("orientation");
		
		if(orientation.equals("sensor")){
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		else if(orientation.equals("landscape")){
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else if(orientation.equals("portrait")){
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if(orientation.equals("reverseLandscape")){
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		}
		else if(orientation.equals("reversePortrait")){
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		}
		else if(orientation.equals("unspecified")){
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
    }
    
    /**
     * Any value other than "black" or "white" leaves both backgrounds unchanged.
     */
    private void setupBackground(){
		String background = service.getScreenSetting("background");
		
		if(background.equals("black")){
			mainLayout.setBackgroundColor(Color.BLACK);
			sequenceView.setBackgroundColor(Color.BLACK);
			Log.i("main", "Set black background");
		}
		else if (background.equals("white")){
			mainLayout.setBackgroundColor(Color.WHITE);
			sequenceView.setBackgroundColor(Color.WHITE);
			Log.i("main", "Set white background");
		}
    }
    
    /**
     * Other values leave the label to the timed show and hide logic.
     */
    private void setupScreenLabel(){
		String screenLabelOption = service.getScreenSetting("screenLabel");
		if(screenLabelOption.equals("alwaysShow")){
			showLabel();
		}
		else if(screenLabelOption.equals("alwaysHide")){
			hideLabel();
		}
    }
    
    /**
     * Each optional key must hold a decimal integer, since Integer.parseInt throws on anything
     * else; an absent key restores the default, so deleting a key reverts that field.
     */
    private void setupBottomText(Screen screen){
		String rssUrl = screen.getData().get("bottomTextRss");
		
		String textSizeString = screen.getData().get("bottomTextSize");
		if(textSizeString!=null){
			bottomTextSize = Integer.parseInt(textSizeString);
		}
		else{
			bottomTextSize = 100;
		}
		
		String bottomTextLogoWidthString = screen.getData().get("bottomTextLogoWidth");
		if(bottomTextLogoWidthString!=null){
			bottomTextLogoWidth = Integer.parseInt(bottomTextLogoWidthString);
		}
		else{
			bottomTextLogoWidth = 200;
		}
		
		String textDurationString = screen.getData().get("bottomTextDuration");
		if(textDurationString!=null){
			bottomTextDuration = Integer.parseInt(textDurationString);
		}
		else{
			bottomTextDuration = 10000;
		}
		
		bottomTextController.setRssUrl(rssUrl);
		
		// A null, empty or whitespace-only URL counts as none and hides the bar; with a URL,
		// showBottomText makes the bar visible again.
		boolean hasRssUrl = rssUrl!=null&&rssUrl.trim().length()>0;
		if(!hasRssUrl){
			bottomTextLayout.setVisibility(View.GONE);
		}
    }
    
    /**
     * Runs only for "rootRemove" and at most once until onStop restores the UI; proc.waitFor
     * blocks the calling thread until su exits, and on failure only a toast appears while
     * systemUiRemoved stays false, so the next update tries again.
     */
    private void setupSystemUi(){
		String systemUiOption = service.getScreenSetting("systemUi");
		if(systemUiOption.equals("rootRemove")&&systemUiRemoved==false){
			// Remove android system UI
			try{
    			Toast.makeText(context, "Stopping com.android.systemui", Toast.LENGTH_SHORT).show();
    			String command = "LD_LIBRARY_PATH=/vendor/lib:/system/lib service call activity 42 s16 com.android.systemui";
	    		Process proc = Runtime.getRuntime().exec(new String[]{ "su", "-c", command });
	    		proc.waitFor();
	    		systemUiRemoved = true;
    		}
    		catch(Exception ex){
    			Toast.makeText(context, "Failed to stop com.android.systemui", Toast.LENGTH_SHORT).show();
    		}
		}
    }
    
    /**
     * The detector is created on first enable and gets the service and the current controller on
     * every update, but its camera preview is rebuilt only when the config hash changes.
     */
    private void setupFaceDetection(){
    	// Setup camera based face detection
    	// (only if available)
		String faceDetection = service.getScreenSetting("faceDetection");
		if(!faceDetection.equals("disable")){
			if(faceDetector==null){
				Log.i("main", "Starting face detection");
				faceDetector = new FaceDetection(context);
				// A null hash guarantees that the preview is added on the first pass after
				// creation.
				currentFaceDetectionConfigHash = null;
			}
			
			faceDetector.setup(service, controller);
			
			String faceDetectionConfigHash = faceDetector.getConfigHash();
			if(!faceDetectionConfigHash.equals(currentFaceDetectionConfigHash)){
				// Need to recreate the camera preview
				mainLayout.removeView(faceDetector.getPreview());
				faceDetector.onPause();
				
				CameraPreview cameraPreview = faceDetector.getPreview();
				int width = faceDetector.getCameraPreviewWidth();
				int height = faceDetector.getCameraPreviewHeight();
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
				int gravity = 0;
				
				String pos = faceDetector.getCameraPreviewPosition();
				
				// Example: "bottom-right" gives RIGHT | BOTTOM, "top" gives CENTER_HORIZONTAL |
				// TOP, and a position with neither word is centred both ways; "left" is tested
				// before "right" and "bottom" before "top".
				if(pos.contains("left")){
					gravity |= Gravity.LEFT;
				}
				else if(pos.contains("right")){
					gravity |= Gravity.RIGHT;
				}
				else{
					gravity |= Gravity.CENTER_HORIZONTAL;
				}
				
				if(pos.contains("bottom")){
					gravity |= Gravity.BOTTOM;
				}
				else if(pos.contains("top")){
					gravity |= Gravity.TOP;
				}
				else{
					gravity |= Gravity.CENTER_VERTICAL;
				}
				
				params.gravity = gravity;
				mainLayout.addView(cameraPreview, params);
				faceDetector.onResume();
				currentFaceDetectionConfigHash = faceDetectionConfigHash;
			}
		}
		else{
			// Teardown pauses the camera, removes the view, then drops the detector and hash, so a
			// later enable starts fresh.
			if(faceDetector!=null){
				// Remove face detection
				Log.i("main", "Removing face detection");
				faceDetector.onPause();
				mainLayout.removeView(faceDetector.getPreview());
				faceDetector = null;
				currentFaceDetectionConfigHash = null;
			}
		}
    }
    
    /**
     * clearCommand runs before any dispatch. Matching uses prefixes, so "exit" alone exits while
     * "exit <text>" shows generalAlert with the text, and "install <url>" passes
     * substring(7).trim(); next, previous and touch apply only with a controller, and unmatched
     * commands do nothing.
     */
    private void processCommand(String command){
		if(command!=null){
			service.clearCommand();
			if(command.startsWith("exit")){
				if(command.length()==4){
					ExitActivityReceiver.performExit(context);
				}
				else{
					String message = command.substring(4).trim();
					generalAlert.setMessage(message);
					generalAlert.show();
				}
			}
			else if(command.startsWith("restart")){
				service.restart();
			}
			else if(command.equals("reboot")){
				rebootTool.rebootAsync();
			}
			else if(command.equals("halt")){
				rebootTool.haltAsync();
			}
			else if(command.startsWith("install")){
				String url = command.substring(7).trim();
				installTool.installAsync(url);
			}
			else if(command.startsWith("update")){
				String url = command.substring(6).trim();
				customUpdateTool.updateAsync(url);
			}
			else if(command.startsWith("sync")){
				try{
					String url = command.substring(4).trim();
					service.triggerSyncFrom(url);
				}
				catch(MalformedURLException ex){
					Log.i("MainPlayer", "Invalid sync URL", ex);
				}
			}
			else if(command.equals("mute")){
				muteAudio(true);
			}
			else if(command.equals("unmute")){
				muteAudio(false);
			}
			else if(command.startsWith("volume")){
				muteAudio(false);
				
				// Unmuting first keeps the new level audible. Example: "volume 150" parses to 150
				// and is clamped to 100, and "volume -5" becomes 0.
				int level = Integer.parseInt(command.substring(6).trim());
				if(level<0){
					level = 0;
				}
				if(level>100){
					level = 100;
				}
				
				setVolume(level);
			}
			else if(controller!=null){
				if("next".equals(command)){
					controller.next();
				}
				else if("previous".equals(command)){
					controller.previous();
				}
				else if("touch".equals(command)){
					sequenceView.touch(0, 0, 0, 0);
				}
			}
		}
    }
    
    /**
     * Five streams are switched together so that no sound category is left playing when muted.
     */
    private void muteAudio(boolean mute){
    	AudioManager amanager=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    	
    	amanager.setStreamMute(AudioManager.STREAM_NOTIFICATION, mute);
    	amanager.setStreamMute(AudioManager.STREAM_ALARM, mute);
    	amanager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
    	amanager.setStreamMute(AudioManager.STREAM_RING, mute);
    	amanager.setStreamMute(AudioManager.STREAM_SYSTEM, mute);
    }
    
    private void setVolume(int pcent){
    	AudioManager amanager=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    	
    	// Percent becomes a stream index by integer division: with a maximum of 15, 50 gives 15 *
    	// 50 / 100 = 7. FLAG_SHOW_UI shows the system volume panel.
    	int index = amanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * pcent / 100;
		amanager.setStreamVolume(AudioManager.STREAM_MUSIC, index, AudioManager.FLAG_SHOW_UI);
    }
    
    /**
     * Posts the display work and returns at once with the wait before the next item,
     * bottomTextDuration + 500 ms: 10000 gives 10500, leaving 500 ms after the hide animation is
     * scheduled.
     */
    public int showBottomText(final Bitmap icon, final String text, final String link){
    	Runnable showBottomText;
    	showBottomText = new Runnable(){
			@Override
			public void run() {
				if(icon!=null){
					// The logo wrapper takes the icon's top-left pixel colour, so the area around
					// a narrower image matches its edge.
					bottomTextImageWrapper.setBackgroundColor(icon.getPixel(0, 0));
					bottomTextImage.setImageBitmap(icon);
					bottomTextImage.setVisibility(View.VISIBLE);
				}
				else{
					bottomTextImage.setVisibility(View.GONE);
				}
				
				// Padding scales with text size: a size of 100 gives 10 px top and bottom and 33
				// px at each side.
				int padVertical = bottomTextSize / 10;
				int padHorizontal = bottomTextSize / 3;
				bottomTextView.setPadding(padHorizontal, padVertical, padHorizontal, padVertical);
				bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bottomTextSize);
				bottomTextView.setText(text);
				
				ViewGroup.LayoutParams params = bottomTextImage.getLayoutParams();
				params.width = bottomTextLogoWidth;
				bottomTextImage.setLayoutParams(params);
				
				bottomTextLayout.setVisibility(View.VISIBLE);
				Animation bottomTextIn = AnimationUtils.loadAnimation(context, R.anim.bottom_text_in);
				bottomTextView.startAnimation(bottomTextIn);
				
				// Tapping the bar passes the link to the controller as a ShowWebPageAction.
				bottomTextLayout.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(View v) {
						ShowWebPageAction action = new ShowWebPageAction();
						action.url = link;
						controller.performAction(null, action);
					}
				});
				
				Runnable hideBottomText = new Runnable(){

					@Override
					public void run() {
						Animation bottomTextOut = AnimationUtils.loadAnimation(context, R.anim.bottom_text_out);
						bottomTextView.startAnimation(bottomTextOut);
					}
				};
				
				// After bottomTextDuration only the text animates out; the layout itself stays
				// VISIBLE.
				handler.postDelayed(hideBottomText, bottomTextDuration);
			}
    	};
    	
    	handler.post(showBottomText);

    	return bottomTextDuration + 500;
    }
    
    /**
     * On connect the service comes from the binder and currentDisplayId is cleared so the next
     * update rebuilds the controller; the label shows on a first start, or the existing controller
     * resumes. Disconnect only nulls service, which the null checks elsewhere then respect.
     */
    private ServiceConnection wtmConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            service = ((MainService.TargetRBinder) binder).getService();	        
            currentDisplayId = null;
            
            if(controller==null){
            	showLabel();
            }
            else{
            	controller.resume();
            }
            
            service.setScreenMonitor(MainPlayer.this);
            
            hideUiLater();
        }

        public void onServiceDisconnected(ComponentName className) {
            service = null;
        }
    };
	
	/**
	 * Opens ConfigureActivity; posted at once by the C key or after a 5 s two-finger hold in
	 * dispatchTouchEvent.
	 */
	private Runnable showConfigurationInfo = new Runnable() {
		public void run() {
			Intent showHelp = new Intent(context, ConfigureActivity.class);
			context.startActivity(showHelp);
		};
	};
	
    /**
     * pendingRestartIntent is kept after cancelling, so later cancels just cancel the same intent
     * again.
     */
    private void cancelResumeAlarm(){
    	if(pendingRestartIntent!=null){
    		Log.i("MainPlayer", "Cancel MainPlayer restart alarm");
    		
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingRestartIntent);
    	}
    }
    
	/**
	 * Cancelling first leaves at most one alarm; ELAPSED_REALTIME_WAKEUP counts from boot time, so
	 * the alarm wakes the device and ignores wall-clock changes.
	 */
	private void setRestartAlarm(int wakeUpDelay){
		cancelResumeAlarm();
		
		Log.i("MainPlayer", "Set MainPlayer restart alarm");
		
		Intent restartIntent;
		restartIntent = new Intent(context, MainActivity.class);
		
		pendingRestartIntent = PendingIntent.getActivity(context, 0, restartIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		long wakeUpTime = SystemClock.elapsedRealtime() + wakeUpDelay;
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, wakeUpTime, pendingRestartIntent);
	}
	
	/**
	 * Only the NFC manager, when it exists, reacts to pause.
	 */
	public void onPause(){
		if(nfcManager!=null){
			nfcManager.onPause();
		}
	}
	
	/**
	 * Stops text and controller, tears down the camera, unbinds, cancels queued storage polls and
	 * UI hides, releases the wake lock, hides the alert, restores the system UI if it was stopped,
	 * and flushes the HTTP cache.
	 */
	public void onStop(){
		bottomTextController.stop();
    	
    	if(controller!=null){
        	controller.stop();
    	}
    	
    	if(faceDetector!=null){
    		// Remove face detection
			Log.i("main", "Stopping face detection");
			faceDetector.onPause();
			mainLayout.removeView(faceDetector.getPreview());
			faceDetector = null;
			currentFaceDetectionConfigHash = null;
		}
    	
		// Not bound yet while it still waits for the storage
		if(serviceBound){
			Log.i("MainPlayer", "Unbinding MainPlayer from service");
			context.unbindService(wtmConnection);
			serviceBound = false;
		}
    	
    	// Removing waitStorage stops a pending storage poll, so startPlayback cannot run after the
    	// player has stopped.
    	handler.removeCallbacks(waitStorage);
    	handler.removeCallbacks(hideUiRunnable);
    	
		if(wakelock!=null&&wakelock.isHeld()){
    		wakelock.release();
    	}
		
		generalAlert.hide();
		
		// Re-enable android system UI
		if(systemUiRemoved){
			try{
    			Toast.makeText(context, "Starting com.android.systemui", Toast.LENGTH_SHORT).show();
    			String command = "LD_LIBRARY_PATH=/vendor/lib:/system/lib am startservice -n com.android.systemui/.SystemUIService";
	    		Process proc = Runtime.getRuntime().exec(new String[]{ "su", "-c", command });
	    		proc.waitFor();
	    		systemUiRemoved = false;
    		}
    		catch(Exception ex){
    			Toast.makeText(context, "Failed to restart com.android.systemui", Toast.LENGTH_SHORT).show();
    		}
		}
		
		// getInstalled returns null when no cache was installed; flush writes buffered cache
		// entries to disk.
		HttpResponseCache cache =  HttpResponseCache.getInstalled();
		if(cache!=null){
			cache.flush();
		}
	}  
	
	/**
	 * Every key re-arms the UI hide and cancels a pending configuration hold; the return value is
	 * false for unhandled keys or when no controller exists, letting the caller process them.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event){
		boolean consumed = true;
		
		hideUiLater();
    	
    	handler.removeCallbacks(showConfigurationInfo);
    	
    	if(keyCode==KeyEvent.KEYCODE_C){
    		handler.removeCallbacks(showConfigurationInfo);
        	handler.post(showConfigurationInfo);
        }
    	else{
	    	if(controller!=null){
	    		// Enter and Space act as a tap on the sequence view, the same as the "touch"
	    		// command.
	    		if(keyCode==KeyEvent.KEYCODE_ENTER||keyCode==KeyEvent.KEYCODE_SPACE){
	    			sequenceView.touch(0, 0, 0, 0);
	    		}
	    		else if(keyCode==KeyEvent.KEYCODE_BACK||keyCode==KeyEvent.KEYCODE_DPAD_LEFT||keyCode==KeyEvent.KEYCODE_MEDIA_PREVIOUS){
	    			controller.previous();
	    		}
	    		else if(keyCode==KeyEvent.KEYCODE_DPAD_RIGHT||keyCode==KeyEvent.KEYCODE_MEDIA_NEXT){
	    			controller.next();
	    		}
	    		else{
	    			consumed = false;
	    		}
	    	}
	    	else{
	    		consumed = false;
	    	}
    	}

		return consumed;
	}
	
	/**
	 * hideUiLater runs before the settings check, so even touches that are refused re-arm the hide
	 * timer; the thrown exception signals the caller that touch is disabled.
	 */
	public void dispatchTouchEvent(MotionEvent ev) throws TouchEventsDisabledException{
		hideUiLater();
		
		// Respect touch events setting
    	if(service!=null&&"disableAll".equals((service.getScreenSetting("touchEvents")))){
    		throw new TouchEventsDisabledException();
    	}
    	
		// Second pointer down: show configuration after a hold
		if(ev.getAction()==MotionEvent.ACTION_POINTER_2_DOWN){
			handler.removeCallbacks(showConfigurationInfo);
    		handler.postDelayed(showConfigurationInfo, 5000);
    	}
		
    	if(ev.getAction()==MotionEvent.ACTION_UP){
            handler.removeCallbacks(showConfigurationInfo);
    	}
	}
	
	/**
	 * Skipped while the setting is "alwaysShow"; with no service the label always slides out, and
	 * the out animation's listener removes it.
	 */
	private void hideLabel(){
		if(service==null||!service.getScreenSetting("screenLabel").equals("alwaysShow")){
			infoView.startAnimation(infoOutAnimation);
		}
	}
	
	/**
	 * "alwaysHide" removes the label at once; otherwise it is added with a slide-in if absent, and
	 * each call restarts the 10 s hide timer, so repeated calls keep it up.
	 */
	void showLabel(){
		// Allow option to never show the label
		if(service!=null&&service.getScreenSetting("screenLabel").equals("alwaysHide")){
			mainLayout.removeView(infoView);
		}
		else{
			if(!infoIsVisible()){
				this.mainLayout.addView(infoView);
				infoView.startAnimation(infoInAnimation);
			}

			handler.removeCallbacks(hideControlsRunnable);
			handler.postDelayed(hideControlsRunnable, INFO_HIDE_DELAY_MILLIS);
		}
	}
	
	private void removeLabel(){
		handler.post(new Runnable(){

			@Override
			public void run() {
				mainLayout.removeView(infoView);
			}
		});
	}
	
	/**
	 * Visibility here means being a child of mainLayout, not the View visibility flag.
	 */
	private boolean infoIsVisible(){
		return this.mainLayout.indexOfChild(infoView)>-1;
	}
	
	private final Runnable hideControlsRunnable = new Runnable() {
		public void run() {
			hideLabel();
		}
	};
	
	/**
	 * Skipped after a root removal of the system UI; without a service it hides unconditionally,
	 * and with one only when "systemUi" is "autoHide".
	 */
	private final Runnable hideUiRunnable = new Runnable() {
		public void run() {
			if(systemUiRemoved==false){
				// The auto hide method checks if this is a main activity
				if(context instanceof MainActivity){
					if(service!=null){
						String systemUiOption = service.getScreenSetting("systemUi");
						if(systemUiOption.equals("autoHide")){
							((MainActivity)context).hideSystemUi();
						}
					}
					else{
						((MainActivity)context).hideSystemUi();
					}
				}
			}
		}
	};
	
	/**
	 * Remove-then-post debounces: only the latest call's 10 s timer remains pending.
	 */
	public void hideUiLater(){
		handler.removeCallbacks(hideUiRunnable);
    	handler.postDelayed(hideUiRunnable, SYSTEM_UI_HIDE_DELAY_MILLIS);
	}

}
