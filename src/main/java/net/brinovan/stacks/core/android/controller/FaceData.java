/*
 * Face trigger input: faces seen and a movement label, e.g. "forward".
 */
package net.brinovan.stacks.core.android.controller;

public class FaceData implements TriggerData {

	public int faceCount;
	public String faceAction;
}
