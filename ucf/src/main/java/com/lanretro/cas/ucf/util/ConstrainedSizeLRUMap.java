/*
 * LinkedHashMap capped at maximumCapacity entries, 100 by default; entries past the cap evict the
 * eldest.
 */
package com.lanretro.cas.ucf.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConstrainedSizeLRUMap<K,V> 
extends LinkedHashMap<K,V> {

	private static final long serialVersionUID = 1L;
	private int maximumCapacity = 100;
	public ConstrainedSizeLRUMap() {
		super();
	}
	public ConstrainedSizeLRUMap(int maximumCapacity) {
		super();
		this.maximumCapacity=maximumCapacity;
	}
	/**
	 * Only constructor that can order by access; it keeps the default cap of 100.
	 */
	public ConstrainedSizeLRUMap(int initialCapacity, float loadFactor, boolean accessOrder) {
		super(initialCapacity, loadFactor, accessOrder);
	}
	public int getMaximumCapacity() {
		return maximumCapacity;
	}
	public void setMaximumCapacity(int maximumCapacity) {
		this.maximumCapacity = maximumCapacity;
	}
	/* (non-Javadoc)
	 * @see java.util.LinkedHashMap#removeEldestEntry(java.util.Map.Entry)
	 */
	@Override
	public boolean removeEldestEntry(Map.Entry<K,V> eldest) {
		// Checked after each put: with a cap of 100, adding a 101st entry removes the eldest, one
		// entry per put.
		return size() > maximumCapacity;
	}
}
