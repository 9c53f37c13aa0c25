/*
 * Connections, groups, jobs, reports, config import/export, the v1 bridge, the connector UI and
 * UserACLs through the running application and its in-memory host.
 */
package org.apache.manifoldcf.springboot;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.apache.manifoldcf.springboot.api.v2.exception.ApiV2Exception;
import org.apache.manifoldcf.springboot.api.v2.model.ApiV2Models.ResourceType;
import org.apache.manifoldcf.springboot.api.v2.service.ManifoldCFApiV2Service;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

class CommandStoreTest extends ApiTestBase {
    @Autowired
    ManifoldCFApiV2Service service;

    @Test
    void connectorsAndDomainsAreListed() throws Exception {
        for (String kind : List.of("repository", "output", "transformation", "authority", "mapping", "notification")) {
            assertThat(api("GET", "/api/v2/connectors/" + kind, null).body()).contains(CONNECTOR);
        }
        assertThat(json(api("GET", "/api/v2/authorization-domains", null))).containsEntry("count", 1);
    }

    @Test
    void connectionLifecycleWithStatusConflictsAndReferences() throws Exception {
        connection("output", "crud.out", ",\"configuration\":{\"url\":\"u\"}");
        assertThat(api("POST", "/api/v2/output-connections", "{\"name\":\"crud.out\"}").statusCode()).isEqualTo(409);
        assertThat(api("GET", "/api/v2/output-connections", null).body()).contains("crud.out");
        assertThat(json(api("PUT", "/api/v2/output-connections/crud.out",
                "{\"description\":\"d\",\"className\":\"" + CONNECTOR + "\"}")))
                .containsEntry("description", "d");
        assertThat(json(api("GET", "/api/v2/output-connections/crud.out/status", null)))
                .containsEntry("status", "Connection working");
        api("POST", "/api/v2/repository-connections", "{\"name\":\"crud.missing\",\"className\":\"x.Missing\"}");
        assertThat(json(api("GET", "/api/v2/repository-connections/crud.missing/status", null)))
                .containsEntry("status", "Connector is not installed");
        assertThat(api("POST", "/api/v2/repository-connections", "{}").statusCode()).isEqualTo(400);
        assertThat(api("POST", "/api/v2/authority-connections",
                "{\"name\":\"crud.a\",\"authorityGroup\":\"nogroup\"}").statusCode()).isEqualTo(400);
        api("POST", "/api/v2/authority-groups", "{\"name\":\"crud.g\"}");
        connection("authority", "crud.a", ",\"authorityGroup\":\"crud.g\"");
        assertThat(api("DELETE", "/api/v2/authority-groups/crud.g", null).statusCode()).isEqualTo(400);
        assertThat(api("DELETE", "/api/v2/authority-connections/crud.a", null).statusCode()).isEqualTo(204);
        assertThat(api("DELETE", "/api/v2/authority-groups/crud.g", null).statusCode()).isEqualTo(204);
        assertThat(api("GET", "/api/v2/authority-groups/crud.g", null).statusCode()).isEqualTo(404);
        assertThat(api("DELETE", "/api/v2/output-connections/crud.out", null).statusCode()).isEqualTo(204);
        assertThat(api("POST", "/api/v2/output-connections/crud.out/clear-versions", null).statusCode()).isEqualTo(404);
    }

    @Test
    void refusedCapabilitiesAnswerForbidden() {
        assertThatThrownBy(() -> service.listResources(ResourceType.OUTPUT_CONNECTIONS, (tc, c) -> false))
                .isInstanceOfSatisfying(ApiV2Exception.class, e -> assertThat(e.getStatus()).isEqualTo(HttpStatus.FORBIDDEN));
        assertThatThrownBy(() -> service.upsertResource(ResourceType.OUTPUT_CONNECTIONS, "x", Map.of(), (tc, c) -> c != 4))
                .isInstanceOfSatisfying(ApiV2Exception.class, e -> assertThat(e.getStatus()).isEqualTo(HttpStatus.FORBIDDEN));
    }

    @Test
    void jobRunsThroughItsStatesAndReports() throws Exception {
        connection("repository", "run.repo", "");
        connection("output", "run.out", "");
        String id = job("run.repo", "run.out", "a b c");
        assertThat(api("POST", "/api/v2/jobs", "{\"repositoryConnectionName\":\"nothere\"}").statusCode()).isEqualTo(400);
        assertThat(jobState(id)).isEqualTo("not yet run");
        assertThat(api("POST", "/api/v2/jobs/" + id + "/resume", null).statusCode()).isEqualTo(400);
        assertThat(api("POST", "/api/v2/jobs/" + id + "/start", null).statusCode()).isEqualTo(200);
        assertThat(api("POST", "/api/v2/jobs/" + id + "/start-minimal", null).statusCode()).isEqualTo(400);
        api("POST", "/api/v2/jobs/" + id + "/pause", null);
        assertThat(jobState(id)).isEqualTo("paused");
        assertThat(json(api("GET", "/api/v2/reports/queue/run.repo?statusmatch=waitingforprocessing", null)))
                .containsEntry("count", 3);
        assertThat(json(api("GET", "/api/v2/reports/queue/run.repo?statusmatch=inactive", null))).containsEntry("count", 0);
        for (String action : List.of("resume", "reseed", "restart", "restart-minimal", "stop")) {
            assertThat(api("POST", "/api/v2/jobs/" + id + "/" + action, null).statusCode()).as(action).isEqualTo(200);
        }
        assertThat(jobState(id)).isEqualTo("aborted");
        assertThat(api("POST", "/api/v2/jobs/" + id + "/pause", null).statusCode()).isEqualTo(400);
        assertThat(api("DELETE", "/api/v2/repository-connections/run.repo", null).statusCode()).isEqualTo(400);
        long started = System.currentTimeMillis();
        api("POST", "/api/v2/jobs/" + id + "/start", null);
        for (int i = 0; i < 100 && !jobState(id).equals("done"); i++) {
            Thread.sleep(100);
        }
        assertThat(json(api("GET", "/api/v2/jobs/" + id + "/status", null))).containsEntry("processed", 3);
        assertThat(json(api("GET", "/api/v2/reports/history/run.repo?activity=fetch&starttime=" + started + "&job=" + id, null)))
                .containsEntry("count", 3);
        assertThat(api("GET", "/api/v2/reports/activities/run.repo", null).body()).contains("fetch");
        api("POST", "/api/v2/jobs/" + id + "/start-minimal", null);
        assertThat(json(api("GET", "/api/v2/jobs/" + id + "/status", null))).containsEntry("outstanding", 0);
        api("POST", "/api/v2/repository-connections/run.repo/clear-history", null);
        assertThat(json(api("GET", "/api/v2/reports/history/run.repo?activity=fetch", null))).containsEntry("count", 0);
        assertThat(api("PUT", "/api/v2/jobs/" + id, "{\"repositoryConnectionName\":\"run.repo\",\"description\":\"u\"}")
                .body()).contains("\"u\"");
        assertThat(api("GET", "/api/v2/jobs/statuses", null).body()).contains(id);
        assertThat(api("DELETE", "/api/v2/jobs/" + id, null).statusCode()).isEqualTo(204);
        assertThat(api("GET", "/api/v2/jobs/" + id, null).statusCode()).isEqualTo(404);
    }

    @Test
    void reportsHonourTheirTypesFiltersAndSortOrder() throws Exception {
        connection("repository", "rep.repo", "");
        connection("output", "rep.out", "");
        String id = job("rep.repo", "rep.out", "a1 a2 b1");
        api("POST", "/api/v2/jobs/" + id + "/start", null);
        for (int i = 0; i < 100 && !jobState(id).equals("done"); i++) {
            Thread.sleep(100);
        }
        String queue = "/api/v2/reports/queue/rep.repo?";
        assertThat(api("GET", queue + "report=status&idbucket=%5E(.)", null).body())
                .contains("{\"idbucket\":\"a\",\"inactive\":\"2\"").contains("{\"idbucket\":\"b\",\"inactive\":\"1\"");
        assertThat(api("GET", queue + "idmatch_insensitive=A&sortcolumn=identifier&sortcolumn_direction=descending", null)
                .body()).contains("\"count\":2").containsSubsequence("a2", "a1");
        for (String bad : List.of("sortcolumn=bytes", "report=bogus", "idmatch=(")) {
            assertThat(api("GET", queue + bad, null).statusCode()).as(bad).isEqualTo(400);
        }
        String history = "/api/v2/reports/history/rep.repo?activity=fetch&";
        assertThat(api("GET", history + "report=result&idbucket=%5E(.)&sortcolumn=eventcount", null).body())
                .containsSubsequence("\"idbucket\":\"a\",\"resultcodebucket\":\"\",\"eventcount\":\"2\"",
                        "\"idbucket\":\"b\",\"resultcodebucket\":\"\",\"eventcount\":\"1\"");
        assertThat(api("GET", history + "report=maxbandwidth", null).body()).contains("\"bytecount\":\"6\"");
        assertThat(json(api("GET", history + "entitymatch=b&endtime=1", null))).containsEntry("count", 0);
    }

    @Test
    void configExportsAndImportsWithDryRunAndPlaceholders() throws Exception {
        connection("repository", "cfg.repo", "");
        connection("output", "cfg.out", ",\"configuration\":{\"password\":\"s3cret\"}");
        job("cfg.repo", "cfg.out", "x");
        String yaml = api("GET", "/api/v2/config/export?format=yaml", null).body();
        assertThat(yaml).startsWith("apiVersion:").contains("cfg.repo").doesNotContain("s3cret");
        String exported = api("GET", "/api/v2/config/export", null).body();
        assertThat(exported).contains("\"********\"").doesNotContain("s3cret");
        assertThat(json(api("POST", "/api/v2/config/import", exported))).containsEntry("valid", true);
        String render = "{\"resourceType\":\"output-connections\",\"className\":\"" + CONNECTOR
                + "\",\"connectionName\":\"cfg.out\"}";
        assertThat(api("POST", "/api/v2/connector-ui/connection/render", render).body()).contains("\"password\":\"s3cret\"");
        api("PUT", "/api/v2/output-connections/cfg.out", "{\"className\":\"" + CONNECTOR + "\",\"configuration\":{\"password\":\"new\"}}");
        assertThat(api("POST", "/api/v2/connector-ui/connection/render", render).body()).contains("\"password\":\"new\"");
        String manifest = "{\"outputConnections\":[{\"name\":\"cfg.${NO_SUCH_VAR_X}\",\"className\":\"c\"}],"
                + "\"jobs\":[{\"repositoryConnectionName\":\"cfg.repo\"}]}";
        Map<String, Object> dry = json(api("POST", "/api/v2/config/import?dryRun=true", manifest));
        assertThat(dry).containsEntry("valid", true).containsEntry("totalProcessed", 2);
        assertThat(api("GET", "/api/v2/output-connections/cfg.${NO_SUCH_VAR_X}".replace("{", "%7B").replace("}", "%7D"),
                null).statusCode()).isEqualTo(404);
        assertThat(json(api("POST", "/api/v2/config/import", manifest))).containsEntry("valid", true);
        assertThat(api("POST", "/api/v2/config/import", "{\"jobs\":\"no list\"}").statusCode()).isEqualTo(400);
        assertThat(api("POST", "/api/v2/config/import", "{broken").statusCode()).isEqualTo(400);
    }

    @Test
    void v1BridgeReachesTheSameStore() throws Exception {
        String body = "{\"outputconnection\":{\"className\":\"" + CONNECTOR + "\"}}";
        assertThat(api("PUT", "/api/json/outputconnections/v1.out", body).statusCode()).isEqualTo(201);
        assertThat(api("GET", "/mcf-api-service/json/outputconnections/v1.out", null).body()).contains(CONNECTOR);
        assertThat(api("GET", "/api/v2/output-connections/v1.out", null).statusCode()).isEqualTo(200);
        assertThat(call("GET", "/api/json/outputconnections", null).statusCode()).isEqualTo(401);
        assertThat(api("DELETE", "/api/json/outputconnections/v1.out", null).statusCode()).isEqualTo(200);
        assertThat(api("GET", "/api/json/outputconnections/v1.out", null).statusCode()).isEqualTo(404);
    }

    @Test
    @SuppressWarnings("unchecked")
    void connectorUiRendersProcessesAndViews() throws Exception {
        connection("output", "ui.out", ",\"configuration\":{\"host\":\"h\",\"password\":\"secret\"}");
        String base = "{\"resourceType\":\"output-connections\",\"className\":\"" + CONNECTOR + "\",\"connectionName\":\"ui.out\"";
        Map<String, Object> render = json(api("POST", "/api/v2/connector-ui/connection/render", base + "}"));
        assertThat((List<String>) render.get("tabs")).containsExactly("Parameters");
        assertThat(render.get("bodyHtml").toString()).contains("name=\"param_host\"").doesNotContain("secret");
        String key = render.get("bodyHtml").toString().replaceAll("(?s).*name=\"param_password\" value=\"([^\"]*)\".*", "$1");
        Map<String, Object> processed = json(api("POST", "/api/v2/connector-ui/connection/process", base
                + ",\"formFields\":{\"param_host\":[\"h2\"],\"param_password\":[\"" + key + "\"],"
                + "\"newparam_name\":[\"port\"],\"newparam_value\":[\"80\"]}}"));
        assertThat((Map<String, Object>) processed.get("configuration"))
                .containsEntry("host", "h2").containsEntry("password", "secret").containsEntry("port", "80");
        assertThat(api("POST", "/api/v2/connector-ui/connection/view",
                "{\"resourceType\":\"output-connections\",\"connectionName\":\"ui.out\"}").body()).contains("********");
        assertThat(api("POST", "/api/v2/connector-ui/connection/render",
                "{\"resourceType\":\"output-connections\",\"className\":\"x.Missing\"}").statusCode()).isEqualTo(500);
        assertThat(api("POST", "/api/v2/connector-ui/connection/view",
                "{\"resourceType\":\"output-connections\",\"connectionName\":\"nothere\"}").statusCode()).isEqualTo(404);
    }

    @Test
    @SuppressWarnings("unchecked")
    void jobConnectorUiRendersProcessesAndViews() throws Exception {
        connection("repository", "uij.repo", "");
        connection("output", "uij.out", "");
        String id = job("uij.repo", "uij.out", "s1 s2");
        String stages = ",\"stages\":[{\"stageType\":\"output\",\"connectionName\":\"uij.out\"}]";
        Map<String, Object> render = json(api("POST", "/api/v2/connector-ui/job/render",
                "{\"jobId\":\"" + id + "\",\"repositoryConnectionName\":\"uij.repo\"" + stages + "}"));
        assertThat((List<?>) render.get("tabs")).hasSize(2);
        assertThat(render.get("bodyHtml").toString()).contains("name=\"s0_seeds\"");
        Map<String, Object> processed = json(api("POST", "/api/v2/connector-ui/job/process", "{\"jobId\":\"" + id
                + "\",\"repositoryConnectionName\":\"uij.repo\"" + stages + ",\"formFields\":{\"s0_seeds\":[\"x y\"],"
                + "\"s1_newname\":[\"mode\"],\"s1_newvalue\":[\"fast\"]}}"));
        assertThat((Map<String, Object>) processed.get("documentSpecification")).containsEntry("seeds", "x y");
        assertThat(processed.get("stageSpecifications").toString()).contains("mode=fast");
        assertThat(api("POST", "/api/v2/connector-ui/job/view", "{\"jobId\":\"" + id + "\"}").body())
                .contains("s1 s2").contains("\"stageType\":\"output\"");
        assertThat(api("POST", "/api/v2/connector-ui/job/view", "{\"jobId\":\"1\"}").statusCode()).isEqualTo(404);
    }

    @Test
    void userAclsListTokensOfEachAuthority() throws Exception {
        assertThat(call("GET", "/UserACLs", null).statusCode()).isEqualTo(400);
        api("POST", "/api/v2/authority-groups", "{\"name\":\"acl.g\"}");
        connection("authority", "acl.a1", ",\"authorityGroup\":\"acl.g\"");
        connection("authority", "acl.a2", "");
        HttpResponse<String> r = call("GET", "/mcf-authority-service/UserACLs?username=bob", null);
        assertThat(r.statusCode()).isEqualTo(200);
        assertThat(r.body()).contains("acl.g:bob\n").contains("acl.a2:bob\n");
    }
}
