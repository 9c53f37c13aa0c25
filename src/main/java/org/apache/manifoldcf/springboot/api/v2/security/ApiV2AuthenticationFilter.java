/*
 * Guards the v2 API, the Swagger UI and actuator endpoints with HTTP Basic credentials, while
 * health endpoints and every other path pass unchecked. shouldNotFilter picks the requests to
 * check; doFilterInternal parses the header and asks ApiV2Authenticator to verify it. On success,
 * the filter stores the authorizer and username as request attributes and passes the request on.
 * Each failure ends with a 401 problem+json body from sendUnauthorized and never reaches the rest
 * of the chain. Setting manifoldcf.api.v2.auth.enabled to false lets every request through.
 */
package org.apache.manifoldcf.springboot.api.v2.security;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.manifoldcf.core.interfaces.IAuthorizer;
import org.apache.manifoldcf.core.interfaces.ManifoldCFException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Requires HTTP Basic authentication for API v2, Swagger UI and actuator requests
 * (health endpoints excluded).
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 10)
public class ApiV2AuthenticationFilter extends OncePerRequestFilter {

  public static final String AUTHORIZER_ATTR = "manifoldcf.api.v2.authorizer";
  public static final String USERNAME_ATTR = "manifoldcf.api.v2.username";

  private final ApiV2Authenticator authenticator;
  private final boolean authEnabled;

  public ApiV2AuthenticationFilter(
      final ApiV2Authenticator authenticator,
      @Value("${manifoldcf.api.v2.auth.enabled:true}") final boolean authEnabled) {
    this.authenticator = authenticator;
    this.authEnabled = authEnabled;
  }

  @Override
  protected boolean shouldNotFilter(final HttpServletRequest request) {
    if (!authEnabled) {
      return true;
    }
    String path = request.getRequestURI();
    if (path == null) {
      return true;
    }
    // The health exemptions must be tested before the prefix test below, because they fall under
    // protected prefixes; /actuator/health/liveness is skipped, while /actuator/info is checked.
    if (path.equals("/api/v2/health")
        || path.equals("/actuator/health")
        || path.startsWith("/actuator/health/")) {
      return true;
    }
    // A path is protected on the '/api/v2/' prefix or an exact '/api/v2', so a path such as
    // /api/v2jobs goes unchecked.
    boolean protectedPath = path.startsWith("/api/v2/")
        || path.equals("/api/v2")
        || path.startsWith("/mcf-api-service/swagger-ui")
        || path.startsWith("/actuator/");
    return !protectedPath;
  }

  @Override
  protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response,
      final FilterChain filterChain) throws ServletException, IOException {
    // When X-Requested-With is XMLHttpRequest, the 401 omits the WWW-Authenticate header, so
    // browsers do not open their own login dialog for script calls.
    boolean suppressChallenge = "XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"));

    String authHeader = request.getHeader("Authorization");
    // The six-character "Basic " scheme, including its space, is matched case-insensitively, so
    // 'basic abc' passes and 'Bearer x' is rejected.
    if (authHeader == null || !authHeader.regionMatches(true, 0, "Basic ", 0, 6)) {
      sendUnauthorized(response, "HTTP Basic authentication is required for ManifoldCF REST API v2.",
          suppressChallenge);
      return;
    }

    try {
      String base64 = authHeader.substring(6).trim();
      String decoded = new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
      // The credentials are split at the first colon, so 'admin:a:b' gives user 'admin' and
      // password 'a:b'; an index of 0 (empty user) or -1 (no colon) is rejected.
      int colonIndex = decoded.indexOf(':');
      if (colonIndex <= 0) {
        sendUnauthorized(response, "Invalid Basic authentication header.", suppressChallenge);
        return;
      }
      String userId = decoded.substring(0, colonIndex);
      String password = decoded.substring(colonIndex + 1);

      IAuthorizer authorizer = authenticator.authenticate(userId, password);
      if (authorizer == null) {
        sendUnauthorized(response, "Invalid API credentials.", suppressChallenge);
        return;
      }

      // Both attributes are set only after authentication succeeds and before the chain runs.
      request.setAttribute(AUTHORIZER_ATTR, authorizer);
      request.setAttribute(USERNAME_ATTR, userId);
      filterChain.doFilter(request, response);
    } catch (IllegalArgumentException e) {
      // Base64 decoding throws IllegalArgumentException on bad input, which ends here as a 401
      // rather than an error escaping the filter.
      sendUnauthorized(response, "Malformed Basic authentication header.", suppressChallenge);
    } catch (ManifoldCFException e) {
      sendUnauthorized(response, "Authentication backend error.", suppressChallenge);
    }
  }

  private void sendUnauthorized(
      final HttpServletResponse response,
      final String detail,
      final boolean suppressChallenge) throws IOException {
    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    if (!suppressChallenge) {
      response.setHeader("WWW-Authenticate", "Basic realm=\"ManifoldCF REST API v2\"");
    }
    response.setContentType(MediaType.APPLICATION_PROBLEM_JSON_VALUE);
    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
    // Double quotes in the detail are backslash-escaped before the text is spliced into the
    // hand-built JSON string.
    String escaped = detail.replace("\"", "\\\"");
    response.getWriter().write(
        "{\"type\":\"urn:apache:manifoldcf:api:v2:error:401\",\"title\":\"Unauthorized\",\"status\":401,\"detail\":\""
            + escaped + "\"}");
  }
}
