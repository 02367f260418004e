/*
 * Stand-in for Cling 1.0 (org.teleal.cling), written for this project from the project's calls.
 */
package org.teleal.cling.support.model.container;

import org.teleal.cling.support.model.DIDLObject;

/**
 * A DIDL-Lite container, which holds other objects.
 */
public class Container extends DIDLObject {

    private final Integer childCount;

    public Container(String id, String parentID, String title, String creator, String clazz, Integer childCount) {
        super(id, parentID, title, creator, clazz);
        this.childCount = childCount;
    }

    public Integer getChildCount() {
        return childCount;
    }
}
