/*
 * Steps a SequenceView through service-computed sequences and reacts to face and touch triggers.
 * progress runs on a private single-thread executor: it asks the service to execute the current
 * PlayerState, prepares the returned media, shows it and schedules the next step after the media's
 * duration, while previous pops saved states from history. getAction matches triggers against
 * events of the current item, media or sequence, and performAction replays the chosen action on
 * the view's handler thread through act. act and progress are synchronized with each other; stop
 * and resume discard and recreate the executor.
 */
package net.brinovan.stacks.core.android.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.brinovan.stacks.core.android.view.SequenceView;
import net.brinovan.stacks.core.android.view.TransType;
import net.brinovan.stacks.core.shared.dto.Media;
import net.brinovan.stacks.core.shared.dto.engine.PlayerState;
import net.brinovan.stacks.core.shared.dto.engine.SequencePoint;
import net.brinovan.stacks.core.shared.dto.event.Action;
import net.brinovan.stacks.core.shared.dto.event.Event;
import net.brinovan.stacks.core.shared.dto.event.FaceDetectionTrigger;
import net.brinovan.stacks.core.shared.dto.event.FaceMoveForwardTrigger;
import net.brinovan.stacks.core.shared.dto.event.LaunchAppAction;
import net.brinovan.stacks.core.shared.dto.event.ShowMediaAction;
import net.brinovan.stacks.core.shared.dto.event.ShowSequenceAction;
import net.brinovan.stacks.core.shared.dto.event.ShowWebPageAction;
import net.brinovan.stacks.core.shared.dto.event.TouchAnywhereTrigger;
import net.brinovan.stacks.core.shared.dto.event.TouchRegionTrigger;
import net.brinovan.stacks.core.shared.dto.event.Trigger;
import net.brinovan.stacks.core.shared.dto.ex.ObjectNotFoundException;

public class SequenceController extends AbstractController {

	/**
	 * Minimum ms between a handled action and the next trigger: after an action at t=1000,
	 * triggers before t=1500 get null. progress and previous reset the clock to 0, so automatic
	 * steps do not throttle.
	 */
	public static final long ACTION_THROTTLE = 500;

	private PlayerState sequenceState;
	/**
	 * These three flags pick which event sources getAction may search; sequence-driven steps
	 * enable all, while showing a single media or web page leaves only media events.
	 */
	private boolean sequenceEventsEnabled;
	private boolean sequenceItemEventsEnabled;
	private boolean mediaEventsEnabled;
	/**
	 * Newest first; push and pop work at the head, and at most 100 states are kept.
	 */
	public LinkedList<PlayerState> history;
	private PreparedMedia prepared;
	private ScheduledFuture<?> scheduledNext;
	private Action pendingAction;
	private ScheduledExecutorService executor;
	private long lastActionTime;

	public SequenceController(Context ctx) {
		super(ctx);
		this.executor = Executors.newSingleThreadScheduledExecutor();
	}

	@Override
	public synchronized void setSequenceView(SequenceView view, String id) {
		if (id == null || !id.equals(this.id)) {
			cancelNext();
			this.sequenceState = new PlayerState();
			this.history = new LinkedList<PlayerState>();
			this.prepared = null;
		}
		super.setSequenceView(view, id);
	}

	public boolean isActive() {
		return this.executor != null;
	}

	/**
	 * Once stopped, scheduleNext and previous do nothing until resume supplies a new executor.
	 */
	public void stop() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
		view.release();
	}

	public void resume() {
		this.executor = Executors.newSingleThreadScheduledExecutor();
		autoProgress();
	}

	public void cancelNext() {
		scheduleNext(-1);
	}

	/**
	 * Cancels the pending step without interrupting one already running; a negative delay only
	 * cancels, e.g. cancelNext passes -1.
	 */
	public void scheduleNext(int delay) {
		if (scheduledNext != null) {
			scheduledNext.cancel(false);
		}
		if (delay >= 0 && executor != null) {
			scheduledNext = executor.schedule(next, delay, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * The media's nfcTarget entry wins; the sequence's is used only when the media has none.
	 */
	public String getTargetUrl() {
		String targetUrl = sequenceState.currentMedia == null ? null : sequenceState.currentMedia
				.getData().get("nfcTarget");
		if (targetUrl == null) {
			targetUrl = sequenceState.currentSequence == null ? null : sequenceState.currentSequence
					.getData().get("nfcTarget");
		}
		return targetUrl;
	}

	public Action getAction(FaceData faceData) {
		// Returns the first matching event's action in list order; nothing is returned during the
		// throttle window or while the view transitions.
		if (System.currentTimeMillis() >= lastActionTime + ACTION_THROTTLE) {
			List<Event> events = getEvents(FaceDetectionTrigger.class, FaceMoveForwardTrigger.class);
			if (events != null && events.size() != 0) {
				for (Event evt : events) {
					if (evt.trigger instanceof FaceDetectionTrigger) {
						if (faceData.faceCount > 0) {
							return evt.action;
						}
					} else if (evt.trigger instanceof FaceMoveForwardTrigger) {
						if ("forward".equals(faceData.faceAction)) {
							return evt.action;
						}
					}
				}
			}
		}
		return null;
	}

	public Action getAction(TouchData touchData) {
		if (System.currentTimeMillis() >= lastActionTime + ACTION_THROTTLE) {
			List<Event> events = getEvents(TouchAnywhereTrigger.class, TouchRegionTrigger.class);
			if (events != null && events.size() != 0) {
				for (Event evt : events) {
					// A touch-anywhere trigger matches even a null touchData; region triggers need
					// a touch inside their box.
					if (evt.trigger instanceof TouchAnywhereTrigger) {
						return evt.action;
					} else if (evt.trigger instanceof TouchRegionTrigger) {
						if(touchData != null && touchData.matches((TouchRegionTrigger)evt.trigger)) {
							return evt.action;
						}
					}
				}
			}
		}
		return null;
	}	

	/**
	 * Sources are tried in the order item, media, sequence, and a later source is read only when
	 * earlier ones gave no match; trigger classes must match exactly, subclasses excluded. Returns
	 * null while the view is transitioning.
	 */
	private List<Event> getEvents(Class<? extends Trigger>... triggerClasses) {
		if (view.isTransitioning()) {
			return null;
		} else {
			Set<Class<? extends Trigger>> triggerTypes = new HashSet<Class<? extends Trigger>>();
			for (Class<? extends Trigger> c : triggerClasses) {
				triggerTypes.add(c);
			}
			List<Event> events = new LinkedList<Event>();
			if (sequenceItemEventsEnabled && sequenceState.currentItem != null) {
				for (Event e : sequenceState.currentItem.getEvents()) {
					if (triggerTypes.contains(e.trigger.getClass())) {
						events.add(e);
					}
				}
			}
			if (mediaEventsEnabled && (events == null || events.size() == 0)
					&& sequenceState.currentMedia != null) {
				for (Event e : sequenceState.currentMedia.getEvents()) {
					if (triggerTypes.contains(e.trigger.getClass())) {
						events.add(e);
					}
				}
			}
			if (sequenceEventsEnabled && (events == null || events.size() == 0)
					&& sequenceState.currentSequence != null) {
				for (Event e : sequenceState.currentSequence.getEvents()) {
					if (triggerTypes.contains(e.trigger.getClass())) {
						events.add(e);
					}
				}
			}
			return events;
		}
	}

	public void next() {
		// The transitioning flag blocks repeat calls until the view clears it; the step runs on
		// the executor at once, replacing any timed step.
		if (!view.isTransitioning()) {
			view.setTransitioning(true);
			scheduleNext(0);
		}
	}

	public void previous() {
		if (!view.isTransitioning() && executor != null) {
			view.setTransitioning(true);
			executor.execute(previous);
		}
	}

	public void show() {
		view.getHandler().post(showCurrent);
	}

	/**
	 * Only the latest pending action runs: an earlier post still queued is removed and the field
	 * overwritten.
	 */
	public void performAction(TriggerData trigger, Action action) {
		this.pendingAction = action;
		view.getHandler().removeCallbacks(triggerAction);
		view.getHandler().post(triggerAction);
		getService().trackEventData(trigger, action);
	}

	private synchronized void act(Action action) {
		this.pendingAction = null;
		this.lastActionTime = System.currentTimeMillis();

		// prepare runs before sequenceState is replaced, so a failing step leaves the old state
		// shown and current.
		if (action instanceof ShowSequenceAction) {
			makeHistory();
			sequenceEventsEnabled = true;
			sequenceItemEventsEnabled = true;
			mediaEventsEnabled = true;
			try {
				// The view size is passed to the service inside the state data.
				sequenceState.getData().put("width", String.valueOf(view.getWidth()));
				sequenceState.getData().put("height", String.valueOf(view.getHeight()));
				SequencePoint p = new SequencePoint();
				p.sequenceId = ((ShowSequenceAction) action).sequenceId;
				sequenceState.pushPoint(p);
				PlayerState r = getService().execute(sequenceState, id);
				prepared = prepare(r.currentMedia);
				sequenceState = r;
				showPrepared(TransType.RIGHT_TO_LEFT);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		} else if (action instanceof ShowMediaAction) {
			makeHistory();
			// Only the media's own events stay active, and currentItem is cleared so no item
			// events remain.
			sequenceEventsEnabled = false;
			sequenceItemEventsEnabled = false;
			mediaEventsEnabled = true;
			try {
				Media media = getService().getMedia(((ShowMediaAction) action).mediaId);
				prepared = prepare(media);
				sequenceState.currentMedia = media;
				sequenceState.currentItem = null;
				showPrepared(TransType.RIGHT_TO_LEFT);
			} catch (ObjectNotFoundException e) {
				e.printStackTrace();
			}
		} else if (action instanceof ShowWebPageAction) {
			makeHistory();
			sequenceEventsEnabled = false;
			sequenceItemEventsEnabled = false;
			mediaEventsEnabled = true;
			String url = ((ShowWebPageAction) action).url;
			if (url.startsWith("firefox")) {
				url = url.substring(8);
				Intent intent = new Intent(Intent.ACTION_MAIN, null);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setComponent(new ComponentName("org.mozilla.firefox", "org.mozilla.firefox.App"));
				intent.setAction("org.mozilla.gecko.BOOKMARK");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("args", "--url=" + url);
				intent.setData(Uri.parse(url));
			} else {
				// resumeDelay is in seconds, e.g. 30 schedules the next step in 30000 ms; 0 or
				// less leaves any pending step as it is.
				int delay = getService().getScreenIntSetting("resumeDelay");
				if (delay > 0) {
					scheduleNext(delay * 1000);
				}
				PreparedMedia pm = new PreparedMedia();
				pm.webPageUrl = url;
				pm.touchable = true;
				this.view.showPreparedMedia(pm, TransType.RIGHT_TO_LEFT);
			}
		} else if (action instanceof LaunchAppAction) {
			// Launching an app saves no history entry.
			sequenceEventsEnabled = false;
			sequenceItemEventsEnabled = false;
			mediaEventsEnabled = true;
			String packageName = ((LaunchAppAction) action).appSpec;
			Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(packageName);
			// No launch intent when the package is not installed
			if (intent != null) {
				getContext().startActivity(intent);
			}
		}
	}

	private void makeHistory() {
		// Saves a copy only when the current media differs from the newest saved one, so repeats
		// of one media collapse to one entry; beyond 100 the oldest is dropped, e.g. the 101st
		// save evicts the first.
		if (sequenceState.currentMedia != null) {
			PlayerState last = this.history.peek();
			if (last == null || last.currentMedia == null || last.currentMedia.id == null
					|| !last.currentMedia.id.equals(sequenceState.currentMedia.id)) {
				history.push(sequenceState.copy());
				if (history.size() > 100) {
					history.removeLast();
				}
			}
		}
	}

	private void showPrepared(TransType dir) {
		// The timer starts before the media is shown, so playback callbacks such as
		// notifyMediaPlaybackStarted can cancel it.
		autoProgress();
		this.view.showPreparedMedia(this.prepared, dir);
	}

	private void autoProgress() {
		// Media without a duration stays 10000 ms; with duration 5000 the next step comes after 5
		// s.
		int duration = 10000;
		if (prepared != null && prepared.media != null && prepared.media.duration != null) {
			duration = prepared.media.duration;
		}
		scheduleNext(duration);
	}

	public synchronized void progress() {
		try {
			// Resets the throttle so a trigger is accepted at once on the new media.
			this.lastActionTime = 0;
			sequenceState.getData().put("width", String.valueOf(view.getWidth()));
			sequenceState.getData().put("height", String.valueOf(view.getHeight()));
			makeHistory();
			sequenceEventsEnabled = true;
			sequenceItemEventsEnabled = true;
			mediaEventsEnabled = true;
			PlayerState r = getService().execute(sequenceState, id);
			if (r.currentMedia != null) {
				prepared = prepare(r.currentMedia);
				sequenceState = r;
				showPrepared(TransType.RIGHT_TO_LEFT);
			} else {
				log("No media returned!");
				scheduleNext(1000);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			// Nothing is shown, so the transition ends here, and a failed step retries after one second.
			view.setTransitioning(false);
			scheduleNext(1000);
		}
	}

	private Runnable triggerAction = new Runnable() {
		@Override
		public void run() {
			Action action = pendingAction;
			if (action != null) {
				act(action);
			}
		}
	};

	private Runnable next = new Runnable() {
		@Override
		public void run() {
			progress();
		}
	};

	private Runnable previous = new Runnable() {
		@Override
		public void run() {
			try {
				sequenceEventsEnabled = true;
				sequenceItemEventsEnabled = true;
				mediaEventsEnabled = true;
				lastActionTime = 0;
				// With empty history nothing changes except ending the transition started by
				// previous().
				if (history.size() == 0) {
					view.setTransitioning(false);
				} else {
					PlayerState p = history.pop();
					prepared = prepare(p.currentMedia);
					sequenceState = p;
					showPrepared(TransType.LEFT_TO_RIGHT);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	};

	private Runnable showCurrent = new Runnable() {
		@Override
		public void run() {
			// If nothing is prepared yet, a fresh step is started instead.
			if (prepared != null) {
				view.showPreparedMedia(prepared);
			} else {
				next();
			}
		}
	};

	@Override
	public void notifyReadyForVideo() {
		show();
	}

	@Override
	public void notifyMediaPlaybackStarted() {
		// The timed step is cancelled so playback is not cut off; completion advances through
		// notifyVideoPlaybackComplete.
		cancelNext();
	};

	@Override
	public void notifyVideoPlaybackComplete() {
		next();
	};
}
