/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * The configuration hooks of notification connector classes.
 */
package org.apache.manifoldcf.crawler.interfaces;

import org.apache.manifoldcf.core.interfaces.ConnectorFactory;

public final class NotificationConnectorFactory extends ConnectorFactory {
    private NotificationConnectorFactory() {
    }
}
