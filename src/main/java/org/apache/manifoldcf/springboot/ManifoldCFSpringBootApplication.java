/*
 * Boots the ManifoldCF web application under Spring Boot, either from main() with an embedded
 * server or as a WAR in an external servlet container through configure(). It registers the
 * ManifoldCF API and authority servlets at their URL paths and sets a JSP localization parameter.
 * It also adds small controllers for redirects and a status probe. The API servlet sits behind a
 * bridge that rewrites path info, so both of its URL prefixes reach it with a "/json" segment.
 */
package org.apache.manifoldcf.springboot;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.manifoldcf.apiservlet.APIServlet;
import org.apache.manifoldcf.authorityservlet.UserACLServlet;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@SpringBootApplication
@SuppressWarnings("unused")
public class ManifoldCFSpringBootApplication extends SpringBootServletInitializer {
    public static void main(final String[] args) {
        SpringApplication.run(ManifoldCFSpringBootApplication.class, args);
    }

    @Override
    protected SpringApplicationBuilder configure(final SpringApplicationBuilder application) {
        // Used when the application is deployed to an external container, which calls this instead
        // of main().
        return application.sources(ManifoldCFSpringBootApplication.class);
    }

    @Bean
    public ServletContextInitializer crawlerUiJstlInitializer() {
        // Points JSTL fmt tags in the JSP pages at the messages resource bundle.
        return servletContext ->
                servletContext.setInitParameter("jakarta.servlet.jsp.jstl.fmt.localizationContext", "messages");
    }

    @Bean
    public ServletRegistrationBean<HttpServlet> apiV1JsonBridgeServlet() {
        // One delegate instance serves every request through the bridge, so it is shared across
        // request threads.
        APIServlet delegate = new APIServlet();
        HttpServlet bridge = new HttpServlet() {
            @Override
            protected void service(final HttpServletRequest req, final HttpServletResponse resp)
                    throws ServletException, IOException {
                // Prefix the path info with "/json" before handing the request to the API servlet
                HttpServletRequestWrapper wrapper = new HttpServletRequestWrapper(req) {
                    @Override
                    public String getPathInfo() {
                        // Example: a request to /api/json/jobs has path info /jobs, which becomes
                        // /json/jobs; a request to /api/json itself has null path info and becomes
                        // /json.
                        String path = super.getPathInfo();
                        return path == null ? "/json" : "/json" + path;
                    }
                };
                delegate.service(wrapper, resp);
            }
        };
        // Both prefixes map to the same bridge, so /mcf-api-service/json/... and /api/json/...
        // reach the delegate identically.
        ServletRegistrationBean<HttpServlet> registration = new ServletRegistrationBean<>(
                bridge,
                "/mcf-api-service/json/*",
                "/api/json/*");
        registration.setName("APIServlet");
        return registration;
    }

    @Bean
    public ServletRegistrationBean<UserACLServlet> authorityServlet() {
        // These are exact path mappings: only /UserACLs and /mcf-authority-service/UserACLs match,
        // not their subpaths.
        ServletRegistrationBean<UserACLServlet> registration = new ServletRegistrationBean<>(
                new UserACLServlet(),
                "/UserACLs",
                "/mcf-authority-service/UserACLs");
        registration.setName("UserACLServlet");
        return registration;
    }

    @Controller
    static class RootRedirectController {
        @GetMapping({"/", "/mcf-crawler-ui", "/mcf-crawler-ui/"})
        public String redirectToCrawlerUi() {
            // The redirect: prefix makes Spring MVC send an HTTP redirect instead of rendering a
            // view; the root and both crawler UI paths land on index.jsp.
            return "redirect:/index.jsp";
        }

        @GetMapping({"/ui", "/ui/"})
        public String redirectToModernUi() {
            return "redirect:/ui/index.html";
        }

        @GetMapping({"/ui/login", "/ui/login/"})
        public String redirectToModernLogin() {
            return "redirect:/ui/login.html";
        }
    }

    @RestController
    static class StatusController {
        @GetMapping("/status")
        public StatusResponse getStatus() {
            return new StatusResponse(
                    "ManifoldCF Spring Boot is running",
                    Thread.currentThread().isVirtual());
        }
    }

    /**
     * Serialized as JSON with the fields status and virtualThreadsEnabled.
     */
    public record StatusResponse(String status, boolean virtualThreadsEnabled) {
    }
}
