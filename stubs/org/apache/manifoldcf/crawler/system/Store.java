/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * The in-memory store behind every command: connections of the six kinds, authority groups, the
 * connectors and authorization domains read from connectors.xml, jobs with their documents, the
 * history of each repository connection and the records each output connection keeps of what it
 * was sent. Every access holds the class lock.
 */
package org.apache.manifoldcf.crawler.system;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.manifoldcf.core.interfaces.IConnection;
import org.apache.manifoldcf.core.interfaces.IConnector;
import org.apache.manifoldcf.core.interfaces.ManifoldCFException;
import org.w3c.dom.Element;

public final class Store {
    public static final List<String> KINDS =
            List.of("repository", "output", "transformation", "authority", "mapping", "notification");

    /** Activities that the history of a repository connection records. */
    public static final List<String> ACTIVITIES = List.of("job start", "job end", "job abort", "fetch");

    static final Map<String, Map<String, Map<String, Object>>> CONNECTIONS = new LinkedHashMap<>();
    static final Map<String, Map<String, Object>> GROUPS = new TreeMap<>();
    static final Map<String, Map<String, String>> CONNECTORS = new LinkedHashMap<>();
    static final List<Map<String, Object>> DOMAINS = new ArrayList<>();
    static final Map<Long, Job> JOBS = new TreeMap<>();
    static final List<Map<String, Object>> HISTORY = new ArrayList<>();
    /** Output connection name to document identifier to the version last sent. */
    static final Map<String, Map<String, String>> OUTPUT_RECORDS = new TreeMap<>();
    static final List<String> AGENTS = new ArrayList<>();
    private static long lastJobId;

    static {
        clear();
    }

    private Store() {
    }

    /** A job: its stored definition, its run state and its documents. */
    static final class Job {
        Map<String, Object> definition;
        String state = "not yet run";
        Long startTime;
        Long endTime;
        /** Document identifier to whether it still waits to be processed. */
        final Map<String, Boolean> pending = new LinkedHashMap<>();
        /** Identifiers of the documents processed at least once. */
        final java.util.Set<String> processed = new java.util.HashSet<>();
    }

    static synchronized void clear() {
        CONNECTIONS.clear();
        for (String kind : KINDS) {
            CONNECTIONS.put(kind, new TreeMap<>());
        }
        GROUPS.clear();
        CONNECTORS.clear();
        DOMAINS.clear();
        JOBS.clear();
        HISTORY.clear();
        OUTPUT_RECORDS.clear();
        AGENTS.clear();
    }

    /**
     * Reads connectors.xml beside properties.xml: elements named {kind}connector with name and
     * class attributes, and authorizationdomain elements with name and domain attributes.
     */
    static synchronized void readConnectors(final File file) throws ManifoldCFException {
        CONNECTORS.clear();
        DOMAINS.clear();
        for (String kind : KINDS) {
            Map<String, String> byClass = new LinkedHashMap<>();
            for (Element e : org.apache.manifoldcf.core.system.ManifoldCF.elements(file, kind + "connector")) {
                byClass.put(e.getAttribute("class"), e.getAttribute("name"));
            }
            CONNECTORS.put(kind, byClass);
        }
        for (Element e : org.apache.manifoldcf.core.system.ManifoldCF.elements(file, "authorizationdomain")) {
            Map<String, Object> domain = new LinkedHashMap<>();
            domain.put("description", e.getAttribute("name"));
            domain.put("domainName", e.getAttribute("domain"));
            DOMAINS.add(domain);
        }
    }

    static synchronized long nextJobId() {
        lastJobId = Math.max(lastJobId + 1, System.currentTimeMillis());
        return lastJobId;
    }

    /** The stored record of a connection as a connection object, or null when there is none. */
    public static synchronized StoredConnection loadConnection(final String kind, final String name) {
        Map<String, Object> record = name == null ? null : CONNECTIONS.get(kind).get(name);
        return record == null ? null : new StoredConnection(kind, org.apache.manifoldcf.core.interfaces.Configuration.copy(record));
    }

    /** Whether a connector class is registered under any kind. */
    public static synchronized boolean isInstalled(final String className) {
        return CONNECTORS.values().stream().anyMatch(m -> m.containsKey(className));
    }

    /**
     * A new instance of the connection's connector class, or null when that class is not registered
     * for the connection's kind or cannot be loaded.
     */
    public static IConnector instantiate(final IConnection connection) {
        synchronized (Store.class) {
            Map<String, String> registered = CONNECTORS.get(connection.getKind());
            if (connection.getClassName() == null || registered == null
                    || !registered.containsKey(connection.getClassName())) {
                return null;
            }
        }
        try {
            return newConnector(connection.getClassName());
        } catch (ManifoldCFException e) {
            return null;
        }
    }

    public static IConnector newConnector(final String className) throws ManifoldCFException {
        try {
            return (IConnector) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new ManifoldCFException("Connector class '" + className + "' cannot be loaded", e);
        }
    }

    /** The stored job definitions. */
    public static synchronized Map<String, Object> jobDefinition(final long id) {
        Job job = JOBS.get(id);
        return job == null ? null : org.apache.manifoldcf.core.interfaces.Configuration.copy(job.definition);
    }

    /** The stored authority connections, by name. */
    public static synchronized List<Map<String, Object>> authorityConnections() {
        return org.apache.manifoldcf.core.interfaces.Configuration.copy(
                new ArrayList<>(CONNECTIONS.get("authority").values()));
    }

    static void addHistory(final String connection, final long jobId, final String activity,
            final String identifier, final String resultCode, final long bytes) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("connection", connection);
        event.put("job", Long.toString(jobId));
        event.put("starttime", Long.toString(System.currentTimeMillis()));
        event.put("activity", activity);
        event.put("identifier", identifier);
        event.put("resultcode", resultCode);
        event.put("bytes", Long.toString(bytes));
        HISTORY.add(event);
    }

    /**
     * One step of the agents: each running job processes its next waiting document, records a
     * fetch of it in the history (a stand-in document's content is its identifier), records the document with every output connection of its pipeline,
     * and is done once nothing waits.
     */
    static synchronized void crawlStep() {
        for (Map.Entry<Long, Job> entry : JOBS.entrySet()) {
            Job job = entry.getValue();
            if (!"running".equals(job.state)) {
                continue;
            }
            String repository = String.valueOf(job.definition.get("repositoryConnectionName"));
            String next = job.pending.entrySet().stream().filter(Map.Entry::getValue)
                    .map(Map.Entry::getKey).findFirst().orElse(null);
            if (next != null) {
                job.pending.put(next, false);
                job.processed.add(next);
                addHistory(repository, entry.getKey(), "fetch", next, "OK",
                        next.getBytes(java.nio.charset.StandardCharsets.UTF_8).length);
                for (String output : Commands.stageConnections(job.definition, "output")) {
                    OUTPUT_RECORDS.computeIfAbsent(output, k -> new TreeMap<>())
                            .put(next, Long.toString(job.startTime));
                }
            }
            if (!job.pending.containsValue(true)) {
                job.state = "done";
                job.endTime = System.currentTimeMillis();
                addHistory(repository, entry.getKey(), "job end", entry.getKey().toString(), "OK", 0);
            }
        }
    }
}
