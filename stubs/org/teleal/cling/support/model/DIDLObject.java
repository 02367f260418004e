/*
 * Stand-in for Cling 1.0 (org.teleal.cling), written for this project from the project's calls.
 */
package org.teleal.cling.support.model;

/**
 * What containers and items share in DIDL-Lite: ids, title, creator and upnp:class.
 */
public abstract class DIDLObject {

    private final String id;
    private final String parentID;
    private final String title;
    private final String creator;
    private final String clazz;

    protected DIDLObject(String id, String parentID, String title, String creator, String clazz) {
        this.id = id;
        this.parentID = parentID;
        this.title = title;
        this.creator = creator;
        this.clazz = clazz;
    }

    public String getId() {
        return id;
    }

    public String getParentID() {
        return parentID;
    }

    public String getTitle() {
        return title;
    }

    public String getCreator() {
        return creator;
    }

    /**
     * The upnp:class, e.g. object.item.imageItem.
     */
    public String getClazz() {
        return clazz;
    }
}
