/*
 * Lets API clients render and submit ManifoldCF connector configuration forms and job
 * specification forms without a servlet request, by calling the connectors' own UI hooks and
 * capturing the HTML they write. Each public method first checks a numeric capability through
 * requireCapability and makes a thread context. It then turns JSON maps into ConfigParams or
 * Specification objects, falling back to stored connections or a saved job, and calls header, body
 * or post hooks through the static factories or through pooled connector instances.
 * StringHttpOutput collects the emitted HTML, and MapPostParameters serves the submitted form
 * fields and Base64 binary fields; both delegate password mapping to the caller's PasswordMapper.
 * Post hooks change the parameter objects in place, and those same objects are then rendered and
 * serialized back to maps for the response.
 */
package org.apache.manifoldcf.springboot.api.v2.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.manifoldcf.agents.interfaces.IOutputConnection;
import org.apache.manifoldcf.agents.interfaces.IOutputConnectionManager;
import org.apache.manifoldcf.agents.interfaces.IOutputConnector;
import org.apache.manifoldcf.agents.interfaces.IOutputConnectorPool;
import org.apache.manifoldcf.agents.interfaces.ITransformationConnection;
import org.apache.manifoldcf.agents.interfaces.ITransformationConnectionManager;
import org.apache.manifoldcf.agents.interfaces.ITransformationConnector;
import org.apache.manifoldcf.agents.interfaces.ITransformationConnectorPool;
import org.apache.manifoldcf.agents.interfaces.OutputConnectionManagerFactory;
import org.apache.manifoldcf.agents.interfaces.OutputConnectorFactory;
import org.apache.manifoldcf.agents.interfaces.OutputConnectorPoolFactory;
import org.apache.manifoldcf.agents.interfaces.TransformationConnectionManagerFactory;
import org.apache.manifoldcf.agents.interfaces.TransformationConnectorFactory;
import org.apache.manifoldcf.agents.interfaces.TransformationConnectorPoolFactory;
import org.apache.manifoldcf.authorities.interfaces.AuthorityConnectionManagerFactory;
import org.apache.manifoldcf.authorities.interfaces.AuthorityConnectorFactory;
import org.apache.manifoldcf.authorities.interfaces.AuthorityConnectorPoolFactory;
import org.apache.manifoldcf.authorities.interfaces.IAuthorityConnection;
import org.apache.manifoldcf.authorities.interfaces.IAuthorityConnector;
import org.apache.manifoldcf.authorities.interfaces.IAuthorityConnectorPool;
import org.apache.manifoldcf.authorities.interfaces.IMappingConnection;
import org.apache.manifoldcf.authorities.interfaces.IMappingConnector;
import org.apache.manifoldcf.authorities.interfaces.IMappingConnectorPool;
import org.apache.manifoldcf.authorities.interfaces.MappingConnectionManagerFactory;
import org.apache.manifoldcf.authorities.interfaces.MappingConnectorFactory;
import org.apache.manifoldcf.authorities.interfaces.MappingConnectorPoolFactory;
import org.apache.manifoldcf.core.interfaces.BinaryInput;
import org.apache.manifoldcf.core.interfaces.ConfigParams;
import org.apache.manifoldcf.core.interfaces.IAuthorizer;
import org.apache.manifoldcf.core.interfaces.IHTTPOutput;
import org.apache.manifoldcf.core.interfaces.IPostParameters;
import org.apache.manifoldcf.core.interfaces.IThreadContext;
import org.apache.manifoldcf.core.interfaces.ManifoldCFException;
import org.apache.manifoldcf.core.interfaces.Specification;
import org.apache.manifoldcf.core.interfaces.TempFileInput;
import org.apache.manifoldcf.core.interfaces.ThreadContextFactory;
import org.apache.manifoldcf.crawler.interfaces.IJobDescription;
import org.apache.manifoldcf.crawler.interfaces.IJobManager;
import org.apache.manifoldcf.crawler.interfaces.INotificationConnection;
import org.apache.manifoldcf.crawler.interfaces.INotificationConnectionManager;
import org.apache.manifoldcf.crawler.interfaces.INotificationConnector;
import org.apache.manifoldcf.crawler.interfaces.INotificationConnectorPool;
import org.apache.manifoldcf.crawler.interfaces.IRepositoryConnection;
import org.apache.manifoldcf.crawler.interfaces.IRepositoryConnectionManager;
import org.apache.manifoldcf.crawler.interfaces.IRepositoryConnector;
import org.apache.manifoldcf.crawler.interfaces.IRepositoryConnectorPool;
import org.apache.manifoldcf.crawler.interfaces.JobManagerFactory;
import org.apache.manifoldcf.crawler.interfaces.NotificationConnectionManagerFactory;
import org.apache.manifoldcf.crawler.interfaces.NotificationConnectorFactory;
import org.apache.manifoldcf.crawler.interfaces.NotificationConnectorPoolFactory;
import org.apache.manifoldcf.crawler.interfaces.RepositoryConnectionManagerFactory;
import org.apache.manifoldcf.crawler.interfaces.RepositoryConnectorFactory;
import org.apache.manifoldcf.crawler.interfaces.RepositoryConnectorPoolFactory;
import org.apache.manifoldcf.springboot.api.v2.exception.ApiV2Exception;
import org.apache.manifoldcf.ui.passwords.PasswordMapper;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Headless proxy for ManifoldCF connector UI rendering and form processing.
 *
 * <p>Connector HTML is captured into strings through an {@link IHTTPOutput} that delegates
 * password mapping to a {@link PasswordMapper}.
 */
@Service
public class ConnectorUiV2Service {

    /**
     * Generic type token that makes Jackson read JSON text into a Map<String, Object> instead of a
     * raw map. configToMap and specToMap both use it for the return value of the response records.
     */
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {};

    /**
     * One Jackson mapper for the whole service. It serializes incoming maps to JSON text for
     * fromJSON and reads toJSON text back into maps. It is never reconfigured after construction,
     * so concurrent requests can share it.
     */
    private final ObjectMapper jsonMapper = new ObjectMapper();

    /**
     * Rendered or processed ordered configuration UI for a connection.
     *
     * @param resourceType canonical V2 resource type.
     * @param className connector implementation class name.
     * @param tabs ordered tab names exposed by the connector.
     * @param activeTab tab whose body was rendered.
     * @param headerHtml connector-provided header HTML.
     * @param bodyHtml active tab body HTML.
     * @param configuration current configuration after any process-mode normalization.
     * @param error connector validation error returned by process mode, if any.
     */
    public record ConnectionUiResponse(
        String resourceType,
        String className,
        List<String> tabs,
        String activeTab,
        String headerHtml,
        String bodyHtml,
        Map<String, Object> configuration,
        String error
    ) {}

    /**
     * Stage submitted during job UI processing.
     *
     * @param stageType stage type: output, transformation or notification.
     * @param connectionName connection whose connector renders the stage.
     * @param specification current stage specification; when empty, the saved job's value is used.
     */
    public record JobStageSpecRequest(
        String stageType,
        String connectionName,
        Map<String, Object> specification
    ) {}

    /**
     * One visible job tab.
     *
     * @param tabName tab label.
     * @param sequenceNumber 0 for the repository connector, or stage position plus one.
     * @param stageType job role of the connector owning this tab.
     * @param connectionName connection name owning this tab.
     */
    public record JobTabDescriptor(
        String tabName,
        int sequenceNumber,
        String stageType,
        String connectionName
    ) {}

    /**
     * Rendered or processed job UI.
     *
     * @param tabs ordered tabs from all job participants.
     * @param activeTab selected tab name.
     * @param activeSequenceNumber selected tab sequence number.
     * @param headerHtml connector header fragments.
     * @param bodyHtml active tab body fragments.
     * @param documentSpecification current repository specification.
     * @param stageSpecifications current stage specifications, in stage order.
     * @param relationshipTypes repository relationship types.
     * @param error first connector process error, if any.
     */
    public record JobUiResponse(
        List<JobTabDescriptor> tabs,
        String activeTab,
        int activeSequenceNumber,
        String headerHtml,
        String bodyHtml,
        Map<String, Object> documentSpecification,
        List<Map<String, Object>> stageSpecifications,
        List<String> relationshipTypes,
        String error
    ) {}

    /**
     * Read-only connection view.
     *
     * @param resourceType canonical V2 resource type.
     * @param name connection name.
     * @param status connector status message, or {@code N/A} for an unsupported resource type.
     * @param configurationHtml connector-generated read-only HTML produced for the configuration.
     */
    public record ConnectionViewResponse(
        String resourceType,
        String name,
        String status,
        String configurationHtml
    ) {}

    /**
     * One read-only job connector view section.
     *
     * @param sequenceNumber 0 for the repository connector, or stage position plus one.
     * @param stageType role of the connector.
     * @param connectionName connection whose connector produced this view.
     * @param specificationHtml connector-generated read-only specification HTML.
     */
    public record JobStageView(
        int sequenceNumber,
        String stageType,
        String connectionName,
        String specificationHtml
    ) {}

    /**
     * Complete read-only job view assembled from the job connector view hooks.
     *
     * @param jobId integer job identifier supplied by the caller.
     * @param stageViews repository, pipeline and notification views.
     */
    public record JobViewResponse(
        String jobId,
        List<JobStageView> stageViews
    ) {}

    /**
     * Render the ordered configuration page owned by a connection connector.
     *
     * @param resourceType canonical V2 resource type.
     * @param className connector implementation to instantiate.
     * @param connectionName optional existing connection whose persisted configuration is used as
     *     a fallback.
     * @param configuration current JSON configuration object.
     * @param requestedTab optional tab to render. An invalid value falls back to the first tab.
     * @param locale UI locale supplied by the caller.
     * @param passwordMapper password mapper used by the connector output.
     * @param authorizer caller authorization service.
     * @return rendered tab metadata and HTML fragments.
     */
    public ConnectionUiResponse renderConnectionUi(
        final String resourceType,
        final String className,
        final String connectionName,
        final Map<String, Object> configuration,
        final String requestedTab,
        final Locale locale,
        final PasswordMapper passwordMapper,
        final IAuthorizer authorizer
    ) {
        // Capability 4 is checked before any other work. requireCapability throws 401 for a null
        // authorizer and 403 when the check is refused.
        requireCapability(authorizer, 4);
        // A blank class name is not an error when rendering. The response echoes the supplied
        // configuration map unchanged, or an empty map for null, with no tabs and empty HTML, and
        // no connector is called.
        if (className == null || className.isBlank()) {
            return new ConnectionUiResponse(
                resourceType, "", List.of(), "", "", "",
                configuration != null ? configuration : Map.of(), null);
        }
        // Thread context used by every manager, pool and factory call of this request. It is
        // passed down to the helpers instead of being made again; requireCapability is the only
        // helper that makes its own.
        IThreadContext tc = ThreadContextFactory.make();
        try {
            // A non-empty supplied configuration takes priority over the stored connection;
            // resolveConfigParams describes the fallback order.
            final ConfigParams params = resolveConfigParams(tc, resourceType, connectionName, configuration);
            return buildConnectionUiResponse(tc, resourceType, className, params, requestedTab, locale, passwordMapper, null);
        } catch (final ApiV2Exception e) {
            // ApiV2Exception passes through unchanged, so a status chosen deeper down (400 for an
            // unsupported resource type, for example) reaches the caller. Any other exception is
            // wrapped as a 500 carrying its message.
            throw e;
        } catch (final Exception e) {
            // Connector code and JSON parsing can throw checked or unchecked exceptions. Wrapping
            // them keeps the method's signature free of checked exceptions, and the original is
            // kept as the cause.
            throw new ApiV2Exception(HttpStatus.INTERNAL_SERVER_ERROR, "Connector UI Render Error", e.getMessage(), e);
        }
    }

    /**
     * Execute the connector's {@code ...Post} callback and return its normalized HTML.
     *
     * @param resourceType canonical V2 resource type.
     * @param className connector implementation to instantiate.
     * @param connectionName optional persisted connection supplying fallback values.
     * @param configuration current JSON configuration object.
     * @param formFields form values keyed by field name.
     * @param binaryFieldsBase64 binary values keyed by field name.
     * @param nextTab tab to render after processing.
     * @param locale UI locale supplied by the caller.
     * @param passwordMapper password mapper. The callback receives this same mapper.
     * @param authorizer caller authorization service.
     * @return normalized configuration, rendered HTML, active tab, and optional connector error.
     */
    public ConnectionUiResponse processConnectionUi(
        final String resourceType,
        final String className,
        final String connectionName,
        final Map<String, Object> configuration,
        final Map<String, List<String>> formFields,
        final Map<String, String> binaryFieldsBase64,
        final String nextTab,
        final Locale locale,
        final PasswordMapper passwordMapper,
        final IAuthorizer authorizer
    ) {
        // Processing needs a connector to run the post hook, so a blank class name is rejected
        // with 400 here, unlike in renderConnectionUi.
        requireCapability(authorizer, 4);
        if (className == null || className.isBlank()) {
            throw new ApiV2Exception(HttpStatus.BAD_REQUEST, "Invalid Request", "className is required.");
        }
        IThreadContext tc = ThreadContextFactory.make();
        try {
            final ConfigParams params = resolveConfigParams(tc, resourceType, connectionName, configuration);
            // Form fields and binary fields are copied into MapPostParameters before any hook
            // runs. Base64 that does not decode throws IllegalArgumentException in that
            // constructor, and the generic handler below turns it into a 500.
            final MapPostParameters postParams = new MapPostParameters(formFields, binaryFieldsBase64, passwordMapper);
            // The post hook reads postParams and edits params in place, returning an error string
            // or null. The same params object is then rendered and serialized, so the response
            // carries the configuration as the connector normalized it.
            final String error = invokeProcessConfigurationPost(tc, resourceType, className, postParams, locale, params);
            // Rendering still happens when error is non-null, so the client gets the form back
            // with the error attached. nextTab is checked against the tab list that the header
            // produces after the post.
            return buildConnectionUiResponse(tc, resourceType, className, params, nextTab, locale, passwordMapper, error);
        } catch (final ApiV2Exception e) {
            throw e;
        } catch (final Exception e) {
            // Same wrapping rule as in rendering, with a title that tells process failures apart
            // from render failures.
            throw new ApiV2Exception(HttpStatus.INTERNAL_SERVER_ERROR, "Connector UI Process Error", e.getMessage(), e);
        }
    }

    /**
     * Render repository and pipeline specification tabs from supplied job layers.
     *
     * @param jobId optional integer job identifier used to fill absent in-memory specifications.
     * @param repositoryConnectionName repository connection name.
     * @param documentSpecMap current repository specification, or an existing job value when absent.
     * @param stages ordered pipeline stages.
     * @param requestedTab optional previously selected tab name.
     * @param requestedSeq optional previously selected sequence number.
     * @param locale UI locale supplied by the caller.
     * @param passwordMapper password mapper used by the connector output.
     * @param authorizer caller authorization service.
     * @return rendered job tab metadata, specifications, and HTML fragments.
     */
    public JobUiResponse renderJobUi(
        final String jobId,
        final String repositoryConnectionName,
        final Map<String, Object> documentSpecMap,
        final List<JobStageSpecRequest> stages,
        final String requestedTab,
        final Integer requestedSeq,
        final Locale locale,
        final PasswordMapper passwordMapper,
        final IAuthorizer authorizer
    ) {
        // Job UI calls check capability 5, where connection UI calls check 4.
        requireCapability(authorizer, 5);
        IThreadContext tc = ThreadContextFactory.make();
        try {
            // A null stage list is treated as empty, so the resolver and builder loops need no
            // null checks.
            final List<JobStageSpecRequest> safeStages = stages != null ? stages : List.of();
            // The repository specification comes from the request map when it is non-empty;
            // otherwise it comes from the saved job named by jobId, or is empty. resolveStageSpecs
            // applies the same fallback for each stage.
            final Specification docSpec = resolveJobDocSpec(tc, jobId, documentSpecMap);
            final List<Specification> stageSpecs = resolveStageSpecs(tc, jobId, safeStages);
            // Passing null as the error marks this as a plain render with no post step.
            return buildJobUiResponse(tc, repositoryConnectionName, docSpec, safeStages, stageSpecs,
                requestedTab, requestedSeq, locale, passwordMapper, null);
        } catch (final ApiV2Exception e) {
            throw e;
        } catch (final Exception e) {
            // Exceptions other than ApiV2Exception from connectors or specification parsing become
            // a 500, with the cause kept.
            throw new ApiV2Exception(HttpStatus.INTERNAL_SERVER_ERROR, "Job Connector UI Render Error", e.getMessage(), e);
        }
    }

    /**
     * Execute connector {@code ...Post} callbacks for all supplied job layers, in job order.
     *
     * @param jobId optional integer job identifier used to fill absent in-memory specifications.
     * @param repositoryConnectionName repository connection name.
     * @param documentSpecMap current repository specification.
     * @param stages ordered pipeline stages.
     * @param formFields form values keyed by field name.
     * @param binaryFieldsBase64 binary values keyed by field name.
     * @param nextTab tab to render after processing.
     * @param nextSeq sequence number to render after processing.
     * @param locale UI locale supplied by the caller.
     * @param passwordMapper password mapper. All callbacks receive this same mapper.
     * @param authorizer caller authorization service.
     * @return normalized specifications plus rendered HTML and first connector error, if any.
     */
    public JobUiResponse processJobUi(
        final String jobId,
        final String repositoryConnectionName,
        final Map<String, Object> documentSpecMap,
        final List<JobStageSpecRequest> stages,
        final Map<String, List<String>> formFields,
        final Map<String, String> binaryFieldsBase64,
        final String nextTab,
        final Integer nextSeq,
        final Locale locale,
        final PasswordMapper passwordMapper,
        final IAuthorizer authorizer
    ) {
        // Processing job forms checks the same capability 5 as rendering them.
        requireCapability(authorizer, 5);
        IThreadContext tc = ThreadContextFactory.make();
        try {
            final List<JobStageSpecRequest> safeStages = stages != null ? stages : List.of();
            final Specification docSpec = resolveJobDocSpec(tc, jobId, documentSpecMap);
            final List<Specification> stageSpecs = resolveStageSpecs(tc, jobId, safeStages);
            // One parameter object is shared by the repository hook and every stage hook. A
            // setParameter made by one connector is therefore visible to the connectors that run
            // after it.
            final MapPostParameters postParams = new MapPostParameters(formFields, binaryFieldsBase64, passwordMapper);

            // Holds the first non-null error. Once it is set, the remaining stage hooks are
            // skipped.
            String error = null;
            // Repository
            if (repositoryConnectionName != null && !repositoryConnectionName.isBlank()) {
                // The repository hook runs only when the name is non-blank, the connection exists
                // and the pool returns a connector. In every other case it is skipped silently and
                // error stays null.
                final IRepositoryConnectionManager repoMgr = RepositoryConnectionManagerFactory.make(tc);
                final IRepositoryConnection repoConn = repoMgr.load(repositoryConnectionName);
                if (repoConn != null) {
                    final IRepositoryConnectorPool pool = RepositoryConnectorPoolFactory.make(tc);
                    // Connectors are borrowed from a pool. The finally block returns this one even
                    // if the hook throws, and the exception still propagates to the generic
                    // handler.
                    final IRepositoryConnector connector = pool.grab(repoConn);
                    if (connector != null) {
                        try {
                            // Sequence number 0 identifies the repository connector in the posted
                            // field names. The hook edits docSpec in place, and buildJobUiResponse
                            // then renders and serializes that same object.
                            error = connector.processSpecificationPost(postParams, locale, docSpec, 0);
                        } finally {
                            pool.release(repoConn, connector);
                        }
                    }
                }
            }
            // Pipeline stages
            if (error == null) {
                // Stage i uses sequence 1 + i, the same numbering buildJobUiResponse gives its
                // tabs, so posted field names line up with the rendered form. Example: stages
                // [output, transformation] get 1 and 2.
                for (int i = 0; i < safeStages.size(); i++) {
                    final JobStageSpecRequest stage = safeStages.get(i);
                    // A stage without a connection name is skipped but keeps its index. Later
                    // stages therefore keep sequence 1 + i, and stageSpecs stays aligned with
                    // safeStages.
                    if (stage.connectionName() == null || stage.connectionName().isBlank()) {
                        continue;
                    }
                    final int seq = 1 + i;
                    // resolveStageSpecs returns exactly one entry per stage in the same order, so
                    // index i always exists here.
                    final Specification spec = stageSpecs.get(i);
                    // The helper returns null for an unknown stage type, a missing connection or a
                    // connector the pool cannot provide, so such stages never stop the loop.
                    error = processStageSpecificationPost(tc, stage.stageType(), stage.connectionName(),
                        postParams, locale, spec, seq);
                    // The first error stops the loop. Later stage specifications stay as
                    // resolveStageSpecs produced them, and those values are still rendered and
                    // returned.
                    if (error != null) {
                        break;
                    }
                }
            }
            // The response is rendered from the specifications as the executed hooks left them,
            // and carries the first error, if any.
            return buildJobUiResponse(tc, repositoryConnectionName, docSpec, safeStages, stageSpecs,
                nextTab, nextSeq, locale, passwordMapper, error);
        } catch (final ApiV2Exception e) {
            throw e;
        } catch (final Exception e) {
            // Failures outside ApiV2Exception become a 500 with their message, including Base64
            // decoding errors raised while building the post parameters.
            throw new ApiV2Exception(HttpStatus.INTERNAL_SERVER_ERROR, "Job Connector UI Process Error", e.getMessage(), e);
        }
    }

    // -------------------------------------------------------------------------
    // View hooks
    // -------------------------------------------------------------------------

    /**
     * Render the view hook for one saved connection.
     *
     * @param resourceType canonical V2 resource type.
     * @param connectionName persisted connection whose connector performs rendering.
     * @param locale UI locale supplied by the caller.
     * @param passwordMapper password mapper used by the connector view.
     * @param authorizer caller authorization service.
     * @return connector status and HTML generated from stored configuration.
     */
    public ConnectionViewResponse viewConnectionUi(
        final String resourceType,
        final String connectionName,
        final Locale locale,
        final PasswordMapper passwordMapper,
        final IAuthorizer authorizer
    ) {
        // Viewing a saved connection checks capability 1.
        requireCapability(authorizer, 1);
        // A name is required because this view renders stored configuration only and never takes a
        // configuration from the request.
        if (connectionName == null || connectionName.isBlank()) {
            throw new ApiV2Exception(HttpStatus.BAD_REQUEST, "Invalid Request", "connectionName is required.");
        }
        IThreadContext tc = ThreadContextFactory.make();
        // One buffer serves the whole switch. Only the chosen branch writes to it, so each
        // response holds a single connector's HTML.
        final StringHttpOutput out = new StringHttpOutput(passwordMapper);
        try {
            // Every branch follows the same pattern for its connection kind: load the connection,
            // answer 404 if it is missing, render the stored configuration through the factory by
            // class name, then borrow a pooled connector to obtain its status text.
            return switch (resourceType) {
                case "repository-connections" -> {
                    final IRepositoryConnection conn = RepositoryConnectionManagerFactory.make(tc).load(connectionName);
                    if (conn == null) {
                        // This ApiV2Exception is thrown inside the switch and reaches the catch
                        // below, which rethrows it unchanged so the 404 survives.
                        throw new ApiV2Exception(HttpStatus.NOT_FOUND, "Not Found", "Connection not found: " + connectionName);
                    }
                    // The view hook runs before the status check, so the HTML is produced even
                    // when the pool cannot provide a connector afterwards.
                    RepositoryConnectorFactory.viewConfiguration(tc, conn.getClassName(), out, locale, conn.getConfigParams());
                    String status;
                    // Status failures are written into the status text instead of failing the
                    // request, so the configuration view is still returned. A null connector from
                    // the pool is reported as not installed, and check() runs only while the
                    // connector is borrowed.
                    try {
                        final IRepositoryConnectorPool pool = RepositoryConnectorPoolFactory.make(tc);
                        final IRepositoryConnector c = pool.grab(conn);
                        if (c == null) { status = "Connector is not installed"; }
                        else { try { status = c.check(); } finally { pool.release(conn, c); } }
                    } catch (final Exception e) { status = "Threw exception: " + e.getMessage(); }
                    // The buffer is read only after both the view hook and the status check, so it
                    // holds exactly what the view hook wrote.
                    yield new ConnectionViewResponse(resourceType, connectionName, status, out.toString());
                }
                case "output-connections" -> {
                    final IOutputConnection conn = OutputConnectionManagerFactory.make(tc).load(connectionName);
                    if (conn == null) {
                        throw new ApiV2Exception(HttpStatus.NOT_FOUND, "Not Found", "Connection not found: " + connectionName);
                    }
                    // Same load, view and status sequence as the repository branch, using the
                    // output manager, factory and pool.
                    OutputConnectorFactory.viewConfiguration(tc, conn.getClassName(), out, locale, conn.getConfigParams());
                    String status;
                    try {
                        final IOutputConnectorPool pool = OutputConnectorPoolFactory.make(tc);
                        final IOutputConnector c = pool.grab(conn);
                        if (c == null) { status = "Connector is not installed"; }
                        else { try { status = c.check(); } finally { pool.release(conn, c); } }
                    } catch (final Exception e) { status = "Threw exception: " + e.getMessage(); }
                    yield new ConnectionViewResponse(resourceType, connectionName, status, out.toString());
                }
                case "transformation-connections" -> {
                    final ITransformationConnection conn = TransformationConnectionManagerFactory.make(tc).load(connectionName);
                    if (conn == null) {
                        throw new ApiV2Exception(HttpStatus.NOT_FOUND, "Not Found", "Connection not found: " + connectionName);
                    }
                    // Same sequence again for transformation connections, with the transformation
                    // manager, factory and pool.
                    TransformationConnectorFactory.viewConfiguration(tc, conn.getClassName(), out, locale, conn.getConfigParams());
                    String status;
                    try {
                        final ITransformationConnectorPool pool = TransformationConnectorPoolFactory.make(tc);
                        final ITransformationConnector c = pool.grab(conn);
                        if (c == null) { status = "Connector is not installed"; }
                        else { try { status = c.check(); } finally { pool.release(conn, c); } }
                    } catch (final Exception e) { status = "Threw exception: " + e.getMessage(); }
                    yield new ConnectionViewResponse(resourceType, connectionName, status, out.toString());
                }
                case "authority-connections" -> {
                    final IAuthorityConnection conn = AuthorityConnectionManagerFactory.make(tc).load(connectionName);
                    if (conn == null) {
                        throw new ApiV2Exception(HttpStatus.NOT_FOUND, "Not Found", "Connection not found: " + connectionName);
                    }
                    // Authority connections follow the same sequence through the authority factory
                    // and pool.
                    AuthorityConnectorFactory.viewConfiguration(tc, conn.getClassName(), out, locale, conn.getConfigParams());
                    String status;
                    try {
                        final IAuthorityConnectorPool pool = AuthorityConnectorPoolFactory.make(tc);
                        final IAuthorityConnector c = pool.grab(conn);
                        if (c == null) { status = "Connector is not installed"; }
                        else { try { status = c.check(); } finally { pool.release(conn, c); } }
                    } catch (final Exception e) { status = "Threw exception: " + e.getMessage(); }
                    yield new ConnectionViewResponse(resourceType, connectionName, status, out.toString());
                }
                case "mapping-connections" -> {
                    final IMappingConnection conn = MappingConnectionManagerFactory.make(tc).load(connectionName);
                    if (conn == null) {
                        throw new ApiV2Exception(HttpStatus.NOT_FOUND, "Not Found", "Connection not found: " + connectionName);
                    }
                    // Mapping connections follow the same sequence through the mapping factory and
                    // pool.
                    MappingConnectorFactory.viewConfiguration(tc, conn.getClassName(), out, locale, conn.getConfigParams());
                    String status;
                    try {
                        final IMappingConnectorPool pool = MappingConnectorPoolFactory.make(tc);
                        final IMappingConnector c = pool.grab(conn);
                        if (c == null) { status = "Connector is not installed"; }
                        else { try { status = c.check(); } finally { pool.release(conn, c); } }
                    } catch (final Exception e) { status = "Threw exception: " + e.getMessage(); }
                    yield new ConnectionViewResponse(resourceType, connectionName, status, out.toString());
                }
                case "notification-connections" -> {
                    final INotificationConnection conn = NotificationConnectionManagerFactory.make(tc).load(connectionName);
                    if (conn == null) {
                        throw new ApiV2Exception(HttpStatus.NOT_FOUND, "Not Found", "Connection not found: " + connectionName);
                    }
                    // Notification connections follow the same sequence through the notification
                    // factory and pool.
                    NotificationConnectorFactory.viewConfiguration(tc, conn.getClassName(), out, locale, conn.getConfigParams());
                    String status;
                    try {
                        final INotificationConnectorPool pool = NotificationConnectorPoolFactory.make(tc);
                        final INotificationConnector c = pool.grab(conn);
                        if (c == null) { status = "Connector is not installed"; }
                        else { try { status = c.check(); } finally { pool.release(conn, c); } }
                    } catch (final Exception e) { status = "Threw exception: " + e.getMessage(); }
                    yield new ConnectionViewResponse(resourceType, connectionName, status, out.toString());
                }
                // An unrecognized resource type returns a placeholder status of N/A with empty
                // HTML rather than a 400. The UI render and process paths reject the same input.
                default -> new ConnectionViewResponse(resourceType, connectionName, "N/A", "");
            };
        } catch (final ApiV2Exception e) {
            throw e;
        } catch (final Exception e) {
            // Errors from the view hooks or the managers become a 500; status errors never get
            // here because they are caught per branch.
            throw new ApiV2Exception(HttpStatus.INTERNAL_SERVER_ERROR, "Connection View Error", e.getMessage(), e);
        }
    }

    /**
     * Render view hooks for repository, pipeline and notification specifications of one saved job.
     *
     * @param jobId integer saved job identifier.
     * @param locale UI locale supplied by the caller.
     * @param passwordMapper password mapper used by connector views.
     * @param authorizer caller authorization service.
     * @return stage views in repository, pipeline, then notification order.
     */
    public JobViewResponse viewJobUi(
        final String jobId,
        final Locale locale,
        final PasswordMapper passwordMapper,
        final IAuthorizer authorizer
    ) {
        // Viewing a saved job checks capability 2.
        requireCapability(authorizer, 2);
        if (jobId == null || jobId.isBlank()) {
            throw new ApiV2Exception(HttpStatus.BAD_REQUEST, "Invalid Request", "jobId is required.");
        }
        IThreadContext tc = ThreadContextFactory.make();
        try {
            // Long.valueOf throws NumberFormatException for a non-numeric id. It has no dedicated
            // catch here, so it reaches the generic handler and becomes a 500, not a 400.
            final IJobDescription job = JobManagerFactory.make(tc).load(Long.valueOf(jobId), true);
            if (job == null) {
                throw new ApiV2Exception(HttpStatus.NOT_FOUND, "Not Found", "Job not found: " + jobId);
            }
            // Views are appended in repository, pipeline, notification order, and their sequence
            // numbers rise in the same order.
            final List<JobStageView> views = new ArrayList<>();

            // Repository
            final IRepositoryConnection repoConn = RepositoryConnectionManagerFactory.make(tc)
                .load(job.getConnectionName());
            // A missing repository connection leaves out the repository view entirely. A
            // connection whose connector the pool cannot provide still gets an entry, with empty
            // HTML.
            if (repoConn != null) {
                final StringHttpOutput out = new StringHttpOutput(passwordMapper);
                final IRepositoryConnectorPool pool = RepositoryConnectorPoolFactory.make(tc);
                final IRepositoryConnector c = pool.grab(repoConn);
                if (c != null) {
                    // Sequence 0 is passed so the repository connector renders with the same
                    // numbering the edit forms use.
                    try { c.viewSpecification(out, locale, job.getSpecification(), 0); }
                    finally { pool.release(repoConn, c); }
                }
                views.add(new JobStageView(0, "repository", job.getConnectionName(), out.toString()));
            }

            // Pipeline stages
            for (int j = 0; j < job.countPipelineStages(); j++) {
                final String stageConnName = job.getPipelineStageConnectionName(j);
                final Specification spec = job.getPipelineStageSpecification(j);
                final StringHttpOutput out = new StringHttpOutput(passwordMapper);
                if (job.getPipelineStageIsOutputConnection(j)) {
                    final IOutputConnection oc = OutputConnectionManagerFactory.make(tc).load(stageConnName);
                    if (oc != null) {
                        final IOutputConnectorPool pool = OutputConnectorPoolFactory.make(tc);
                        final IOutputConnector c = pool.grab(oc);
                        if (c != null) {
                            try { c.viewSpecification(out, locale, spec, 1 + j); }
                            finally { pool.release(oc, c); }
                        }
                    }
                    // The entry is added even when the connection or the connector is missing,
                    // with empty HTML, so each saved pipeline stage appears exactly once.
                    views.add(new JobStageView(1 + j, "output", stageConnName, out.toString()));
                } else {
                    final ITransformationConnection tcConn = TransformationConnectionManagerFactory.make(tc)
                        .load(stageConnName);
                    if (tcConn != null) {
                        final ITransformationConnectorPool pool = TransformationConnectorPoolFactory.make(tc);
                        final ITransformationConnector c = pool.grab(tcConn);
                        if (c != null) {
                            try { c.viewSpecification(out, locale, spec, 1 + j); }
                            finally { pool.release(tcConn, c); }
                        }
                    }
                    // Transformation stages get the same one-entry-per-stage guarantee, labelled
                    // transformation.
                    views.add(new JobStageView(1 + j, "transformation", stageConnName, out.toString()));
                }
            }

            // Notifications
            for (int j = 0; j < job.countNotifications(); j++) {
                final String notifConnName = job.getNotificationConnectionName(j);
                final Specification spec = job.getNotificationSpecification(j);
                final StringHttpOutput out = new StringHttpOutput(passwordMapper);
                final INotificationConnection nc = NotificationConnectionManagerFactory.make(tc).load(notifConnName);
                if (nc != null) {
                    final INotificationConnectorPool pool = NotificationConnectorPoolFactory.make(tc);
                    final INotificationConnector c = pool.grab(nc);
                    if (c != null) {
                        try { c.viewSpecification(out, locale, spec, 1 + job.countPipelineStages() + j); }
                        finally { pool.release(nc, c); }
                    }
                }
                // As with pipeline stages, a notification whose connection or connector is missing
                // still produces an entry, with empty HTML.
                views.add(new JobStageView(1 + job.countPipelineStages() + j, "notification", notifConnName, out.toString()));
            }

            // The caller's id string is echoed back as given, not the parsed number.
            return new JobViewResponse(jobId, views);
        } catch (final ApiV2Exception e) {
            throw e;
        } catch (final Exception e) {
            // Errors from the job manager or from any view hook become a 500 with the cause kept.
            throw new ApiV2Exception(HttpStatus.INTERNAL_SERVER_ERROR, "Job View Error", e.getMessage(), e);
        }
    }

    // -------------------------------------------------------------------------
    // Private helpers — stage dispatch
    // -------------------------------------------------------------------------

    private void outputStageSpecificationHeader(
        final IThreadContext tc,
        final String stageType,
        final String connectionName,
        final IHTTPOutput out,
        final Locale locale,
        final Specification spec,
        final int seq,
        final List<String> tabs
    ) throws Exception {
        // Dispatches the header hook for one job stage by its normalized type. Each branch loads
        // the connection, borrows a pooled connector, writes header HTML to out and appends the
        // stage's tab names to tabs. A missing connection, a missing connector or an unknown type
        // adds no tabs and no HTML.
        switch (normalizeStageType(stageType)) {
            case "output" -> {
                final IOutputConnectionManager mgr = OutputConnectionManagerFactory.make(tc);
                final IOutputConnection conn = mgr.load(connectionName);
                if (conn != null) {
                    final IOutputConnectorPool pool = OutputConnectorPoolFactory.make(tc);
                    final IOutputConnector connector = pool.grab(conn);
                    if (connector != null) {
                        // release runs in finally, so the connector goes back to the pool even if
                        // the hook throws; the exception then propagates to the caller's generic
                        // handler.
                        try { connector.outputSpecificationHeader(out, locale, spec, seq, tabs); }
                        finally { pool.release(conn, connector); }
                    }
                }
            }
            case "transformation" -> {
                final ITransformationConnectionManager mgr = TransformationConnectionManagerFactory.make(tc);
                final ITransformationConnection conn = mgr.load(connectionName);
                if (conn != null) {
                    final ITransformationConnectorPool pool = TransformationConnectorPoolFactory.make(tc);
                    final ITransformationConnector connector = pool.grab(conn);
                    if (connector != null) {
                        try { connector.outputSpecificationHeader(out, locale, spec, seq, tabs); }
                        finally { pool.release(conn, connector); }
                    }
                }
            }
            case "notification" -> {
                final INotificationConnectionManager mgr = NotificationConnectionManagerFactory.make(tc);
                final INotificationConnection conn = mgr.load(connectionName);
                if (conn != null) {
                    final INotificationConnectorPool pool = NotificationConnectorPoolFactory.make(tc);
                    final INotificationConnector connector = pool.grab(conn);
                    if (connector != null) {
                        try { connector.outputSpecificationHeader(out, locale, spec, seq, tabs); }
                        finally { pool.release(conn, connector); }
                    }
                }
            }
            // Unknown or null stage types contribute nothing, and the caller records no tabs for
            // them.
            default -> { /* unknown stage type, skip */ }
        }
    }

    /**
     * Renders one stage's specification body into out. Each connector receives its own seq
     * together with the active seq and tab, and decides for itself what to write based on whether
     * it owns the selected tab. A missing connection, a missing connector or an unknown type
     * writes nothing.
     */
    private void outputStageSpecificationBody(
        final IThreadContext tc,
        final String stageType,
        final String connectionName,
        final IHTTPOutput out,
        final Locale locale,
        final Specification spec,
        final int seq,
        final int activeSeq,
        final String activeTab
    ) throws Exception {
        switch (normalizeStageType(stageType)) {
            case "output" -> {
                final IOutputConnectionManager mgr = OutputConnectionManagerFactory.make(tc);
                final IOutputConnection conn = mgr.load(connectionName);
                if (conn != null) {
                    final IOutputConnectorPool pool = OutputConnectorPoolFactory.make(tc);
                    final IOutputConnector connector = pool.grab(conn);
                    if (connector != null) {
                        try { connector.outputSpecificationBody(out, locale, spec, seq, activeSeq, activeTab); }
                        finally { pool.release(conn, connector); }
                    }
                }
            }
            case "transformation" -> {
                final ITransformationConnectionManager mgr = TransformationConnectionManagerFactory.make(tc);
                final ITransformationConnection conn = mgr.load(connectionName);
                if (conn != null) {
                    final ITransformationConnectorPool pool = TransformationConnectorPoolFactory.make(tc);
                    final ITransformationConnector connector = pool.grab(conn);
                    if (connector != null) {
                        try { connector.outputSpecificationBody(out, locale, spec, seq, activeSeq, activeTab); }
                        finally { pool.release(conn, connector); }
                    }
                }
            }
            case "notification" -> {
                final INotificationConnectionManager mgr = NotificationConnectionManagerFactory.make(tc);
                final INotificationConnection conn = mgr.load(connectionName);
                if (conn != null) {
                    final INotificationConnectorPool pool = NotificationConnectorPoolFactory.make(tc);
                    final INotificationConnector connector = pool.grab(conn);
                    if (connector != null) {
                        try { connector.outputSpecificationBody(out, locale, spec, seq, activeSeq, activeTab); }
                        finally { pool.release(conn, connector); }
                    }
                }
            }
            default -> { /* unknown stage type, skip */ }
        }
    }

    /**
     * Runs one stage's post hook and returns its error text, or null on success. Null is also
     * returned for an unknown type, a missing connection or a connector the pool cannot provide,
     * so callers cannot tell a skipped stage from a successful one.
     */
    private String processStageSpecificationPost(
        final IThreadContext tc,
        final String stageType,
        final String connectionName,
        final IPostParameters postParams,
        final Locale locale,
        final Specification spec,
        final int seq
    ) throws Exception {
        return switch (normalizeStageType(stageType)) {
            case "output" -> {
                final IOutputConnectionManager mgr = OutputConnectionManagerFactory.make(tc);
                final IOutputConnection conn = mgr.load(connectionName);
                if (conn == null) {
                    // yield null leaves the switch expression before anything is borrowed from the
                    // pool, so there is nothing to release.
                    yield null;
                }
                final IOutputConnectorPool pool = OutputConnectorPoolFactory.make(tc);
                final IOutputConnector connector = pool.grab(conn);
                if (connector == null) {
                    yield null;
                }
                // yield inside try passes the hook's result out of the switch, but the finally
                // block runs first and returns the connector to the pool.
                try {
                    yield connector.processSpecificationPost(postParams, locale, spec, seq);
                } finally {
                    pool.release(conn, connector);
                }
            }
            case "transformation" -> {
                final ITransformationConnectionManager mgr = TransformationConnectionManagerFactory.make(tc);
                final ITransformationConnection conn = mgr.load(connectionName);
                if (conn == null) {
                    yield null;
                }
                final ITransformationConnectorPool pool = TransformationConnectorPoolFactory.make(tc);
                final ITransformationConnector connector = pool.grab(conn);
                if (connector == null) {
                    yield null;
                }
                try {
                    yield connector.processSpecificationPost(postParams, locale, spec, seq);
                } finally {
                    pool.release(conn, connector);
                }
            }
            case "notification" -> {
                final INotificationConnectionManager mgr = NotificationConnectionManagerFactory.make(tc);
                final INotificationConnection conn = mgr.load(connectionName);
                if (conn == null) {
                    yield null;
                }
                final INotificationConnectorPool pool = NotificationConnectorPoolFactory.make(tc);
                final INotificationConnector connector = pool.grab(conn);
                if (connector == null) {
                    yield null;
                }
                try {
                    yield connector.processSpecificationPost(postParams, locale, spec, seq);
                } finally {
                    pool.release(conn, connector);
                }
            }
            // Unknown or null stage types are treated as having nothing to process.
            default -> null;
        };
    }

    // -------------------------------------------------------------------------
    // Private helpers — connector factory dispatch
    // -------------------------------------------------------------------------

    private void invokeOutputConfigurationHeader(
        final IThreadContext tc,
        final String resourceType,
        final String className,
        final IHTTPOutput out,
        final Locale locale,
        final ConfigParams params,
        final ArrayList<String> tabs
    ) throws Exception {
        // Connection configuration hooks are called statically through each kind's factory by
        // class name, so they need no saved connection and no pooled instance. The factory writes
        // header HTML to out and appends the connector's tab names to tabs, and
        // buildConnectionUiResponse uses that list to choose the active tab.
        switch (resourceType) {
            case "repository-connections" -> RepositoryConnectorFactory
                .outputConfigurationHeader(tc, className, out, locale, params, tabs);
            case "output-connections" -> OutputConnectorFactory
                .outputConfigurationHeader(tc, className, out, locale, params, tabs);
            case "transformation-connections" -> TransformationConnectorFactory
                .outputConfigurationHeader(tc, className, out, locale, params, tabs);
            case "authority-connections" -> AuthorityConnectorFactory
                .outputConfigurationHeader(tc, className, out, locale, params, tabs);
            case "mapping-connections" -> MappingConnectorFactory
                .outputConfigurationHeader(tc, className, out, locale, params, tabs);
            case "notification-connections" -> NotificationConnectorFactory
                .outputConfigurationHeader(tc, className, out, locale, params, tabs);
            // An unsupported resource type becomes a 400. In the render path it is thrown before
            // any HTML is produced, because the header is the first hook called.
            default -> throw new ApiV2Exception(
                HttpStatus.BAD_REQUEST,
                "Unsupported Resource Type",
                "Connector UI is not supported for: " + resourceType
            );
        }
    }

    /**
     * Renders the configuration body for tabName through the factory of the given resource type.
     * It accepts the same six resource type strings as the header dispatch.
     */
    private void invokeOutputConfigurationBody(
        final IThreadContext tc,
        final String resourceType,
        final String className,
        final IHTTPOutput out,
        final Locale locale,
        final ConfigParams params,
        final String tabName
    ) throws Exception {
        switch (resourceType) {
            case "repository-connections" -> RepositoryConnectorFactory
                .outputConfigurationBody(tc, className, out, locale, params, tabName);
            case "output-connections" -> OutputConnectorFactory
                .outputConfigurationBody(tc, className, out, locale, params, tabName);
            case "transformation-connections" -> TransformationConnectorFactory
                .outputConfigurationBody(tc, className, out, locale, params, tabName);
            case "authority-connections" -> AuthorityConnectorFactory
                .outputConfigurationBody(tc, className, out, locale, params, tabName);
            case "mapping-connections" -> MappingConnectorFactory
                .outputConfigurationBody(tc, className, out, locale, params, tabName);
            case "notification-connections" -> NotificationConnectorFactory
                .outputConfigurationBody(tc, className, out, locale, params, tabName);
            default -> throw new ApiV2Exception(
                HttpStatus.BAD_REQUEST,
                "Unsupported Resource Type",
                "Connector UI is not supported for: " + resourceType
            );
        }
    }

    /**
     * Calls the factory's post hook, which reads postParams and updates params in place. It
     * returns the connector's error text, or null when the submission was accepted.
     */
    private String invokeProcessConfigurationPost(
        final IThreadContext tc,
        final String resourceType,
        final String className,
        final IPostParameters postParams,
        final Locale locale,
        final ConfigParams params
    ) throws Exception {
        return switch (resourceType) {
            case "repository-connections" -> RepositoryConnectorFactory
                .processConfigurationPost(tc, className, postParams, locale, params);
            case "output-connections" -> OutputConnectorFactory
                .processConfigurationPost(tc, className, postParams, locale, params);
            case "transformation-connections" -> TransformationConnectorFactory
                .processConfigurationPost(tc, className, postParams, locale, params);
            case "authority-connections" -> AuthorityConnectorFactory
                .processConfigurationPost(tc, className, postParams, locale, params);
            case "mapping-connections" -> MappingConnectorFactory
                .processConfigurationPost(tc, className, postParams, locale, params);
            case "notification-connections" -> NotificationConnectorFactory
                .processConfigurationPost(tc, className, postParams, locale, params);
            // For an unsupported type, processConnectionUi fails here with a 400 before any
            // rendering happens.
            default -> throw new ApiV2Exception(
                HttpStatus.BAD_REQUEST,
                "Unsupported Resource Type",
                "Connector UI is not supported for: " + resourceType
            );
        };
    }

    // -------------------------------------------------------------------------
    // Private helpers — context assembly
    // -------------------------------------------------------------------------

    private ConfigParams resolveConfigParams(
        final IThreadContext tc,
        final String resourceType,
        final String connectionName,
        final Map<String, Object> configuration
    ) throws Exception {
        // A non-empty map wins outright: it is serialized to JSON text, parsed by
        // ConfigParams.fromJSON, and the stored connection is never read. Only an empty or null
        // map falls back to the stored connection.
        if (configuration != null && !configuration.isEmpty()) {
            final ConfigParams params = new ConfigParams();
            params.fromJSON(jsonMapper.writeValueAsString(configuration));
            return params;
        } else if (connectionName != null && !connectionName.isBlank()) {
            // The stored lookup returns null for an unknown connection or resource type, which
            // falls through to the empty result below.
            final ConfigParams loaded = loadExistingConfigParams(tc, resourceType, connectionName);
            if (loaded != null) {
                return loaded;
            }
        }
        // Reached when both inputs are absent, the connection does not exist or the resource type
        // is unknown. Rendering then starts from an empty configuration.
        return new ConfigParams();
    }

    /**
     * Loads a named connection of the given kind and returns its getConfigParams, or null when the
     * connection is not found or the kind is not one of the six handled.
     */
    private ConfigParams loadExistingConfigParams(
        final IThreadContext tc,
        final String resourceType,
        final String connectionName
    ) throws Exception {
        return switch (resourceType) {
            case "repository-connections" -> {
                final IRepositoryConnection c = RepositoryConnectionManagerFactory.make(tc).load(connectionName);
                yield c != null ? c.getConfigParams() : null;
            }
            case "output-connections" -> {
                final IOutputConnection c = OutputConnectionManagerFactory.make(tc).load(connectionName);
                yield c != null ? c.getConfigParams() : null;
            }
            case "transformation-connections" -> {
                final ITransformationConnection c = TransformationConnectionManagerFactory.make(tc).load(connectionName);
                yield c != null ? c.getConfigParams() : null;
            }
            case "authority-connections" -> {
                final IAuthorityConnection c = AuthorityConnectionManagerFactory.make(tc).load(connectionName);
                yield c != null ? c.getConfigParams() : null;
            }
            case "mapping-connections" -> {
                final IMappingConnection c = MappingConnectionManagerFactory.make(tc).load(connectionName);
                yield c != null ? c.getConfigParams() : null;
            }
            case "notification-connections" -> {
                final INotificationConnection c = NotificationConnectionManagerFactory.make(tc).load(connectionName);
                yield c != null ? c.getConfigParams() : null;
            }
            // Unknown kinds return null, so resolveConfigParams falls back to an empty
            // ConfigParams. The unsupported type is then reported with 400 by the header or post
            // dispatch.
            default -> null;
        };
    }

    /**
     * Builds the repository specification in priority order: a non-empty map parsed through JSON,
     * then the saved job's specification when jobId is numeric and the job exists, then an empty
     * Specification.
     */
    private Specification resolveJobDocSpec(
        final IThreadContext tc,
        final String jobId,
        final Map<String, Object> specMap
    ) throws Exception {
        if (specMap != null && !specMap.isEmpty()) {
            final Specification spec = new Specification();
            spec.fromJSON(jsonMapper.writeValueAsString(specMap));
            return spec;
        } else if (jobId != null && !jobId.isBlank()) {
            try {
                final IJobManager mgr = JobManagerFactory.make(tc);
                // A non-numeric job id is caught here and yields an empty specification. viewJobUi
                // instead lets the same exception reach its generic handler.
                final IJobDescription job = mgr.load(Long.valueOf(jobId), true);
                if (job != null && job.getSpecification() != null) {
                    return job.getSpecification();
                }
            } catch (final NumberFormatException ignored) {
                // A non-numeric job id falls back to an empty specification.
            }
        }
        return new Specification();
    }

    /**
     * Returns one Specification per stage, index-aligned with stages, so callers can read
     * stages.get(i) and the result's get(i) together without bounds checks.
     */
    private List<Specification> resolveStageSpecs(
        final IThreadContext tc,
        final String jobId,
        final List<JobStageSpecRequest> stages
    ) throws Exception {
        // The saved job is loaded once and reused for every stage fallback. It stays null for a
        // blank or non-numeric id, and then every stage without a supplied map gets an empty
        // specification.
        IJobDescription existingJob = null;
        if (jobId != null && !jobId.isBlank()) {
            try {
                existingJob = JobManagerFactory.make(tc).load(Long.valueOf(jobId), true);
            } catch (final NumberFormatException ignored) {
                // A non-numeric job id means there is no saved job to fall back to.
            }
        }
        final List<Specification> result = new ArrayList<>();
        for (int i = 0; i < stages.size(); i++) {
            final JobStageSpecRequest stage = stages.get(i);
            // A non-empty supplied map always wins and is parsed through JSON, whatever the saved
            // job holds.
            if (stage.specification() != null && !stage.specification().isEmpty()) {
                final Specification spec = new Specification();
                spec.fromJSON(jsonMapper.writeValueAsString(stage.specification()));
                result.add(spec);
            } else if (existingJob != null) {
                // Notification stages are matched to the saved job by connection name, taking the
                // first notification with that name. A null name or no match gives an empty
                // specification.
                if ("notification".equals(normalizeStageType(stage.stageType()))) {
                    Specification loaded = null;
                    for (int n = 0; n < existingJob.countNotifications(); n++) {
                        if (stage.connectionName() != null
                            && stage.connectionName().equals(existingJob.getNotificationConnectionName(n))) {
                            loaded = existingJob.getNotificationSpecification(n);
                            break;
                        }
                    }
                    // Adding an empty Specification on a miss keeps the result the same length as
                    // stages.
                    result.add(loaded != null ? loaded : new Specification());
                } else if (i < existingJob.countPipelineStages()
                    && existingJob.getPipelineStageSpecification(i) != null) {
                    // Other stages fall back by position: request index i is read as saved
                    // pipeline index i. Example: request index 1 reads saved pipeline stage 1 when
                    // the job has at least 2 pipeline stages, and gets an empty specification
                    // otherwise.
                    result.add(existingJob.getPipelineStageSpecification(i));
                } else {
                    result.add(new Specification());
                }
            } else {
                // Without a saved job, a stage with no supplied map starts empty.
                result.add(new Specification());
            }
        }
        return result;
    }

    /**
     * Renders the configuration UI in two passes. The header runs first and fills the tab list,
     * then the body is rendered for one active tab; the order matters because the active tab is
     * chosen from the header's list.
     */
    private ConnectionUiResponse buildConnectionUiResponse(
        final IThreadContext tc,
        final String resourceType,
        final String className,
        final ConfigParams params,
        final String requestedTab,
        final Locale locale,
        final PasswordMapper passwordMapper,
        final String error
    ) throws Exception {
        final ArrayList<String> tabs = new ArrayList<>();
        final StringHttpOutput headerOut = new StringHttpOutput(passwordMapper);
        invokeOutputConfigurationHeader(tc, resourceType, className, headerOut, locale, params, tabs);
        // The requested tab is kept only if the connector listed it. Otherwise the first tab is
        // chosen, or an empty string when there are none. Example: tabs [Server, Credentials] with
        // a request for Proxy gives Server.
        final String activeTab = (requestedTab != null && !requestedTab.isBlank() && tabs.contains(requestedTab))
            ? requestedTab
            : (tabs.isEmpty() ? "" : tabs.get(0));
        final StringHttpOutput bodyOut = new StringHttpOutput(passwordMapper);
        invokeOutputConfigurationBody(tc, resourceType, className, bodyOut, locale, params, activeTab);
        // configToMap serializes params after all hooks have run, so any edits made by a post hook
        // appear in the returned configuration.
        return new ConnectionUiResponse(
            resourceType, className, tabs, activeTab,
            headerOut.toString(), bodyOut.toString(),
            configToMap(params), error
        );
    }

    /**
     * Builds the job UI in a fixed order: gather tabs and headers from the repository connector
     * (seq 0) and each named stage (seq 1 + i), choose the active tab, render bodies from all
     * participants into one buffer, then read relationship types and serialize the specifications.
     */
    private JobUiResponse buildJobUiResponse(
        final IThreadContext tc,
        final String repositoryConnectionName,
        final Specification docSpec,
        final List<JobStageSpecRequest> stages,
        final List<Specification> stageSpecs,
        final String requestedTab,
        final Integer requestedSeq,
        final Locale locale,
        final PasswordMapper passwordMapper,
        final String error
    ) throws Exception {
        // Gather tabs and HTML headers
        final List<JobTabDescriptor> tabs = new ArrayList<>();
        // Header HTML from all participants is concatenated into one buffer in job order,
        // repository first.
        final StringHttpOutput headerOut = new StringHttpOutput(passwordMapper);

        final IRepositoryConnectionManager repoMgr = RepositoryConnectionManagerFactory.make(tc);
        // A blank name or an unknown connection leaves repoConn null, so the repository
        // contributes no tabs, no body and no relationship types.
        final IRepositoryConnection repoConn = (repositoryConnectionName != null && !repositoryConnectionName.isBlank())
            ? repoMgr.load(repositoryConnectionName) : null;
        if (repoConn != null) {
            final List<String> repoTabs = new ArrayList<>();
            final IRepositoryConnectorPool pool = RepositoryConnectorPoolFactory.make(tc);
            final IRepositoryConnector connector = pool.grab(repoConn);
            if (connector != null) {
                try {
                    // Tab names are collected into a local list and then tagged with seq 0 and the
                    // repository role, so each descriptor records which connector owns it.
                    connector.outputSpecificationHeader(headerOut, locale, docSpec, 0, repoTabs);
                } finally {
                    pool.release(repoConn, connector);
                }
            }
            for (final String tabName : repoTabs) {
                tabs.add(new JobTabDescriptor(tabName, 0, "repository", repositoryConnectionName));
            }
        }
        // Stages without a connection name contribute nothing but keep their index, so seq 1 + i
        // here matches the numbering in processJobUi.
        for (int i = 0; i < stages.size(); i++) {
            final JobStageSpecRequest stage = stages.get(i);
            if (stage.connectionName() == null || stage.connectionName().isBlank()) {
                continue;
            }
            final int seq = 1 + i;
            final List<String> stageTabs = new ArrayList<>();
            outputStageSpecificationHeader(tc, stage.stageType(), stage.connectionName(), headerOut, locale,
                stageSpecs.get(i), seq, stageTabs);
            for (final String tabName : stageTabs) {
                tabs.add(new JobTabDescriptor(tabName, seq, stage.stageType(), stage.connectionName()));
            }
        }

        // Resolve active tab
        String activeTab = requestedTab != null ? requestedTab : "";
        // -1 means no sequence was requested, so a tab is then matched by name alone.
        int activeSeq = requestedSeq != null ? requestedSeq : -1;
        boolean matched = false;
        for (final JobTabDescriptor td : tabs) {
            // The first descriptor matching the name, and also the sequence when one is given,
            // wins. Example: tabs Filters@0 and Filters@2 with a request for Filters and no seq
            // selects seq 0; with seq 2 it selects the second.
            if (td.tabName().equals(activeTab) && (activeSeq < 0 || td.sequenceNumber() == activeSeq)) {
                activeSeq = td.sequenceNumber();
                matched = true;
                break;
            }
        }
        // Without a match, the first gathered tab becomes active. With no tabs at all, the
        // requested values are returned unchanged, including -1 when no seq was given.
        if (!matched && !tabs.isEmpty()) {
            activeTab = tabs.get(0).tabName();
            activeSeq = tabs.get(0).sequenceNumber();
        }

        // Render bodies
        final StringHttpOutput bodyOut = new StringHttpOutput(passwordMapper);
        // Bodies are rendered for every participant, not only for the owner of the active tab.
        // Each one receives the active seq and tab and decides what to write.
        if (repoConn != null) {
            final IRepositoryConnectorPool pool = RepositoryConnectorPoolFactory.make(tc);
            final IRepositoryConnector connector = pool.grab(repoConn);
            if (connector != null) {
                try {
                    connector.outputSpecificationBody(bodyOut, locale, docSpec, 0, activeSeq, activeTab);
                } finally {
                    pool.release(repoConn, connector);
                }
            }
        }
        for (int i = 0; i < stages.size(); i++) {
            final JobStageSpecRequest stage = stages.get(i);
            if (stage.connectionName() == null || stage.connectionName().isBlank()) {
                continue;
            }
            final int seq = 1 + i;
            outputStageSpecificationBody(tc, stage.stageType(), stage.connectionName(), bodyOut, locale,
                stageSpecs.get(i), seq, activeSeq, activeTab);
        }

        // Relationship types from repository connector
        final List<String> relationshipTypes = new ArrayList<>();
        // Relationship types are looked up statically by class name. A null array leaves the list
        // empty.
        if (repoConn != null && repoConn.getClassName() != null && !repoConn.getClassName().isBlank()) {
            final String[] rels = RepositoryConnectorFactory
                .getRelationshipTypes(tc, repoConn.getClassName());
            if (rels != null) {
                relationshipTypes.addAll(Arrays.asList(rels));
            }
        }

        // Serialize specs back to maps
        final List<Map<String, Object>> stageSpecMaps = new ArrayList<>();
        // Stage specifications are serialized in stage order, including stages skipped for lack of
        // a connection name, so the returned list lines up index by index with the request.
        for (final Specification spec : stageSpecs) {
            stageSpecMaps.add(specToMap(spec));
        }
        return new JobUiResponse(
            tabs, activeTab, activeSeq,
            headerOut.toString(), bodyOut.toString(),
            specToMap(docSpec), stageSpecMaps,
            relationshipTypes, error
        );
    }

    // -------------------------------------------------------------------------
    // Private helpers — serialization
    // -------------------------------------------------------------------------

    private Map<String, Object> configToMap(final ConfigParams params) throws Exception {
        // Round-trips through JSON text: ConfigParams.toJSON, then Jackson into a map. Null or
        // blank text gives an empty mutable map instead of a parse error.
        final String json = params.toJSON();
        if (json == null || json.isBlank()) {
            return new LinkedHashMap<>();
        }
        return jsonMapper.readValue(json, MAP_TYPE);
    }

    /**
     * Same JSON round trip as configToMap, applied to a Specification.
     */
    private Map<String, Object> specToMap(final Specification spec) throws Exception {
        final String json = spec.toJSON();
        if (json == null || json.isBlank()) {
            return new LinkedHashMap<>();
        }
        return jsonMapper.readValue(json, MAP_TYPE);
    }

    /**
     * Trims and lowercases with Locale.ROOT, so matching does not depend on the server's default
     * locale. Null maps to an empty string, which no switch case matches. Example: " Output "
     * becomes "output".
     */
    private static String normalizeStageType(final String stageType) {
        if (stageType == null) {
            return "";
        }
        return stageType.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Checks the numeric capability using a freshly made thread context. A null authorizer gives
     * 401, a refused check gives 403, and a ManifoldCFException raised by the check gives 500.
     */
    private static void requireCapability(final IAuthorizer authorizer, final int capability) {
        if (authorizer == null) {
            throw new ApiV2Exception(HttpStatus.UNAUTHORIZED, "Unauthorized", "Authentication required.");
        }
        try {
            final IThreadContext tc = ThreadContextFactory.make();
            if (!authorizer.checkAllowed(tc, capability)) {
                throw new ApiV2Exception(HttpStatus.FORBIDDEN, "Forbidden", "Insufficient permissions for this operation.");
            }
        } catch (final ManifoldCFException e) {
            throw new ApiV2Exception(HttpStatus.INTERNAL_SERVER_ERROR, "Authorization Error", e.getMessage(), e);
        }
    }

    // -------------------------------------------------------------------------
    // Internal IHTTPOutput implementation that captures HTML to a String
    // -------------------------------------------------------------------------

    /**
     * IHTTPOutput that collects all HTML emitted by a connector and exposes the result as a
     * String. Password mapping is delegated to a
     * {@link org.apache.manifoldcf.ui.passwords.PasswordMapper}; a new one is used when none is
     * supplied.
     */
    static final class StringHttpOutput implements IHTTPOutput {
        /**
         * Buffer for everything printed. toString returns its whole contents, so each instance
         * captures one fragment: a header, a body or one view.
         */
        private final StringBuilder sb = new StringBuilder();
        private final PasswordMapper passwordMapper;

        StringHttpOutput(final PasswordMapper passwordMapper) {
            // A null mapper is replaced with a new PasswordMapper, so the mapping methods below
            // never call through a null reference.
            this.passwordMapper = passwordMapper != null ? passwordMapper : new PasswordMapper();
        }

        /**
         * Nothing to flush, because output stays in memory until toString is called.
         */
        @Override public void flush() {}
        /**
         * newLine always appends '\n', whatever the platform's line separator.
         */
        @Override public void newLine() { sb.append('\n'); }
        @Override public void print(final boolean b) { sb.append(b); }
        @Override public void print(final char c) { sb.append(c); }
        @Override public void print(final char[] c) { sb.append(c); }
        @Override public void print(final double d) { sb.append(d); }
        @Override public void print(final float f) { sb.append(f); }
        @Override public void print(final int i) { sb.append(i); }
        @Override public void print(final long l) { sb.append(l); }
        /**
         * StringBuilder.append(Object) writes the text null for a null argument, and the same
         * holds for a null String in print(String).
         */
        @Override public void print(final Object o) { sb.append(o); }
        @Override public void print(final String s) { sb.append(s); }
        @Override public void println(final boolean b) { sb.append(b).append('\n'); }
        @Override public void println(final char c) { sb.append(c).append('\n'); }
        @Override public void println(final char[] c) { sb.append(c).append('\n'); }
        @Override public void println(final double d) { sb.append(d).append('\n'); }
        @Override public void println(final float f) { sb.append(f).append('\n'); }
        @Override public void println(final int i) { sb.append(i).append('\n'); }
        @Override public void println(final long l) { sb.append(l).append('\n'); }
        @Override public void println(final Object o) { sb.append(o).append('\n'); }
        @Override public void println(final String s) { sb.append(s).append('\n'); }
        /**
         * Password masking is delegated to the mapper. When the caller passes the same mapper to
         * both classes, MapPostParameters can turn the keys written into this HTML back into
         * passwords.
         */
        @Override public String mapPasswordToKey(final String password) { return passwordMapper.mapPasswordToKey(password); }
        @Override public String mapKeyToPassword(final String key) { return passwordMapper.mapKeyToPassword(key); }

        @Override
        public String toString() {
            return sb.toString();
        }
    }

    // -------------------------------------------------------------------------
    // Internal IPostParameters implementation for headless editing
    // -------------------------------------------------------------------------

    /**
     * IPostParameters implementation that reads from a plain Java Map instead of an HTTP
     * servlet request. Form fields are stored by name as String arrays; binary fields are
     * Base64-decoded. Password mapping is delegated to a PasswordMapper.
     */
    static final class MapPostParameters implements IPostParameters {
        /**
         * Field values by name, in the order they were supplied. A value set through setParameter
         * is stored as a one-element array.
         */
        private final Map<String, String[]> params = new LinkedHashMap<>();
        /**
         * Decoded binary fields. Null or empty Base64 values are never stored, so lookups for them
         * return null.
         */
        private final Map<String, byte[]> binaries = new LinkedHashMap<>();
        private final PasswordMapper passwordMapper;

        MapPostParameters(
            final Map<String, List<String>> formFields,
            final Map<String, String> binaryFieldsBase64,
            final PasswordMapper passwordMapper
        ) {
            // A null mapper is replaced with a new PasswordMapper, as in StringHttpOutput.
            this.passwordMapper = passwordMapper != null ? passwordMapper : new PasswordMapper();
            if (formFields != null) {
                for (final Map.Entry<String, List<String>> entry : formFields.entrySet()) {
                    final List<String> vals = entry.getValue();
                    // A null value list is dropped, so getParameterValues returns null for that
                    // name. An empty list is kept as a zero-length array, and getParameter then
                    // returns null for it.
                    if (vals != null) {
                        params.put(entry.getKey(), vals.toArray(new String[0]));
                    }
                }
            }
            if (binaryFieldsBase64 != null) {
                for (final Map.Entry<String, String> entry : binaryFieldsBase64.entrySet()) {
                    if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                        // Base64.getDecoder uses the basic alphabet and throws
                        // IllegalArgumentException for characters outside it, including line
                        // breaks and URL-safe characters.
                        binaries.put(entry.getKey(), Base64.getDecoder().decode(entry.getValue()));
                    }
                }
            }
        }

        @Override
        public String[] getParameterValues(final String name) {
            // Returns the stored array itself, so changing its elements changes what later readers
            // of this object see.
            return params.get(name);
        }

        @Override
        public String getParameter(final String name) {
            final String[] vals = params.get(name);
            // Only the first value is returned; null when the name is absent or its array is
            // empty. Example: values [a, b] give a.
            return (vals != null && vals.length > 0) ? vals[0] : null;
        }

        @Override
        public BinaryInput getBinaryStream(final String name) throws ManifoldCFException {
            final byte[] bytes = binaries.get(name);
            if (bytes == null) {
                return null;
            }
            try {
                // Each call wraps the bytes in a new TempFileInput, so repeated calls get separate
                // inputs. An IOException while building it becomes a ManifoldCFException naming
                // the field.
                return new TempFileInput(new ByteArrayInputStream(bytes));
            } catch (final IOException e) {
                throw new ManifoldCFException("Failed to read uploaded binary field: " + name, e);
            }
        }

        @Override
        public byte[] getBinaryBytes(final String name) {
            // Returns the decoded array held in the map, or null for an absent or empty field.
            return binaries.get(name);
        }

        @Override
        public void setParameter(final String name, final String value) {
            // A null value removes the field, so getParameter then returns null just as for a
            // field never sent. Later hooks that share this object see the change.
            if (value == null) {
                params.remove(name);
            } else {
                params.put(name, new String[] { value });
            }
        }

        @Override
        public void setParameterValues(final String name, final String[] values) {
            if (values == null) {
                params.remove(name);
            } else {
                // The array is stored as given, so later changes to it by the caller show through
                // getParameterValues.
                params.put(name, values);
            }
        }

        @Override
        public String mapPasswordToKey(final String password) {
            // Delegates to the same mapper StringHttpOutput used when the caller passes one
            // instance to both, which lets posted keys be turned back into passwords.
            return passwordMapper.mapPasswordToKey(password);
        }

        @Override
        public String mapKeyToPassword(final String key) {
            return passwordMapper.mapKeyToPassword(key);
        }
    }
}
