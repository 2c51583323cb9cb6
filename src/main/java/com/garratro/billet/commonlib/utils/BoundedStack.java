package com.garratro.billet.commonlib.utils;

import java.util.Vector;

/**
 * This class implements a limited stack secured against unwanted growth.
 * It has fixed maximal capacity. When this capacity is reached, when pushing a new item,
 * the bottom (oldest) item is dropped. All methods are Vector-synchronized.
 *
 * @param <T> item class
 */
public final class BoundedStack<T> {
    private final int capacity;
    private final Vector<T> items;

    public BoundedStack(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("Stack capacity must be greater than zero");
        this.capacity = capacity;
        items = new Vector<>(capacity);
    }

    public void clear() {
        items.clear();
    }

    public T peek() {
        synchronized (items) {
            return items.size() == 0 ? null : items.get(0);
        }
    }

    public T pop() {
        synchronized (items) {
            return items.size() == 0 ? null : items.remove(0);
        }
    }

    public void push(T item) {
        items.add(0, item);
        if (items.size() > capacity) {
            items.setSize(capacity);
        }
    }

    public int size() {
        return items.size();
    }
}
