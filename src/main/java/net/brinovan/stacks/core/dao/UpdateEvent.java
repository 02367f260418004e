/*
 * An event pairing a stored object with its kind of change: UPDATE from a local set, REMOVED from
 * a local remove, SYNCED from an import. The no-argument constructor leaves both fields null.
 */
package net.brinovan.stacks.core.dao;

import net.brinovan.stacks.core.shared.dto.Storable;

public class UpdateEvent {
    enum UpdateType {UPDATE,SYNCED,REMOVED};
    
    private Storable storable;
    private UpdateEvent.UpdateType type;
    
    public UpdateEvent(){};
    
    public UpdateEvent(Storable storable, UpdateEvent.UpdateType type) {
        super();
        this.storable = storable;
        this.type = type;
    }
    public Storable getStorable() {
        return storable;
    }
    public UpdateEvent.UpdateType getType() {
        return type;
    }
    
    
}
