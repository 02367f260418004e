/*
 * Bundles one node's in-memory stores and ties them to a shared Configuration, which
 * setConfiguration must supply before getUpdates or either sync method runs. getUpdates collects
 * what the media, sequence, composite and screen stores and the removal log changed since a given
 * time. The sync methods take remote objects, shift their timestamps by the peer's clock offset
 * and hand them to the matching store. Inception is a lower bound on time: setInception only moves
 * it forward and passes it to the stores, while sync drops objects modified at or before the peer
 * group's inception.
 */
package net.brinovan.stacks.core.dao;

import java.io.Serializable;
import java.util.Date;
import java.util.logging.Logger;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.net.udp.PeerSet;
import net.brinovan.stacks.core.shared.dto.Composite;
import net.brinovan.stacks.core.shared.dto.Media;
import net.brinovan.stacks.core.shared.dto.PeerGroup;
import net.brinovan.stacks.core.shared.dto.RemovedStorable;
import net.brinovan.stacks.core.shared.dto.Screen;
import net.brinovan.stacks.core.shared.dto.Sequence;
import net.brinovan.stacks.core.shared.dto.Storable;
import net.brinovan.stacks.core.shared.dto.Updates;

/**
 * Holds the local Dao instances of a Stacks network. Sync operations within
 * this class add remote entries to the local store.
 */
public class DataAccess implements Serializable {

	private static final Logger log = Logger.getLogger(DataAccess.class
			.getName());
	private static final long serialVersionUID = 1L;

	private Configuration config;
	/**
	 * Local-time inception, rounded down to a whole second; changed only by setInception, and only
	 * upward.
	 */
	private long inception;

	private MediaRamDao mediaDao = new MediaRamDao();
	private SequenceRamDao sequenceDao = new SequenceRamDao();
	private CompositeRamDao compositeDao = new CompositeRamDao();
	private ScreenRamDao screenDao = new ScreenRamDao();
	private RemovalLog removalLog = new RemovalLog();
	private DataSourceDao dataSourceDao = new DataSourceDao();
	private RssDao rssDao = new RssDao();
	private PeerGroup peerGroup = new PeerGroup();
	private PeerSet peerSet = new PeerSet();

	public void setConfiguration(Configuration config) {
		this.config = config;
		mediaDao.setConfiguration(config);
		sequenceDao.setConfiguration(config);
		compositeDao.setConfiguration(config);
		screenDao.setConfiguration(config);
		removalLog.setConfiguration(config);
		dataSourceDao.setConfiguration(config);
		rssDao.setConfiguration(config);
		// The peer group gets the inception held at this moment; setInception does not update it
		// later.
		peerGroup.inception = inception;
		peerSet.setConfig(config);
	}

	public MediaRamDao getMediaDao() {
		return mediaDao;
	}

	public CompositeRamDao getCompositeDao() {
		return compositeDao;
	}

	public SequenceRamDao getSequenceDao() {
		return sequenceDao;
	}

	public ScreenRamDao getScreenDao() {
		return screenDao;
	}

	public RemovalLog getRemovalLog() {
		return removalLog;
	}

	public PeerGroup getPeerGroup() {
		return peerGroup;
	}

	public PeerSet getPeerSet() {
		return peerSet;
	}

	public RssDao getRssDao() {
		return rssDao;
	}

	public DataSourceDao getDataSourceDao() {
		return dataSourceDao;
	}

	public PeerGroup updatePeerGroup(PeerGroup peerGroup) {
		// Copies the incoming group's fields onto the held group and returns whatever copyTo
		// returns.
		return peerGroup.copyTo(this.peerGroup);
	}

	/**
	 * Only the four object stores count; the removal log and data sources are not consulted.
	 */
	public long getLastUpdateTime() {
		return Math.max(mediaDao.getLastUpdateTime(), Math.max(
				compositeDao.getLastUpdateTime(), Math.max(
						sequenceDao.getLastUpdateTime(),
						screenDao.getLastUpdateTime())));
	}

	public synchronized Updates getUpdates(long since) {

		Updates updates = new Updates();
		updates.source = config.getLocalScreen().getMe();
		updates.serverTime = config.getTime();
		updates.since = since;

		updates.getUpdates().addAll(mediaDao.getUpdates(since));
		updates.getUpdates().addAll(sequenceDao.getUpdates(since));
		updates.getUpdates().addAll(compositeDao.getUpdates(since));
		updates.getUpdates().addAll(screenDao.getUpdates(since));
		updates.inception = inception;
		updates.getRemovals().addAll(removalLog.getUpdates(since));

		return updates;

	}

	public void sync(Storable s, long timeOffset) {

		// Offsets beyond one hour (3,600,000 ms) are treated as a bad clock and dropped, so a
		// two-hour offset leaves the remote timestamps unchanged.
		if (Math.abs(timeOffset) > (1000 * 60 * 60)) {
			log.warning("System clock is incorrect.");
			timeOffset = 0L;
		}

		// The inception test uses the unshifted remote modified time; the passed object itself is
		// then mutated.
		if (s.modified > peerGroup.inception) {

			s.created += timeOffset;
			s.modified += timeOffset;

			// Dispatch is by runtime type; a Storable of any other type is ignored.
			if (s instanceof Media) {
				mediaDao.sync((Media) s);
			} else if (s instanceof Composite) {
				compositeDao.sync((Composite) s);
			} else if (s instanceof Sequence) {
				sequenceDao.sync((Sequence) s);
			} else if (s instanceof Screen) {
				Screen screen = (Screen) s;
				// Screens also carry lastActive, which is shifted like created and modified.
				screen.lastActive += timeOffset;
				screenDao.sync((Screen) s);
			}

		}

	}

	public void sync(RemovedStorable s, long timeOffset) {
		if (Math.abs(timeOffset) > (1000 * 60 * 60)) {
			log.warning("System clock is incorrect.");
			timeOffset = 0L;
		}
		// This goes through the configuration's DataAccess rather than this.removalLog, so the
		// entry lands here only if config points back to this instance.
		config.getDataAccess().getRemovalLog().sync(s, timeOffset);
	}

	/**
	 * The monitor is added to the four object stores only, not to the removal log or the
	 * data-source store.
	 */
	public void addUpdateMonitor(UpdateMonitor updateMonitor) {
		mediaDao.getUpdateMonitors().add(updateMonitor);
		compositeDao.getUpdateMonitors().add(updateMonitor);
		sequenceDao.getUpdateMonitors().add(updateMonitor);
		screenDao.getUpdateMonitors().add(updateMonitor);
	}

	public void removeAllUpdateMonitors() {
		mediaDao.getUpdateMonitors().clear();
		compositeDao.getUpdateMonitors().clear();
		sequenceDao.getUpdateMonitors().clear();
		screenDao.getUpdateMonitors().clear();
	}

	public void setInception(long inception, long timeOffset) {
		if (Math.abs(timeOffset) > (1000 * 60 * 60)) {
			log.warning("System clock is incorrect.");
			timeOffset = 0L;
		}
		long localInception = inception + timeOffset;
		// Example: inception 5,000,750 with offset 1,000 gives 5,001,750, truncated to 5,001,000;
		// it is applied only if later than the current value.
		localInception = (localInception / 1000) * 1000;
		long old = this.inception;
		if (localInception > old) {
			this.inception = localInception;
			log.warning("Setting inception: " + new Date(localInception));
			mediaDao.setInception(localInception);
			compositeDao.setInception(localInception);
			sequenceDao.setInception(localInception);
			screenDao.setInception(localInception);
			removalLog.setInception(localInception);
		}
	}

	public DataAccess copy() {
		return copyTo(new DataAccess());
	}

	/**
	 * Each store is copied through its own copy method; config is not carried over, so the clone
	 * needs setConfiguration before use.
	 */
	protected DataAccess copyTo(DataAccess clone) {
		clone.mediaDao = mediaDao.copy();
		clone.compositeDao = compositeDao.copy();
		clone.sequenceDao = sequenceDao.copy();
		clone.screenDao = screenDao.copy();
		clone.removalLog = removalLog.copy();
		clone.dataSourceDao = dataSourceDao.copy();
		clone.peerGroup = peerGroup.copy();
		clone.peerSet = peerSet.copy();
		clone.rssDao = rssDao.copy();
		clone.inception = inception;
		return clone;
	}

}
