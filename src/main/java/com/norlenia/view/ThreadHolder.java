/*
 * Groups threads under a name so that every thread of one name, or every thread held, can be
 * interrupted in one call. All access is synchronized on the holder.
 */
package com.norlenia.view;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the running task threads by name, so pause, hold and dismiss can interrupt them.
 */
class ThreadHolder {

    private final Map<String, List<Thread>> mThreads = new HashMap<String, List<Thread>>();

    synchronized void addThread(String name, Thread thread) {
        List<Thread> threads = mThreads.get(name);
        if (threads == null) {
            threads = new LinkedList<Thread>();
            mThreads.put(name, threads);
        }
        // Finished tasks are dropped here, so the lists do not grow with every rotation.
        for (Iterator<Thread> it = threads.iterator(); it.hasNext(); ) {
            if (!it.next().isAlive()) {
                it.remove();
            }
        }
        threads.add(thread);
    }

    synchronized void interruptByName(String name) {
        // Removing the list means later threads under this name start a new list. Interrupting
        // only sets each thread's flag, and each thread must react to it itself.
        List<Thread> threads = mThreads.remove(name);
        if (threads != null) {
            for (Thread thread : threads) {
                thread.interrupt();
            }
        }
    }

    synchronized void interruptAll() {
        // The keys are copied first because interruptByName removes entries from the map during
        // the loop.
        for (String name : mThreads.keySet().toArray(new String[0])) {
            interruptByName(name);
        }
    }
}
