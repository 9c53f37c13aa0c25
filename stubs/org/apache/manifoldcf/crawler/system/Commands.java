/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * The command layer over the in-memory Store. A command path is a list of segments separated by
 * '/', in which ".." stands for '.' and ".+" for '/'. Reads and deletes answer 1 when done, 0 when
 * the path names nothing and 2 when the caller lacks the capability; writes and posts answer 1
 * when done, 2 when they created something, 0 when the path names nothing and 3 when refused. A
 * request the store turns down is answered with {"error": "..."} in the output.
 *
 * Records are kept as the JSON objects that were written. A connection holds name, description,
 * className and configuration (parameter name to value); repository and authority connections
 * may name an authorityGroup, authority and mapping connections a prerequisite mapping
 * connection; a read shows a configuration secret only as a mask. A job holds description,
 * repositoryConnectionName, documentSpecification (whose "seeds" are the start points), pipeline
 * (objects of stageType "output" or "transformation", connectionName and specification) and
 * notifications (connectionName and specification).
 */
package org.apache.manifoldcf.crawler.system;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.manifoldcf.core.interfaces.Configuration;
import org.apache.manifoldcf.core.interfaces.IAuthorizer;
import org.apache.manifoldcf.core.interfaces.IConnector;
import org.apache.manifoldcf.core.interfaces.IThreadContext;
import org.apache.manifoldcf.core.interfaces.ManifoldCFException;

final class Commands {
    static final int NOT_FOUND = 0;
    static final int DONE = 1;
    static final int READ_NOT_ALLOWED = 2;
    static final int CREATED = 2;
    static final int WRITE_NOT_ALLOWED = 3;

    private static final int VIEW_CONNECTIONS = 1;
    private static final int VIEW_JOBS = 2;
    private static final int VIEW_REPORTS = 3;
    private static final int EDIT_CONNECTIONS = 4;
    private static final int EDIT_JOBS = 5;
    private static final int RUN_JOBS = 6;
    /** What a read shows for a secret in place of its value. */
    private static final String MASK = "********";

    private Commands() {
    }

    // ---------------------------------------------------------------------------------------------
    // The four commands
    // ---------------------------------------------------------------------------------------------

    static int read(final IThreadContext tc, final Configuration output, final String path,
            final Map<String, List<String>> query, final IAuthorizer authorizer) throws ManifoldCFException {
        List<String> seg = segments(path);
        String cmd = seg.get(0);
        String arg = seg.size() > 1 ? seg.get(1) : null;
        Map<String, Object> out = output.map();
        Map<String, List<String>> q = query != null ? query : Map.of();
        String kind = kindOf(cmd, "connections");
        String connectorKind = kindOf(cmd, "connectors");
        int capability = kind != null || connectorKind != null || cmd.equals("authoritygroups")
                || cmd.equals("authorizationdomains") || cmd.equals("status") ? VIEW_CONNECTIONS
                : cmd.equals("jobs") || cmd.equals("jobstatuses") || cmd.equals("repositoryconnectionjobs") ? VIEW_JOBS
                : cmd.startsWith("repositoryconnection") ? VIEW_REPORTS : 0;
        if (capability == 0) {
            return NOT_FOUND;
        }
        if (!allowed(tc, authorizer, capability)) {
            return READ_NOT_ALLOWED;
        }
        synchronized (Store.class) {
            if (kind != null) {
                int found = list(out, kind + "connection", Store.CONNECTIONS.get(kind), arg);
                Object read = out.get(kind + "connection");
                (read instanceof List<?> all ? all : Arrays.asList(read)).forEach(c -> secrets(c, null));
                return found;
            }
            if (connectorKind != null) {
                List<Map<String, Object>> items = new ArrayList<>();
                for (Map.Entry<String, String> c : Store.CONNECTORS.get(connectorKind).entrySet()) {
                    items.add(new LinkedHashMap<>(Map.of("description", c.getValue(), "className", c.getKey())));
                }
                out.put(connectorKind + "connector", items);
                return DONE;
            }
            Store.Job job = arg != null ? job(arg) : null;
            Map<String, Object> repository = arg != null ? Store.CONNECTIONS.get("repository").get(arg) : null;
            switch (cmd) {
                case "authoritygroups":
                    return list(out, "authoritygroup", Store.GROUPS, arg);
                case "authorizationdomains":
                    out.put("authorizationdomain", Configuration.copy(Store.DOMAINS));
                    return DONE;
                case "status":
                    return status(out, seg);
                case "jobs":
                    if (arg == null) {
                        out.put("job", Store.JOBS.values().stream().map(j -> Configuration.copy(j.definition)).toList());
                        return DONE;
                    }
                    if (job == null) {
                        return NOT_FOUND;
                    }
                    out.put("job", Configuration.copy(job.definition));
                    return DONE;
                case "jobstatuses":
                    if (arg == null) {
                        out.put("jobstatus", Store.JOBS.values().stream().map(Commands::jobStatus).toList());
                        return DONE;
                    }
                    if (job == null) {
                        return NOT_FOUND;
                    }
                    out.put("jobstatus", jobStatus(job));
                    return DONE;
                default:
                    break;
            }
            if (repository == null) {
                return NOT_FOUND;
            }
            switch (cmd) {
                case "repositoryconnectionjobs":
                    out.put("job", jobsOf(arg, List.of()).stream().map(j -> Configuration.copy(j.definition)).toList());
                    return DONE;
                case "repositoryconnectionactivities":
                    // The activities come from the store's fixed list in this stub, whereas
                    // ManifoldCF asks the connection's repository connector which activities it
                    // records and adds its own job activities.
                    out.put("activity", Store.ACTIVITIES);
                    return DONE;
                case "repositoryconnectionqueue":
                case "repositoryconnectionhistory":
                    try {
                        out.put("row", page(cmd.endsWith("queue") ? queueReport(arg, q) : historyReport(arg, q), q));
                    } catch (IllegalArgumentException e) {
                        return error(out, e.getMessage());
                    }
                    return DONE;
                default:
                    return NOT_FOUND;
            }
        }
    }

    static int write(final IThreadContext tc, final Configuration output, final String path,
            final Configuration input, final IAuthorizer authorizer) throws ManifoldCFException {
        List<String> seg = segments(path);
        String cmd = seg.get(0);
        String arg = seg.size() > 1 ? seg.get(1) : null;
        String kind = kindOf(cmd, "connections");
        if (arg == null) {
            return NOT_FOUND;
        }
        int capability = kind != null || cmd.equals("authoritygroups") || cmd.startsWith("clear") ? EDIT_CONNECTIONS
                : cmd.equals("jobs") ? EDIT_JOBS : RUN_JOBS;
        if (!allowed(tc, authorizer, capability)) {
            return WRITE_NOT_ALLOWED;
        }
        Map<String, Object> out = output.map();
        Map<String, Object> in = input != null ? input.map() : Map.of();
        synchronized (Store.class) {
            if (kind != null || cmd.equals("authoritygroups")) {
                String key = kind != null ? kind + "connection" : "authoritygroup";
                if (!(in.get(key) instanceof Map<?, ?> body)) {
                    return error(out, "The request must hold a '" + key + "' object");
                }
                Map<String, Object> record = asMap(Configuration.copy(body));
                record.put("name", arg);
                String problem = kind != null ? connectionProblem(kind, record) : null;
                if (problem != null) {
                    return error(out, problem);
                }
                Map<String, Map<String, Object>> store = kind != null ? Store.CONNECTIONS.get(kind) : Store.GROUPS;
                if (kind != null) {
                    secrets(record, store.getOrDefault(arg, Map.of()));
                }
                return store.put(arg, record) == null ? CREATED : DONE;
            }
            switch (cmd) {
                case "clearhistory":
                    if (!Store.CONNECTIONS.get("repository").containsKey(arg)) {
                        return error(out, "Repository connection '" + arg + "' not found");
                    }
                    Store.HISTORY.removeIf(e -> arg.equals(e.get("connection")));
                    return DONE;
                case "clearversions":
                case "clearrecords":
                    if (!Store.CONNECTIONS.get("output").containsKey(arg)) {
                        return error(out, "Output connection '" + arg + "' not found");
                    }
                    if (cmd.equals("clearrecords")) {
                        Store.OUTPUT_RECORDS.remove(arg);
                    } else if (Store.OUTPUT_RECORDS.containsKey(arg)) {
                        Store.OUTPUT_RECORDS.get(arg).replaceAll((doc, version) -> "");
                    }
                    return DONE;
                default:
                    break;
            }
            Store.Job job = job(arg);
            if (job == null) {
                return NOT_FOUND;
            }
            if (cmd.equals("jobs")) {
                if (!(in.get("job") instanceof Map<?, ?> body)) {
                    return error(out, "The request must hold a 'job' object");
                }
                Map<String, Object> definition = asMap(Configuration.copy(body));
                definition.put("id", arg);
                String problem = jobProblem(definition);
                if (problem != null) {
                    return error(out, problem);
                }
                job.definition = definition;
                return DONE;
            }
            String problem = jobAction(job, cmd, Long.parseLong(arg));
            return problem == null ? DONE : problem.isEmpty() ? NOT_FOUND : error(out, problem);
        }
    }

    static int post(final IThreadContext tc, final Configuration output, final String path,
            final Configuration input, final IAuthorizer authorizer) throws ManifoldCFException {
        if (!path.equals("jobs")) {
            return NOT_FOUND;
        }
        if (!allowed(tc, authorizer, EDIT_JOBS)) {
            return WRITE_NOT_ALLOWED;
        }
        Map<String, Object> out = output.map();
        if (!(input.map().get("job") instanceof Map<?, ?> body)) {
            return error(out, "The request must hold a 'job' object");
        }
        Map<String, Object> definition = asMap(Configuration.copy(body));
        synchronized (Store.class) {
            String problem = jobProblem(definition);
            if (problem != null) {
                return error(out, problem);
            }
            // A given numeric id that is free is kept, so an imported job keeps its id.
            Store.Job given = definition.get("id") != null ? job(definition.get("id").toString()) : null;
            long id = given == null && isNumber(definition.get("id"))
                    ? Long.parseLong(definition.get("id").toString()) : Store.nextJobId();
            Store.Job job = new Store.Job();
            definition.put("id", Long.toString(id));
            job.definition = definition;
            Store.JOBS.put(id, job);
            out.put("job_id", Long.toString(id));
            return CREATED;
        }
    }

    static int delete(final IThreadContext tc, final Configuration output, final String path,
            final IAuthorizer authorizer) throws ManifoldCFException {
        List<String> seg = segments(path);
        String cmd = seg.get(0);
        String arg = seg.size() > 1 ? seg.get(1) : null;
        String kind = kindOf(cmd, "connections");
        if (arg == null || kind == null && !cmd.equals("authoritygroups") && !cmd.equals("jobs")) {
            return NOT_FOUND;
        }
        if (!allowed(tc, authorizer, cmd.equals("jobs") ? EDIT_JOBS : EDIT_CONNECTIONS)) {
            return READ_NOT_ALLOWED;
        }
        synchronized (Store.class) {
            if (cmd.equals("jobs")) {
                Store.Job job = job(arg);
                // The job is dropped from the store at once in this stub, whereas ManifoldCF first
                // marks the job for deletion and removes its documents from the outputs before the
                // job itself goes away.
                return job != null && Store.JOBS.remove(Long.parseLong(arg)) != null ? DONE : NOT_FOUND;
            }
            Map<String, Map<String, Object>> store = kind != null ? Store.CONNECTIONS.get(kind) : Store.GROUPS;
            if (!store.containsKey(arg)) {
                return NOT_FOUND;
            }
            String user = user(kind, arg);
            if (user != null) {
                return error(output.map(), "'" + arg + "' cannot be deleted: it is still used by " + user);
            }
            store.remove(arg);
            return DONE;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Connections
    // ---------------------------------------------------------------------------------------------

    private static int list(final Map<String, Object> out, final String key,
            final Map<String, Map<String, Object>> store, final String name) {
        if (name == null) {
            out.put(key, Configuration.copy(new ArrayList<>(store.values())));
            return DONE;
        }
        if (!store.containsKey(name)) {
            return NOT_FOUND;
        }
        out.put(key, Configuration.copy(store.get(name)));
        return DONE;
    }

    /**
     * The secrets of a connection's configuration, the parameters whose name holds "password":
     * a read (no stored record) masks them; in a write, a mask keeps the stored value.
     */
    private static void secrets(final Object connection, final Map<String, Object> stored) {
        Object config = connection instanceof Map<?, ?> c ? c.get("configuration") : null;
        Map<?, ?> kept = stored != null && stored.get("configuration") instanceof Map<?, ?> k ? k : Map.of();
        if (config instanceof Map<?, ?> params) {
            for (Map.Entry<String, Object> e : asMap(params).entrySet()) {
                if (!e.getKey().toLowerCase(Locale.ROOT).contains("password")) {
                    continue;
                }
                if (stored == null) {
                    e.setValue(MASK);
                } else if (MASK.equals(e.getValue()) && kept.containsKey(e.getKey())) {
                    e.setValue(kept.get(e.getKey()));
                }
            }
        }
    }

    /** status/{kind}connections/{name}: the connector's own check of the stored connection. */
    private static int status(final Map<String, Object> out, final List<String> seg) {
        String kind = seg.size() == 3 ? kindOf(seg.get(1), "connections") : null;
        StoredConnection connection = kind != null ? Store.loadConnection(kind, seg.get(2)) : null;
        if (connection == null) {
            return NOT_FOUND;
        }
        IConnector connector = Store.instantiate(connection);
        String result;
        try {
            result = connector == null ? "Connector is not installed" : connector.check();
        } catch (ManifoldCFException e) {
            result = "Threw exception: " + e.getMessage();
        }
        out.put("check_result", result);
        return DONE;
    }

    /** What a new or changed connection names that does not exist, or null. */
    private static String connectionProblem(final String kind, final Map<String, Object> record) {
        String group = text(record.get("authorityGroup"));
        if (group != null && (kind.equals("repository") || kind.equals("authority")) && !Store.GROUPS.containsKey(group)) {
            return "Authority group '" + group + "' does not exist";
        }
        String prerequisite = text(record.get("prerequisite"));
        if (prerequisite != null && (kind.equals("authority") || kind.equals("mapping"))
                && !Store.CONNECTIONS.get("mapping").containsKey(prerequisite)) {
            return "Mapping connection '" + prerequisite + "' does not exist";
        }
        return null;
    }

    /** The job or connection that still uses the named connection or group, or null. */
    private static String user(final String kind, final String name) {
        if (kind == null || kind.equals("mapping")) {
            for (String k : List.of("repository", "authority", "mapping")) {
                for (Map<String, Object> c : Store.CONNECTIONS.get(k).values()) {
                    if (name.equals(c.get(kind == null ? "authorityGroup" : "prerequisite"))) {
                        return k + " connection '" + c.get("name") + "'";
                    }
                }
            }
            return null;
        }
        for (Map.Entry<Long, Store.Job> e : Store.JOBS.entrySet()) {
            Map<String, Object> d = e.getValue().definition;
            boolean uses = switch (kind) {
                case "repository" -> name.equals(d.get("repositoryConnectionName"));
                case "output", "transformation" -> stageConnections(d, kind).contains(name);
                case "notification" -> stages(d, "notifications").stream().anyMatch(s -> name.equals(s.get("connectionName")));
                default -> false;
            };
            if (uses) {
                return "job " + e.getKey();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Jobs
    // ---------------------------------------------------------------------------------------------

    private static Store.Job job(final String id) {
        return isNumber(id) ? Store.JOBS.get(Long.parseLong(id)) : null;
    }

    /**
     * What a job definition names that does not exist, or null. A pipeline stage without a
     * stageType becomes an output stage when an output connection has its name, else a
     * transformation stage.
     */
    private static String jobProblem(final Map<String, Object> definition) {
        String repository = text(definition.get("repositoryConnectionName"));
        if (repository == null) {
            return "A job must name its repositoryConnectionName";
        }
        if (!Store.CONNECTIONS.get("repository").containsKey(repository)) {
            return "The job names a repository connection that does not exist: " + repository;
        }
        for (Map<String, Object> stage : stages(definition, "pipeline")) {
            String name = text(stage.get("connectionName"));
            String type = text(stage.get("stageType"));
            if (type == null) {
                type = Store.CONNECTIONS.get("output").containsKey(name) ? "output" : "transformation";
                stage.put("stageType", type);
            }
            if (!Store.CONNECTIONS.containsKey(type) || !Store.CONNECTIONS.get(type).containsKey(name)) {
                return "The job's pipeline names a " + type + " connection that does not exist: " + name;
            }
        }
        for (Map<String, Object> stage : stages(definition, "notifications")) {
            String name = text(stage.get("connectionName"));
            if (!Store.CONNECTIONS.get("notification").containsKey(name)) {
                return "The job names a notification connection that does not exist: " + name;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> stages(final Map<String, Object> definition, final String key) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (definition.get(key) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    out.add((Map<String, Object>) m);
                }
            }
        }
        return out;
    }

    /** The connection names of the pipeline stages of one type. */
    static List<String> stageConnections(final Map<String, Object> definition, final String type) {
        return stages(definition, "pipeline").stream().filter(s -> type.equals(s.get("stageType")))
                .map(s -> String.valueOf(s.get("connectionName"))).toList();
    }

    /** The start points in the document specification's "seeds": a list, or text split at white space. */
    private static List<String> seeds(final Map<String, Object> definition) {
        Object spec = definition.get("documentSpecification");
        Object seeds = spec instanceof Map<?, ?> m ? m.get("seeds") : null;
        if (seeds instanceof List<?> list) {
            return list.stream().map(String::valueOf).map(String::trim).filter(s -> !s.isEmpty()).toList();
        }
        return seeds == null || seeds.toString().isBlank() ? List.of() : Arrays.asList(seeds.toString().trim().split("\\s+"));
    }

    /**
     * Runs a job action; answers null when done, an empty text for an unknown action, or why the
     * action does not fit the job's state.
     */
    private static String jobAction(final Store.Job job, final String action, final long id) {
        boolean active = job.state.equals("running") || job.state.equals("paused");
        String repository = String.valueOf(job.definition.get("repositoryConnectionName"));
        switch (action) {
            case "start", "startminimal" -> {
                if (active) {
                    return "Job " + id + " is already " + job.state;
                }
                queue(job, action.equals("startminimal"), false);
            }
            case "restart", "restartminimal" -> {
                if (!active) {
                    return "Job " + id + " is not running or paused, so it cannot be restarted";
                }
                queue(job, action.equals("restartminimal"), true);
            }
            case "reseed" -> {
                if (!active) {
                    return "Job " + id + " is not running or paused, so it cannot be reseeded";
                }
                for (String seed : seeds(job.definition)) {
                    job.pending.put(seed, true);
                }
                return null;
            }
            case "pause" -> {
                if (!job.state.equals("running")) {
                    return "Job " + id + " is " + job.state + ", not running, so it cannot be paused";
                }
                job.state = "paused";
                return null;
            }
            case "resume" -> {
                if (!job.state.equals("paused")) {
                    return "Job " + id + " is " + job.state + ", not paused, so it cannot be resumed";
                }
                job.state = "running";
                return null;
            }
            case "abort" -> {
                if (!active) {
                    return "Job " + id + " is " + job.state + ", not running or paused, so it cannot be aborted";
                }
                job.pending.replaceAll((doc, waiting) -> false);
                job.state = "aborted";
                job.endTime = System.currentTimeMillis();
                Store.addHistory(repository, id, "job abort", Long.toString(id), "OK", 0);
                return null;
            }
            default -> {
                return "";
            }
        }
        // A start or restart here only sets the state, the times and a history event; no document
        // is fetched, and this method moves nothing into processed, whereas in ManifoldCF the
        // crawler then works through the queued documents.
        job.state = "running";
        job.startTime = System.currentTimeMillis();
        job.endTime = null;
        Store.addHistory(repository, id, "job start", Long.toString(id), "OK", 0);
        return null;
    }

    /**
     * Queues the job's seeds. A minimal run leaves out documents already processed whose record
     * every output connection of the pipeline still holds with a version; a restart first forgets
     * the documents of the run.
     */
    private static void queue(final Store.Job job, final boolean minimal, final boolean restart) {
        if (restart) {
            job.pending.clear();
        }
        List<String> outputs = stageConnections(job.definition, "output");
        for (String seed : seeds(job.definition)) {
            boolean current = job.processed.contains(seed) && outputs.stream().allMatch(o ->
                    !Store.OUTPUT_RECORDS.getOrDefault(o, Map.of()).getOrDefault(seed, "").isEmpty());
            job.pending.put(seed, !(minimal && current));
        }
    }

    private static Map<String, Object> jobStatus(final Store.Job job) {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("id", job.definition.get("id"));
        status.put("description", job.definition.get("description"));
        status.put("status", job.state);
        status.put("documents", job.pending.size());
        status.put("outstanding", job.pending.values().stream().filter(w -> w).count());
        status.put("processed", job.processed.size());
        status.put("startTime", job.startTime);
        status.put("endTime", job.endTime);
        return status;
    }

    /** The jobs over a repository connection, limited to the given ids when there are any. */
    private static List<Store.Job> jobsOf(final String repository, final List<String> ids) {
        return Store.JOBS.values().stream()
                .filter(j -> repository.equals(j.definition.get("repositoryConnectionName")))
                .filter(j -> ids.isEmpty() || ids.contains(String.valueOf(j.definition.get("id")))).toList();
    }

    // ---------------------------------------------------------------------------------------------
    // Reports
    // ---------------------------------------------------------------------------------------------

    /** The statuses of a queued document, each a column of the queue status report. */
    private static final List<String> STATUSES = List.of("inactive", "processing", "expiring", "deleting",
            "readyforprocessing", "readyforexpiration", "waitingforprocessing", "waitingforexpiration",
            "waitingforever", "hopcountexceeded");

    /**
     * The queue report over the documents of the connection's jobs that pass the job, statematch,
     * statusmatch and idmatch filters: "document" lists them, "status" counts them per idbucket
     * and status.
     */
    private static List<Map<String, Object>> queueReport(final String repository, final Map<String, List<String>> q) {
        List<String> states = q.getOrDefault("statematch", List.of());
        List<String> statuses = q.getOrDefault("statusmatch", List.of());
        Pattern id = pattern(q, "idmatch");
        Pattern idBucket = pattern(q, "idbucket");
        List<Map<String, Object>> documents = new ArrayList<>();
        Map<String, Map<String, Object>> buckets = new TreeMap<>();
        for (Store.Job job : jobsOf(repository, q.getOrDefault("job", List.of()))) {
            for (Map.Entry<String, Boolean> doc : job.pending.entrySet()) {
                String state = job.processed.contains(doc.getKey()) ? "previouslyprocessed" : "neverprocessed";
                // Only three of the ten status columns can be reached in this stub, worked out
                // from the pending flag and the job state, whereas ManifoldCF reads each
                // document's status from its job queue.
                String status = !doc.getValue() ? "inactive"
                        : job.state.equals("running") ? "readyforprocessing" : "waitingforprocessing";
                if ((states.isEmpty() || states.contains(state)) && (statuses.isEmpty() || statuses.contains(status))
                        && matches(id, doc.getKey())) {
                    documents.add(flat("identifier", doc.getKey(), "job", job.definition.get("id"),
                            "state", state, "status", status));
                    buckets.computeIfAbsent(bucket(idBucket, doc.getKey()), b -> {
                        Map<String, Object> counts = flat("idbucket", b);
                        STATUSES.forEach(s -> counts.put(s, 0L));
                        return counts;
                    }).merge(status, 1L, (x, y) -> (Long) x + (Long) y);
                }
            }
        }
        return switch (first(q, "report", "document")) {
            case "document" -> sorted(documents, List.of("identifier", "job", "state", "status"), q);
            case "status" -> sorted(new ArrayList<>(buckets.values()),
                    java.util.stream.Stream.concat(java.util.stream.Stream.of("idbucket"), STATUSES.stream()).toList(), q);
            default -> throw new IllegalArgumentException("Queue report '" + first(q, "report", "")
                    + "' is not one of [document, status]");
        };
    }

    /**
     * The history report over the connection's events that pass the job, activity, starttime,
     * endtime, entitymatch and resultcodematch filters: "simple" lists them, "result" counts them
     * per idbucket and resultcodebucket, and "maxactivity" / "maxbandwidth" give, per idbucket, the
     * window of interval milliseconds (five minutes unless given) that holds the most events or
     * bytes.
     */
    private static List<Map<String, Object>> historyReport(final String repository, final Map<String, List<String>> q) {
        List<String> jobs = q.getOrDefault("job", List.of());
        List<String> activities = q.getOrDefault("activity", List.of());
        long start = longNumber(q.get("starttime"), 0);
        long end = longNumber(q.get("endtime"), Long.MAX_VALUE);
        Pattern entity = pattern(q, "entitymatch");
        Pattern resultCode = pattern(q, "resultcodematch");
        Pattern idBucket = pattern(q, "idbucket");
        List<Map<String, Object>> events = new ArrayList<>();
        // Events are filtered from the store's in-memory list here, whereas ManifoldCF builds its
        // history reports from the history it keeps in its database.
        for (Map<String, Object> e : Store.HISTORY) {
            long time = Long.parseLong(e.get("starttime").toString());
            if (repository.equals(e.get("connection")) && (jobs.isEmpty() || jobs.contains(e.get("job")))
                    && (activities.isEmpty() || activities.contains(e.get("activity"))) && time >= start && time < end
                    && matches(entity, e.get("identifier")) && matches(resultCode, e.get("resultcode"))) {
                events.add(flat("starttime", time, "activity", e.get("activity"), "identifier", e.get("identifier"),
                        "job", e.get("job"), "resultcode", e.get("resultcode"), "bytes", Long.parseLong(e.get("bytes").toString())));
            }
        }
        String report = first(q, "report", "simple");
        Map<String, Map<String, Object>> groups = new TreeMap<>();
        switch (report) {
            case "simple":
                return sorted(events, List.of("starttime", "activity", "identifier", "job", "resultcode", "bytes"), q);
            case "result":
                Pattern codeBucket = pattern(q, "resultcodebucket");
                for (Map<String, Object> e : events) {
                    String ib = bucket(idBucket, e.get("identifier"));
                    String rb = bucket(codeBucket, e.get("resultcode"));
                    groups.computeIfAbsent(ib + "\n" + rb, k -> flat("idbucket", ib, "resultcodebucket", rb, "eventcount", 0L))
                            .merge("eventcount", 1L, (x, y) -> (Long) x + (Long) y);
                }
                return sorted(new ArrayList<>(groups.values()), List.of("idbucket", "resultcodebucket", "eventcount"), q);
            case "maxactivity":
            case "maxbandwidth":
                String measure = report.equals("maxactivity") ? "activitycount" : "bytecount";
                long interval = longNumber(q.get("interval"), 300000L);
                for (Map<String, Object> e : events) {
                    String b = bucket(idBucket, e.get("identifier"));
                    long from = (Long) e.get("starttime");
                    long total = events.stream().filter(o -> bucket(idBucket, o.get("identifier")).equals(b)
                            && (Long) o.get("starttime") >= from && (Long) o.get("starttime") < from + interval)
                            .mapToLong(o -> measure.equals("activitycount") ? 1 : (Long) o.get("bytes")).sum();
                    if (!groups.containsKey(b) || total > (Long) groups.get(b).get(measure)) {
                        groups.put(b, flat("idbucket", b, "starttime", from, "endtime", from + interval, measure, total));
                    }
                }
                return sorted(new ArrayList<>(groups.values()), List.of("idbucket", "starttime", "endtime", measure), q);
            default:
                throw new IllegalArgumentException("History report '" + report
                        + "' is not one of [simple, result, maxactivity, maxbandwidth]");
        }
    }

    /** A row of a report from name, value pairs, in that order. */
    private static Map<String, Object> flat(final Object... pairs) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            row.put(pairs[i].toString(), pairs[i + 1]);
        }
        return row;
    }

    /** The rows ordered by sortcolumn, which must be one of the report's columns, in sortcolumn_direction. */
    private static List<Map<String, Object>> sorted(final List<Map<String, Object>> rows, final List<String> columns,
            final Map<String, List<String>> q) {
        String column = first(q, "sortcolumn", null);
        if (column == null) {
            return rows;
        }
        if (!columns.contains(column)) {
            throw new IllegalArgumentException("Sort column '" + column + "' is not one of " + columns);
        }
        java.util.Comparator<Map<String, Object>> order = (a, b) -> a.get(column) instanceof Long x
                && b.get(column) instanceof Long y ? Long.compare(x, y)
                : String.valueOf(a.get(column)).compareTo(String.valueOf(b.get(column)));
        rows.sort("descending".equals(first(q, "sortcolumn_direction", null)) ? order.reversed() : order);
        return rows;
    }

    /**
     * The regular expression of a filter: {name}_insensitive, matched ignoring case, or {name};
     * null when neither is given.
     */
    private static Pattern pattern(final Map<String, List<String>> q, final String name) {
        String insensitive = first(q, name + "_insensitive", null);
        String sensitive = first(q, name, null);
        try {
            return insensitive != null ? Pattern.compile(insensitive, Pattern.CASE_INSENSITIVE)
                    : sensitive != null ? Pattern.compile(sensitive) : null;
        } catch (PatternSyntaxException e) {
            throw new IllegalArgumentException("Invalid " + name + " expression: " + e.getDescription());
        }
    }

    private static boolean matches(final Pattern pattern, final Object value) {
        return pattern == null || pattern.matcher(String.valueOf(value)).find();
    }

    /** The part of a value that a bucket expression finds (its first group if it has one), or "". */
    private static String bucket(final Pattern pattern, final Object value) {
        Matcher m = pattern == null ? null : pattern.matcher(String.valueOf(value));
        return m == null || !m.find() ? "" : m.groupCount() > 0 && m.group(1) != null ? m.group(1) : m.group();
    }

    /** The rows from startrow on, at most rowcount of them, as {"column": [{"name": ..., "value": ...}]}. */
    private static List<Map<String, Object>> page(final List<Map<String, Object>> rows, final Map<String, List<String>> q) {
        int start = number(q.get("startrow"), 0);
        int count = number(q.get("rowcount"), rows.size());
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rows.subList(Math.min(start, rows.size()),
                Math.min(rows.size(), Math.max(start, start + count)))) {
            List<Map<String, Object>> columns = new ArrayList<>();
            row.forEach((name, value) -> columns.add(flat("name", name, "value", String.valueOf(value))));
            out.add(flat("column", columns));
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------------

    /** Splits a command path and undoes the ".." and ".+" escapes in each segment. */
    static List<String> segments(final String path) {
        List<String> out = new ArrayList<>();
        for (String raw : path.split("/", -1)) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < raw.length(); i++) {
                char c = raw.charAt(i);
                char next = i + 1 < raw.length() ? raw.charAt(i + 1) : 0;
                if (c == '.' && (next == '.' || next == '+')) {
                    sb.append(next == '+' ? '/' : '.');
                    i++;
                } else {
                    sb.append(c);
                }
            }
            out.add(sb.toString());
        }
        return out;
    }

    /** The kind in "{kind}{suffix}", such as repository in repositoryconnections, or null. */
    private static String kindOf(final String cmd, final String suffix) {
        String kind = cmd.endsWith(suffix) ? cmd.substring(0, cmd.length() - suffix.length()) : null;
        return kind != null && Store.KINDS.contains(kind) ? kind : null;
    }

    private static boolean allowed(final IThreadContext tc, final IAuthorizer authorizer, final int capability)
            throws ManifoldCFException {
        return authorizer != null && authorizer.checkAllowed(tc, capability);
    }

    private static int error(final Map<String, Object> out, final String message) {
        out.put("error", message);
        return DONE;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(final Object value) {
        return (Map<String, Object>) value;
    }

    private static String text(final Object value) {
        return value == null || value.toString().isBlank() ? null : value.toString();
    }

    private static boolean isNumber(final Object value) {
        return value != null && value.toString().matches("\\d{1,18}");
    }

    private static int number(final List<String> values, final int fallback) {
        return (int) Math.min(longNumber(values, fallback), Integer.MAX_VALUE);
    }

    private static long longNumber(final List<String> values, final long fallback) {
        return values != null && !values.isEmpty() && isNumber(values.get(0)) ? Long.parseLong(values.get(0)) : fallback;
    }

    /** The first value of a query parameter, or the fallback when it has none. */
    private static String first(final Map<String, List<String>> q, final String name, final String fallback) {
        List<String> values = q.get(name);
        return values == null || values.isEmpty() || values.get(0) == null ? fallback : values.get(0);
    }
}
