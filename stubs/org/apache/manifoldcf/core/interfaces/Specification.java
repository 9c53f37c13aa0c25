/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * A job or pipeline stage specification: a JSON object whose values are text or lists of text
 * (the repository specification's "seeds" lists the start points of a crawl).
 */
package org.apache.manifoldcf.core.interfaces;

public class Specification extends Configuration {
}
