/*
 * Serves a health probe, a metrics snapshot and information about the calling user. health is
 * answered locally from resolveVersion, the handling thread and the clock, without calling the
 * service. metrics and currentUser delegate to ManifoldCFApiV2Service with the authorizer from
 * ConnectionsV2Controller. resolveVersion is public and static, so it can be called without a
 * controller instance.
 */
package org.apache.manifoldcf.springboot.api.v2.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;

import org.apache.manifoldcf.core.system.ManifoldCF;
import org.apache.manifoldcf.springboot.api.v2.model.ApiV2Models;
import org.apache.manifoldcf.springboot.api.v2.security.ApiV2AuthenticationFilter;
import org.apache.manifoldcf.springboot.api.v2.service.ManifoldCFApiV2Service;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * System health, metrics, and authenticated user information.
 */
@RestController
@RequestMapping(path = "/api/v2", produces = MediaType.APPLICATION_JSON_VALUE)
@Tag(name = "System", description = "System health and operational metrics")
public class SystemV2Controller {

  /**
   * Used by metrics and currentUser only; health never touches it.
   */
  private final ManifoldCFApiV2Service service;

  public SystemV2Controller(final ManifoldCFApiV2Service service) {
    this.service = service;
  }

  // ── Health probe ──────────────────────────────────────────────────────────

  @GetMapping("/health")
  @SecurityRequirements   // empty: no security requirement documented for this operation
  @Operation(summary = "System health check",
      description = "Lightweight liveness/readiness endpoint returning service status "
          + "and ManifoldCF version.")
  public ApiV2Models.HealthResponse health() {
    // The status is always "UP": answering at all is the signal. The third value says whether the
    // handling thread is a virtual thread, and the last is the current time.
    return new ApiV2Models.HealthResponse(
        "UP",
        resolveVersion(),
        Thread.currentThread().isVirtual(),
        Instant.now());
  }

  /**
   * Resolves the running version of ManifoldCF.
   *
   * <p>Resolution order:
   * <ol>
   *   <li>{@link ManifoldCF#getMcfVersion()}, unless blank or "unknown version"</li>
   *   <li>{@link Package#getImplementationVersion()} — manifest <em>Implementation-Version</em> attribute</li>
   *   <li>Hard-coded fallback</li>
   * </ol>
   * </p>
   */
  public static String resolveVersion() {
    // 1. ManifoldCF's own API
    final String mcfVersion = ManifoldCF.getMcfVersion();
    // Rejects null, blank, and the placeholder "unknown version" regardless of case and
    // surrounding whitespace. For example, " Unknown Version " falls through to the manifest
    // check.
    if (mcfVersion != null && !mcfVersion.isBlank() && !"unknown version".equalsIgnoreCase(mcfVersion.trim())) {
      return mcfVersion;
    }
    // 2. Manifest Implementation-Version
    final Package pkg = SystemV2Controller.class.getPackage();
    // getPackage may return null, and getImplementationVersion is null when the manifest has no
    // such attribute, for example when running from unpacked classes.
    if (pkg != null && pkg.getImplementationVersion() != null && !pkg.getImplementationVersion().isBlank()) {
      return pkg.getImplementationVersion();
    }
    // 3. Fallback
    return "2.32-SNAPSHOT";
  }

  // ── Authenticated endpoints ───────────────────────────────────────────────

  @GetMapping("/metrics")
  @Operation(summary = "System metrics snapshot",
      description = "Returns counts of configured ManifoldCF connections and jobs "
          + "alongside JVM runtime metrics.")
  public ApiV2Models.MetricsResponse metrics(final HttpServletRequest req) {
    // Connection and job counts come from the service, under this request's authorizer.
    return service.getMetrics(ConnectionsV2Controller.authorizer(req));
  }

  @GetMapping("/auth/me")
  @Operation(summary = "Authenticated user capabilities and maintenance state",
      description = "Returns the authenticated username, ManifoldCF RBAC capability flags, "
          + "and whether system maintenance is underway.")
  public ApiV2Models.UserInfoResponse currentUser(final HttpServletRequest req) {
    // When the request attribute is absent, the name "anonymous" is passed; any non-null value is
    // converted with toString.
    final Object attr = req.getAttribute(ApiV2AuthenticationFilter.USERNAME_ATTR);
    final String username = attr != null ? attr.toString() : "anonymous";
    return service.getCurrentUserInfo(username, ConnectionsV2Controller.authorizer(req));
  }
}
