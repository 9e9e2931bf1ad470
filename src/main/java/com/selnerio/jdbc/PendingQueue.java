package com.selnerio.jdbc;

import java.util.ArrayDeque;

/**
 * Statement contexts waiting for a cancel or close to be sent, first in first out. 0 means empty.
 */
final class PendingQueue
{
    private final ArrayDeque<Integer> queue = new ArrayDeque<Integer>();

    PendingQueue(Connection connection) {}

    synchronized void add(int context) { queue.add(context); }

    synchronized int poll()
    {
        Integer c = queue.poll();
        return c == null ? 0 : c;
    }

    synchronized void remove(int context) { queue.remove(Integer.valueOf(context)); }
}
