/*
 * Groups values into lists keyed by whatever KeySort returns for each value. It keeps a separate
 * key list so groups can be addressed by position. add() creates a group and appends its key only
 * the first time that key is seen. sortKeyComparator reorders only the key list, which changes
 * what every index used by getValueListIndex, getValueIndex and indexOfKey refers to.
 */
package com.daltavex.sns.view.assortview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * 分组列表：按 KeySort 算出的键把值分组，键按加入的先后(或 sortKeyComparator 排序后)编号。
 */
public class HashList<K, V> {

	private final KeySort<K, V> keySort;
	// 键的顺序
	private final List<K> keyArr = new ArrayList<K>();
	// 键 -> 该组的值
	private final HashMap<K, List<V>> map = new HashMap<K, List<V>>();

	public HashList(KeySort<K, V> keySort) {
		this.keySort = keySort;
	}

	/**
	 * 把值加入它的键所在的组，没有这个组时新建
	 */
	public void add(V value) {
		K key = keySort.getKey(value);
		List<V> list = map.get(key);
		if (list == null) {
			list = new ArrayList<V>();
			map.put(key, list);
			keyArr.add(key);
		}
		list.add(value);
	}

	/**
	 * 组数
	 */
	public int size() {
		return keyArr.size();
	}

	/**
	 * 按比较器给组排序
	 */
	public void sortKeyComparator(Comparator<K> comparator) {
		Collections.sort(keyArr, comparator);
	}

	/**
	 * 第 keyIndex 组的值(可直接修改)
	 */
	public List<V> getValueListIndex(int keyIndex) {
		// An index outside 0 to size() - 1 throws from the key list.
		return map.get(keyArr.get(keyIndex));
	}

	/**
	 * 第 keyIndex 组的第 valueIndex 个值
	 */
	public V getValueIndex(int keyIndex, int valueIndex) {
		return getValueListIndex(keyIndex).get(valueIndex);
	}

	/**
	 * 键所在组的序号，没有时返回 -1
	 */
	public int indexOfKey(K key) {
		return keyArr.indexOf(key);
	}
}
