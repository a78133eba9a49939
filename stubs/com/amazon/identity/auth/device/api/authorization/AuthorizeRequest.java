/*
 * Stand-in for the Login with Amazon SDK's authorization request (not served): the scopes asked
 * for and the request context whose listener hears the result.
 */
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.api.workflow.RequestContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AuthorizeRequest {
    final RequestContext context;
    final List<Scope> scopes;

    private AuthorizeRequest(RequestContext context, List<Scope> scopes) {
        this.context = context;
        this.scopes = scopes;
    }

    public static class Builder {
        private final RequestContext context;
        private final List<Scope> scopes = new ArrayList<>();

        public Builder(RequestContext context) {
            this.context = context;
        }

        public Builder addScopes(Scope... scopes) {
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public AuthorizeRequest build() {
            return new AuthorizeRequest(context, scopes);
        }
    }
}
