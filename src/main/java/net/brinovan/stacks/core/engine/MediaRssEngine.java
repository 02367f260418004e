package net.brinovan.stacks.core.engine;

import java.util.logging.Logger;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.shared.dto.Media;
import net.brinovan.stacks.core.shared.dto.Sequence;
import net.brinovan.stacks.core.shared.dto.engine.PlayerState;
import net.brinovan.stacks.core.shared.dto.engine.SequencePoint;
import net.brinovan.stacks.core.shared.dto.event.Event;
import net.brinovan.stacks.core.shared.dto.event.ShowWebPageAction;
import net.brinovan.stacks.core.shared.dto.event.TouchAnywhereTrigger;
import net.brinovan.stacks.core.shared.dto.rss.RssFeed;
import net.brinovan.stacks.core.shared.dto.rss.RssItem;

/**
 * Engine that plays the items of a media RSS feed one after another.
 *
 */
public class MediaRssEngine implements Engine {

    private final static Logger log = Logger.getLogger(MediaRssEngine.class.getName());

    private CoreEngine coreEngine;

    public MediaRssEngine(CoreEngine coreEngine) {
        this.coreEngine = coreEngine;
    }

    private Configuration getConfig() {
        return coreEngine.getConfig();
    }
    
    /* (non-Javadoc)
     * @see net.brinovan.stacks.core.engine.Engine#execute(net.brinovan.stacks.core.shared.dto.engine.PlayerState, net.brinovan.stacks.core.shared.dto.Sequence, net.brinovan.stacks.core.shared.dto.engine.SequencePoint, net.brinovan.stacks.core.engine.EngineMonitor)
     */
    @Override
    public PlayerState execute(PlayerState state, Sequence sequence,
            SequencePoint point, EngineMonitor monitor) throws Exception {
         state.currentSequence = sequence;
         RssFeed feed = getConfig().getDataAccess().getRssDao().get(sequence.mediaRssSource);
         int stackNum = point.stackNum;
         // stackNum is the index of the next feed item. Once past the end, any remaining point
         // belongs to an enclosing sequence and play carries on there. With no remaining point
         // this feed is outermost, so a new loop starts at item 0, or with no items ends with no
         // media.
         if ( stackNum >= feed.getItems().size() ) {
             log.finer(point.sequenceId + " completed, stackNum: " + stackNum);
             SequencePoint returnPoint = state.peekPoint();
             if ( returnPoint != null ) {
                 // the feed is done, carry on with the enclosing sequence
                 state = coreEngine.execute(state, monitor);
                 return state;
             } else {
                 log.finer("Starting next loop");
                 state.currentLoopNum++;
                 stackNum = 0;
                 state.currentItem = null;
                 state.currentMedia = null;
                 if ( feed.getItems().isEmpty() ) {
                     return state;
                 }
             }
         }
         RssItem item = feed.getItems().get(stackNum);
         // The next index is stored and the point pushed back, so the next call continues after
         // this item. Playing item 2 stores 3.
         point.stackNum = stackNum + 1;
         state.pushPoint(point);
         // A new Media is built on every call; nothing from the previous item carries over.
         state.currentMedia = new Media();
         state.currentMedia.label = item.title;
         if ( item.media != null ) {
             if ( item.media.duration != null ) {
                 // Feed durations are in seconds and Media durations in milliseconds: 2.5 becomes
                 // 2500. The cast truncates any fraction.
                 state.currentMedia.duration = (int)(item.media.duration*1000);
             }
             // This writes the guessed type back into the feed item itself.
             if ( item.media.type == null ) {
                 // infer it, wild guess works for now.
                 item.media.type = "image/jpeg";
             }
             // Video and audio play from the feed url with fixed placeholder images. Images use
             // the url as imageUrl. Other types get no url.
             if ( item.media.type.startsWith("video/")) {
                 state.currentMedia.dataUrl = item.media.url;
                 state.currentMedia.dataContentType = item.media.type;
                 state.currentMedia.thumbUrl = "/assets/img/video_thumb.png";
                 state.currentMedia.imageUrl = "/assets/img/video.png";
             } else if ( item.media.type.startsWith("audio/")) {
                 state.currentMedia.dataUrl = item.media.url;
                 state.currentMedia.dataContentType = item.media.type;
                 state.currentMedia.thumbUrl = "/assets/img/audio_thumb.png";
                 state.currentMedia.imageUrl = "/assets/img/audio.png";
             } else if ( item.media.type.startsWith("image/")) {
                 state.currentMedia.imageUrl = item.media.url;
             }
             // A link becomes a touch-anywhere event that opens the page. This happens only when
             // the item has media.
             if ( item.link != null ) {
                 Event evt = new Event();
                 evt.trigger = new TouchAnywhereTrigger();
                 evt.action = new ShowWebPageAction();
                 ((ShowWebPageAction)evt.action).url = item.link;
                 state.currentMedia.getEvents().add(evt);
             }
         } 
         return state;
    }

}
