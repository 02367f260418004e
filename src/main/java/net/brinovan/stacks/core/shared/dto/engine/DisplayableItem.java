/*
 * Flattens an item and its media into the plain fields needed for display.
 */
package net.brinovan.stacks.core.shared.dto.engine;

import java.io.Serializable;

import net.brinovan.stacks.core.shared.dto.Item;
import net.brinovan.stacks.core.shared.dto.Media;

public class DisplayableItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String label;
	public Integer duration;
	public String dataContentType;
	public String dataUrl;
	public String thumbUrl;
	public String imageUrl;
	
	/**
	 * m must be non-null, since every media field is read from it; i may be null. The label comes
	 * from the item when it has one and otherwise from the media.
	 */
	public static DisplayableItem create(final Item i, final Media m) {
		final DisplayableItem item = new DisplayableItem();
		item.dataContentType = m.dataContentType;
		item.dataUrl = m.dataUrl;
		item.thumbUrl = m.thumbUrl;
		item.imageUrl = m.imageUrl;
		item.duration = m.duration;
		if (i != null && i.label != null)
			item.label = i.label;
		else
			item.label = m.label;
		return item;
	}
}
