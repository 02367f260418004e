/*
 * Callback that the GWT service notifies each time the interface configuration is loaded.
 */
package net.brinovan.stacks.core.servlet;

public interface GwtStacksMonitor {

	void interfaceLoaded();
		
}
