package com.talmevan.railways.utils;

import java.util.LinkedList;

/**
 * A queue holding at most limit elements; offering to a full queue drops the oldest first.
 * Index 0 is the oldest element.
 */
public class LimitQueue<E> {

    private final int limit;
    private final LinkedList<E> queue = new LinkedList<>();

    public LimitQueue(int limit) {
        this.limit = limit;
    }

    public synchronized boolean offer(E e) {
        while (queue.size() >= limit) {
            queue.poll();
        }
        return queue.offer(e);
    }

    public synchronized E get(int i) {
        return queue.get(i);
    }

    /**
     * The newest element, null when empty.
     */
    public synchronized E getLast() {
        return queue.peekLast();
    }

    public synchronized int size() {
        return queue.size();
    }

    public synchronized void clear() {
        queue.clear();
    }

    /**
     * Oldest first; as with Collection.toArray, a larger array gets null after the last element.
     */
    public synchronized <T> T[] toArray(T[] a) {
        return queue.toArray(a);
    }
}
