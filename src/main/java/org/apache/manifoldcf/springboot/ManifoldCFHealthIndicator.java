/*
 * Reports the ManifoldCF agents daemon to Spring Boot health checks under the name manifoldcf,
 * reading state from ManifoldCFLifecycle on each call.
 */
package org.apache.manifoldcf.springboot;

import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthIndicator;
import org.springframework.stereotype.Component;

@Component("manifoldcf")
public class ManifoldCFHealthIndicator implements HealthIndicator {
    private final ManifoldCFLifecycle lifecycle;

    public ManifoldCFHealthIndicator(final ManifoldCFLifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    @Override
    public Health health() {
        // With bootstrap disabled nothing is started, so the check reports up instead of down.
        if (!lifecycle.isBootstrapEnabled()) {
            return Health.up().withDetail("bootstrap", "disabled").build();
        }
        if (lifecycle.isRunning() && lifecycle.isDaemonAlive()) {
            return Health.up().withDetail("agentsDaemon", "running").build();
        }
        // "stopped" means the running flag is set but the daemon thread has ended; "not-started"
        // means the flag is false.
        return Health.down().withDetail("agentsDaemon", lifecycle.isRunning() ? "stopped" : "not-started").build();
    }
}
