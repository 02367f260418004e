/*
 * Stand-in for Cling 1.0 (org.teleal.cling), written for this project from the project's calls.
 */
package org.teleal.cling.support.model;

import org.teleal.common.util.MimeType;

/**
 * A resource of an item: the URL its content is fetched from, with its type and size in bytes.
 */
public class Res {

    private final MimeType mimeType;
    private final Long size;
    private final String value;

    public Res(MimeType mimeType, Long size, String value) {
        this.mimeType = mimeType;
        this.size = size;
        this.value = value;
    }

    public MimeType getMimeType() {
        return mimeType;
    }

    public Long getSize() {
        return size;
    }

    public String getValue() {
        return value;
    }
}
