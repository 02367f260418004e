/*
 * Touch point on a maxX by maxY screen.
 */
package net.brinovan.stacks.core.android.controller;

import net.brinovan.stacks.core.shared.dto.event.TouchRegionTrigger;

public class TouchData implements TriggerData{
	public int x;
	public int y;
	public int maxX;
	public int maxY;
	
	/**
	 * Maps the touch into the trigger's vw by vh space: x 540 of 1080 with vw 100 gives 50, then
	 * tests both box bounds inclusively.
	 */
	public boolean matches(TouchRegionTrigger trigger) {
		float xPc = (float)x / maxX;
		float yPc = (float)y / maxY;
		float vx = xPc * trigger.vw;
		float vy = yPc * trigger.vh;
		return vx >= trigger.x1 && vx <=trigger.x2 && vy >= trigger.y1 && vy <=trigger.y2;
	}
	
}
