/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * Where a connector writes its HTML; password values go out as keys through the mapper.
 */
package org.apache.manifoldcf.core.interfaces;

public interface IHTTPOutput {
    void flush();
    void newLine();
    void print(boolean b);
    void print(char c);
    void print(char[] c);
    void print(double d);
    void print(float f);
    void print(int i);
    void print(long l);
    void print(Object o);
    void print(String s);
    void println(boolean b);
    void println(char c);
    void println(char[] c);
    void println(double d);
    void println(float f);
    void println(int i);
    void println(long l);
    void println(Object o);
    void println(String s);
    String mapPasswordToKey(String password);
    String mapKeyToPassword(String key);
}
