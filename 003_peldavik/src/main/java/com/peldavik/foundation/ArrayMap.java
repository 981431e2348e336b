/*
 * Stores up to a fixed number of key-value pairs in two parallel arrays, filled in insertion order
 * and searched linearly with equals. The entry, key and value iterators read those arrays and the
 * size field directly, so each step sees the map as it is at that moment rather than a snapshot.
 * Nothing in the shown code removes pairs, so every slot below size is live.
 */
package com.peldavik.foundation;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Simple fixed-capacity Map implementation for very small tables: search is O(n).
 */
public class ArrayMap<K, V> implements Iterable<Map.Entry<K, V>> {

  /**
   * Slot i of keys pairs with slot i of values; the array length is the fixed capacity.
   */
  final Object[] keys;
  final Object[] values;
  int size = 0;

  public ArrayMap(int maxSize) {
    keys = new Object[maxSize];
    values = new Object[maxSize];
  }

  @SuppressWarnings("unchecked")
  public ArrayMap(Map<?, ?> map) {
    // Capacity equals the source map's size, so the copy is already full and any later put
    // overflows.
    this(map.size());
    for (Map.Entry<?, ?> entry : map.entrySet()) {
      put((K) entry.getKey(), (V) entry.getValue());
    }
  }

  public void put(K key, V value) {
    for (int i = 0; i < size; ++i) {
      // Duplicates are rejected only when assertions are enabled; otherwise the second pair is
      // stored and lookups keep finding the first one.
      assert !key.equals(keys[i]):
              "Key '" + key + "' is already present in this ArrayMap";
    }
    // There is no capacity check: putting into a full map throws ArrayIndexOutOfBoundsException
    // before size changes.
    keys[size] = key;
    values[size] = value;
    size++;
  }

  @SuppressWarnings("unchecked")
  public V get(Object key) {
    int index = indexOf(key);
    // A missing key and a key mapped to null both yield null here; getOrDefault tells them apart
    // only for missing keys.
    return (index < 0) ? null : (V) values[index];
  }

  @SuppressWarnings("unchecked")
  public V getOrDefault(Object key, V defaultValue) {
    int index = indexOf(key);
    return (index < 0) ? defaultValue : (V) values[index];
  }

  @SuppressWarnings("unchecked")
  public V firstValue() {
    if (isEmpty()) {
      throw new NoSuchElementException();
    }
    // Slot 0 holds the earliest inserted value.
    return (V) values[0];
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public int size() {
    return size;
  }

  @SuppressWarnings("unchecked")
  public Iterable<K> keySet() {
    return new ArrayMapKeys(this);
  }

  @SuppressWarnings("unchecked")
  public Iterable<V> valueCollection() {
    return new ArrayMapValues(this);
  }

  private int indexOf(Object key) {
    for (int i = 0; i < size; ++i) {
      if (keys[i].equals(key)) {
        return i;
      }
    }
    return -1;
  }

  @Override
  @SuppressWarnings("unchecked")
  public Iterator<Map.Entry<K, V>> iterator() {
    return new ArrayMapEntryIterator(this);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append('{');
    for (int i = 0; i < size; ++i) {
      if (i > 0) {
        builder.append(", ");
      }
      // A map stored inside itself prints as a marker instead of recursing into its own toString.
      builder.append((keys[i] == this) ? "(this Map)" : keys[i])
              .append('=')
              .append((values[i] == this) ? "(this Map)" : values[i]);
    }
    builder.append('}');
    return builder.toString();
  }
}
