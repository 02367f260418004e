package net.brinovan.stacks.core.android;

/**
 * If the player throws this exception in response to dispatchTouchEvent,
 * the system will not deliver the event to other elements of the view tree.
 */
public class TouchEventsDisabledException extends Exception {

	private static final long serialVersionUID = 1L;

}
