/*
 * A Storable ordering stacks of items, optionally layered over a base Sequence. The query methods
 * walk the base chain recursively. The stack count is the largest along the chain, an index marked
 * top in a base hides this sequence's items at that index, and base items and data are gathered
 * from the chain. The chain must not loop, or the recursion never ends.
 */
package net.brinovan.stacks.core.shared.dto;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Sequence extends Storable {

	private static final long serialVersionUID = 1L;

	/**
	 * Values for type.
	 */
	public static final String SEQUENCE_TYPE_STACKS = "stacks";
	public static final String SEQUENCE_TYPE_MEDIA_RSS = "mediaRss";

	public String type;
	public String mediaRssSource;
	public String baseSequenceId;

	private List<Stack> stacks;

	/**
	 * A live reference only. copyTo leaves it null on the clone and copies baseSequenceId instead,
	 * and fingerPrint does not include it.
	 */
	public Sequence base;

	public Sequence() {
	}

	public List<Stack> getStacks() {
		if (stacks == null) {
			stacks = new LinkedList<Stack>();
		}
		return stacks;
	}

	@Override
	public Sequence copy() {
		return copyTo(new Sequence());
	}

	public Sequence copyTo(Sequence clone) {
		super.copyTo(clone);
		clone.type = type;
		clone.baseSequenceId = baseSequenceId;
		clone.mediaRssSource = mediaRssSource;
		if (stacks != null) {
			for (Stack stack : stacks) {
				clone.getStacks().add(stack.copy());
			}
		}
		return clone;
	}

	@Override
	public void fingerPrint(StringBuilder sb) {
		super.fingerPrint(sb);
		simpleFingerPrint(sb, type, mediaRssSource, stacks, baseSequenceId);
	}

	/**
	 * Example: 2 own stacks over a base that reports 3 gives 3.
	 */
	public int getStackCount() {
		int stackCount = getStacks().size();
		if (base != null) {
			int baseStackCount = base.getStackCount();
			if (baseStackCount > stackCount) {
				stackCount = baseStackCount;
			}
		}
		return stackCount;
	}

	/**
	 * An index inside this sequence's own list is answered from that stack's top flag, with null
	 * counting as false. A higher index is passed down to the base, or gives false when there is
	 * none.
	 */
	private boolean isTop(int stackNum) {
		boolean isTop;
		if (stackNum < getStacks().size()) {
			Boolean top = getStacks().get(stackNum).top;
			isTop = top != null && top.booleanValue();
		} else {
			isTop = base != null && base.isTop(stackNum);
		}
		return isTop;
	}

	/**
	 * Only the base chain is asked, not this sequence's own flags, so with no base every index can
	 * stack.
	 */
	public boolean canStack(int stackNum) {
		return base == null || !base.isTop(stackNum);
	}

	/**
	 * Returns a new list of this sequence's own items at stackNum. It is empty when the base marks
	 * that index top or the index is past the own stacks.
	 */
	public List<Item> getStackItems(int stackNum) {
		LinkedList<Item> items = new LinkedList<Item>();
		if (canStack(stackNum) && stackNum < getStacks().size()) {
			Stack stack = getStacks().get(stackNum);
			for (Item item : stack.getItems()) {
				items.add(item);
			}
		}
		return items;
	}

	/**
	 * Nearest base first: that base's own items, then those of its bases, each filtered by that
	 * level's canStack check.
	 */
	public List<Item> getBaseStackItems(int stackNum) {
		LinkedList<Item> items = new LinkedList<Item>();
		if (base != null) {
			items.addAll(base.getStackItems(stackNum));
			items.addAll(base.getBaseStackItems(stackNum));
		}
		return items;
	}

	/**
	 * Works up from the deepest ancestor, so a nearer base overwrites a farther one on the same
	 * key. This sequence's own data is not included.
	 */
	public Map<String, String> getBaseData() {
		Map<String, String> data = new HashMap<String, String>();
		if (base != null) {
			data.putAll(base.getBaseData());
			data.putAll(base.getData());
		}
		return data;
	}

}
