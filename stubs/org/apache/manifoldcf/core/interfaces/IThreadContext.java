/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * A thread context is only a token here: the in-memory store keeps no per-thread state.
 */
package org.apache.manifoldcf.core.interfaces;

public interface IThreadContext {
}
