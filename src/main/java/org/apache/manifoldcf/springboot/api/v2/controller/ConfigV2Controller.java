/*
 * Serves the manifest export and import endpoints by choosing JSON or YAML from the request and
 * delegating all manifest work to ManifoldCFApiV2Service. Export asks the service for a manifest,
 * then for its text in the chosen format. Import hands the raw body, the format flag and the
 * dry-run flag to the service in one call. Both pass an authorizer built from the request by
 * ConnectionsV2Controller, and import maps the result's validity onto the HTTP status.
 */
package org.apache.manifoldcf.springboot.api.v2.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.manifoldcf.springboot.api.v2.model.ApiV2Models;
import org.apache.manifoldcf.springboot.api.v2.service.ManifoldCFApiV2Service;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Declarative manifest REST controller — complements {@link ConnectionsV2Controller}
 * with full topology export / idempotent import as YAML or JSON.
 *
 * <h2>Endpoints</h2>
 * <ul>
 *   <li>{@code GET  /api/v2/config/export} — serialize configuration as JSON or YAML</li>
 *   <li>{@code POST /api/v2/config/import} — idempotent import (JSON or YAML body)</li>
 * </ul>
 *
 * <h2>Content-type negotiation</h2>
 * <ul>
 *   <li>{@code Accept: application/yaml}, {@code ?format=yaml}, or {@code ?format=yml}
 *       → YAML response/body</li>
 *   <li>Default / JSON → standard {@code application/json}</li>
 * </ul>
 *
 * <h2>Dry-run</h2>
 * <p>Pass {@code ?dryRun=true} to validate and report planned changes without
 * writing anything to the ManifoldCF repository.</p>
 *
 * <h2>Placeholder substitution</h2>
 * <p>Import manifests accept {@code ${ENV_VAR_NAME}} placeholders.</p>
 */
@RestController
@RequestMapping("/api/v2/config")
@Tag(name = "Configuration-as-Code",
     description = "Declarative YAML/JSON topology export and idempotent import with dry-run validation")
public class ConfigV2Controller {

    /**
     * Used as the response media type for every YAML export, including when the client asked for
     * text/yaml.
     */
    public static final String APPLICATION_YAML_VALUE = "application/yaml";

    private final ManifoldCFApiV2Service service;

    public ConfigV2Controller(final ManifoldCFApiV2Service service) {
        this.service = service;
    }

    /**
     * Exports the complete ManifoldCF topology as a declarative manifest.
     *
     * <p>Secrets are masked; all authority groups, connections, and jobs are
     * included.</p>
     *
     * @param format       {@code json} or {@code yaml} (default is derived from
     *                     {@code Accept} header)
     * @param acceptHeader inbound {@code Accept} header value
     * @param req          servlet request
     * @return serialized manifest in the requested format
     */
    @GetMapping(
            path = "/export",
            produces = {
                MediaType.APPLICATION_JSON_VALUE,
                APPLICATION_YAML_VALUE,
                "text/yaml",
                "application/x-yaml"
            })
    @Operation(
            summary = "Export complete ManifoldCF topology",
            description = "Exports authority groups, connections, and jobs as a declarative JSON or "
                    + "YAML manifest with obfuscated secrets masked.")
    public ResponseEntity<String> exportConfig(
            @Parameter(description = "Output format ('json' or 'yaml'); overrides Accept header when specified")
            @RequestParam(name = "format", required = false) final String format,
            @RequestHeader(name = "Accept", required = false) final String acceptHeader,
            final HttpServletRequest req) {

        // An explicit format wins: any value other than yaml or yml, for example json or xml,
        // gives JSON even with Accept: application/yaml. Accept is checked only when format is
        // absent, and by substring, so text/yaml and application/x-yaml both select YAML.
        boolean yaml = "yaml".equalsIgnoreCase(format)
                || "yml".equalsIgnoreCase(format)
                || (format == null && acceptHeader != null
                        && acceptHeader.toLowerCase().contains("yaml"));

        // The authorizer comes from ConnectionsV2Controller's static helper, so both controllers
        // derive it from the request the same way.
        ApiV2Models.ConfigManifest manifest = service.exportConfig(
                ConnectionsV2Controller.authorizer(req));

        // The yaml flag decided above is the only input that chooses the output syntax.
        String body = service.serializeManifest(manifest, yaml);
        MediaType mediaType = yaml
                ? MediaType.parseMediaType(APPLICATION_YAML_VALUE)
                : MediaType.APPLICATION_JSON;
        // Always answers 200 here; errors raised by the service are not caught in this method.
        return ResponseEntity.ok().contentType(mediaType).body(body);
    }

    /**
     * Idempotently imports a declarative manifest (JSON or YAML body).
     *
     * <p>All entities are created or updated in dependency order.</p>
     *
     * <p>Use {@code ?dryRun=true} to validate without mutating state.</p>
     *
     * @param dryRun  when {@code true}, validates the manifest and returns a
     *                result without persisting changes
     * @param ct      {@code Content-Type} of the request body
     * @param body    raw manifest as a JSON or YAML string
     * @param req     servlet request
     * @return 200 with a {@link ApiV2Models.ConfigImportResult} when the manifest
     *         is valid, otherwise 400 with the same result
     */
    @PostMapping(
            path = "/import",
            consumes = {
                MediaType.APPLICATION_JSON_VALUE,
                APPLICATION_YAML_VALUE,
                "text/yaml",
                "text/plain"
            },
            produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(
            summary = "Import declarative ManifoldCF topology",
            description = "Applies a JSON or YAML manifest idempotently in dependency order. "
                    + "Supports ${ENV_VAR} placeholders and dryRun validation.")
    public ResponseEntity<ApiV2Models.ConfigImportResult> importConfig(
            @Parameter(description = "When true, validates the manifest and reports planned changes without mutating state")
            @RequestParam(name = "dryRun", defaultValue = "false") final boolean dryRun,
            @RequestHeader(name = "Content-Type", required = false) final String ct,
            @RequestBody final String body,
            final HttpServletRequest req) {

        // The body counts as YAML when Content-Type mentions yaml or its trimmed text does not
        // start with "{". Example: text/plain with "jobs: []" is YAML, and text/plain with
        // {"jobs":[]} is JSON. application/json with a top-level array "[...]" is also treated as
        // YAML.
        boolean yaml = (ct != null && ct.toLowerCase().contains("yaml"))
                || (body != null && !body.trim().startsWith("{"));

        // dryRun is forwarded unchanged; the service decides whether anything is written.
        ApiV2Models.ConfigImportResult result = service.importConfig(
                body, yaml, dryRun, ConnectionsV2Controller.authorizer(req));

        // Only valid() picks the status: the same result body comes back with 200 or 400, so
        // clients read error details from it in both cases.
        return result.valid()
                ? ResponseEntity.ok(result)
                : ResponseEntity.badRequest().body(result);
    }
}
