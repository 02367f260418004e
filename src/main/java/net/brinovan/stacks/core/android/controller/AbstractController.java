/*
 * Base for controllers that drive a SequenceView: it holds the view, an id, the service and the
 * Android context, and gives no-op defaults for triggers, actions, scheduling and playback
 * callbacks that subclasses override. setService and setSequenceView must both be called before
 * prepare, which reads the service's media fetcher and the view size to turn a Media record into a
 * PreparedMedia ready for display.
 */
package net.brinovan.stacks.core.android.controller;

import android.content.Context;
import android.util.Log;

import java.io.File;

import net.brinovan.stacks.core.android.BitmapTool;
import net.brinovan.stacks.core.android.service.MainService;
import net.brinovan.stacks.core.android.view.SequenceView;
import net.brinovan.stacks.core.shared.dto.Media;
import net.brinovan.stacks.core.shared.dto.event.Action;

public abstract class AbstractController {

	protected SequenceView view;
	protected String id;
	private MainService service;
	private final Context context;
	
	public AbstractController(Context ctx) {
		this.context = ctx;
	}
	
	protected Context getContext() {
		return this.context;
	}
	
	public void setService(MainService service) {
		this.service = service;
	}
	
	public void setSequenceView(SequenceView view, String id) {
		this.view = view;
		this.id = id;
	}
	
	public MainService getService() {
		return this.service;
	}
	
	public abstract void next();
	
	public abstract void previous();
	
	public abstract void show();
	
	public Action getAction(FaceData faceData) {
		return null;
	}
	
	public Action getAction(TouchData touchData) {
		return null;
	}
	
	public String getTargetUrl() {
		return null;
	}
	
	public void performAction(TriggerData trigger, Action action) {};
	
	public void scheduleNext(int delay) {};
	
	public boolean isActive() {
		return true;
	}
	
	public void stop() {};
	
	public void resume() {};
	
	public void notifyReadyForVideo() {};
	
	public void notifyMediaPlaybackStarted() {};
	
	public void notifyVideoPlaybackComplete() {};
	
	/**
	 * The image is always decoded at the view's current width and height. The content type prefix
	 * then picks at most one of video path, audio path or web page URL, and a null content type
	 * leaves all three null.
	 */
	protected PreparedMedia prepare(Media media) {
		String imagePath = getService().getMediaFetcher().getImagePath(media);
		PreparedMedia p = new PreparedMedia();
		p.media = media;
		log("Loading image " + imagePath);
		p.bitmap = BitmapTool.decodeSampledBitmapFromImagePath(imagePath, view.getWidth(),
				view.getHeight());
		if (media.dataContentType != null) {
			if (media.dataContentType.startsWith("video/")) {
				p.videoStream = getService().getMediaFetcher().getDataPath(media);
				// Paths without "://" are local files; an existing one is made readable by all
				// users, not only its owner.
				if (p.videoStream != null && !p.videoStream.contains("://")) {
					File f = new File(p.videoStream);
					if (f.exists()) {
						f.setReadable(true, false);
					}
				}
			} else if (media.dataContentType.startsWith("audio/")) {
				p.audioStream = getService().getMediaFetcher().getDataPath(media);
				if (p.audioStream != null && !p.audioStream.contains("://")) {
					File f = new File(p.audioStream);
					if (f.exists()) {
						f.setReadable(true, false);
					}
				}
			} else if (media.dataContentType.startsWith("text/html")) {
				p.webPageUrl = media.dataUrl;
			}
		}
		return p;
	}

	protected void log(String info) {
		log(info, null);
	}
	
	/**
	 * Errors are logged at error level with the stack trace and everything else at info level,
	 * both under the tag "SequenceController".
	 */
	protected void log(String info, Throwable t) {
		if(t != null) {
			Log.e("SequenceController", info, t);
		} else {
			Log.i("SequenceController", info);
		}
	}
}
