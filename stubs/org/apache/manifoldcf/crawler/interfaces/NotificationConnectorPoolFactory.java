/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * Makes a pool of notification connectors.
 */
package org.apache.manifoldcf.crawler.interfaces;

import org.apache.manifoldcf.core.interfaces.IThreadContext;

public final class NotificationConnectorPoolFactory {
    private NotificationConnectorPoolFactory() {
    }

    public static INotificationConnectorPool make(final IThreadContext threadContext) {
        return new INotificationConnectorPool() {
        };
    }
}
