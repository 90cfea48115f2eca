// Stand-in for Minecraft's SortedArraySet: a set kept sorted in an array, with addOrGet/get/first.
package net.minecraft.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class SortedArraySet<T> extends AbstractSet<T> {
    private final Comparator<T> comparator;
    private final List<T> contents;

    private SortedArraySet(int initialCapacity, Comparator<T> comparator) {
        this.comparator = comparator;
        this.contents = new ArrayList<>(initialCapacity);
    }

    public static <T extends Comparable<T>> SortedArraySet<T> create(int initialCapacity) {
        return new SortedArraySet<>(initialCapacity, Comparator.<T>naturalOrder());
    }

    private int find(T value) {
        return Collections.binarySearch(contents, value, comparator);
    }

    @Override
    public boolean add(T value) {
        int index = find(value);
        if (index >= 0) {
            return false;
        }
        contents.add(-index - 1, value);
        return true;
    }

    /** Adds the value unless an equal one is stored; returns the stored one. */
    public T addOrGet(T value) {
        int index = find(value);
        if (index >= 0) {
            return contents.get(index);
        }
        contents.add(-index - 1, value);
        return value;
    }

    /** The stored element equal to the value, or null. */
    public T get(T value) {
        int index = find(value);
        return index >= 0 ? contents.get(index) : null;
    }

    public T first() {
        if (contents.isEmpty()) {
            throw new NoSuchElementException();
        }
        return contents.get(0);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean remove(Object value) {
        int index = find((T) value);
        if (index < 0) {
            return false;
        }
        contents.remove(index);
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean contains(Object value) {
        return find((T) value) >= 0;
    }

    @Override
    public Iterator<T> iterator() {
        return contents.iterator();
    }

    @Override
    public int size() {
        return contents.size();
    }
}
