/*
 * Checks an API username and password against ManifoldCF's auth backend and, when they pass,
 * returns an authorizer that checks that user's capabilities on each call.
 */
package org.apache.manifoldcf.springboot.api.v2.security;

import org.apache.manifoldcf.core.interfaces.AuthFactory;
import org.apache.manifoldcf.core.interfaces.IAuth;
import org.apache.manifoldcf.core.interfaces.IAuthorizer;
import org.apache.manifoldcf.core.interfaces.IThreadContext;
import org.apache.manifoldcf.core.interfaces.ManifoldCFException;
import org.apache.manifoldcf.core.interfaces.ThreadContextFactory;
import org.springframework.stereotype.Component;

/**
 * Validates API credentials using ManifoldCF {@code AuthFactory}.
 */
@Component
public class ApiV2Authenticator {

  /**
   * Validates credentials and returns an authorizer for the user, or {@code null} if invalid.
   *
   * @param userId   username
   * @param password password
   * @return authorizer, or null on authentication failure
   * @throws ManifoldCFException on backend errors
   */
  public IAuthorizer authenticate(final String userId, final String password) throws ManifoldCFException {
    // A null or empty user or a null password fails at once without touching the backend; an empty
    // password still goes on to verifyAPILogin.
    if (userId == null || userId.isEmpty() || password == null) {
      return null;
    }
    IThreadContext tc = ThreadContextFactory.make();
    IAuth auth = AuthFactory.make(tc);
    if (!auth.verifyAPILogin(userId, password)) {
      return null;
    }
    // The lambda captures userId and builds a new IAuth from the thread context supplied at each
    // call, so every capability check goes back through AuthFactory.
    return (threadContext, capability) -> AuthFactory.make(threadContext).checkCapability(userId, capability);
  }
}
