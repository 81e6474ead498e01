/*
 * Signs in by passing the stored username and password to the injected AuthenticationProvider,
 * with null as the third argument.
 */
package com.briviza.services.portfolio.operation;

import com.briviza.services.portfolio.auth.AuthenticationProvider;

import javax.inject.Inject;

/**
 * 
 * Operation for signing in
 */
public class SignInOperation extends Operation<Void> {
	@Inject AuthenticationProvider _authenticationProvider;

	private final String _username;
	private final String _password;

	protected SignInOperation(String username, String password) {
		super(true);
	
		_username = username;
		_password = password;
		// Set after the superclass constructor has run, so this value replaces whatever Operation
		// assigned during construction.
		_isCancelable = true;
	}

	/* (non-Javadoc)
	 * @see com.briviza.services.portfolio.operation.Operation#doWork()
	 */
	@Override
	protected void doWork() throws Throwable {
		_authenticationProvider.authenticate(_username, _password, null);
	}
}
