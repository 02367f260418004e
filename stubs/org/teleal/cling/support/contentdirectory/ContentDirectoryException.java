/*
 * Stand-in for Cling 1.0 (org.teleal.cling), written for this project from the project's calls.
 */
package org.teleal.cling.support.contentdirectory;

/**
 * A failed ContentDirectory action, with its UPnP error code.
 */
public class ContentDirectoryException extends Exception {

    private static final long serialVersionUID = 1L;

    public ContentDirectoryException(ContentDirectoryErrorCode code, String message) {
        super(code.getCode() + " " + code.getDescription() + ": " + message);
    }
}
