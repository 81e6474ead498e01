/*
 * Signs out by calling logout on the injected AuthenticationProvider; it holds no state of its
 * own, so the graph can build it directly.
 */
package com.briviza.services.portfolio.operation;

import com.briviza.services.portfolio.auth.AuthenticationProvider;

import javax.inject.Inject;

/**
 * 
 * Operation for signing out
 */
public class SignOutOperation extends Operation<Void> {
	@Inject AuthenticationProvider _authenticationProvider;

	protected SignOutOperation() {
		super(true);
	}

	/* (non-Javadoc)
	 * @see com.briviza.services.portfolio.operation.Operation#doWork()
	 */
	@Override
	protected void doWork() throws Throwable {
		_authenticationProvider.logout();
	}
}
