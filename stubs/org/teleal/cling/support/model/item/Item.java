/*
 * Stand-in for Cling 1.0 (org.teleal.cling), written for this project from the project's calls.
 */
package org.teleal.cling.support.model.item;

import java.util.Arrays;
import java.util.List;

import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.Res;

/**
 * A DIDL-Lite item with its resources.
 */
public class Item extends DIDLObject {

    private final List<Res> resources;

    public Item(String id, String parentID, String title, String creator, String clazz, Res... resources) {
        super(id, parentID, title, creator, clazz);
        this.resources = Arrays.asList(resources);
    }

    public List<Res> getResources() {
        return resources;
    }
}
