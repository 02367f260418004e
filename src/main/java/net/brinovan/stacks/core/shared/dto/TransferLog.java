/*
 * Keeps a capped, synchronized history of transfers: addEntry drops the head once the list is past
 * its cap, and getLog builds a new log holding the entries at or after a given time.
 */
package net.brinovan.stacks.core.shared.dto;

import java.util.LinkedList;
import java.util.List;

public class TransferLog {
	private final static int MAX_ENTRIES = 1000;
	public long serverTime;
	private List<TransferLogEntry> transfers;
	
	public TransferLog() {
		this.transfers = new LinkedList<TransferLogEntry>();
	}

	public void addEntry(TransferLogEntry e) {
		synchronized (transfers) {
			if (transfers.size() > MAX_ENTRIES)
				transfers.remove(0);
			transfers.add(e);
		}
	}
	
	public TransferLog getLog(long since) {
		TransferLog ret = new TransferLog();
		synchronized (transfers) {
			for (TransferLogEntry e : transfers) {
				if (e.time >= since)
					ret.addEntry(e);
			}
		}
		return ret;
	}
}
