/*
 * Maps a value to the key it is grouped under.
 */
package com.daltavex.sns.view.assortview;

public interface KeySort<K, V> {
	public K getKey(V value);
}
