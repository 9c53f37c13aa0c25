/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * The v1 JSON API: GET, PUT, POST and DELETE of /json/{command} run the read, write, post and
 * delete commands of the in-memory store, with the request body as the input configuration and
 * the output written back as JSON. Callers log in with HTTP Basic credentials checked by the same
 * IAuth as the v2 API. The status follows the result code: 200 done, 201 created, 404 nothing
 * there, 403 refused, and 400 when the output holds an error.
 */
package org.apache.manifoldcf.apiservlet;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.manifoldcf.core.interfaces.AuthFactory;
import org.apache.manifoldcf.core.interfaces.Configuration;
import org.apache.manifoldcf.core.interfaces.IAuth;
import org.apache.manifoldcf.core.interfaces.IAuthorizer;
import org.apache.manifoldcf.core.interfaces.IThreadContext;
import org.apache.manifoldcf.core.interfaces.ManifoldCFException;
import org.apache.manifoldcf.core.interfaces.ThreadContextFactory;
import org.apache.manifoldcf.crawler.system.ManifoldCF;

public class APIServlet extends HttpServlet {
    private static final String PREFIX = "/json/";

    @Override
    protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        String pathInfo = req.getPathInfo();
        Configuration output = new Configuration();
        try {
            IThreadContext tc = ThreadContextFactory.make();
            IAuthorizer authorizer = login(tc, req);
            if (authorizer == null) {
                resp.setHeader("WWW-Authenticate", "Basic realm=\"ManifoldCF API\"");
                output.map().put("error", "Valid HTTP Basic API credentials are required");
                send(resp, HttpServletResponse.SC_UNAUTHORIZED, output);
                return;
            }
            if (pathInfo == null || !pathInfo.startsWith(PREFIX) || pathInfo.length() == PREFIX.length()) {
                output.map().put("error", "No command given");
                send(resp, HttpServletResponse.SC_NOT_FOUND, output);
                return;
            }
            String command = pathInfo.substring(PREFIX.length());
            int result;
            boolean read = false;
            switch (req.getMethod()) {
                case "GET" -> {
                    Map<String, List<String>> query = new LinkedHashMap<>();
                    req.getParameterMap().forEach((k, v) -> query.put(k, Arrays.asList(v)));
                    result = ManifoldCF.executeReadCommand(tc, output, command, query, authorizer);
                    read = true;
                }
                case "PUT" -> result = ManifoldCF.executeWriteCommand(tc, output, command, body(req), authorizer);
                case "POST" -> result = ManifoldCF.executePostCommand(tc, output, command, body(req), authorizer);
                case "DELETE" -> {
                    result = ManifoldCF.executeDeleteCommand(tc, output, command, authorizer);
                    read = true;
                }
                default -> {
                    resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                    return;
                }
            }
            int status = result == 0 ? HttpServletResponse.SC_NOT_FOUND
                    : read && result == 2 || !read && result == 3 ? HttpServletResponse.SC_FORBIDDEN
                    : output.map().containsKey("error") ? HttpServletResponse.SC_BAD_REQUEST
                    : !read && result == 2 ? HttpServletResponse.SC_CREATED : HttpServletResponse.SC_OK;
            send(resp, status, output);
        } catch (ManifoldCFException e) {
            output.map().put("error", e.getMessage());
            send(resp, HttpServletResponse.SC_BAD_REQUEST, output);
        }
    }

    /** The authorizer of the Basic credentials, or null when they are missing or wrong. */
    private static IAuthorizer login(final IThreadContext tc, final HttpServletRequest req)
            throws ManifoldCFException {
        String header = req.getHeader("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        if (colon <= 0) {
            return null;
        }
        String user = decoded.substring(0, colon);
        IAuth auth = AuthFactory.make(tc);
        if (!auth.verifyAPILogin(user, decoded.substring(colon + 1))) {
            return null;
        }
        return (threadContext, capability) -> AuthFactory.make(threadContext).checkCapability(user, capability);
    }

    private static Configuration body(final HttpServletRequest req) throws IOException, ManifoldCFException {
        Configuration input = new Configuration();
        String text = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!text.isBlank()) {
            input.fromJSON(text);
        }
        return input;
    }

    private static void send(final HttpServletResponse resp, final int status, final Configuration output)
            throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json");
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
        try {
            resp.getWriter().write(output.toJSON());
        } catch (ManifoldCFException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
