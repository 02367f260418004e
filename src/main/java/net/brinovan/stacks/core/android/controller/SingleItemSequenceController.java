/*
 * Shows one media item, fetched by treating id as a media id. Every navigation call and both
 * playback callbacks queue the same update on a private single-thread executor, which reloads and
 * prepares the media and shows it right to left; nothing is shown until a service is set.
 */
package net.brinovan.stacks.core.android.controller;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import net.brinovan.stacks.core.android.service.MainService;
import net.brinovan.stacks.core.android.view.TransType;
import net.brinovan.stacks.core.shared.dto.Media;
import net.brinovan.stacks.core.shared.dto.ex.ObjectNotFoundException;

public class SingleItemSequenceController extends AbstractController {
	
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	public PreparedMedia prepared;
	
	public SingleItemSequenceController(Context ctx) {
		super(ctx);
	}

	public void next() {
		executor.execute(update);
	}
	
	public void previous() {
		executor.execute(update);
	}
	
	public void show() {
		executor.execute(update);
	}
	
	private void showPrepared(TransType dir) {
		this.view.showPreparedMedia(this.prepared, dir);
	}
	
	private Runnable update = new Runnable() {
		@Override
		public void run() {
	        MainService service = getService();
	        // Without a service the update does nothing; a missing media id is only printed.
	        if(service != null) {
	    		try {
					Media media = service.getMedia(id);
					prepared = prepare(media);
					showPrepared(TransType.RIGHT_TO_LEFT);
				} catch (ObjectNotFoundException e) {
					e.printStackTrace();
				}
	        }
		}
	};
	
	public void notifyReadyForVideo() {
		next();
	};
	
	public void notifyVideoPlaybackComplete() {
		next();
	};
}
