/*
 * Callback that RamDao runs on its concurrent executor for each event.
 */
package net.brinovan.stacks.core.dao;

public interface UpdateMonitor {

    public void update(UpdateEvent evt);
}
