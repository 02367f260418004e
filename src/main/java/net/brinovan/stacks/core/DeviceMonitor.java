package net.brinovan.stacks.core;

import java.util.Map;

/**
 * Monitor for device details implemented per host as appropriate OS specific details require consideration
 * 
 *
 */
public interface DeviceMonitor {
	/**
	 * These entries are merged into the local screen's data, replacing equal keys.
	 */
	Map<String, String> getData();
	
	/**
	 * Configuration.shutdown calls this, then drops its reference.
	 */
	void shutdown();
}
