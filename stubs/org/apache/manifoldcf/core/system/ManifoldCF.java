/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * Holds the settings read from properties.xml (the file named by the system property
 * org.apache.manifoldcf.configfile): each <property name="..." value="..."/> element.
 */
package org.apache.manifoldcf.core.system;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.manifoldcf.core.interfaces.IThreadContext;
import org.apache.manifoldcf.core.interfaces.ManifoldCFException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ManifoldCF {
    private static Map<String, String> properties;
    private static File configFile;

    protected ManifoldCF() {
    }

    public static synchronized void initializeEnvironment(final IThreadContext threadContext)
            throws ManifoldCFException {
        String path = System.getProperty("org.apache.manifoldcf.configfile");
        if (path == null) {
            throw new ManifoldCFException("System property org.apache.manifoldcf.configfile is not set");
        }
        File file = new File(path);
        Map<String, String> read = new HashMap<>();
        for (Element e : elements(file, "property")) {
            read.put(e.getAttribute("name"), e.getAttribute("value"));
        }
        configFile = file;
        properties = read;
    }

    /**
     * Forgets the settings; the next initializeEnvironment reads the file again.
     */
    public static synchronized void cleanUpEnvironment(final IThreadContext threadContext) {
        properties = null;
    }

    /**
     * A setting from properties.xml, or null when it is not set or the environment is not up.
     */
    public static synchronized String getProperty(final String name) {
        return properties == null ? null : properties.get(name);
    }

    /**
     * The folder that holds properties.xml, where the other bootstrap files lie beside it.
     */
    public static synchronized File getConfigDirectory() {
        return configFile == null ? null : configFile.getAbsoluteFile().getParentFile();
    }

    public static String getMcfVersion() {
        String version = getProperty("org.apache.manifoldcf.version");
        return version != null ? version : "unknown version";
    }

    public static String getProcessID() {
        String id = getProperty("org.apache.manifoldcf.processid");
        return id != null ? id : "A";
    }

    /**
     * The elements of the given name anywhere in an XML file.
     */
    public static java.util.List<Element> elements(final File file, final String tag) throws ManifoldCFException {
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                    .getElementsByTagName(tag);
            java.util.List<Element> out = new java.util.ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                out.add((Element) nodes.item(i));
            }
            return out;
        } catch (Exception e) {
            throw new ManifoldCFException("Could not read " + file + ": " + e.getMessage(), e);
        }
    }
}
