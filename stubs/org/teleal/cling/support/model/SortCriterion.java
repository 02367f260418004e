/*
 * Stand-in for Cling 1.0 (org.teleal.cling), written for this project from the project's calls.
 */
package org.teleal.cling.support.model;

/**
 * One sort key of Browse. The project's directory ignores sorting, so no key is read.
 */
public class SortCriterion {
}
