/*
 * Exposes the v2 REST endpoints for connector registries, authorization domains, the repository,
 * output, transformation, authority, mapping and notification connections, and authority groups,
 * mapping each URL and HTTP verb onto one call to the shared ManifoldCFApiV2Service. Every handler
 * first turns the servlet request into an IAuthorizer through authorizer, which needs an earlier
 * step in the same request to have stored one under a fixed attribute name, and hands it to the
 * service with a ResourceType that picks the kind of resource. Create handlers go through created
 * to build a 201 reply with a Location header. Delete and clear handlers answer 204 with no body.
 * Other handlers return the service result as the JSON body.
 */
package org.apache.manifoldcf.springboot.api.v2.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.manifoldcf.core.interfaces.IAuthorizer;
import org.apache.manifoldcf.springboot.api.v2.exception.ApiV2Exception;
import org.apache.manifoldcf.springboot.api.v2.model.ApiV2Models;
import org.apache.manifoldcf.springboot.api.v2.model.ApiV2Models.ResourceType;
import org.apache.manifoldcf.springboot.api.v2.security.ApiV2AuthenticationFilter;
import org.apache.manifoldcf.springboot.api.v2.service.ManifoldCFApiV2Service;
import org.springframework.http.HttpStatus;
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
 * API v2 connections, authority groups, user mapping, notifications, and registry.
 */
@RestController
@RequestMapping(path = "/api/v2", produces = MediaType.APPLICATION_JSON_VALUE)
@Tag(name = "Connections & Authority Groups",
    description = "CRUD and status operations for ManifoldCF connections and authority groups")
public class ConnectionsV2Controller {
  /**
   * The single collaborator for all work; the controller keeps no other state, so each request
   * depends only on its own arguments and this service.
   */
  private final ManifoldCFApiV2Service service;

  /**
   * Constructor injection lets Spring supply the service bean; the final field cannot be swapped
   * after the controller is built.
   */
  public ConnectionsV2Controller(final ManifoldCFApiV2Service service) {
    this.service = service;
  }

  // ── Connector registry + authorization domains ──────────────────────

  @GetMapping("/connectors/{connectorType}")
  @Operation(summary = "List registered connector implementations",
      description = "Returns installed connector classes for a given type "
          + "(repository, output, transformation, authority, mapping, notification).")
  public ApiV2Models.ResourceListResponse listRegisteredConnectors(
      @Parameter(description = "Connector category (repository, output, transformation, authority, mapping, notification)")
      @PathVariable final String connectorType, final HttpServletRequest req) {
    // The connectorType path segment is passed on unchanged; this controller does not check it
    // against the categories listed in the documentation.
    return service.listRegisteredConnectors(connectorType, authorizer(req));
  }

  /**
   * Unlike the connection routes, this route takes no resource type, because it asks for a
   * registry that is the same for every connection kind.
   */
  @GetMapping("/authorization-domains")
  @Operation(summary = "List registered authorization domains",
      description = "Returns installed authorization domains available when configuring authority connections.")
  public ApiV2Models.ResourceListResponse listAuthorizationDomains(final HttpServletRequest req) {
    return service.listAuthorizationDomains(authorizer(req));
  }

  // ── Repository connections ────────────────────────────────────────────

  @GetMapping("/repository-connections")
  @Operation(summary = "List repository connections",
      description = "Returns all repository connections with obfuscated secrets masked.")
  public ApiV2Models.ResourceListResponse listRepositoryConnections(final HttpServletRequest req) {
    // The same listResources call serves every connection kind and the authority groups; only the
    // ResourceType constant differs between the list routes.
    return service.listResources(ResourceType.REPOSITORY_CONNECTIONS, authorizer(req));
  }

  /**
   * Because of the consumes attribute, Spring routes only JSON request bodies here; the whole body
   * is bound to a generic map and passed to the service unchanged.
   */
  @PostMapping(path = "/repository-connections", consumes = MediaType.APPLICATION_JSON_VALUE)
  @Operation(summary = "Create a repository connection")
  @ApiResponses({
    // These annotations describe the responses for the OpenAPI documentation only; the real 201
    // status comes from created, and any other status depends on what the service throws.
    @ApiResponse(responseCode = "201", description = "Created"),
    @ApiResponse(responseCode = "409", description = "Already exists")
  })
  public ResponseEntity<Map<String, Object>> createRepositoryConnection(
      @RequestBody final Map<String, Object> body, final HttpServletRequest req) {
    // Java evaluates the arguments left to right, so authorizer(req) runs before createResource,
    // and a missing authorizer stops the request before anything is created. created runs only
    // after the service returns normally, and it reads the name from the returned map, not from
    // the request body.
    return created(ResourceType.REPOSITORY_CONNECTIONS,
        service.createResource(ResourceType.REPOSITORY_CONNECTIONS, body, authorizer(req)));
  }

  /**
   * The name is read from the URL path; Spring decodes percent escapes, so a Location value such
   * as my%20conn built by created resolves here to the name "my conn".
   */
  @GetMapping("/repository-connections/{name}")
  @Operation(summary = "Get a repository connection by name")
  public Map<String, Object> getRepositoryConnection(
      @PathVariable final String name, final HttpServletRequest req) {
    // Returns the service map as the JSON body with the default 200 status; a lookup failure must
    // surface as an exception from the service, since this handler adds no checks.
    return service.getResource(ResourceType.REPOSITORY_CONNECTIONS, name, authorizer(req));
  }

  /**
   * PUT passes both the path name and the body to the service, so how a mismatch between them is
   * settled is left to upsertResource.
   */
  @PutMapping(path = "/repository-connections/{name}", consumes = MediaType.APPLICATION_JSON_VALUE)
  @Operation(summary = "Create or update a repository connection")
  public Map<String, Object> upsertRepositoryConnection(
      @PathVariable final String name, @RequestBody final Map<String, Object> body,
      final HttpServletRequest req) {
    // Unlike POST this answers 200 with the returned map and sets no Location header, whether the
    // resource was new or already existed.
    return service.upsertResource(ResourceType.REPOSITORY_CONNECTIONS, name, body, authorizer(req));
  }

  /**
   * The 204 documented here matches the noContent reply built below.
   */
  @DeleteMapping("/repository-connections/{name}")
  @Operation(summary = "Delete a repository connection")
  @ApiResponse(responseCode = "204", description = "Deleted")
  public ResponseEntity<Void> deleteRepositoryConnection(
      @PathVariable final String name, final HttpServletRequest req) {
    // Deletion runs first; if the service throws, the 204 reply below is never built.
    service.deleteResource(ResourceType.REPOSITORY_CONNECTIONS, name, authorizer(req));
    // noContent gives status 204 with an empty body, so a client gets no copy of the removed
    // resource.
    return ResponseEntity.noContent().build();
  }

  /**
   * The status check is the same service call for every connection kind; only the ResourceType
   * differs.
   */
  @GetMapping("/repository-connections/{name}/status")
  @Operation(summary = "Check repository connection status")
  public ApiV2Models.ConnectionStatusResponse statusRepositoryConnection(
      @PathVariable final String name, final HttpServletRequest req) {
    // The ConnectionStatusResponse is serialized as JSON with status 200.
    return service.getConnectionStatus(ResourceType.REPOSITORY_CONNECTIONS, name, authorizer(req));
  }

  /**
   * POST is used because the call changes stored state and takes no body; the clear-history route
   * exists only for repository and output connections.
   */
  @PostMapping("/repository-connections/{name}/clear-history")
  @Operation(summary = "Clear repository connection history")
  public ResponseEntity<Void> clearRepositoryHistory(
      @PathVariable final String name, final HttpServletRequest req) {
    // The resource type is implied by the service method, so only the name and authorizer are
    // passed.
    service.clearRepositoryHistory(name, authorizer(req));
    return ResponseEntity.noContent().build();
  }

  // ── Output connections ────────────────────────────────────────────────

  @GetMapping("/output-connections")
  @Operation(summary = "List output connections")
  public ApiV2Models.ResourceListResponse listOutputConnections(final HttpServletRequest req) {
    // The same list call as the repository route, with the output ResourceType.
    return service.listResources(ResourceType.OUTPUT_CONNECTIONS, authorizer(req));
  }

  /**
   * No ApiResponses annotations here, so the OpenAPI output for this route lacks the 201 and 409
   * entries that the repository create route documents, although created still returns 201.
   */
  @PostMapping(path = "/output-connections", consumes = MediaType.APPLICATION_JSON_VALUE)
  @Operation(summary = "Create an output connection")
  public ResponseEntity<Map<String, Object>> createOutputConnection(
      @RequestBody final Map<String, Object> body, final HttpServletRequest req) {
    // The argument order puts authorizer(req) before the service runs, so a request without an
    // authorizer fails with 401 before the connection is created.
    return created(ResourceType.OUTPUT_CONNECTIONS,
        service.createResource(ResourceType.OUTPUT_CONNECTIONS, body, authorizer(req)));
  }

  /**
   * The path name is decoded by Spring before it reaches the service.
   */
  @GetMapping("/output-connections/{name}")
  @Operation(summary = "Get an output connection by name")
  public Map<String, Object> getOutputConnection(
      @PathVariable final String name, final HttpServletRequest req) {
    // Returned with status 200 as the JSON body.
    return service.getResource(ResourceType.OUTPUT_CONNECTIONS, name, authorizer(req));
  }

  /**
   * Only JSON bodies are accepted, as on the other write routes.
   */
  @PutMapping(path = "/output-connections/{name}", consumes = MediaType.APPLICATION_JSON_VALUE)
  @Operation(summary = "Create or update an output connection")
  public Map<String, Object> upsertOutputConnection(
      @PathVariable final String name, @RequestBody final Map<String, Object> body,
      final HttpServletRequest req) {
    // Same upsert path as the other kinds, keyed by the output ResourceType.
    return service.upsertResource(ResourceType.OUTPUT_CONNECTIONS, name, body, authorizer(req));
  }

  /**
   * The route answers 204, though unlike the repository delete this status is not listed in the
   * OpenAPI annotations.
   */
  @DeleteMapping("/output-connections/{name}")
  @Operation(summary = "Delete an output connection")
  public ResponseEntity<Void> deleteOutputConnection(
      @PathVariable final String name, final HttpServletRequest req) {
    // The reply below is built only after the delete returns without an exception.
    service.deleteResource(ResourceType.OUTPUT_CONNECTIONS, name, authorizer(req));
    return ResponseEntity.noContent().build();
  }

  /**
   * Status check for output connections, answered with status 200.
   */
  @GetMapping("/output-connections/{name}/status")
  @Operation(summary = "Check output connection status")
  public ApiV2Models.ConnectionStatusResponse statusOutputConnection(
      @PathVariable final String name, final HttpServletRequest req) {
    // Delegates with the output ResourceType.
    return service.getConnectionStatus(ResourceType.OUTPUT_CONNECTIONS, name, authorizer(req));
  }

  /**
   * The clear-versions route exists only for output connections; it takes no body and answers 204
   * once the service call returns.
   */
  @PostMapping("/output-connections/{name}/clear-versions")
  @Operation(summary = "Re-ingest all documents for an output connection (clear versions)")
  public ResponseEntity<Void> clearOutputVersions(
      @PathVariable final String name, final HttpServletRequest req) {
    // The service method picks the action by itself, so no ResourceType is passed.
    service.clearOutputVersions(name, authorizer(req));
    return ResponseEntity.noContent().build();
  }

  /**
   * Both paths in the array map to this one handler, so clear-history and remove-all are two names
   * for the same operation.
   */
  @PostMapping({"/output-connections/{name}/clear-history", "/output-connections/{name}/remove-all"})
  @Operation(summary = "Remove all document records for an output connection")
  public ResponseEntity<Void> clearOutputHistory(
      @PathVariable final String name, final HttpServletRequest req) {
    // Answers 204 once the service call returns without an exception.
    service.clearOutputHistory(name, authorizer(req));
    return ResponseEntity.noContent().build();
  }

  // ── Transformation connections ────────────────────────────────────────

  @GetMapping("/transformation-connections")
  @Operation(summary = "List transformation connections")
  public ApiV2Models.ResourceListResponse listTransformationConnections(final HttpServletRequest req) {
    // Transformation connections get list, create, get, upsert, delete and status routes here, but
    // no clear routes.
    return service.listResources(ResourceType.TRANSFORMATION_CONNECTIONS, authorizer(req));
  }

  /**
   * Create route for transformation connections; like the other creates, it answers 201 through
   * created.
   */
  @PostMapping(path = "/transformation-connections", consumes = MediaType.APPLICATION_JSON_VALUE)
  @Operation(summary = "Create a transformation connection")
  public ResponseEntity<Map<String, Object>> createTransformationConnection(
      @RequestBody final Map<String, Object> body, final HttpServletRequest req) {
    // Status 201 with a Location header built from the name in the service result.
    return created(ResourceType.TRANSFORMATION_CONNECTIONS,
        service.createResource(ResourceType.TRANSFORMATION_CONNECTIONS, body, authorizer(req)));
  }

  @GetMapping("/transformation-connections/{name}")
  @Operation(summary = "Get a transformation connection by name")
  public Map<String, Object> getTransformationConnection(
      @PathVariable final String name, final HttpServletRequest req) {
    // Lookup by decoded path name.
    return service.getResource(ResourceType.TRANSFORMATION_CONNECTIONS, name, authorizer(req));
  }

  @PutMapping(path = "/transformation-connections/{name}", consumes = MediaType.APPLICATION_JSON_VALUE)
  @Operation(summary = "Create or update a transformation connection")
  public Map<String, Object> upsertTransformationConnection(
      @PathVariable final String name, @RequestBody final Map<String, Object> body,
      final HttpServletRequest req) {
    // PUT upsert, status 200, no Location header.
    return service.upsertResource(ResourceType.TRANSFORMATION_CONNECTIONS, name, body, authorizer(req));
  }

  @DeleteMapping("/transformation-connections/{name}")
  @Operation(summary = "Delete a transformation connection")
  public ResponseEntity<Void> deleteTransformationConnection(
      @PathVariable final String name, final HttpServletRequest req) {
    // The 204 below follows only if the delete does not throw.
    service.deleteResource(ResourceType.TRANSFORMATION_CONNECTIONS, name, authorizer(req));
    return ResponseEntity.noContent().build();
  }

  @GetMapping("/transformation-connections/{name}/status")
  @Operation(summary = "Check transformation connection status")
  public ApiV2Models.ConnectionStatusResponse statusTransformationConnection(
      @PathVariable final String name, final HttpServletRequest req) {
    // Status check for transformation connections.
    return service.getConnectionStatus(ResourceType.TRANSFORMATION_CONNECTIONS, name, authorizer(req));
  }

  // ── Authority connections ─────────────────────────────────────────────

  @GetMapping("/authority-connections")
  @Operation(summary = "List authority connections")
  public ApiV2Models.ResourceListResponse listAuthorityConnections(final HttpServletRequest req) {
    // List call with the authority ResourceType.
    return service.listResources(ResourceType.AUTHORITY_CONNECTIONS, authorizer(req));
  }

  @PostMapping(path = "/authority-connections", consumes = MediaType.APPLICATION_JSON_VALUE)
  @Operation(summary = "Create an authority connection")
  public ResponseEntity<Map<String, Object>> createAuthorityConnection(
      @RequestBody final Map<String, Object> body, final HttpServletRequest req) {
    // Status 201 with a Location header whose path segment comes from the authority ResourceType.
    return created(ResourceType.AUTHORITY_CONNECTIONS,
        service.createResource(ResourceType.AUTHORITY_CONNECTIONS, body, authorizer(req)));
  }

  @GetMapping("/authority-connections/{name}")
  @Operation(summary = "Get an authority connection by name")
  public Map<String, Object> getAuthorityConnection(
      @PathVariable final String name, final HttpServletRequest req) {
    // Lookup by decoded path name.
    return service.getResource(ResourceType.AUTHORITY_CONNECTIONS, name, authorizer(req));
  }

  @PutMapping(path = "/authority-connections/{name}", consumes = MediaType.APPLICATION_JSON_VALUE)
  @Operation(summary = "Create or update an authority connection")
  public Map<String, Object> upsertAuthorityConnection(
      @PathVariable final String name, @RequestBody final Map<String, Object> body,
      final HttpServletRequest req) {
    // Upsert keyed by the authority ResourceType.
    return service.upsertResource(ResourceType.AUTHORITY_CONNECTIONS, name, body, authorizer(req));
  }

  @DeleteMapping("/authority-connections/{name}")
  @Operation(summary = "Delete an authority connection")
  public ResponseEntity<Void> deleteAuthorityConnection(
      @PathVariable final String name, final HttpServletRequest req) {
    // Deletes first, then returns 204.
    service.deleteResource(ResourceType.AUTHORITY_CONNECTIONS, name, authorizer(req));
    return ResponseEntity.noContent().build();
  }

  @GetMapping("/authority-connections/{name}/status")
  @Operation(summary = "Check authority connection status")
  public ApiV2Models.ConnectionStatusResponse statusAuthorityConnection(
      @PathVariable final String name, final HttpServletRequest req) {
    // Authority connections have a status route; authority groups below have none in this
    // controller.
    return service.getConnectionStatus(ResourceType.AUTHORITY_CONNECTIONS, name, authorizer(req));
  }

  // ── Authority groups ──────────────────────────────────────────────────

  @GetMapping("/authority-groups")
  @Operation(summary = "List authority groups")
  public ApiV2Models.ResourceListResponse listAuthorityGroups(final HttpServletRequest req) {
    // Authority groups share the generic list, create, get, upsert and delete calls with the
    // connection kinds.
    return service.listResources(ResourceType.AUTHORITY_GROUPS, authorizer(req));
  }

  @PostMapping(path = "/authority-groups", consumes = MediaType.APPLICATION_JSON_VALUE)
  @Operation(summary = "Create an authority group")
  public ResponseEntity<Map<String, Object>> createAuthorityGroup(
      @RequestBody final Map<String, Object> body, final HttpServletRequest req) {
    // The Location header path segment comes from the AUTHORITY_GROUPS type.
    return created(ResourceType.AUTHORITY_GROUPS,
        service.createResource(ResourceType.AUTHORITY_GROUPS, body, authorizer(req)));
  }

  @GetMapping("/authority-groups/{name}")
  @Operation(summary = "Get an authority group by name")
  public Map<String, Object> getAuthorityGroup(
      @PathVariable final String name, final HttpServletRequest req) {
    // Lookup by decoded path name.
    return service.getResource(ResourceType.AUTHORITY_GROUPS, name, authorizer(req));
  }

  @PutMapping(path = "/authority-groups/{name}", consumes = MediaType.APPLICATION_JSON_VALUE)
  @Operation(summary = "Create or update an authority group")
  public Map<String, Object> upsertAuthorityGroup(
      @PathVariable final String name, @RequestBody final Map<String, Object> body,
      final HttpServletRequest req) {
    // Upsert keyed by the group type.
    return service.upsertResource(ResourceType.AUTHORITY_GROUPS, name, body, authorizer(req));
  }

  @DeleteMapping("/authority-groups/{name}")
  @Operation(summary = "Delete an authority group")
  public ResponseEntity<Void> deleteAuthorityGroup(
      @PathVariable final String name, final HttpServletRequest req) {
    // Deletes first, then returns 204.
    service.deleteResource(ResourceType.AUTHORITY_GROUPS, name, authorizer(req));
    return ResponseEntity.noContent().build();
  }

  // ── Mapping connections (user mapping) ────────────────────────────────

  @GetMapping("/mapping-connections")
  @Operation(summary = "List user mapping connections")
  public ApiV2Models.ResourceListResponse listMappingConnections(final HttpServletRequest req) {
    // Mapping connections reuse the generic calls with their own ResourceType.
    return service.listResources(ResourceType.MAPPING_CONNECTIONS, authorizer(req));
  }

  @PostMapping(path = "/mapping-connections", consumes = MediaType.APPLICATION_JSON_VALUE)
  @Operation(summary = "Create a user mapping connection")
  public ResponseEntity<Map<String, Object>> createMappingConnection(
      @RequestBody final Map<String, Object> body, final HttpServletRequest req) {
    // Status 201 with a Location header through created.
    return created(ResourceType.MAPPING_CONNECTIONS,
        service.createResource(ResourceType.MAPPING_CONNECTIONS, body, authorizer(req)));
  }

  @GetMapping("/mapping-connections/{name}")
  @Operation(summary = "Get a user mapping connection by name")
  public Map<String, Object> getMappingConnection(
      @PathVariable final String name, final HttpServletRequest req) {
    // Lookup by decoded path name.
    return service.getResource(ResourceType.MAPPING_CONNECTIONS, name, authorizer(req));
  }

  @PutMapping(path = "/mapping-connections/{name}", consumes = MediaType.APPLICATION_JSON_VALUE)
  @Operation(summary = "Create or update a user mapping connection")
  public Map<String, Object> upsertMappingConnection(
      @PathVariable final String name, @RequestBody final Map<String, Object> body,
      final HttpServletRequest req) {
    // Upsert keyed by the mapping type.
    return service.upsertResource(ResourceType.MAPPING_CONNECTIONS, name, body, authorizer(req));
  }

  @DeleteMapping("/mapping-connections/{name}")
  @Operation(summary = "Delete a user mapping connection")
  public ResponseEntity<Void> deleteMappingConnection(
      @PathVariable final String name, final HttpServletRequest req) {
    // Deletes first, then returns 204.
    service.deleteResource(ResourceType.MAPPING_CONNECTIONS, name, authorizer(req));
    return ResponseEntity.noContent().build();
  }

  @GetMapping("/mapping-connections/{name}/status")
  @Operation(summary = "Check user mapping connection status")
  public ApiV2Models.ConnectionStatusResponse statusMappingConnection(
      @PathVariable final String name, final HttpServletRequest req) {
    // Status check for mapping connections.
    return service.getConnectionStatus(ResourceType.MAPPING_CONNECTIONS, name, authorizer(req));
  }

  // ── Notification connections ──────────────────────────────────────────

  @GetMapping("/notification-connections")
  @Operation(summary = "List notification connections")
  public ApiV2Models.ResourceListResponse listNotificationConnections(final HttpServletRequest req) {
    // Notification connections reuse the generic calls with their own ResourceType.
    return service.listResources(ResourceType.NOTIFICATION_CONNECTIONS, authorizer(req));
  }

  @PostMapping(path = "/notification-connections", consumes = MediaType.APPLICATION_JSON_VALUE)
  @Operation(summary = "Create a notification connection")
  public ResponseEntity<Map<String, Object>> createNotificationConnection(
      @RequestBody final Map<String, Object> body, final HttpServletRequest req) {
    // Status 201 with a Location header through created.
    return created(ResourceType.NOTIFICATION_CONNECTIONS,
        service.createResource(ResourceType.NOTIFICATION_CONNECTIONS, body, authorizer(req)));
  }

  @GetMapping("/notification-connections/{name}")
  @Operation(summary = "Get a notification connection by name")
  public Map<String, Object> getNotificationConnection(
      @PathVariable final String name, final HttpServletRequest req) {
    // Lookup by decoded path name.
    return service.getResource(ResourceType.NOTIFICATION_CONNECTIONS, name, authorizer(req));
  }

  @PutMapping(path = "/notification-connections/{name}", consumes = MediaType.APPLICATION_JSON_VALUE)
  @Operation(summary = "Create or update a notification connection")
  public Map<String, Object> upsertNotificationConnection(
      @PathVariable final String name, @RequestBody final Map<String, Object> body,
      final HttpServletRequest req) {
    // Upsert keyed by the notification type.
    return service.upsertResource(ResourceType.NOTIFICATION_CONNECTIONS, name, body, authorizer(req));
  }

  @DeleteMapping("/notification-connections/{name}")
  @Operation(summary = "Delete a notification connection")
  public ResponseEntity<Void> deleteNotificationConnection(
      @PathVariable final String name, final HttpServletRequest req) {
    // Deletes first, then returns 204.
    service.deleteResource(ResourceType.NOTIFICATION_CONNECTIONS, name, authorizer(req));
    return ResponseEntity.noContent().build();
  }

  /**
   * This is the only status route that documents its name parameter for OpenAPI; the behavior
   * matches the other status routes.
   */
  @GetMapping("/notification-connections/{name}/status")
  @Operation(summary = "Check notification connection status")
  public ApiV2Models.ConnectionStatusResponse statusNotificationConnection(
      @Parameter(description = "Connection name") @PathVariable final String name,
      final HttpServletRequest req) {
    // Status check for notification connections.
    return service.getConnectionStatus(ResourceType.NOTIFICATION_CONNECTIONS, name, authorizer(req));
  }

  // ── Helpers ───────────────────────────────────────────────────────────

  private ResponseEntity<Map<String, Object>> created(
      final ResourceType type, final Map<String, Object> resource) {
    // The name is taken from the map the service returned, so the Location header follows what was
    // stored, not what the client sent.
    final var name = resource.get("name");
    // URLEncoder applies form encoding, where a space becomes "+" and a literal "+" becomes "%2B";
    // replacing "+" with "%20" therefore changes only spaces. Example: "my conn+1" encodes to
    // "my+conn%2B1", then becomes "my%20conn%2B1". A null name yields an empty segment, so the
    // header ends in a bare slash.
    final var encoded = name != null
        ? URLEncoder.encode(name.toString(), StandardCharsets.UTF_8).replace("+", "%20") : "";
    // The URI is relative and built from the fixed prefix, the type's own path segment and the
    // encoded name; created sets status 201 and the Location header, and the resource map becomes
    // the body.
    return ResponseEntity.created(URI.create("/api/v2/" + type.v2Path() + "/" + encoded)).body(resource);
  }

  /**
   * Package-private and static, so other code in this package can get the authorizer the same way.
   * The attribute must be set earlier in the same request, before the handler runs; otherwise
   * every route in this controller fails.
   */
  static IAuthorizer authorizer(final HttpServletRequest req) {
    final Object attr = req.getAttribute(ApiV2AuthenticationFilter.AUTHORIZER_ATTR);
    // The pattern match handles both a missing attribute, which is null, and an object of another
    // type; both fall through to the exception.
    if (attr instanceof IAuthorizer auth) {
      return auth;
    }
    // Throwing instead of returning null means no service method is reached without an authorizer;
    // the ApiV2Exception carries the 401 status, a short title and a detail message.
    throw new ApiV2Exception(HttpStatus.UNAUTHORIZED, "Unauthorized", "Missing authenticated API context.");
  }
}
