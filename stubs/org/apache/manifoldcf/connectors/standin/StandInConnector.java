/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * One plain connector that connectors.xml names for every kind. Its configuration page has one
 * tab, "Parameters", with an input per stored parameter (field param_{name}; a parameter whose
 * name holds "password" goes out as a key) and a pair newparam_name / newparam_value that adds a
 * parameter; its specification page has one tab, "Specification", with an input per entry
 * (field s{seq}_{name}; list entries one item a line) and the pair s{seq}_newname /
 * s{seq}_newvalue. An authority connection gives a user the user name as its one access token.
 */
package org.apache.manifoldcf.connectors.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.manifoldcf.agents.interfaces.IOutputConnector;
import org.apache.manifoldcf.agents.interfaces.ITransformationConnector;
import org.apache.manifoldcf.authorities.interfaces.IAuthorityConnector;
import org.apache.manifoldcf.authorities.interfaces.IMappingConnector;
import org.apache.manifoldcf.core.interfaces.ConfigParams;
import org.apache.manifoldcf.core.interfaces.Configuration;
import org.apache.manifoldcf.core.interfaces.IHTTPOutput;
import org.apache.manifoldcf.core.interfaces.IPostParameters;
import org.apache.manifoldcf.core.interfaces.IThreadContext;
import org.apache.manifoldcf.core.interfaces.Specification;
import org.apache.manifoldcf.crawler.interfaces.INotificationConnector;
import org.apache.manifoldcf.crawler.interfaces.IRepositoryConnector;

public class StandInConnector implements IRepositoryConnector, IOutputConnector, ITransformationConnector,
        IAuthorityConnector, IMappingConnector, INotificationConnector {
    private static final String CONFIGURATION_TAB = "Parameters";
    private static final String SPECIFICATION_TAB = "Specification";

    @Override
    public String check() {
        return "Connection working";
    }

    @Override
    public String[] getRelationshipTypes() {
        // Only the seeds are crawled, so no links between documents are followed.
        return new String[0];
    }

    @Override
    public List<String> getAccessTokens(final String userName) {
        return List.of(userName);
    }

    // ---------------------------------------------------------------------------------------------
    // Connection configuration
    // ---------------------------------------------------------------------------------------------

    @Override
    public void outputConfigurationHeader(final IThreadContext tc, final IHTTPOutput out, final Locale locale,
            final ConfigParams parameters, final List<String> tabs) {
        tabs.add(CONFIGURATION_TAB);
        out.println("<p class=\"connector-header\">" + parameters.map().size() + " parameter(s)</p>");
    }

    @Override
    public void outputConfigurationBody(final IThreadContext tc, final IHTTPOutput out, final Locale locale,
            final ConfigParams parameters, final String tabName) {
        writeFields(out, parameters, "param_", "newparam_name", "newparam_value", CONFIGURATION_TAB.equals(tabName));
    }

    @Override
    public String processConfigurationPost(final IThreadContext tc, final IPostParameters post, final Locale locale,
            final ConfigParams parameters) {
        return readFields(post, parameters, "param_", "newparam_name", "newparam_value");
    }

    @Override
    public void viewConfiguration(final IThreadContext tc, final IHTTPOutput out, final Locale locale,
            final ConfigParams parameters) {
        writeView(out, parameters);
    }

    // ---------------------------------------------------------------------------------------------
    // Job specification
    // ---------------------------------------------------------------------------------------------

    @Override
    public void outputSpecificationHeader(final IHTTPOutput out, final Locale locale, final Specification spec,
            final int sequenceNumber, final List<String> tabs) {
        tabs.add(SPECIFICATION_TAB);
        out.println("<p class=\"connector-header\" data-seq=\"" + sequenceNumber + "\">"
                + spec.map().size() + " specification entr(ies)</p>");
    }

    @Override
    public void outputSpecificationBody(final IHTTPOutput out, final Locale locale, final Specification spec,
            final int sequenceNumber, final int actualSequenceNumber, final String tabName) {
        String prefix = "s" + sequenceNumber + "_";
        writeFields(out, spec, prefix, prefix + "newname", prefix + "newvalue",
                sequenceNumber == actualSequenceNumber && SPECIFICATION_TAB.equals(tabName));
    }

    @Override
    public String processSpecificationPost(final IPostParameters post, final Locale locale, final Specification spec,
            final int sequenceNumber) {
        String prefix = "s" + sequenceNumber + "_";
        return readFields(post, spec, prefix, prefix + "newname", prefix + "newvalue");
    }

    @Override
    public void viewSpecification(final IHTTPOutput out, final Locale locale, final Specification spec,
            final int sequenceNumber) {
        writeView(out, spec);
    }

    // ---------------------------------------------------------------------------------------------
    // Pages
    // ---------------------------------------------------------------------------------------------

    /**
     * Visible inputs when the tab is shown, else hidden ones that carry the values through a post.
     */
    private static void writeFields(final IHTTPOutput out, final Configuration values, final String prefix,
            final String newName, final String newValue, final boolean visible) {
        if (!visible) {
            for (Map.Entry<String, Object> e : values.map().entrySet()) {
                out.println("<input type=\"hidden\" name=\"" + escape(prefix + e.getKey()) + "\" value=\""
                        + escape(shown(out, e.getKey(), e.getValue())) + "\"/>");
            }
            return;
        }
        out.println("<table class=\"displaytable\">");
        for (Map.Entry<String, Object> e : values.map().entrySet()) {
            String field = escape(prefix + e.getKey());
            String value = escape(shown(out, e.getKey(), e.getValue()));
            String input = e.getValue() instanceof List<?>
                    ? "<textarea name=\"" + field + "\" rows=\"5\">" + value + "</textarea>"
                    : "<input type=\"" + (isPassword(e.getKey()) ? "password" : "text") + "\" name=\"" + field
                            + "\" value=\"" + value + "\"/>";
            out.println("<tr><td class=\"description\">" + escape(e.getKey()) + "</td><td class=\"value\">"
                    + input + "</td></tr>");
        }
        out.println("<tr><td class=\"description\"><input type=\"text\" name=\"" + escape(newName)
                + "\" value=\"\"/></td><td class=\"value\"><input type=\"text\" name=\"" + escape(newValue)
                + "\" value=\"\"/></td></tr>");
        out.println("</table>");
    }

    /** The posted values of the known entries, then the new entry if one was given. */
    private static String readFields(final IPostParameters post, final Configuration values, final String prefix,
            final String newName, final String newValue) {
        for (Map.Entry<String, Object> e : values.map().entrySet()) {
            String posted = post.getParameter(prefix + e.getKey());
            if (posted == null) {
                continue;
            }
            if (e.getValue() instanceof List<?>) {
                e.setValue(new ArrayList<>(Arrays.stream(posted.split("\\r?\\n")).map(String::trim)
                        .filter(s -> !s.isEmpty()).toList()));
            } else {
                e.setValue(isPassword(e.getKey()) ? post.mapKeyToPassword(posted) : posted);
            }
        }
        String name = post.getParameter(newName);
        String value = post.getParameter(newValue);
        if (name == null || name.isBlank()) {
            return value == null || value.isBlank() ? null : "A new entry needs a name as well as a value";
        }
        values.map().put(name.trim(), value != null ? value : "");
        return null;
    }

    private static void writeView(final IHTTPOutput out, final Configuration values) {
        out.println("<table class=\"displaytable\">");
        for (Map.Entry<String, Object> e : values.map().entrySet()) {
            String value = isPassword(e.getKey()) ? "********" : shown(out, e.getKey(), e.getValue());
            out.println("<tr><td class=\"description\">" + escape(e.getKey()) + "</td><td class=\"value\">"
                    + escape(value).replace("\n", "<br/>") + "</td></tr>");
        }
        out.println("</table>");
    }

    private static String shown(final IHTTPOutput out, final String name, final Object value) {
        if (value instanceof List<?> list) {
            return String.join("\n", list.stream().map(String::valueOf).toList());
        }
        String text = value == null ? "" : value.toString();
        return isPassword(name) ? out.mapPasswordToKey(text) : text;
    }

    private static boolean isPassword(final String name) {
        return name.toLowerCase(Locale.ROOT).contains("password");
    }

    private static String escape(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
