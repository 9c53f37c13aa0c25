/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * Connection configuration: a flat JSON object of parameter name to text value.
 */
package org.apache.manifoldcf.core.interfaces;

public class ConfigParams extends Configuration {
}
