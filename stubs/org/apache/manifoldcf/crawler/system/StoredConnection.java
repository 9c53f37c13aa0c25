/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * A stored connection record seen as a connection of any of the six kinds.
 */
package org.apache.manifoldcf.crawler.system;

import java.util.Map;

import org.apache.manifoldcf.agents.interfaces.IOutputConnection;
import org.apache.manifoldcf.agents.interfaces.ITransformationConnection;
import org.apache.manifoldcf.authorities.interfaces.IAuthorityConnection;
import org.apache.manifoldcf.authorities.interfaces.IMappingConnection;
import org.apache.manifoldcf.core.interfaces.ConfigParams;
import org.apache.manifoldcf.crawler.interfaces.INotificationConnection;
import org.apache.manifoldcf.crawler.interfaces.IRepositoryConnection;

public class StoredConnection implements IRepositoryConnection, IOutputConnection, ITransformationConnection,
        IAuthorityConnection, IMappingConnection, INotificationConnection {
    private final String kind;
    private final Map<String, Object> record;

    StoredConnection(final String kind, final Map<String, Object> record) {
        this.kind = kind;
        this.record = record;
    }

    @Override
    public String getKind() {
        return kind;
    }

    @Override
    public String getClassName() {
        Object className = record.get("className");
        return className == null ? null : className.toString();
    }

    /** The record's "configuration" object as parameters. */
    @Override
    @SuppressWarnings("unchecked")
    public ConfigParams getConfigParams() {
        ConfigParams params = new ConfigParams();
        if (record.get("configuration") instanceof Map<?, ?> configuration) {
            params.map().putAll((Map<String, Object>) configuration);
        }
        return params;
    }
}
