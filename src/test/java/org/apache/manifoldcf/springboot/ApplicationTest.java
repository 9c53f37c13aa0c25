/*
 * Start, probes, authentication filter branches and error mapping of the running application.
 */
package org.apache.manifoldcf.springboot;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;

import org.apache.manifoldcf.crawler.system.ManifoldCF;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ApplicationTest extends ApiTestBase {

    @Autowired
    ManifoldCFLifecycle lifecycle;

    @Test
    void startCopiesBootstrapFilesAndReportsHealth() throws Exception {
        for (String f : new String[] {"properties.xml", "connectors.xml", "logging.xml"}) {
            assertThat(new File("target/test-home", f)).isNotEmpty();
        }
        HttpResponse<String> health = call("GET", "/actuator/health", null);
        assertThat(health.statusCode()).isEqualTo(200);
        assertThat(health.body()).contains("\"manifoldcf\":{\"status\":\"UP\"");
        assertThat(call("GET", "/status", null).body()).contains("ManifoldCF Spring Boot is running");
        assertThat(json(call("GET", "/api/v2/health", null))).containsEntry("status", "UP");

        // A start that fails after the environment came up cleans that environment up.
        String configFile = System.getProperty("org.apache.manifoldcf.configfile");
        File broken = new File("target/broken-home");
        broken.mkdirs();
        Files.writeString(new File(broken, "connectors.xml").toPath(), "");
        System.clearProperty("org.apache.manifoldcf.configfile");
        try {
            assertThatThrownBy(() -> new ManifoldCFLifecycle(true, broken.getPath()).start())
                    .isInstanceOf(IllegalStateException.class);
            assertThat(ManifoldCF.getProperty("org.apache.manifoldcf.processid")).isNull();
        } finally {
            System.setProperty("org.apache.manifoldcf.configfile", configFile);
            lifecycle.stop();
            lifecycle.start();
        }
        assertThat(json(call("GET", "/api/v2/health", null))).containsEntry("status", "UP");
    }

    @Test
    @SuppressWarnings("unchecked")
    void authenticatedUserHasAllCapabilitiesAndMetrics() throws Exception {
        Map<String, Object> me = json(api("GET", "/api/v2/auth/me", null));
        assertThat(me).containsEntry("username", "admin");
        assertThat((Map<String, Boolean>) me.get("capabilities")).hasSize(6).doesNotContainValue(false);
        assertThat(json(api("GET", "/api/v2/metrics", null))).containsKeys("resources", "jvm");
    }

    @Test
    void filterRejectsMissingOrBadCredentialsAndSparesXhrTheChallenge() throws Exception {
        HttpResponse<String> missing = call("GET", "/api/v2/metrics", null);
        assertThat(missing.statusCode()).isEqualTo(401);
        assertThat(missing.headers().firstValue("WWW-Authenticate")).isPresent();
        assertThat(missing.headers().firstValue("Content-Type").orElse("")).startsWith("application/problem+json");
        HttpResponse<String> bad = call("GET", "/actuator/info", null, "Authorization", "Basic YWRtaW46d3Jvbmc=",
                "X-Requested-With", "XMLHttpRequest");
        assertThat(bad.statusCode()).isEqualTo(401);
        assertThat(bad.headers().firstValue("WWW-Authenticate")).isEmpty();
        assertThat(call("GET", "/api/v2/metrics", null, "Authorization", "Basic !!!").statusCode()).isEqualTo(401);
        assertThat(call("GET", "/api/v2/metrics", null, "Authorization", "Bearer x").statusCode()).isEqualTo(401);
    }

    @Test
    void errorsAnswerAsProblemJsonWithTheirStatus() throws Exception {
        HttpResponse<String> unknownJob = api("POST", "/api/v2/jobs/42/start", null);
        assertThat(unknownJob.statusCode()).isEqualTo(404);
        assertThat(unknownJob.headers().firstValue("Content-Type").orElse("")).startsWith("application/problem+json");
        assertThat(json(unknownJob)).containsEntry("title", "Not Found");
        HttpResponse<String> badType = api("GET", "/api/v2/connectors/bogus", null);
        assertThat(json(badType)).containsEntry("status", 400).containsEntry("title", "Unknown Connector Type");
        assertThat(call("GET", "/error", null).statusCode()).isEqualTo(500);
    }

    @Test
    void openApiAndSwaggerUiAreServed() throws Exception {
        assertThat(call("GET", "/mcf-api-service/v3/api-docs", null).body()).contains("/api/v2/jobs");
        assertThat(api("GET", "/mcf-api-service/swagger-ui/index.html", null).statusCode()).isEqualTo(200);
    }

    @Test
    void pagesBehindTheRedirectsRender() throws Exception {
        HttpResponse<String> root = call("GET", "/mcf-crawler-ui", null);
        assertThat(root.statusCode()).isEqualTo(302);
        HttpResponse<String> index = call("GET", "/index.jsp", null);
        assertThat(index.body()).contains("ManifoldCF crawler service").doesNotContain("???");
        assertThat(call("GET", "/ui/index.html", null).statusCode()).isEqualTo(200);
        assertThat(call("GET", "/ui/login.html", null).statusCode()).isEqualTo(200);
        assertThat(call("GET", "/ui/login", null).headers().firstValue("Location").orElse("")).endsWith("/ui/login.html");
    }
}
