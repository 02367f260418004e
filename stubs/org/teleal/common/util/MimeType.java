/*
 * Stand-in for Cling 1.0 (org.teleal.common), written for this project from the project's calls.
 */
package org.teleal.common.util;

/**
 * A MIME type, such as image/jpeg.
 */
public class MimeType {

    private final String type;
    private final String subtype;

    public MimeType(String type, String subtype) {
        this.type = type;
        this.subtype = subtype;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + "/" + subtype;
    }
}
