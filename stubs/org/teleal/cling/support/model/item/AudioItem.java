/*
 * Stand-in for Cling 1.0 (org.teleal.cling), written for this project from the project's calls.
 */
package org.teleal.cling.support.model.item;

import org.teleal.cling.support.model.Res;

/**
 * An audio item, object.item.audioItem.
 */
public class AudioItem extends Item {

    public AudioItem(String id, String parentID, String title, String creator, Res... resources) {
        super(id, parentID, title, creator, "object.item.audioItem", resources);
    }
}
