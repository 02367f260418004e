/*
 * Display-ready sequence with a label, an ordered list of items and a set of dependency strings;
 * both collections are created on first access, so the getters never return null.
 */
package net.brinovan.stacks.core.shared.dto.engine;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DisplayableSequence implements Serializable {
	private static final long serialVersionUID = 1L;

	public String label;
	private List<DisplayableItem> items;
	private Set<String> dependencies;

	public List<DisplayableItem> getItems() {
		if (items == null)
			items = new LinkedList<DisplayableItem>();
		return items;
	}

	public Set<String> getDependencies() {
		if (dependencies == null)
			dependencies = new HashSet<String>();
		return dependencies;
	}
}
