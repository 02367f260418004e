/*
 * Five running states, declared in order from STARTING to STOPPED.
 */
package uk.co.alrotro.wtm.common;

public enum RunningState {
	STARTING, WAITING, RUNNING, STOPPING, STOPPED;
}
