/*
 * An ordered list of Items with a label and an optional top flag, which Sequence reads to decide
 * whether a layered sequence may add items at this index. copy gives the clone its own item
 * copies, and fingerPrint appends the label, top flag and items.
 */
package net.brinovan.stacks.core.shared.dto;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Stack implements Serializable, HasFingerPrint {

	private static final long serialVersionUID = 1L;

	private List<Item> items;

	public String label;

	/**
	 * Null counts as false when Sequence checks it.
	 */
	public Boolean top;

	public Stack() {
	}

	public List<Item> getItems() {
		if (items == null) {
			items = new LinkedList<Item>();
		}
		return items;
	}

	public Stack copy() {
		return copyTo(new Stack());
	}

	protected Stack copyTo(Stack clone) {
		clone.label = label;
		clone.top = top;
		if (items != null) {
			for (Item item : items) {
				clone.getItems().add(item.copy());
			}
		}
		return clone;
	}

	@Override
	public void fingerPrint(StringBuilder sb) {
		Storable.simpleFingerPrint(sb, label, top, items);
	}

}
