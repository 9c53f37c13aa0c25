/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * The API login, password and capability list come from properties.xml:
 * org.apache.manifoldcf.api.login, org.apache.manifoldcf.api.password and
 * org.apache.manifoldcf.api.capabilities (comma-separated capability numbers).
 */
package org.apache.manifoldcf.core.interfaces;

import java.util.Arrays;

import org.apache.manifoldcf.core.system.ManifoldCF;

public final class AuthFactory {
    private AuthFactory() {
    }

    public static IAuth make(final IThreadContext threadContext) throws ManifoldCFException {
        final String login = ManifoldCF.getProperty("org.apache.manifoldcf.api.login");
        final String password = ManifoldCF.getProperty("org.apache.manifoldcf.api.password");
        final String capabilities = ManifoldCF.getProperty("org.apache.manifoldcf.api.capabilities");
        return new IAuth() {
            @Override
            public boolean verifyAPILogin(final String userId, final String givenPassword) {
                // With no login configured nobody gets in.
                return login != null && password != null && login.equals(userId) && password.equals(givenPassword);
            }

            @Override
            public boolean checkCapability(final String userId, final int capability) {
                return login != null && login.equals(userId) && capabilities != null
                        && Arrays.stream(capabilities.split(",")).map(String::trim)
                                .anyMatch(c -> c.equals(Integer.toString(capability)));
            }
        };
    }
}
