/*
 * Maps the /api/v2/jobs REST routes onto ManifoldCFApiV2Service, passing each request's authorizer
 * from ConnectionsV2Controller. Job definitions and single-job status travel as untyped maps,
 * while listings and lifecycle results use ApiV2Models types. The eight lifecycle routes share the
 * one service method executeJobAction and differ only in the action string they pass. Create
 * answers 201 with a Location header, delete answers 204 with no body, and the rest return the
 * service result directly.
 */
package org.apache.manifoldcf.springboot.api.v2.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.util.Map;

import org.apache.manifoldcf.springboot.api.v2.model.ApiV2Models;
import org.apache.manifoldcf.springboot.api.v2.service.ManifoldCFApiV2Service;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * CRUD and lifecycle management for ManifoldCF crawl jobs.
 */
@RestController
@RequestMapping(path = "/api/v2/jobs", produces = MediaType.APPLICATION_JSON_VALUE)
@Tag(name = "Jobs", description = "CRUD and lifecycle management for ManifoldCF crawl jobs")
public class JobsV2Controller {

  /**
   * The single collaborator; the controller keeps no request state of its own.
   */
  private final ManifoldCFApiV2Service service;

  public JobsV2Controller(final ManifoldCFApiV2Service service) {
    this.service = service;
  }

  /**
   * No path of its own, so this handles GET on the base path.
   */
  @GetMapping
  @Operation(summary = "List all jobs")
  public ApiV2Models.ResourceListResponse listJobs(final HttpServletRequest req) {
    return service.listJobs(ConnectionsV2Controller.authorizer(req));
  }

  /**
   * Spring ranks the literal "/statuses" pattern above "/{id}" for GET, so this request is never
   * routed to getJob with an id of "statuses".
   */
  @GetMapping("/statuses")
  @Operation(summary = "List runtime status of all jobs",
      description = "Returns live status and document counts for all configured jobs.")
  public ApiV2Models.ResourceListResponse listJobStatuses(final HttpServletRequest req) {
    return service.listJobStatuses(ConnectionsV2Controller.authorizer(req));
  }

  /**
   * The body map is forwarded without inspection.
   */
  @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
  @Operation(summary = "Create a new job")
  @ApiResponse(responseCode = "201", description = "Job created")
  public ResponseEntity<Map<String, Object>> createJob(
      @RequestBody final Map<String, Object> body,
      final HttpServletRequest req) {
    // The service returns the stored job as a map, which is echoed back as the response body.
    final Map<String, Object> created = service.createJob(body, ConnectionsV2Controller.authorizer(req));
    // The Location URI is built from the "id" entry of that map. For example, an id of 1234 gives
    // /api/v2/jobs/1234; a missing id leaves the URI ending at "/api/v2/jobs/".
    final Object id = created.get("id");
    final URI location = URI.create("/api/v2/jobs/" + (id != null ? id.toString() : ""));
    // ResponseEntity.created sets status 201 and the Location header together.
    return ResponseEntity.created(location).body(created);
  }

  /**
   * The id stays a String path segment and is not parsed as a number here.
   */
  @GetMapping("/{id}")
  @Operation(summary = "Get a job by ID")
  public Map<String, Object> getJob(
      @Parameter(description = "Job identifier") @PathVariable final String id,
      final HttpServletRequest req) {
    return service.getJob(id, ConnectionsV2Controller.authorizer(req));
  }

  @PutMapping(path = "/{id}", consumes = MediaType.APPLICATION_JSON_VALUE)
  @Operation(summary = "Update an existing job")
  public Map<String, Object> updateJob(
      @PathVariable final String id,
      @RequestBody final Map<String, Object> body,
      final HttpServletRequest req) {
    // The path id and the body are passed separately; any id inside the body is not compared with
    // the path here.
    return service.updateJob(id, body, ConnectionsV2Controller.authorizer(req));
  }

  @DeleteMapping("/{id}")
  @Operation(summary = "Delete a job")
  @ApiResponse(responseCode = "204", description = "Job deleted")
  public ResponseEntity<Void> deleteJob(
      @PathVariable final String id,
      final HttpServletRequest req) {
    // deleteJob returns nothing, so a failure can only reach the client as an exception thrown
    // from this call.
    service.deleteJob(id, ConnectionsV2Controller.authorizer(req));
    // On success the response is 204 with an empty body.
    return ResponseEntity.noContent().build();
  }

  @GetMapping("/{id}/status")
  @Operation(summary = "Get runtime status of a job")
  public Map<String, Object> getJobStatus(
      @PathVariable final String id,
      final HttpServletRequest req) {
    // Status for one job, as opposed to the all-jobs listing under /statuses.
    return service.getJobStatus(id, ConnectionsV2Controller.authorizer(req));
  }

  @PostMapping("/{id}/start")
  @Operation(summary = "Start a job")
  public ApiV2Models.JobActionResponse startJob(
      @PathVariable final String id,
      final HttpServletRequest req) {
    // Every lifecycle route passes its own URL segment as the action string, character for
    // character, so the strings must match what executeJobAction recognises.
    return service.executeJobAction(id, "start", ConnectionsV2Controller.authorizer(req));
  }

  @PostMapping("/{id}/start-minimal")
  @Operation(summary = "Start a job in minimal mode")
  public ApiV2Models.JobActionResponse startMinimalJob(
      @PathVariable final String id,
      final HttpServletRequest req) {
    // Hyphenated action name, the same as the route segment "start-minimal".
    return service.executeJobAction(id, "start-minimal", ConnectionsV2Controller.authorizer(req));
  }

  @PostMapping("/{id}/stop")
  @Operation(summary = "Stop (abort) a running job")
  public ApiV2Models.JobActionResponse stopJob(
      @PathVariable final String id,
      final HttpServletRequest req) {
    // The route is named stop, while the summary describes the action as an abort.
    return service.executeJobAction(id, "stop", ConnectionsV2Controller.authorizer(req));
  }

  @PostMapping("/{id}/pause")
  @Operation(summary = "Pause a running job")
  public ApiV2Models.JobActionResponse pauseJob(
      @PathVariable final String id,
      final HttpServletRequest req) {
    // Same delegation pattern; only the action string differs.
    return service.executeJobAction(id, "pause", ConnectionsV2Controller.authorizer(req));
  }

  @PostMapping("/{id}/resume")
  @Operation(summary = "Resume a paused job")
  public ApiV2Models.JobActionResponse resumeJob(
      @PathVariable final String id,
      final HttpServletRequest req) {
    // Resume is the counterpart of the pause action above.
    return service.executeJobAction(id, "resume", ConnectionsV2Controller.authorizer(req));
  }

  @PostMapping("/{id}/restart")
  @Operation(summary = "Restart a job")
  public ApiV2Models.JobActionResponse restartJob(
      @PathVariable final String id,
      final HttpServletRequest req) {
    // Restart and its minimal variant below follow the start pair.
    return service.executeJobAction(id, "restart", ConnectionsV2Controller.authorizer(req));
  }

  @PostMapping("/{id}/restart-minimal")
  @Operation(summary = "Restart a job in minimal mode")
  public ApiV2Models.JobActionResponse restartMinimalJob(
      @PathVariable final String id,
      final HttpServletRequest req) {
    // Hyphenated action name, the same as the route segment "restart-minimal".
    return service.executeJobAction(id, "restart-minimal", ConnectionsV2Controller.authorizer(req));
  }

  @PostMapping("/{id}/reseed")
  @Operation(summary = "Reset seeding for a job")
  public ApiV2Models.JobActionResponse reseedJob(
      @PathVariable final String id,
      final HttpServletRequest req) {
    // Last lifecycle action; like the others, it returns the service's JobActionResponse
    // unchanged.
    return service.executeJobAction(id, "reseed", ConnectionsV2Controller.authorizer(req));
  }
}
