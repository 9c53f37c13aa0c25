/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * Makes a job manager that reads the jobs of the in-memory store, in the layout the command
 * layer keeps (see org.apache.manifoldcf.crawler.system.Commands).
 */
package org.apache.manifoldcf.crawler.interfaces;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.manifoldcf.core.interfaces.IThreadContext;
import org.apache.manifoldcf.core.interfaces.Specification;
import org.apache.manifoldcf.crawler.system.Store;

public final class JobManagerFactory {
    private JobManagerFactory() {
    }

    public static IJobManager make(final IThreadContext threadContext) {
        // readOnly is ignored in this stub, while ManifoldCF uses it to say whether the caller may
        // change the job it gets back.
        return (id, readOnly) -> {
            Map<String, Object> definition = Store.jobDefinition(id);
            return definition == null ? null : new StoredJob(definition);
        };
    }

    private static final class StoredJob implements IJobDescription {
        private final Map<String, Object> definition;
        private final List<Map<?, ?>> pipeline;
        private final List<Map<?, ?>> notifications;

        StoredJob(final Map<String, Object> definition) {
            this.definition = definition;
            this.pipeline = maps(definition.get("pipeline"));
            this.notifications = maps(definition.get("notifications"));
        }

        private static List<Map<?, ?>> maps(final Object value) {
            List<Map<?, ?>> out = new ArrayList<>();
            if (value instanceof List<?> list) {
                for (Object o : list) {
                    if (o instanceof Map<?, ?> m) {
                        out.add(m);
                    }
                }
            }
            return out;
        }

        @SuppressWarnings("unchecked")
        private static Specification specification(final Object value) {
            Specification spec = new Specification();
            if (value instanceof Map<?, ?> m) {
                spec.map().putAll((Map<String, Object>) m);
            }
            return spec;
        }

        @Override
        public String getConnectionName() {
            return String.valueOf(definition.get("repositoryConnectionName"));
        }

        @Override
        public Specification getSpecification() {
            // Each call builds a new Specification from the stored map, so top-level edits to it
            // never reach the stored job here, unlike ManifoldCF.
            return specification(definition.get("documentSpecification"));
        }

        @Override
        public int countPipelineStages() {
            return pipeline.size();
        }

        @Override
        public String getPipelineStageConnectionName(final int index) {
            return String.valueOf(pipeline.get(index).get("connectionName"));
        }

        @Override
        public boolean getPipelineStageIsOutputConnection(final int index) {
            return "output".equals(pipeline.get(index).get("stageType"));
        }

        @Override
        public Specification getPipelineStageSpecification(final int index) {
            return specification(pipeline.get(index).get("specification"));
        }

        @Override
        public int countNotifications() {
            return notifications.size();
        }

        @Override
        public String getNotificationConnectionName(final int index) {
            return String.valueOf(notifications.get(index).get("connectionName"));
        }

        @Override
        public Specification getNotificationSpecification(final int index) {
            return specification(notifications.get(index).get("specification"));
        }
    }
}
