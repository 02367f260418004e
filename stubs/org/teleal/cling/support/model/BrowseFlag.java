/*
 * Stand-in for Cling 1.0 (org.teleal.cling), written for this project from the project's calls.
 */
package org.teleal.cling.support.model;

/**
 * The BrowseFlag argument of Browse: the object itself, or its children.
 */
public enum BrowseFlag {

    METADATA,
    DIRECT_CHILDREN
}
