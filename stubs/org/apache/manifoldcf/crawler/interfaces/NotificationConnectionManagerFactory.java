/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * Makes a manager over the stored notification connections.
 */
package org.apache.manifoldcf.crawler.interfaces;

import org.apache.manifoldcf.core.interfaces.IThreadContext;
import org.apache.manifoldcf.crawler.system.Store;

public final class NotificationConnectionManagerFactory {
    private NotificationConnectionManagerFactory() {
    }

    public static INotificationConnectionManager make(final IThreadContext threadContext) {
        return name -> Store.loadConnection("notification", name);
    }
}
