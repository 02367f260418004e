/*
 * Stand-in for Cling 1.0 (org.teleal.cling), written for this project from the project's calls.
 */
package org.teleal.cling.support.model.container;

/**
 * A folder of stored objects, object.container.storageFolder. The bytes it
 * uses are not written: the project always passes null (unknown).
 */
public class StorageFolder extends Container {

    public StorageFolder(String id, String parentID, String title, String creator, Integer childCount,
            Long storageUsed) {
        super(id, parentID, title, creator, "object.container.storageFolder", childCount);
    }
}
