/*
 * Maps a v2 resource API onto ManifoldCF's v1 command API. Each public operation builds a v1
 * command path, with name segments escaped by encodeSegment, and calls one of four execution
 * primitives. A primitive runs the ManifoldCF command into a Configuration, turns result codes and
 * any "error" entry into ApiV2Exception, and returns the output as a JSON-derived map.
 * extractList, unwrapSingle and normalizeMcfNode then flatten the v1 _children_/_type_/_value_
 * encoding into plain maps, and writes re-read the stored record afterwards. Export gathers every
 * resource list into a manifest serialised as JSON or YAML; import parses one, substitutes ${VAR}
 * environment placeholders and applies the groups in a fixed order, collecting one result per
 * entry. The only shared state is the two Jackson mappers, and each primitive makes its own thread
 * context.
 */
package org.apache.manifoldcf.springboot.api.v2.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.manifoldcf.core.interfaces.Configuration;
import org.apache.manifoldcf.core.interfaces.IAuthorizer;
import org.apache.manifoldcf.core.interfaces.IThreadContext;
import org.apache.manifoldcf.core.interfaces.ManifoldCFException;
import org.apache.manifoldcf.core.interfaces.ThreadContextFactory;
import org.apache.manifoldcf.crawler.system.ManifoldCF;
import org.apache.manifoldcf.springboot.api.v2.exception.ApiV2Exception;
import org.apache.manifoldcf.springboot.api.v2.model.ApiV2Models.ConfigImportEntryResult;
import org.apache.manifoldcf.springboot.api.v2.model.ApiV2Models.ConfigImportResult;
import org.apache.manifoldcf.springboot.api.v2.model.ApiV2Models.ConfigManifest;
import org.apache.manifoldcf.springboot.api.v2.model.ApiV2Models.ConnectionStatusResponse;
import org.apache.manifoldcf.springboot.api.v2.model.ApiV2Models.JobActionResponse;
import org.apache.manifoldcf.springboot.api.v2.model.ApiV2Models.MetricsResponse;
import org.apache.manifoldcf.springboot.api.v2.model.ApiV2Models.ResourceListResponse;
import org.apache.manifoldcf.springboot.api.v2.model.ApiV2Models.ResourceType;
import org.apache.manifoldcf.springboot.api.v2.model.ApiV2Models.UserInfoResponse;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class ManifoldCFApiV2Service {

  /**
   * Reusable Jackson type token so that readValue yields a Map<String, Object> rather than a raw
   * map; parseManifest and toMapCheckingError both use it.
   */
  private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {
  };

  /**
   * Matches ${NAME}, where NAME starts with a letter or underscore followed by letters, digits or
   * underscores, and group 1 captures NAME. For example, "${DB_HOST}:5432" matches with group 1 =
   * DB_HOST, while "${1X}" does not match and stays literal.
   */
  private static final Pattern ENV_PLACEHOLDER = Pattern.compile("\\$\\{([A-Za-z_][A-Za-z0-9_]*)}");

  /**
   * Indents output so exported JSON manifests are readable. The same mapper also builds request
   * JSON for fromMap and parses v1 output, where the indentation only adds whitespace.
   */
  private final ObjectMapper jsonMapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
  private final ObjectMapper yamlMapper;

  public ManifoldCFApiV2Service() {
    // Turns off the leading "---" document-start marker, so YAML exports begin directly with the
    // apiVersion key.
    YAMLFactory yamlFactory = new YAMLFactory().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER);
    this.yamlMapper = new ObjectMapper(yamlFactory);
  }

  // -------------------------------------------------------------------------
  // Generic resource CRUD
  // -------------------------------------------------------------------------

  /**
   * Lists all resources of the given type.
   */
  public ResourceListResponse listResources(final ResourceType type, final IAuthorizer authorizer) {
    // Reads the whole v1 collection. extractList copes with the element key holding either one
    // object or a list, and it drops non-object entries, so the count reflects only normalized
    // items.
    Map<String, Object> raw = executeRead(type.v1CollectionPath(), null, authorizer);
    List<Map<String, Object>> items = extractList(raw, type.v1ElementKey());
    return new ResourceListResponse(type.v2Path(), items.size(), items);
  }

  /**
   * Lists registered connector implementations for the given type
   * (repository | output | transformation | authority | mapping | notification).
   */
  public ResourceListResponse listRegisteredConnectors(final String connectorType, final IAuthorizer authorizer) {
    String v1Path;
    String elementKey;
    // Accepts both the short connector kind and the v2 connection path name, so "output" and
    // "output-connections" both map to the v1 "outputconnectors" listing. Any other string fails
    // with 400 before ManifoldCF is called.
    switch (connectorType) {
      case "repository", "repository-connections" -> {
        v1Path = "repositoryconnectors";
        elementKey = "repositoryconnector";
      }
      case "output", "output-connections" -> {
        v1Path = "outputconnectors";
        elementKey = "outputconnector";
      }
      case "transformation", "transformation-connections" -> {
        v1Path = "transformationconnectors";
        elementKey = "transformationconnector";
      }
      case "authority", "authority-connections" -> {
        v1Path = "authorityconnectors";
        elementKey = "authorityconnector";
      }
      case "mapping", "mapping-connections" -> {
        v1Path = "mappingconnectors";
        elementKey = "mappingconnector";
      }
      case "notification", "notification-connections" -> {
        v1Path = "notificationconnectors";
        elementKey = "notificationconnector";
      }
      default -> throw new ApiV2Exception(HttpStatus.BAD_REQUEST, "Unknown Connector Type",
          "Unsupported connector type: " + connectorType);
    }
    Map<String, Object> raw = executeRead(v1Path, null, authorizer);
    List<Map<String, Object>> items = extractList(raw, elementKey);
    // The response path echoes the caller's string as given, so the two accepted spellings produce
    // different paths for the same list.
    return new ResourceListResponse("connectors/" + connectorType, items.size(), items);
  }

  /**
   * Gets a single resource by name.
   */
  public Map<String, Object> getResource(final ResourceType type, final String name,
      final IAuthorizer authorizer) {
    // The escaped name keeps a slash inside the name within one segment. unwrapSingle returns the
    // object under the type's element key, or the whole normalized response if that key is absent
    // or not an object.
    Map<String, Object> raw = executeRead(type.v1CollectionPath() + "/" + encodeSegment(name), null, authorizer);
    return unwrapSingle(raw, type.v1ElementKey());
  }

  /**
   * Creates a new resource (PUT semantics, fails if already exists).
   */
  public Map<String, Object> createResource(final ResourceType type, final Map<String, Object> body,
      final IAuthorizer authorizer) {
    // A body that is null or has a null or blank "name" fails with 400 here, before any read.
    String name = extractRequiredName(body);
    // The existence check is a read where only a 404 means absent. Any other error, such as 403,
    // propagates instead of being treated as "not found".
    if (resourceExists(type, name, authorizer)) {
      throw new ApiV2Exception(HttpStatus.CONFLICT,
          "Resource Already Exists", type.v2Path() + " '" + name + "' already exists.");
    }
    return upsertResource(type, name, body, authorizer);
  }

  /**
   * Creates or replaces a resource (PUT semantics).
   */
  public Map<String, Object> upsertResource(final ResourceType type, final String name,
      final Map<String, Object> body, final IAuthorizer authorizer) {
    // Copies the body so the caller's map is left untouched. The name argument overrides any
    // "name" in the body, so a body name "a" written under name "b" is stored as "b".
    Map<String, Object> payload = new LinkedHashMap<>(body);
    payload.put("name", name);
    // v1 writes expect the payload nested under the type's element key, so the single-entry map
    // supplies that wrapper.
    Map<String, Object> wrapped = Collections.singletonMap(type.v1ElementKey(), payload);
    executeWrite(type.v1CollectionPath() + "/" + encodeSegment(name), wrapped, authorizer);
    // Re-fetch to reflect actual stored state
    return getResource(type, name, authorizer);
  }

  /**
   * Deletes a resource by name.
   */
  public void deleteResource(final ResourceType type, final String name, final IAuthorizer authorizer) {
    executeDelete(type.v1CollectionPath() + "/" + encodeSegment(name), authorizer);
  }

  /**
   * Gets the connection status for a resource whose type supports status checks.
   */
  public ConnectionStatusResponse getConnectionStatus(final ResourceType type, final String name,
      final IAuthorizer authorizer) {
    // The support check comes first, so an unsupported type fails with 400 without touching
    // ManifoldCF.
    if (!type.supportsStatus()) {
      throw new ApiV2Exception(HttpStatus.BAD_REQUEST,
          "Unsupported Operation", type.v2Path() + " does not expose a connection status endpoint.");
    }
    // The status command path is "status/" plus the collection path and the escaped name.
    Map<String, Object> raw = executeRead("status/" + type.v1CollectionPath() + "/" + encodeSegment(name),
        null, authorizer);
    Object statusVal = raw.get("check_result");
    // A missing check_result is reported as "unknown" rather than null.
    return new ConnectionStatusResponse(name, type.v2Path(), statusVal != null ? statusVal.toString() : "unknown");
  }

  // -------------------------------------------------------------------------
  // Job operations
  // -------------------------------------------------------------------------

  public ResourceListResponse listJobs(final IAuthorizer authorizer) {
    Map<String, Object> raw = executeRead("jobs", null, authorizer);
    List<Map<String, Object>> items = extractList(raw, "job");
    return new ResourceListResponse("jobs", items.size(), items);
  }

  public Map<String, Object> getJob(final String jobId, final IAuthorizer authorizer) {
    // The job id is escaped like a name, so an id containing '.' or '/' stays a single segment.
    Map<String, Object> raw = executeRead("jobs/" + encodeSegment(jobId), null, authorizer);
    return unwrapSingle(raw, "job");
  }

  public Map<String, Object> createJob(final Map<String, Object> body, final IAuthorizer authorizer) {
    // Accepts both a pre-wrapped {"job": {...}} body and a bare job body, and adds the wrapper
    // only when the "job" key is absent.
    Map<String, Object> wrapped = body.containsKey("job") ? body
        : Collections.singletonMap("job", body);
    // Jobs are created with a post to the collection rather than a write to a named path. The new
    // id, if any, comes back as job_id in the output.
    Map<String, Object> result = executePost("jobs", wrapped, authorizer);
    // If the post returned a job id, fetch the full job record
    Object jobId = result.get("job_id");
    if (jobId != null) {
      return getJob(jobId.toString(), authorizer);
    }
    // With no job_id, the raw post output is returned as is, without unwrapSingle or
    // normalization.
    return result;
  }

  public Map<String, Object> updateJob(final String jobId, final Map<String, Object> body,
      final IAuthorizer authorizer) {
    Map<String, Object> jobBody = new LinkedHashMap<>(body);
    // The path id overrides any "id" in the body, so the update always targets the job named in
    // the path.
    jobBody.put("id", jobId);
    Map<String, Object> wrapped = Collections.singletonMap("job", jobBody);
    executeWrite("jobs/" + encodeSegment(jobId), wrapped, authorizer);
    // Re-reads the job so the caller sees the stored state rather than the submitted body.
    return getJob(jobId, authorizer);
  }

  public void deleteJob(final String jobId, final IAuthorizer authorizer) {
    executeDelete("jobs/" + encodeSegment(jobId), authorizer);
  }

  public Map<String, Object> getJobStatus(final String jobId, final IAuthorizer authorizer) {
    Map<String, Object> raw = executeRead("jobstatuses/" + encodeSegment(jobId), null, authorizer);
    // Per-job status lives under the "jobstatuses" command and the "jobstatus" key, separate from
    // the job definition.
    return unwrapSingle(raw, "jobstatus");
  }

  public ResourceListResponse listJobStatuses(final IAuthorizer authorizer) {
    Map<String, Object> raw = executeRead("jobstatuses", null, authorizer);
    List<Map<String, Object>> items = extractList(raw, "jobstatus");
    return new ResourceListResponse("job-statuses", items.size(), items);
  }

  // -------------------------------------------------------------------------
  // Reports (queue + history)
  // -------------------------------------------------------------------------

  private static final List<String> DEFAULT_QUEUE_STATES =
      List.of("neverprocessed", "previouslyprocessed", "outofscope");
  /**
   * Used together with the state list above when the caller gives no statematch or statusmatch, so
   * every listed state and status is requested. List.of makes both lists immutable, so they can be
   * placed in the parameter map directly.
   */
  private static final List<String> DEFAULT_QUEUE_STATUSES =
      List.of("inactive", "processing", "expiring", "deleting",
          "readyforprocessing", "readyforexpiration",
          "waitingforprocessing", "waitingforexpiration",
          "waitingforever", "hopcountexceeded");

  /**
   * Returns a queue report for the given repository connection.
   *
   * If {@code job} is absent from {@code queryParams}, all jobs for the
   * connection are queried.
   * If {@code statematch} / {@code statusmatch} are absent, defaults covering
   * all states and statuses are applied.
   */
  public ResourceListResponse getQueueReport(final String connectionName,
      final Map<String, List<String>> queryParams, final IAuthorizer authorizer) {
    // Works on a copy so the defaults added below never change the caller's map. Null parameters
    // become an empty map.
    Map<String, List<String>> effective = queryParams != null ? new LinkedHashMap<>(queryParams) : new LinkedHashMap<>();

    // If no job specified, collect all jobs for this connection
    if (!effective.containsKey("job") || effective.get("job") == null || effective.get("job").isEmpty()) {
      // Collects the ids of every job attached to this connection, to use as the job filter.
      List<String> jobIds = new ArrayList<>();
      try {
        // Any ApiV2Exception from the lookup, including 403 or 404, is swallowed, leaving jobIds
        // empty.
        Map<String, Object> jobsRaw = executeRead(
            "repositoryconnectionjobs/" + encodeSegment(connectionName), null, authorizer);
        for (Map<String, Object> job : extractList(jobsRaw, "job")) {
          // Jobs without an id are skipped, not added as "null".
          if (job.get("id") != null) jobIds.add(job.get("id").toString());
        }
      } catch (ApiV2Exception ignored) {
        // If we can't get jobs, still query without job filter
      }
      // When no ids were found, the job filter is left as it was: absent if the caller omitted it,
      // or an empty list if the caller sent one.
      if (!jobIds.isEmpty()) effective.put("job", jobIds);
    }

    // Apply defaults for missing state and status filters
    if (!effective.containsKey("statematch") || effective.get("statematch") == null
        || effective.get("statematch").isEmpty()) {
      // A null, missing or empty statematch is treated the same way and replaced by the full
      // default list.
      effective.put("statematch", DEFAULT_QUEUE_STATES);
    }
    if (!effective.containsKey("statusmatch") || effective.get("statusmatch") == null
        || effective.get("statusmatch").isEmpty()) {
      effective.put("statusmatch", DEFAULT_QUEUE_STATUSES);
    }

    // The effective map is passed as the command's query parameters, with multiple values per key
    // kept as lists.
    Map<String, Object> raw = executeRead(
        "repositoryconnectionqueue/" + encodeSegment(connectionName), effective, authorizer);
    // Flattens the column-based report rows, so the response count is the number of rows,
    // including rows that ended up with no columns.
    List<Map<String, Object>> rows = extractReportRows(raw);
    return new ResourceListResponse("reports/queue/" + connectionName, rows.size(), rows);
  }

  /**
   * Returns the list of activity types supported by the given repository
   * connection.
   */
  public List<String> listConnectionActivities(final String connectionName,
      final IAuthorizer authorizer) {
    // Always returns a list, never null, even when the lookup fails.
    List<String> activities = new ArrayList<>();
    try {
      Map<String, Object> actsRaw = executeRead(
          "repositoryconnectionactivities/" + encodeSegment(connectionName), null, authorizer);
      Object actObj = actsRaw.get("activity");
      // The raw v1 output is not normalized here, so "activity" is handled both as a JSON list and
      // as a single scalar; null list items are skipped.
      if (actObj instanceof List<?> list) {
        for (Object item : list) {
          if (item != null) activities.add(item.toString());
        }
      } else if (actObj != null) {
        // A lone activity is stored through toString, so a number or other scalar still becomes
        // one entry.
        activities.add(actObj.toString());
      }
    } catch (ApiV2Exception ignored) {
      // If we can't get activities, return an empty list
    }
    return activities;
  }

  /**
   * Returns a history report for the given repository connection.
   *
   * If {@code activity} is absent from {@code queryParams}, all supported
   * activities for the connection are used.
   */
  public ResourceListResponse getHistoryReport(final String connectionName,
      final Map<String, List<String>> queryParams, final IAuthorizer authorizer) {
    // Copies the parameters for the same reason as the queue report, so the caller's map is not
    // modified.
    Map<String, List<String>> effective = queryParams != null ? new LinkedHashMap<>(queryParams) : new LinkedHashMap<>();

    // If no activity specified, collect all supported activities for this connection
    if (!effective.containsKey("activity") || effective.get("activity") == null || effective.get("activity").isEmpty()) {
      // A failed lookup yields an empty list, in which case no activity filter is added and the
      // history command runs without one.
      List<String> activities = listConnectionActivities(connectionName, authorizer);
      if (!activities.isEmpty()) effective.put("activity", activities);
    }

    Map<String, Object> raw = executeRead(
        "repositoryconnectionhistory/" + encodeSegment(connectionName), effective, authorizer);
    // Uses the same flattening as the queue report, so both reports return one name-to-value map
    // per row.
    List<Map<String, Object>> rows = extractReportRows(raw);
    return new ResourceListResponse("reports/history/" + connectionName, rows.size(), rows);
  }

  /**
   * Converts a ManifoldCF report map into a list of flat column maps.
   *
   * The {@code row} entry is either a single row or a list of rows; each row
   * holds one or more {@code column} children with {@code name} and
   * {@code value}. This method unwraps that structure and returns a
   * {@code List<Map<String,Object>>} where each map contains
   * {@code name → value} pairs for one row.
   */
  private List<Map<String, Object>> extractReportRows(final Map<String, Object> raw) {
    Object rawRows = raw.get("row");
    // With no "row" entry, for example when the report is empty, the result is an empty list.
    if (rawRows == null) return Collections.emptyList();

    // A single row arrives as one object rather than a list, so it is wrapped to share the loop
    // below.
    List<?> rowList = rawRows instanceof List<?> l ? l : Collections.singletonList(rawRows);
    List<Map<String, Object>> out = new ArrayList<>(rowList.size());

    for (Object r : rowList) {
      // Rows that are not objects are skipped silently.
      if (!(r instanceof Map<?, ?> rowMap)) continue;
      Map<String, Object> flatRow = new LinkedHashMap<>();
      // Each row is normalized first, so a v1 _children_ encoding becomes a plain map that may
      // have a "column" key.
      Map<String, Object> normalized = normalizeMcfNode((Map<String, Object>) rowMap);

      // The normalized row map contains a key "column" with either a single map or a list of maps
      Object cols = normalized.get("column");
      if (cols instanceof List<?> colList) {
        for (Object c : colList) {
          if (c instanceof Map<?, ?> cm) {
            Map<String, Object> fc = normalizeMcfNode((Map<String, Object>) cm);
            if (fc.get("name") != null) {
              // Columns without a name are dropped, and a null value becomes "". A later column
              // with the same name overwrites an earlier one. For example, columns {name:
              // identifier, value: x} and {name: status} give {identifier=x, status=""}.
              flatRow.put(fc.get("name").toString(), fc.get("value") != null ? fc.get("value") : "");
            }
          }
        }
      } else if (cols instanceof Map<?, ?> cm) {
        // A single column arrives as one object instead of a list and gets the same name/value
        // handling.
        Map<String, Object> fc = normalizeMcfNode((Map<String, Object>) cm);
        if (fc.get("name") != null) {
          flatRow.put(fc.get("name").toString(), fc.get("value") != null ? fc.get("value") : "");
        }
      } else {
        // No "column" wrapper — row map itself is the data
        flatRow.putAll(normalized);
      }
      // Every object row is added, even if it yielded no columns, so row counts match the source.
      out.add(flatRow);
    }
    return out;
  }

  /**
   * Controls a job execution lifecycle.
   */
  public JobActionResponse executeJobAction(final String jobId, final String action, final IAuthorizer authorizer) {
    // Maps v2 action names to v1 command prefixes; "stop" becomes "abort". An unknown action fails
    // with 400 before any command is run.
    String v1Command = switch (action) {
      case "start" -> "start/" + encodeSegment(jobId);
      case "start-minimal" -> "startminimal/" + encodeSegment(jobId);
      case "stop" -> "abort/" + encodeSegment(jobId);
      case "pause" -> "pause/" + encodeSegment(jobId);
      case "resume" -> "resume/" + encodeSegment(jobId);
      case "restart" -> "restart/" + encodeSegment(jobId);
      case "restart-minimal" -> "restartminimal/" + encodeSegment(jobId);
      case "reseed" -> "reseed/" + encodeSegment(jobId);
      default -> throw new ApiV2Exception(HttpStatus.BAD_REQUEST, "Unknown Job Action",
          "Unsupported job action: " + action);
    };
    // Sends an empty body, which fromMap turns into an empty Configuration. The "accepted" result
    // only means the command returned without error, not that the job has changed state yet.
    executeWrite(v1Command, Collections.emptyMap(), authorizer);
    return new JobActionResponse(jobId, action, "accepted");
  }

  // -------------------------------------------------------------------------
  // Config import / export
  // -------------------------------------------------------------------------

  public ConfigManifest exportConfig(final IAuthorizer authorizer) {
    // Each list is fetched by a separate read, and any failing read makes the whole export throw.
    // The argument order must match the ConfigManifest constructor.
    return new ConfigManifest(
        "v2",
        Instant.now(),
        listResources(ResourceType.AUTHORITY_GROUPS, authorizer).items(),
        listResources(ResourceType.MAPPING_CONNECTIONS, authorizer).items(),
        listResources(ResourceType.AUTHORITY_CONNECTIONS, authorizer).items(),
        listResources(ResourceType.OUTPUT_CONNECTIONS, authorizer).items(),
        listResources(ResourceType.TRANSFORMATION_CONNECTIONS, authorizer).items(),
        listResources(ResourceType.NOTIFICATION_CONNECTIONS, authorizer).items(),
        listResources(ResourceType.REPOSITORY_CONNECTIONS, authorizer).items(),
        listJobs(authorizer).items());
  }

  /**
   * Builds an ordered map so the key order in the output is fixed. exportedAt is written as the
   * ISO-8601 text of the Instant.
   */
  public String serializeManifest(final ConfigManifest manifest, final boolean yaml) {
    try {
      Map<String, Object> map = new LinkedHashMap<>();
      map.put("apiVersion", manifest.apiVersion());
      map.put("exportedAt", manifest.exportedAt().toString());
      map.put("authorityGroups", manifest.authorityGroups());
      map.put("mappingConnections", manifest.mappingConnections());
      map.put("authorityConnections", manifest.authorityConnections());
      map.put("outputConnections", manifest.outputConnections());
      map.put("transformationConnections", manifest.transformationConnections());
      map.put("notificationConnections", manifest.notificationConnections());
      map.put("repositoryConnections", manifest.repositoryConnections());
      map.put("jobs", manifest.jobs());
      // Jackson write failures become a 500 ApiV2Exception, unlike parse errors, which are 400.
      return yaml ? yamlMapper.writeValueAsString(map) : jsonMapper.writeValueAsString(map);
    } catch (IOException e) {
      throw new ApiV2Exception(HttpStatus.INTERNAL_SERVER_ERROR,
          "Serialization Error", e.getMessage(), e);
    }
  }

  public ConfigImportResult importConfig(final String rawManifest, final boolean yaml,
      final boolean dryRun, final IAuthorizer authorizer) {
    // An empty, null-parsing or malformed manifest fails with 400 here, before any group is
    // applied.
    Map<String, Object> manifest = parseManifest(rawManifest, yaml);
    List<ConfigImportEntryResult> results = new ArrayList<>();
    // The compound &= always evaluates its right side, so every group is applied even after an
    // earlier group fails. The final flag is true only if all groups return true.
    boolean allValid = true;

    // Import groups first, then connections, then jobs
    allValid &= applyResourceGroup(manifest, "authorityGroups", ResourceType.AUTHORITY_GROUPS,
        dryRun, authorizer, results);
    allValid &= applyResourceGroup(manifest, "mappingConnections", ResourceType.MAPPING_CONNECTIONS,
        dryRun, authorizer, results);
    allValid &= applyResourceGroup(manifest, "authorityConnections", ResourceType.AUTHORITY_CONNECTIONS,
        dryRun, authorizer, results);
    allValid &= applyResourceGroup(manifest, "outputConnections", ResourceType.OUTPUT_CONNECTIONS,
        dryRun, authorizer, results);
    allValid &= applyResourceGroup(manifest, "transformationConnections", ResourceType.TRANSFORMATION_CONNECTIONS,
        dryRun, authorizer, results);
    allValid &= applyResourceGroup(manifest, "notificationConnections", ResourceType.NOTIFICATION_CONNECTIONS,
        dryRun, authorizer, results);
    allValid &= applyResourceGroup(manifest, "repositoryConnections", ResourceType.REPOSITORY_CONNECTIONS,
        dryRun, authorizer, results);
    // In dry-run mode no writes happen, but existence reads are still made for each entry.
    allValid &= applyJobsGroup(manifest, dryRun, authorizer, results);

    // The count covers every entry result, error entries included.
    return new ConfigImportResult(dryRun, allValid, results.size(), results);
  }

  // -------------------------------------------------------------------------
  // Metrics
  // -------------------------------------------------------------------------

  public MetricsResponse getMetrics(final IAuthorizer authorizer) {
    // Makes one full list read per resource type plus one for jobs, and a failure in any of them
    // makes the whole call throw.
    Map<String, Integer> counts = new LinkedHashMap<>();
    for (ResourceType type : ResourceType.values()) {
      counts.put(type.v2Path(), listResources(type, authorizer).count());
    }
    ResourceListResponse jobs = listJobs(authorizer);
    counts.put("jobs", jobs.count());

    // JVM figures are sampled at call time. freeMemory and totalMemory describe the current heap,
    // while maxMemory is the limit the heap may grow to.
    Runtime rt = Runtime.getRuntime();
    Map<String, Object> jvm = new LinkedHashMap<>();
    jvm.put("availableProcessors", rt.availableProcessors());
    jvm.put("freeMemoryBytes", rt.freeMemory());
    jvm.put("totalMemoryBytes", rt.totalMemory());
    jvm.put("maxMemoryBytes", rt.maxMemory());
    jvm.put("activeThreads", Thread.activeCount());
    jvm.put("javaVersion", System.getProperty("java.version"));

    return new MetricsResponse(Instant.now(), counts, jvm);
  }

  // -------------------------------------------------------------------------
  // Authorization domains
  // -------------------------------------------------------------------------

  /**
   * Returns the list of authorization domains available in this ManifoldCF
   * instance.
   *
   * @param authorizer credentials for the current request
   * @return all authorization domains registered in this instance
   */
  public ResourceListResponse listAuthorizationDomains(final IAuthorizer authorizer) {
    // Uses the same list extraction as other resources, so a single domain still comes back as a
    // one-element list.
    Map<String, Object> raw = executeRead("authorizationdomains", null, authorizer);
    List<Map<String, Object>> items = extractList(raw, "authorizationdomain");
    return new ResourceListResponse("authorization-domains", items.size(), items);
  }

  // -------------------------------------------------------------------------
  // Maintenance actions
  // -------------------------------------------------------------------------

  public void clearRepositoryHistory(final String connectionName, final IAuthorizer authorizer) {
    // Each maintenance command sends an empty body. A 403, a 404 or an "error" entry in the output
    // becomes an ApiV2Exception, and the output is otherwise discarded.
    executeWrite("clearhistory/" + encodeSegment(connectionName), Collections.emptyMap(), authorizer);
  }

  public void clearOutputVersions(final String connectionName, final IAuthorizer authorizer) {
    executeWrite("clearversions/" + encodeSegment(connectionName), Collections.emptyMap(), authorizer);
  }

  public void clearOutputHistory(final String connectionName, final IAuthorizer authorizer) {
    executeWrite("clearrecords/" + encodeSegment(connectionName), Collections.emptyMap(), authorizer);
  }

  public UserInfoResponse getCurrentUserInfo(final String username, final IAuthorizer authorizer) {
    // A fresh thread context is used only for the capability checks below.
    IThreadContext tc = ThreadContextFactory.make();
    Map<String, Boolean> capabilities = new LinkedHashMap<>();
    // Numeric capability codes as checked by the authorizer
    capabilities.put("viewConnections", checkCapability(tc, authorizer, 1));
    capabilities.put("editConnections", checkCapability(tc, authorizer, 4));
    capabilities.put("viewJobs", checkCapability(tc, authorizer, 2));
    capabilities.put("editJobs", checkCapability(tc, authorizer, 5));
    capabilities.put("runJobs", checkCapability(tc, authorizer, 6));
    capabilities.put("viewReports", checkCapability(tc, authorizer, 3));
    // Stays false if the maintenance check throws anything, so user info is still returned.
    boolean maintenance = false;
    try {
      maintenance = ManifoldCF.checkMaintenanceUnderway();
    } catch (Exception ignored) {
    }
    return new UserInfoResponse(username, capabilities, maintenance);
  }

  /**
   * A null authorizer or a ManifoldCFException both give false, so a failed check reads as a
   * capability not granted instead of an error.
   */
  private boolean checkCapability(final IThreadContext tc,
      final IAuthorizer authorizer, final int capability) {
    if (authorizer == null) {
      return false;
    }
    try {
      return authorizer.checkAllowed(tc, capability);
    } catch (ManifoldCFException e) {
      return false;
    }
  }

  // -------------------------------------------------------------------------
  // Internal helpers
  // -------------------------------------------------------------------------

  @SuppressWarnings("unchecked")
  private boolean applyResourceGroup(final Map<String, Object> manifest, final String key,
      final ResourceType type, final boolean dryRun, final IAuthorizer authorizer,
      final List<ConfigImportEntryResult> results) {
    Object rawList = manifest.get(key);
    // An absent group is not an error: nothing is applied and the group counts as valid.
    if (rawList == null) {
      return true;
    }
    if (!(rawList instanceof List<?> list)) {
      // A group that is present but not a list produces one error entry named after the manifest
      // key and marks the group invalid.
      results.add(new ConfigImportEntryResult(type.v2Path(), key, "error", "Expected a list for " + key));
      return false;
    }
    boolean ok = true;
    for (Object entry : list) {
      if (!(entry instanceof Map<?, ?> rawMap)) {
        results.add(new ConfigImportEntryResult(type.v2Path(), "<unknown>", "error", "Each entry must be an object"));
        ok = false;
        continue;
      }
      // Placeholders are resolved before the name is read, so the name itself may come from an
      // environment variable.
      Map<String, Object> resolved = resolvePlaceholders((Map<String, Object>) rawMap);
      Object nameObj = resolved.get("name");
      if (nameObj == null || nameObj.toString().isBlank()) {
        results.add(new ConfigImportEntryResult(type.v2Path(), "<missing>", "error",
            "Missing required 'name' field"));
        ok = false;
        continue;
      }
      String name = nameObj.toString();
      // The existence read runs outside the try, so an error other than 404 propagates out of
      // importConfig instead of becoming an entry result.
      boolean exists = resourceExists(type, name, authorizer);
      if (dryRun) {
        results.add(new ConfigImportEntryResult(type.v2Path(), name,
            exists ? "would-update" : "would-create", null));
      } else {
        try {
          // A failed upsert is recorded as an error entry, and the loop carries on with the
          // remaining entries.
          upsertResource(type, name, resolved, authorizer);
          results.add(new ConfigImportEntryResult(type.v2Path(), name,
              exists ? "updated" : "created", null));
        } catch (RuntimeException e) {
          results.add(new ConfigImportEntryResult(type.v2Path(), name, "error", e.getMessage()));
          ok = false;
        }
      }
    }
    return ok;
  }

  @SuppressWarnings("unchecked")
  private boolean applyJobsGroup(final Map<String, Object> manifest, final boolean dryRun,
      final IAuthorizer authorizer, final List<ConfigImportEntryResult> results) {
    // Jobs follow the same rules as resource groups, except that they are matched by "id" instead
    // of "name".
    Object rawList = manifest.get("jobs");
    if (rawList == null) {
      return true;
    }
    if (!(rawList instanceof List<?> list)) {
      results.add(new ConfigImportEntryResult("jobs", "jobs", "error", "Expected a list for jobs"));
      return false;
    }
    boolean ok = true;
    for (Object entry : list) {
      if (!(entry instanceof Map<?, ?> rawMap)) {
        results.add(new ConfigImportEntryResult("jobs", "<unknown>", "error", "Each job entry must be an object"));
        ok = false;
        continue;
      }
      Map<String, Object> resolved = resolvePlaceholders((Map<String, Object>) rawMap);
      Object idObj = resolved.get("id");
      String id = idObj != null ? idObj.toString() : null;
      // Only a non-blank id triggers an existence read. A missing or blank id always leads to
      // creation, reported under the name "<new>".
      boolean exists = id != null && !id.isBlank() && jobExists(id, authorizer);
      if (dryRun) {
        results.add(new ConfigImportEntryResult("jobs", id != null ? id : "<new>",
            exists ? "would-update" : "would-create", null));
      } else {
        try {
          if (exists) {
            // An existing id is updated in place, with the id forced into the body by updateJob.
            updateJob(id, resolved, authorizer);
            results.add(new ConfigImportEntryResult("jobs", id, "updated", null));
          } else {
            // The whole resolved entry, including any id it carries, is sent to createJob.
            Map<String, Object> created = createJob(resolved, authorizer);
            // The created id is read from the returned record. If createJob fell back to the raw
            // post output without an "id", "<created>" is reported instead.
            String createdId = created.get("id") != null ? created.get("id").toString() : "<created>";
            results.add(new ConfigImportEntryResult("jobs", createdId, "created", null));
          }
        } catch (RuntimeException e) {
          // Creation and update failures are recorded per entry, just as for resource groups.
          results.add(new ConfigImportEntryResult("jobs", id != null ? id : "<new>", "error", e.getMessage()));
          ok = false;
        }
      }
    }
    return ok;
  }

  private Map<String, Object> parseManifest(final String rawManifest, final boolean yaml) {
    // A null or whitespace-only payload is rejected before parsing.
    if (rawManifest == null || rawManifest.isBlank()) {
      throw new ApiV2Exception(HttpStatus.BAD_REQUEST, "Empty Manifest", "Import payload must not be empty.");
    }
    try {
      // The yaml flag chooses the parser. Both produce the same map shape, so later steps do not
      // depend on the format.
      Map<String, Object> parsed = (yaml ? yamlMapper : jsonMapper).readValue(rawManifest, MAP_TYPE);
      // A document consisting only of null parses to a null map, which is rejected here.
      if (parsed == null) {
        throw new ApiV2Exception(HttpStatus.BAD_REQUEST, "Invalid Manifest", "Manifest parsed to null.");
      }
      return parsed;
    } catch (IOException e) {
      throw new ApiV2Exception(HttpStatus.BAD_REQUEST, "Invalid Manifest Syntax", e.getMessage(), e);
    }
  }

  /**
   * Builds a new map with the same keys and resolved values, so the parsed manifest is left
   * unchanged.
   */
  private Map<String, Object> resolvePlaceholders(final Map<String, Object> input) {
    Map<String, Object> out = new LinkedHashMap<>();
    for (Map.Entry<String, Object> entry : input.entrySet()) {
      out.put(entry.getKey(), resolveValue(entry.getValue()));
    }
    return out;
  }

  @SuppressWarnings("unchecked")
  private Object resolveValue(final Object value) {
    if (value instanceof String str) {
      Matcher matcher = ENV_PLACEHOLDER.matcher(str);
      StringBuilder sb = new StringBuilder();
      // Each ${NAME} found is replaced by the environment value. If HOME is /u, "${HOME}/data"
      // becomes "/u/data"; an unset variable leaves the "${NAME}" text as it was.
      while (matcher.find()) {
        String envName = matcher.group(1);
        String envVal = System.getenv(envName);
        if (envVal != null) {
          // quoteReplacement makes '$' and '\' in the value literal, so they are not read as group
          // references.
          matcher.appendReplacement(sb, Matcher.quoteReplacement(envVal));
        } else {
          matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group(0)));
        }
      }
      matcher.appendTail(sb);
      return sb.toString();
    }
    if (value instanceof Map<?, ?> map) {
      // Nested objects are resolved recursively through resolvePlaceholders.
      return resolvePlaceholders((Map<String, Object>) map);
    }
    if (value instanceof List<?> list) {
      // Lists are rebuilt element by element, so strings inside nested lists are resolved too.
      List<Object> resolved = new ArrayList<>(list.size());
      for (Object item : list) {
        resolved.add(resolveValue(item));
      }
      return resolved;
    }
    // Numbers, booleans and null pass through unchanged.
    return value;
  }

  /**
   * Only a 404 counts as absent. Because toMapCheckingError maps "not found" or "unknown" error
   * text to 404, such responses also return false, while 403 or 400 are rethrown.
   */
  protected boolean resourceExists(final ResourceType type, final String name, final IAuthorizer authorizer) {
    try {
      executeRead(type.v1CollectionPath() + "/" + encodeSegment(name), null, authorizer);
      return true;
    } catch (ApiV2Exception e) {
      if (e.getStatus() == HttpStatus.NOT_FOUND) {
        return false;
      }
      throw e;
    }
  }

  /**
   * Same 404-only rule as resourceExists, applied to the job read path.
   */
  protected boolean jobExists(final String jobId, final IAuthorizer authorizer) {
    try {
      executeRead("jobs/" + encodeSegment(jobId), null, authorizer);
      return true;
    } catch (ApiV2Exception e) {
      if (e.getStatus() == HttpStatus.NOT_FOUND) {
        return false;
      }
      throw e;
    }
  }

  // -------------------------------------------------------------------------
  // MCF V1 execution primitives
  // -------------------------------------------------------------------------

  protected Map<String, Object> executeRead(final String path, final Map<String, List<String>> queryParams,
      final IAuthorizer authorizer) {
    try {
      // Each command gets its own new thread context; none is cached on the service.
      IThreadContext tc = ThreadContextFactory.make();
      Configuration output = new Configuration();
      // For reads, result code 2 becomes 403 and 0 becomes 404. Any other code goes on to the
      // error check on the output.
      int result = ManifoldCF.executeReadCommand(tc, output, path, queryParams, authorizer);
      if (result == 2) {
        throw new ApiV2Exception(HttpStatus.FORBIDDEN, "Forbidden", "Not authorized to read " + path);
      }
      if (result == 0) {
        throw new ApiV2Exception(HttpStatus.NOT_FOUND, "Not Found", "Resource not found: " + path);
      }
      return toMapCheckingError(output);
    } catch (ManifoldCFException e) {
      // A ManifoldCFException from the command or from toJSON becomes 400.
      throw new ApiV2Exception(HttpStatus.BAD_REQUEST, "ManifoldCF Error", e.getMessage(), e);
    }
  }

  protected Map<String, Object> executeWrite(final String path, final Map<String, Object> body,
      final IAuthorizer authorizer) {
    try {
      IThreadContext tc = ThreadContextFactory.make();
      // fromMap may throw ApiV2Exception directly, which passes through the catch below because
      // only ManifoldCFException is caught.
      Configuration input = fromMap(body);
      Configuration output = new Configuration();
      int result = ManifoldCF.executeWriteCommand(tc, output, path, input, authorizer);
      // For writes, result code 3 is treated as forbidden, unlike reads and deletes, which check
      // 2.
      if (result == 3) {
        throw new ApiV2Exception(HttpStatus.FORBIDDEN, "Forbidden", "Not authorized to write " + path);
      }
      if (result == 0) {
        throw new ApiV2Exception(HttpStatus.NOT_FOUND, "Not Found", "Resource not found: " + path);
      }
      return toMapCheckingError(output);
    } catch (ManifoldCFException e) {
      throw new ApiV2Exception(HttpStatus.BAD_REQUEST, "ManifoldCF Error", e.getMessage(), e);
    }
  }

  protected Map<String, Object> executePost(final String path, final Map<String, Object> body,
      final IAuthorizer authorizer) {
    try {
      IThreadContext tc = ThreadContextFactory.make();
      Configuration input = fromMap(body);
      Configuration output = new Configuration();
      // Posts use the same result-code mapping as writes: 3 becomes 403 and 0 becomes 404.
      int result = ManifoldCF.executePostCommand(tc, output, path, input, authorizer);
      if (result == 3) {
        throw new ApiV2Exception(HttpStatus.FORBIDDEN, "Forbidden", "Not authorized to create " + path);
      }
      if (result == 0) {
        throw new ApiV2Exception(HttpStatus.NOT_FOUND, "Not Found", "Resource not found: " + path);
      }
      return toMapCheckingError(output);
    } catch (ManifoldCFException e) {
      throw new ApiV2Exception(HttpStatus.BAD_REQUEST, "ManifoldCF Error", e.getMessage(), e);
    }
  }

  protected void executeDelete(final String path, final IAuthorizer authorizer) {
    try {
      IThreadContext tc = ThreadContextFactory.make();
      Configuration output = new Configuration();
      // Deletes map codes the same way as reads: 2 becomes 403 and 0 becomes 404. The output is
      // checked only for an "error" entry.
      int result = ManifoldCF.executeDeleteCommand(tc, output, path, authorizer);
      if (result == 2) {
        throw new ApiV2Exception(HttpStatus.FORBIDDEN, "Forbidden", "Not authorized to delete " + path);
      }
      if (result == 0) {
        throw new ApiV2Exception(HttpStatus.NOT_FOUND, "Not Found", "Resource not found: " + path);
      }
      // Check for error response in output
      toMapCheckingError(output);
    } catch (ManifoldCFException e) {
      throw new ApiV2Exception(HttpStatus.BAD_REQUEST, "ManifoldCF Error", e.getMessage(), e);
    }
  }

  private Configuration fromMap(final Map<String, Object> body) throws ManifoldCFException {
    Configuration config = new Configuration();
    // A null or empty body skips the JSON round trip and yields an empty Configuration.
    if (body == null || body.isEmpty()) {
      return config;
    }
    try {
      // Serializes the map to JSON and loads it into the Configuration, so the body must already
      // follow the v1 JSON layout, such as the element-key wrapper.
      config.fromJSON(jsonMapper.writeValueAsString(body));
    } catch (IOException e) {
      throw new ApiV2Exception(HttpStatus.BAD_REQUEST, "Invalid JSON Payload", e.getMessage(), e);
    }
    return config;
  }

  private Map<String, Object> toMapCheckingError(final Configuration output) throws ManifoldCFException {
    String json = output.toJSON();
    // Empty output, for example from a command that returns nothing, becomes an empty immutable
    // map.
    if (json == null || json.isBlank()) {
      return Collections.emptyMap();
    }
    try {
      Map<String, Object> parsed = jsonMapper.readValue(json, MAP_TYPE);
      // An "error" key turns the response into an exception. Text containing "not found" or
      // "unknown", in any case, gives 404 and anything else gives 400; for example, "Connection
      // 'x' not found" gives 404 and "Bad value" gives 400.
      if (parsed.containsKey("error")) {
        String msg = String.valueOf(parsed.get("error"));
        HttpStatus status = (msg.toLowerCase().contains("not found") || msg.toLowerCase().contains("unknown"))
            ? HttpStatus.NOT_FOUND
            : HttpStatus.BAD_REQUEST;
        throw new ApiV2Exception(status, status.getReasonPhrase(), msg);
      }
      return parsed;
    } catch (IOException e) {
      // Output that is not valid JSON for a map is a 500, because the fault is in the response
      // rather than the request.
      throw new ApiV2Exception(HttpStatus.INTERNAL_SERVER_ERROR,
          "Response Parse Error", e.getMessage(), e);
    }
  }

  @SuppressWarnings("unchecked")
  private List<Map<String, Object>> extractList(final Map<String, Object> raw, final String key) {
    // A missing key means an empty collection, which yields an empty list.
    Object value = raw.get(key);
    if (value == null) {
      return Collections.emptyList();
    }
    // Non-object items in the list are dropped, and each object is normalized.
    if (value instanceof List<?> list) {
      List<Map<String, Object>> out = new ArrayList<>(list.size());
      for (Object item : list) {
        if (item instanceof Map<?, ?> map) {
          out.add(normalizeMcfNode((Map<String, Object>) map));
        }
      }
      return out;
    }
    if (value instanceof Map<?, ?> map) {
      // Single object in MCF v1 JSON represents one child; wrap in a list
      return Collections.singletonList(normalizeMcfNode((Map<String, Object>) map));
    }
    // A scalar under the key is not treated as an element and yields an empty list.
    return Collections.emptyList();
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> unwrapSingle(final Map<String, Object> raw, final String key) {
    Object value = raw.get(key);
    if (value instanceof Map<?, ?> map) {
      return normalizeMcfNode((Map<String, Object>) map);
    }
    // Falls back to the whole response when the key is absent or not an object. A map without
    // _children_ comes back unchanged.
    return normalizeMcfNode(raw);
  }

  /**
   * Normalizes a ManifoldCF v1 JSON response node into plain key/value pairs.
   *
   * MCF v1 elements are encoded as JSON objects with the meta-keys
   * {@code _children_}, {@code _type_} and {@code _value_}:
   * <pre>
   * {"_children_": [
   *     {"_type_": "name", "_value_": "A"},
   *     {"_type_": "option", "_children_": [...]}
   * ]}
   * </pre>
   * Each child is keyed by its type; nested containers are normalized
   * recursively, leaves keep their raw value, and multiple children with the
   * same type are aggregated into a List. Nodes without {@code _children_}
   * are returned unchanged.
   */
  @SuppressWarnings("unchecked")
  static Map<String, Object> normalizeMcfNode(final Map<String, Object> node) {
    // A null node returns null, and a node without _children_ is returned as the same instance,
    // not a copy.
    if (node == null || !node.containsKey("_children_")) {
      return node;
    }
    Map<String, Object> result = new LinkedHashMap<>();
    // Copy any attributes (non-meta keys)
    for (Map.Entry<String, Object> entry : node.entrySet()) {
      String k = entry.getKey();
      if (!"_children_".equals(k) && !"_type_".equals(k) && !"_value_".equals(k)) {
        // Ordinary keys on the container are kept next to the converted children.
        result.put(k, entry.getValue());
      }
    }
    Object rawChildren = node.get("_children_");
    // A _children_ value that is not a list adds no children.
    if (rawChildren instanceof List<?> childList) {
      for (Object childObj : childList) {
        // Children that are not objects or lack _type_ are skipped, since they have no key to be
        // stored under.
        if (!(childObj instanceof Map<?, ?> childRaw)) continue;
        Map<String, Object> child = (Map<String, Object>) childRaw;
        Object typeObj = child.get("_type_");
        if (typeObj == null) continue;
        String childKey = typeObj.toString();

        // Determine the value of this child
        Object childVal;
        // _children_ takes precedence over _value_ when a child has both.
        if (child.containsKey("_children_")) {
          // Recurse for nested containers
          childVal = normalizeMcfNode(child);
        } else if (child.containsKey("_value_")) {
          // Leaf node: return raw value
          childVal = child.get("_value_");
        } else {
          // Fallback for nodes with only attributes
          Map<String, Object> attrs = new LinkedHashMap<>();
          // A child with neither _children_ nor _value_ becomes a map of its remaining keys
          // without _type_.
          for (Map.Entry<String, Object> ce : child.entrySet()) {
            if (!"_type_".equals(ce.getKey())) {
              attrs.put(ce.getKey(), ce.getValue());
            }
          }
          childVal = attrs;
        }

        // Aggregation logic:
        // 1. If the key already exists, and it's a list, add to it.
        // 2. If it exists and is not a list, convert to list.
        // 3. If it doesn't exist, put it directly.
        if (result.containsKey(childKey)) {
          Object existing = result.get(childKey);
          if (existing instanceof List<?>) {
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>) existing;
            list.add(childVal);
          } else {
            // Promotes a single earlier value to a list the first time a second child of the same
            // type appears.
            List<Object> combined = new ArrayList<>();
            combined.add(existing);
            combined.add(childVal);
            result.put(childKey, combined);
          }
        } else {
          result.put(childKey, childVal);
        }
      }
    }
    return result;
  }

  private String extractRequiredName(final Map<String, Object> body) {
    // The name may be any non-null value with non-blank text; numbers are accepted through
    // toString.
    if (body == null || body.get("name") == null || body.get("name").toString().isBlank()) {
      throw new ApiV2Exception(HttpStatus.BAD_REQUEST,
          "Missing Required Field", "Request body must contain a non-empty 'name' field.");
    }
    return body.get("name").toString();
  }

  /**
   * Escapes a single path segment for use in an MCF v1 command path.
   *
   * Every literal {@code .} is written as {@code ..} and every literal
   * {@code /} as {@code .+}, so that names containing slashes stay a single
   * segment and ManifoldCF's path decoding restores the original value.
   * All other characters are passed through unchanged.
   */
  private static String encodeSegment(final String value) {
    // For example, "a.b/c" becomes "a..b.+c". Characters other than '.' and '/' are copied
    // unchanged, so no percent-encoding is applied.
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '.') {
        sb.append("..");
      } else if (c == '/') {
        sb.append(".+");
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
