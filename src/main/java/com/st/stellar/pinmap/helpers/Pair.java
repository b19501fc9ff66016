/*
 * A key and its value, as a register field and its default value.
 */
package com.st.stellar.pinmap.helpers;

public class Pair<K, V> {

	private final K key;
	private final V value;

	public Pair(final K key, final V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}
}
