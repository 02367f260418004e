package net.brinovan.stacks.core.net;

import net.brinovan.stacks.core.shared.dto.DataSource;

/**
 * Tracks the status of transfers
 */
public interface TransferMonitor {

    /**
     * Started to download the URL
     */
    public void transferStarted(DataSource ds);

    /**
     * Downloaded the URL
     */
    public void transferFinished(DataSource ds);
    
}
