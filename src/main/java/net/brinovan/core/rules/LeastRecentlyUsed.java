package net.brinovan.core.rules;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map holding at most capacity entries; once full, the entry used least recently makes way
 * for a new one. Access is synchronized on the map, so it can be shared between threads.
 */
public class LeastRecentlyUsed<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private final int capacity;

	public LeastRecentlyUsed(int capacity) {
		// access order, so get() makes an entry the most recently used
		super(16, 0.75f, true);
		this.capacity = capacity;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > capacity;
	}

	@Override
	public synchronized V get(Object key) {
		return super.get(key);
	}

	@Override
	public synchronized V put(K key, V value) {
		return super.put(key, value);
	}

	@Override
	public synchronized boolean containsKey(Object key) {
		return super.containsKey(key);
	}

	@Override
	public synchronized V remove(Object key) {
		return super.remove(key);
	}

}
