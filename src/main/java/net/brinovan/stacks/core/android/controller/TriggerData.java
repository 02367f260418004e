package net.brinovan.stacks.core.android.controller;

/**
 * Common type for trigger input passed to performAction and event tracking. FaceData and TouchData
 * implement it.
 */
public interface TriggerData {
	// Marker interface.
}
