/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * A notification connector.
 */
package org.apache.manifoldcf.crawler.interfaces;

import org.apache.manifoldcf.core.interfaces.IConnector;

public interface INotificationConnector extends IConnector {}
