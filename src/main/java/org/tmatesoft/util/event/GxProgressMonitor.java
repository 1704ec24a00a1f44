package org.tmatesoft.util.event;

/**
 * Handed in by the caller to receive the events an operation publishes while it runs.
 */
public interface GxProgressMonitor {

    void publish(Object event);
}
