// Stand-in for Fast Android Networking's request priority: the priority of the thread that runs
// an asynchronous request (blocking requests run on the caller's thread).
package com.androidnetworking.common;

/**
 * Lacks the library's LOW and MEDIUM.
 */
public enum Priority {
    HIGH(Thread.NORM_PRIORITY + 2),
    IMMEDIATE(Thread.MAX_PRIORITY);

    final int threadPriority;

    Priority(int threadPriority) {
        this.threadPriority = threadPriority;
    }
}
