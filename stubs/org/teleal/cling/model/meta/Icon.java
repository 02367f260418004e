/*
 * Stand-in for Cling 1.0 (org.teleal.cling), written for this project from the project's calls.
 */
package org.teleal.cling.model.meta;

/**
 * A device icon. The project's device has none.
 */
public class Icon {
}
