/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * The form values posted back to a connector.
 */
package org.apache.manifoldcf.core.interfaces;

public interface IPostParameters {
    String[] getParameterValues(String name);
    String getParameter(String name);
    BinaryInput getBinaryStream(String name) throws ManifoldCFException;
    byte[] getBinaryBytes(String name);
    void setParameter(String name, String value);
    void setParameterValues(String name, String[] values);
    String mapPasswordToKey(String password);
    String mapKeyToPassword(String key);
}
