/*
 * Gathers device facts into one map for Main.updateMe to merge into the screen data. OS and Java
 * details are set once, memory figures are refreshed on each getData call, and disk figures come
 * from a task on the configuration's executor that the constructor starts at once and repeats
 * every 60 seconds. The map is shared between that task and callers of getData, which always
 * returns a new string-valued copy.
 */
package net.brinovan.stacks.core;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class StandardDeviceMonitor implements DeviceMonitor {

	protected final Configuration config;
	protected Map<String, Object> data;
	
	public StandardDeviceMonitor(Configuration config) {
		this.config = config;
		this.data = new HashMap<String, Object>();
		data.put("osName", System.getProperties().getProperty("os.name"));
		data.put("osVersion", System.getProperties().getProperty("os.version"));
		data.put("osArch", System.getProperties().getProperty("os.arch"));
		data.put("javaRuntimeVersion", System.getProperties().getProperty("java.runtime.version"));
		data.put("version", "S1.1");
		// "exit" is the command Server's screen monitor acts on.
		data.put("supportedCommands", "exit");
		data.put("supportedSettings", "dlnaMediaServer");
		// Fixed delay: each disk scan starts 60 seconds after the previous one ends.
		config.getConcurrentExecutor().scheduleWithFixedDelay(monitorDisk, 0, 60, TimeUnit.SECONDS);
	}
	
	@Override
	public Map<String, String> getData() {
		data.put("memFree", Runtime.getRuntime().freeMemory());
		data.put("memTotal", Runtime.getRuntime().totalMemory());
		data.put("memMax", Runtime.getRuntime().maxMemory());
		return stringify(data);
	}

	/**
	 * Copies every entry with toString; null values stay null and their keys are kept.
	 */
	public static Map<String, String> stringify(Map<String, Object> input) {
		Map<String, String> output = new HashMap<String, String>();
		for (Map.Entry<String, Object> entry : input.entrySet()) {
			String name = entry.getKey();
			Object value = entry.getValue();
			String stringValue = null;
			if (value != null) {
				stringValue = value.toString();
			}
			output.put(name, stringValue);
		}
		return output;
	}

	/**
	 * Sums file lengths recursively, so a tree holding files of 100 and 200 bytes plus a subfolder
	 * with one 50-byte file gives 350.
	 */
	private long sizeOf(File[] files) {
		long total = 0; 
		// listFiles() returns null for a missing or unreadable directory
		if (files == null) {
			return total;
		}
		for (File file: files) {
			if (file.isDirectory()) {
				total += sizeOf(file.listFiles());
			} else {
				total += file.length();
			}
		}
		return total;
	}
	
	private long cacheFree(File file) {
		// Bytes usable by this JVM on the file's partition; 0 if the path names no partition.
		return file.getUsableSpace();
	}
	
	private Runnable monitorDisk = new Runnable() {
		@Override
		public void run() {
			Thread.currentThread().setName("device-monitor-disk");
			// Both figures are for the media directory: the space used under it and the space free
			// on its partition.
			long diskUsed = sizeOf(config.getMediaDir().listFiles());
			long diskFree = cacheFree(config.getMediaDir());
			data.put("diskUsed", diskUsed);
			data.put("diskFree", diskFree);
		}
	};

	@Override
	public void shutdown() {
		// Nothing to clean up here
	}

}
