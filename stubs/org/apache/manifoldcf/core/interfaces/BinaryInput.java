/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * A binary form value.
 */
package org.apache.manifoldcf.core.interfaces;

public abstract class BinaryInput {
}
