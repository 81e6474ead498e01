package com.briviza.services.portfolio.auth;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Makes the AuthenticationHandler of each sign-in dialog, injected from the application graph.
 */
@Singleton
public class AuthenticationHandlerFactory {

    @Inject ObjectGraph _applicationGraph;

    @Inject
    public AuthenticationHandlerFactory() {
    }

    public AuthenticationHandler createAuthenticationHandler(NativeAuthenticationFragment fragment) {
        AuthenticationHandler handler = new AuthenticationHandler(fragment);
        _applicationGraph.inject(handler);
        return handler;
    }
}
