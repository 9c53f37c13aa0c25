/*
 * Turns typed query parameters into the multi-valued string map that ManifoldCFApiV2Service's
 * report methods take, sending only the filters the caller actually set. queueReport and
 * historyReport each build an ordered map in which report, startrow and rowcount are always
 * present. A sort direction is sent only together with a sort column, and each case-insensitive
 * match filter takes precedence over its case-sensitive twin. The activities endpoint wraps the
 * service's activity list in a small map that includes its count.
 */
package org.apache.manifoldcf.springboot.api.v2.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.manifoldcf.springboot.api.v2.model.ApiV2Models;
import org.apache.manifoldcf.springboot.api.v2.service.ManifoldCFApiV2Service;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Status and History report endpoints for ManifoldCF.
 *
 * <p><b>Document Status / Queue Status reports</b> — run against a repository connection's
 * queue with optional job, document-identifier, state and status filters.</p>
 *
 * <p><b>History reports</b> — run against a repository connection's history with optional
 * time range, activity, entity and result-code filters.</p>
 *
 * <p>Request parameters are passed on to the service as a multi-valued parameter map.</p>
 */
@RestController
@RequestMapping(path = "/api/v2/reports", produces = MediaType.APPLICATION_JSON_VALUE)
@Tag(name = "Reports",
     description = "Status reports (Document/Queue) and History reports (Simple, Max Activity, Max Bandwidth, Result Histogram)")
public class ReportsV2Controller {

  /**
   * Shared service that runs all three report kinds.
   */
  private final ManifoldCFApiV2Service service;

  public ReportsV2Controller(final ManifoldCFApiV2Service service) {
    this.service = service;
  }

  /**
   * Lists the activity names that can be used as filters in historyReport's activity parameter.
   */
  @GetMapping("/activities/{connectionName}")
  @Operation(summary = "List registered history activities for a repository connection",
      description = "Returns the list of activity names available for filtering history reports on the given repository connection.")
  public Map<String, Object> connectionActivities(
      @PathVariable final String connectionName,
      final HttpServletRequest req) {
    // The returned list must not be null: both size() and Map.of below throw NullPointerException
    // on null.
    final List<String> activities =
        service.listConnectionActivities(connectionName, ConnectionsV2Controller.authorizer(req));
    // Map.of builds an immutable map with unspecified iteration order, so the key order in the
    // JSON output is not fixed.
    return Map.of("connectionName", connectionName, "count", activities.size(), "activities", activities);
  }

  // ── Status reports ───────────────────────────────────────────────────────────

  @GetMapping("/queue/{connectionName}")
  @Operation(summary = "Run a Document Status or Queue Status report",
      description = "Executes a repository connection queue report ('document' or 'status') with strict sortcolumn allowlist validation.")
  public ApiV2Models.ResourceListResponse queueReport(
      @PathVariable final String connectionName,
      @Parameter(description = "Report type: 'document' or 'status'")
      @RequestParam(name = "report", defaultValue = "document") final String report,
      @RequestParam(name = "startrow", defaultValue = "0") final int startRow,
      @RequestParam(name = "rowcount", defaultValue = "50") final int rowCount,
      @RequestParam(name = "sortcolumn", required = false) final String sortColumn,
      @RequestParam(name = "sortcolumn_direction", required = false) final String sortDirection,
      @RequestParam(name = "job", required = false) final List<String> jobs,
      @RequestParam(name = "idmatch", required = false) final String idMatch,
      @RequestParam(name = "idmatch_insensitive", required = false) final String idMatchInsensitive,
      @RequestParam(name = "statematch", required = false) final List<String> stateMatch,
      @RequestParam(name = "statusmatch", required = false) final List<String> statusMatch,
      @RequestParam(name = "idbucket", required = false) final String idBucket,
      @RequestParam(name = "now", required = false) final Long nowTime,
      final HttpServletRequest req) {
    // LinkedHashMap keeps insertion order, so the service sees entries in the order added here.
    // Values are lists because filters such as job and statematch can repeat.
    final Map<String, List<String>> params = new LinkedHashMap<>();
    // These three entries are always sent, with defaults of document, 0 and 50. Numbers become
    // decimal strings because the map holds only strings.
    params.put("report", Collections.singletonList(report));
    params.put("startrow", Collections.singletonList(Integer.toString(startRow)));
    params.put("rowcount", Collections.singletonList(Integer.toString(rowCount)));
    // A blank sort column counts as absent. The direction is sent only with a column and defaults
    // to "ascending"; for example, sortcolumn=x with no direction sends ascending.
    if (sortColumn != null && !sortColumn.isBlank()) {
      params.put("sortcolumn", Collections.singletonList(sortColumn));
      params.put("sortcolumn_direction",
          Collections.singletonList(
              sortDirection != null && !sortDirection.isBlank() ? sortDirection : "ascending"));
    }
    // A repeated query such as ?job=a&job=b arrives as [a, b] and is forwarded as is; an empty
    // list sends no entry.
    if (jobs != null && !jobs.isEmpty()) {
      params.put("job", jobs);
    }
    // When both match forms are given, only the insensitive one is sent. For example,
    // idmatch=A&idmatch_insensitive=a sends just idmatch_insensitive=a.
    if (idMatchInsensitive != null && !idMatchInsensitive.isBlank()) {
      params.put("idmatch_insensitive", Collections.singletonList(idMatchInsensitive));
    } else if (idMatch != null && !idMatch.isBlank()) {
      params.put("idmatch", Collections.singletonList(idMatch));
    }
    // Multi-valued filters are forwarded as lists, like job above.
    if (stateMatch != null && !stateMatch.isEmpty()) {
      params.put("statematch", stateMatch);
    }
    if (statusMatch != null && !statusMatch.isEmpty()) {
      params.put("statusmatch", statusMatch);
    }
    // A blank idbucket is treated as absent, just like the sort column.
    if (idBucket != null && !idBucket.isBlank()) {
      params.put("idbucket", Collections.singletonList(idBucket));
    }
    // An optional Long; when it is absent, no now entry is sent at all.
    if (nowTime != null) {
      params.put("now", Collections.singletonList(Long.toString(nowTime)));
    }
    // The connection name travels outside the map, as its own argument.
    return service.getQueueReport(connectionName, params, ConnectionsV2Controller.authorizer(req));
  }

  // ── History reports ──────────────────────────────────────────────────────────

  @GetMapping("/history/{connectionName}")
  @Operation(summary = "Run a History report",
      description = "Executes a repository connection history report ('simple', 'maxactivity', 'maxbandwidth', or 'result') with strict sortcolumn allowlist validation.")
  public ApiV2Models.ResourceListResponse historyReport(
      @PathVariable final String connectionName,
      @Parameter(description = "Report type: 'simple', 'maxactivity', 'maxbandwidth', or 'result'")
      @RequestParam(name = "report", defaultValue = "simple") final String report,
      @RequestParam(name = "startrow", defaultValue = "0") final int startRow,
      @RequestParam(name = "rowcount", defaultValue = "50") final int rowCount,
      @RequestParam(name = "sortcolumn", required = false) final String sortColumn,
      @RequestParam(name = "sortcolumn_direction", required = false) final String sortDirection,
      @RequestParam(name = "starttime", required = false) final Long startTime,
      @RequestParam(name = "endtime", required = false) final Long endTime,
      @RequestParam(name = "activity", required = false) final List<String> activities,
      @RequestParam(name = "entitymatch", required = false) final String entityMatch,
      @RequestParam(name = "entitymatch_insensitive", required = false) final String entityMatchInsensitive,
      @RequestParam(name = "resultcodematch", required = false) final String resultCodeMatch,
      @RequestParam(name = "resultcodematch_insensitive", required = false) final String resultCodeMatchInsensitive,
      @RequestParam(name = "idbucket", required = false) final String idBucket,
      @RequestParam(name = "resultcodebucket", required = false) final String resultCodeBucket,
      @RequestParam(name = "interval", required = false) final Long interval,
      final HttpServletRequest req) {
    // Built the same way as in queueReport, but the default report type is simple.
    final Map<String, List<String>> params = new LinkedHashMap<>();
    params.put("report", Collections.singletonList(report));
    params.put("startrow", Collections.singletonList(Integer.toString(startRow)));
    params.put("rowcount", Collections.singletonList(Integer.toString(rowCount)));
    if (sortColumn != null && !sortColumn.isBlank()) {
      params.put("sortcolumn", Collections.singletonList(sortColumn));
      // The default direction here is "descending", the opposite of the queue report's default.
      params.put("sortcolumn_direction",
          Collections.singletonList(
              sortDirection != null && !sortDirection.isBlank() ? sortDirection : "descending"));
    }
    // starttime and endtime are independent, so either can be sent without the other.
    if (startTime != null) {
      params.put("starttime", Collections.singletonList(Long.toString(startTime)));
    }
    if (endTime != null) {
      params.put("endtime", Collections.singletonList(Long.toString(endTime)));
    }
    // Repeated activity parameters are forwarded as a list; the names can be taken from the
    // activities endpoint.
    if (activities != null && !activities.isEmpty()) {
      params.put("activity", activities);
    }
    // The same precedence as idmatch: the insensitive entity match wins when both are set.
    if (entityMatchInsensitive != null && !entityMatchInsensitive.isBlank()) {
      params.put("entitymatch_insensitive", Collections.singletonList(entityMatchInsensitive));
    } else if (entityMatch != null && !entityMatch.isBlank()) {
      params.put("entitymatch", Collections.singletonList(entityMatch));
    }
    // The same precedence rule, applied to the result-code filters.
    if (resultCodeMatchInsensitive != null && !resultCodeMatchInsensitive.isBlank()) {
      params.put("resultcodematch_insensitive", Collections.singletonList(resultCodeMatchInsensitive));
    } else if (resultCodeMatch != null && !resultCodeMatch.isBlank()) {
      params.put("resultcodematch", Collections.singletonList(resultCodeMatch));
    }
    if (idBucket != null && !idBucket.isBlank()) {
      params.put("idbucket", Collections.singletonList(idBucket));
    }
    // resultcodebucket is included only when non-blank.
    if (resultCodeBucket != null && !resultCodeBucket.isBlank()) {
      params.put("resultcodebucket", Collections.singletonList(resultCodeBucket));
    }
    // An optional Long sent as a decimal string; it is omitted when null.
    if (interval != null) {
      params.put("interval", Collections.singletonList(Long.toString(interval)));
    }
    // All filters have now been collected; the report runs in the service under the request's
    // authorizer.
    return service.getHistoryReport(connectionName, params, ConnectionsV2Controller.authorizer(req));
  }
}
