/*
 * Serves the connector-specific editing and viewing panels for connections and jobs. Each endpoint
 * unpacks its JSON body record and makes one call to ConnectorUiV2Service. Every call also passes
 * three values taken from the request: a locale, a PasswordMapper kept in the HTTP session, and
 * the authorizer from ConnectionsV2Controller. The controller holds no per-request state of its
 * own. The only state shared between calls is that session-scoped mapper, so a render call and the
 * process call that follows it must come from the same session for password tokens to resolve.
 */
package org.apache.manifoldcf.springboot.api.v2.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.manifoldcf.springboot.api.v2.service.ConnectorUiV2Service;
import org.apache.manifoldcf.ui.passwords.PasswordMapper;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Dynamic connector-specific configuration and job specification panels.
 *
 * <p>All operations use a {@link org.apache.manifoldcf.ui.passwords.PasswordMapper}
 * stored in the session so that password tokens round-trip correctly between requests.</p>
 *
 * <p>Session attribute key: {@link #SESSION_PW_MAPPER}.</p>
 */
@RestController
@RequestMapping(path = "/api/v2/connector-ui", produces = MediaType.APPLICATION_JSON_VALUE)
@Tag(name = "Connector UI", description = "Dynamic connector-specific configuration and job specification panels")
public class ConnectorUiV2Controller {

  /**
   * Session attribute name under which passwordMapper stores and finds the mapper. Changing it
   * would leave mappers already held in live sessions unreachable, so tokens issued before the
   * change would no longer resolve.
   */
  private static final String SESSION_PW_MAPPER = "mcf.api.v2.passwordMapper";

  /**
   * The service does all rendering and processing; every endpoint here is a single delegating call
   * to it.
   */
  private final ConnectorUiV2Service service;

  /**
   * Constructor injection; this reference is the controller's only instance field.
   */
  public ConnectorUiV2Controller(final ConnectorUiV2Service service) {
    this.service = service;
  }

  // ── Request records ─────────────────────────────────────────────────────────

  /**
   * Body for {@code POST /connection/render}.
   *
   * @param resourceType     type of connection resource being rendered
   * @param className        full connector class name
   * @param connectionName   connector instance name being edited, or {@code null}
   * @param configuration    current configuration map, or {@code null}
   * @param activeTab        name of the desired top-level tab, or {@code null}
   */
  public record ConnectionRenderRequest(
      String resourceType,
      String className,
      String connectionName,
      Map<String, Object> configuration,
      String activeTab) {}

  /**
   * Body for {@code POST /connection/process}.
   *
   * @param formFields       text-valued form fields submitted by the operator
   * @param binaryFieldsBase64 binary fields, Base64-encoded, keyed by field name
   * @param nextTab          tab to display after rendering the result
   */
  public record ConnectionProcessRequest(
      String resourceType,
      String className,
      String connectionName,
      Map<String, Object> configuration,
      Map<String, List<String>> formFields,
      Map<String, String> binaryFieldsBase64,
      String nextTab) {}

  /**
   * Body for {@code POST /job/render}.
   *
   * @param jobId                   ID of an existing job, or {@code null}
   * @param repositoryConnectionName name of the repository connection for the job
   * @param documentSpecification    current spec map, or {@code null}
   * @param stages                   pipeline stages, or {@code null}
   * @param activeTab                top-level tab to show, or {@code null}
   * @param activeSequenceNumber     which stage's panel to show, or {@code null}
   */
  public record JobRenderRequest(
      String jobId,
      String repositoryConnectionName,
      Map<String, Object> documentSpecification,
      List<ConnectorUiV2Service.JobStageSpecRequest> stages,
      String activeTab,
      Integer activeSequenceNumber) {}

  /**
   * Body for {@code POST /job/process}.
   */
  public record JobProcessRequest(
      String jobId,
      String repositoryConnectionName,
      Map<String, Object> documentSpecification,
      List<ConnectorUiV2Service.JobStageSpecRequest> stages,
      Map<String, List<String>> formFields,
      Map<String, String> binaryFieldsBase64,
      String nextTab,
      Integer nextSequenceNumber) {}

  // ── Connection endpoints ─────────────────────────────────────────────────────

  /**
   * Renders the tab definitions for a connector connection.
   *
   * @param body {@link ConnectionRenderRequest} with the resource type, class, and optional tab selection
   * @param req  current HTTP request (for authentication, locale, and session)
   * @return 200 with {@link ConnectorUiV2Service.ConnectionUiResponse}
   */
  @PostMapping(path = "/connection/render", consumes = MediaType.APPLICATION_JSON_VALUE)
  @Operation(summary = "Render connector-specific configuration tabs for a connection")
  public ConnectorUiV2Service.ConnectionUiResponse renderConnection(
      @RequestBody final ConnectionRenderRequest body,
      final HttpServletRequest req) {
    // Arguments follow the service's positional order. Body fields such as configuration,
    // connectionName or activeTab may be null, for example when a new connection is rendered for
    // the first time, and are forwarded unchanged, so null handling is left to the service.
    return service.renderConnectionUi(
        body.resourceType(),
        body.className(),
        body.connectionName(),
        body.configuration(),
        body.activeTab(),
        resolveLocale(req),
        passwordMapper(req),
        ConnectionsV2Controller.authorizer(req));
  }

  /**
   * Processes submitted connector configuration form fields and returns an
   * updated set of tab definitions.
   *
   * @param body {@link ConnectionProcessRequest} with resource type, class, and form data
   * @param req  current HTTP request
   * @return 200 with {@link ConnectorUiV2Service.ConnectionUiResponse}
   */
  @PostMapping(path = "/connection/process", consumes = MediaType.APPLICATION_JSON_VALUE)
  @Operation(summary = "Process submitted connector configuration form fields and re-render")
  public ConnectorUiV2Service.ConnectionUiResponse processConnection(
      @RequestBody final ConnectionProcessRequest body,
      final HttpServletRequest req) {
    // Unlike render, this forwards the multi-valued formFields, shaped as an HTML form posts them.
    // It also forwards binaryFieldsBase64 still encoded; this controller does no decoding. nextTab
    // takes the place of activeTab as the tab to show after processing.
    return service.processConnectionUi(
        body.resourceType(),
        body.className(),
        body.connectionName(),
        body.configuration(),
        body.formFields(),
        body.binaryFieldsBase64(),
        body.nextTab(),
        resolveLocale(req),
        passwordMapper(req),
        ConnectionsV2Controller.authorizer(req));
  }

  // ── Job endpoints ────────────────────────────────────────────────────────────

  /**
   * Renders the tab definitions for a job and its pipeline specification.
   *
   * @param body {@link JobRenderRequest} with job identity, spec, and optional stage list
   * @param req  current HTTP request
   * @return 200 with {@link ConnectorUiV2Service.JobUiResponse}
   */
  @PostMapping(path = "/job/render", consumes = MediaType.APPLICATION_JSON_VALUE)
  @Operation(summary = "Render connector-specific specification tabs for a job and its pipeline")
  public ConnectorUiV2Service.JobUiResponse renderJob(
      @RequestBody final JobRenderRequest body,
      final HttpServletRequest req) {
    // Mirrors connection render and adds stages and activeSequenceNumber. That field is an
    // Integer, so an omitted value arrives as null instead of being coerced to 0, which would
    // select a real stage number.
    return service.renderJobUi(
        body.jobId(),
        body.repositoryConnectionName(),
        body.documentSpecification(),
        body.stages(),
        body.activeTab(),
        body.activeSequenceNumber(),
        resolveLocale(req),
        passwordMapper(req),
        ConnectionsV2Controller.authorizer(req));
  }

  /**
   * Processes submitted job specification form fields and returns an updated
   * set of tab definitions.
   *
   * @param body {@link JobProcessRequest} with job identity, spec, and form data
   * @param req  current HTTP request
   * @return 200 with {@link ConnectorUiV2Service.JobUiResponse}
   */
  @PostMapping(path = "/job/process", consumes = MediaType.APPLICATION_JSON_VALUE)
  @Operation(summary = "Process submitted job specification form fields and re-render")
  public ConnectorUiV2Service.JobUiResponse processJob(
      @RequestBody final JobProcessRequest body,
      final HttpServletRequest req) {
    // Same pattern as processConnection, but with job identity, the stage list, and
    // nextSequenceNumber alongside nextTab to choose which stage panel is shown after processing.
    return service.processJobUi(
        body.jobId(),
        body.repositoryConnectionName(),
        body.documentSpecification(),
        body.stages(),
        body.formFields(),
        body.binaryFieldsBase64(),
        body.nextTab(),
        body.nextSequenceNumber(),
        resolveLocale(req),
        passwordMapper(req),
        ConnectionsV2Controller.authorizer(req));
  }

  // ── View Request records ──────────────────────────────────────────────────────

  /**
   * Body for {@code POST /connection/view}.
   *
   * @param resourceType   type of connection resource
   * @param connectionName name of the connection whose configuration is viewed
   */
  public record ConnectionViewRequest(
      String resourceType,
      String connectionName) {}

  /**
   * Body for {@code POST /job/view}.
   *
   * @param jobId unique job identifier to view
   */
  public record JobViewRequest(
      String jobId) {}

  // ── View endpoints ────────────────────────────────────────────────────────────

  /**
   * Renders connector-native read-only view and live status for a connection.
   */
  @PostMapping(path = "/connection/view", consumes = MediaType.APPLICATION_JSON_VALUE)
  @Operation(summary = "Render connector-native read-only configuration view and live status for a connection")
  public ConnectorUiV2Service.ConnectionViewResponse viewConnection(
      @RequestBody final ConnectionViewRequest body,
      final HttpServletRequest req) {
    // Only the resource type and connection name are sent; no configuration map or form data comes
    // from the client. The locale, session mapper and authorizer are still supplied as for the
    // editing endpoints.
    return service.viewConnectionUi(
        body.resourceType(),
        body.connectionName(),
        resolveLocale(req),
        passwordMapper(req),
        ConnectionsV2Controller.authorizer(req));
  }

  /**
   * Renders connector-native read-only views for a job and its pipeline.
   */
  @PostMapping(path = "/job/view", consumes = MediaType.APPLICATION_JSON_VALUE)
  @Operation(summary = "Render connector-native read-only specification views for a job and its pipeline")
  public ConnectorUiV2Service.JobViewResponse viewJob(
      @RequestBody final JobViewRequest body,
      final HttpServletRequest req) {
    // Only the job ID is forwarded from the body, together with the same three request-derived
    // values.
    return service.viewJobUi(
        body.jobId(),
        resolveLocale(req),
        passwordMapper(req),
        ConnectionsV2Controller.authorizer(req));
  }

  // ── Helpers ──────────────────────────────────────────────────────────────────

  private static Locale resolveLocale(final HttpServletRequest req) {
    // Under the servlet API, getLocale returns the server default when no Accept-Language header
    // is present, so the ENGLISH fallback applies only if the container returns null.
    final Locale l = req.getLocale();
    return l != null ? l : Locale.ENGLISH;
  }

  /**
   * Returns the per-session {@link PasswordMapper}, creating a new one if
   * absent.  The mapper is shared across requests within the same session so
   * that password tokens generated during form rendering are resolvable during
   * the subsequent form-processing step.
   */
  private static PasswordMapper passwordMapper(final HttpServletRequest req) {
    // getSession(true) creates a session when the request has none, so the first connector-UI call
    // from a client starts one. The client must return the session cookie for later calls to reach
    // the same mapper.
    final HttpSession session = req.getSession(true);
    // Locks on the session so that two concurrent requests in one session cannot each create and
    // store their own mapper. If they could, tokens issued through one mapper would not be found
    // through the other.
    synchronized (session) {
      final Object existing = session.getAttribute(SESSION_PW_MAPPER);
      // The pattern match also covers a foreign value stored under the same key: anything that is
      // not a PasswordMapper is overwritten below.
      if (existing instanceof PasswordMapper pm) {
        return pm;
      }
      // Reached on the first call in a session, or when the attribute held something else. The new
      // mapper is stored before it is returned, so later requests in the session reuse it.
      final PasswordMapper created = new PasswordMapper();
      session.setAttribute(SESSION_PW_MAPPER, created);
      return created;
    }
  }
}
