/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * GET ?username=... answers the user's access tokens as plain text, one "{prefix}:{token}" a line:
 * each stored authority connection whose connector is installed gives its tokens, prefixed with
 * its authority group when it names one, else with its own name.
 */
package org.apache.manifoldcf.authorityservlet;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.manifoldcf.authorities.interfaces.AuthorityConnectionManagerFactory;
import org.apache.manifoldcf.authorities.interfaces.AuthorityConnectorPoolFactory;
import org.apache.manifoldcf.authorities.interfaces.IAuthorityConnection;
import org.apache.manifoldcf.authorities.interfaces.IAuthorityConnector;
import org.apache.manifoldcf.authorities.interfaces.IAuthorityConnectorPool;
import org.apache.manifoldcf.core.interfaces.IThreadContext;
import org.apache.manifoldcf.core.interfaces.ManifoldCFException;
import org.apache.manifoldcf.core.interfaces.ThreadContextFactory;
import org.apache.manifoldcf.crawler.system.Store;

public class UserACLServlet extends HttpServlet {
    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        String user = req.getParameter("username");
        resp.setContentType("text/plain");
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
        if (user == null || user.isBlank()) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().println("Missing required parameter: username");
            return;
        }
        StringBuilder body = new StringBuilder();
        try {
            IThreadContext tc = ThreadContextFactory.make();
            IAuthorityConnectorPool pool = AuthorityConnectorPoolFactory.make(tc);
            for (Map<String, Object> record : Store.authorityConnections()) {
                String name = String.valueOf(record.get("name"));
                Object group = record.get("authorityGroup");
                String prefix = group != null && !group.toString().isBlank() ? group.toString() : name;
                IAuthorityConnection connection = AuthorityConnectionManagerFactory.make(tc).load(name);
                IAuthorityConnector connector = pool.grab(connection);
                if (connector == null) {
                    continue;
                }
                try {
                    for (String token : connector.getAccessTokens(user)) {
                        // Each line is only {prefix}:{token}, with no status lines. The ManifoldCF
                        // authority service is different: it answers with lines such as
                        // AUTHORIZED:{authority} and TOKEN:{authority}:{token}.
                        body.append(prefix).append(':').append(token).append('\n');
                    }
                } finally {
                    pool.release(connection, connector);
                }
            }
        } catch (ManifoldCFException e) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().println(e.getMessage());
            return;
        }
        resp.getWriter().write(body.toString());
    }
}
