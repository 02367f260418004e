/*
 * Drives CoreEngine step by step through the first loop of a sequence to build summaries of it.
 * getEvaluatedSequence gathers the items reported as finished, the ids of nested sequences
 * entered, and the time taken. getMediaSequence resolves a media, sequence or screen id to a flat
 * list of displayable items whose URLs are rewritten for the player. getRssFeed turns that list
 * into an RSS feed. Each walk stops once the engine moves currentLoopNum off 0, that is, once play
 * comes back round to the start.
 */
package net.brinovan.stacks.core.engine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.shared.dto.DataSource;
import net.brinovan.stacks.core.shared.dto.Media;
import net.brinovan.stacks.core.shared.dto.Screen;
import net.brinovan.stacks.core.shared.dto.engine.DisplayableItem;
import net.brinovan.stacks.core.shared.dto.engine.DisplayableSequence;
import net.brinovan.stacks.core.shared.dto.engine.EvaluatedItem;
import net.brinovan.stacks.core.shared.dto.engine.EvaluatedSequence;
import net.brinovan.stacks.core.shared.dto.engine.PlayerState;
import net.brinovan.stacks.core.shared.dto.engine.SequencePoint;
import net.brinovan.stacks.core.shared.dto.ex.EvaluationException;
import net.brinovan.stacks.core.shared.dto.ex.ObjectNotFoundException;
import net.brinovan.stacks.core.shared.dto.rss.RssFeed;
import net.brinovan.stacks.core.shared.dto.rss.RssItem;
import net.brinovan.stacks.core.shared.dto.rss.RssMedia;

/**
 * Plays through a sequence and evaluates it
 *
 */
public class Simulator {

    private final Configuration config;
    private final CoreEngine engine;

    public Simulator(Configuration config, CoreEngine engine) {
        this.config = config;
        this.engine = engine;
    }

    /**
     * Starts at stack 0 of sequenceId with the caller's data in the state.
     */
    public EvaluatedSequence getEvaluatedSequence(String sequenceId, Map<String,String> data) throws EvaluationException, ObjectNotFoundException {
        SequencePoint point = new SequencePoint();
        point.sequenceId = sequenceId;
        point.stackNum = 0;
        PlayerState state = new PlayerState();
        if (data != null) {
            state.getData().putAll(data);
        }
        state.pushPoint(point);
        final EvaluatedSequence evalSeq = new EvaluatedSequence();
        EngineMonitor monitor = new EngineMonitor() {
            @Override
            public void started(PlayerState state, EvaluatedItem item) {
                // do nothing.
            }

            @Override
            public void finished(PlayerState state, EvaluatedItem item) {
                // Items finished after the loop counter has moved on are ignored, so the results
                // cover only the first pass.
                if ( state.currentLoopNum == 0 ) {
                    evalSeq.getResults().add(item);
                }
            }
        };
        long startTime = System.nanoTime();
        state = engine.execute(state, monitor); 
        while (state.currentLoopNum == 0) {
            // record dependencies while we're going
            point = state.peekPoint();
            // A top point with another sequence id means play is inside a nested sequence, so that
            // id is recorded as a dependency.
            if ( point != null && !sequenceId.equals(point.sequenceId)) {
            	evalSeq.getDependencies().add(point.sequenceId);
            }
            state = engine.execute(state, monitor);
        }
        // Elapsed nanoseconds, including the first step taken before the loop.
        evalSeq.evalTime = System.nanoTime() - startTime;
        return evalSeq;
    }

    /**
     * Gets a sequence that is suitable to be played by a screen.
     * @param id a sequence, media or screen identifier
     * @param data any data specified by the caller, added to the player state.
     * @return a DisplayableSequence object, which is essentially a simple list of media items.
     */
    public DisplayableSequence getMediaSequence(String id,
            Map<String,String> data) throws EvaluationException, ObjectNotFoundException {
        String sequenceId = null;
        DisplayableSequence mediaSeq = new DisplayableSequence();
        // The id prefix chooses the path: "media-" gives one item with no engine run, "sequence-"
        // plays that sequence, and anything else is looked up as a screen whose displayId is
        // played with the screen's data.
        if ( id.startsWith("media-")) {
            // we're only playing one media item
            Media media = config.getDataAccess().getMediaDao().get(id);
            mediaSeq.getItems().add(DisplayableItem.create(null, media));
        } else {
            PlayerState state = new PlayerState();
            if ( id.startsWith("sequence-") ) {
                sequenceId = id;
            } else {
                Screen screen = config.getDataAccess().getScreenDao().get(id);
                if ( screen != null ) {
                    mediaSeq.label = screen.label;
                    sequenceId = screen.displayId;
                    state.getData().putAll(screen.getData());
                }
            }
            // Caller data goes in after the screen's data, so it overrides keys of the same name.
            if (data != null) {
                state.getData().putAll(data);
            }
            SequencePoint point = new SequencePoint();
            point.sequenceId = sequenceId;
            point.stackNum = 0;
            state.pushPoint(point);
            state = engine.execute(state);
            while (state.currentLoopNum == 0) {
                // Each engine step yields one current media item, which becomes one entry in the
                // list.
                DisplayableItem displayable = DisplayableItem.create(null, state.currentMedia);
                mediaSeq.getItems().add(displayable);
                // URLs are rewritten on the same object already added, so the list entry sees the
                // change.
                localiseData(displayable);
                // record dependencies while we're going
                point = state.peekPoint();
                if ( point != null && !sequenceId.equals(point.sequenceId)) {
                    // When the top point belongs to a nested sequence, the id of the sequence that
                    // produced this item is recorded.
                    mediaSeq.getDependencies().add(state.currentSequence.id);
                }
                
                state = engine.execute(state);
            }
            // A screen's label takes precedence; otherwise the label of the sequence current when
            // the walk ended is used.
            if ( mediaSeq.label == null && state.currentSequence != null ) {
                mediaSeq.label = state.currentSequence.label;
            }
            
        }
       return mediaSeq;
    }

    public RssFeed getRssFeed(String id, Map<String, String> data)
            throws EvaluationException, ObjectNotFoundException {
        // Goes through getMediaSequence, so the feed's URLs are already localised.
        DisplayableSequence dispSeq = getMediaSequence(id, data);
        RssFeed feed = new RssFeed();
        feed.title = dispSeq.label;
        for (DisplayableItem d: dispSeq.getItems()) {
            RssItem item = new RssItem();
            item.title = d.label;
            item.media = new RssMedia();
            if (d.duration != null) {
                // Milliseconds become seconds: 4500 gives 4.5.
                item.media.duration = d.duration/1000.0f;
            }
            if (d.dataUrl != null) { 
                item.media.type = d.dataContentType;
                item.media.url = d.dataUrl;
            } else {
                // With no dataUrl, the image type is guessed from the extension of imageUrl, if any.
                String type = "image/jpeg";
                if ( d.imageUrl != null && d.imageUrl.endsWith(".png") ) {
                    type = "image/png";
                }
                item.media.type = type;
                item.media.url = d.imageUrl;
            }
            feed.getItems().add(item);
        }
        return feed;
    }

    private void localiseData(DisplayableItem displayable) {
        // Text data URLs are left as they are, while image and thumbnail URLs are always
        // localised.
        boolean textData = (displayable.dataContentType != null &&
                displayable.dataContentType.startsWith("text/"));
        if ( !textData ) {
            displayable.dataUrl = localiseData(displayable.dataUrl);
        }
        displayable.imageUrl = localiseData(displayable.imageUrl);
        displayable.thumbUrl = localiseData(displayable.thumbUrl);
    }

    private String localiseData(String uri) {
        // Null stays null.
        if ( uri == null ) {
            uri = null;
        } else if (uri.startsWith("/assets/")) {
            // leave uri as is.
        } else {
            // is the data on this server?
            DataSource ds = config.getDataAccess().getDataSourceDao().get(uri);
            if ( config.getDataAccess().getDataSourceDao().isLocal(ds) ) {
                uri = ds.localUri;
            } else {
                // fetch remote data through the p2p endpoint
                try {
					// If encoding throws, the catch is empty and uri keeps its original value.
					uri = "/p2p?uri=" + URLEncoder.encode(uri, "utf8");
				} catch (UnsupportedEncodingException e) {
				}
            }
        }
        return uri;
    }

}
