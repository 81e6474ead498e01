/*
 * Fills the two static @Inject fields of UriUtils, which handleUri relies on. attach() runs first
 * and asks the linker for the ExternalIntentHandler and SharedResourceUtils bindings, naming
 * UriUtils as the class that requires them. inject() then writes each binding's instance into the
 * matching static field.
 */
package com.briviza.services.portfolio.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class UriUtils$$StaticInjection extends StaticInjection {

	private Binding<ExternalIntentHandler> _externalIntentHandler;
	private Binding<SharedResourceUtils> _sharedResourceUtils;

	@Override
	public void attach(Linker linker) {
		_externalIntentHandler = (Binding<com.briviza.services.portfolio.utils.ExternalIntentHandler>) linker
				.requestBinding(
						"com.briviza.services.portfolio.utils.ExternalIntentHandler",
						com.briviza.services.portfolio.utils.UriUtils.class,
						getClass().getClassLoader());
		_sharedResourceUtils = (Binding<com.briviza.services.portfolio.utils.SharedResourceUtils>) linker
				.requestBinding(
						"com.briviza.services.portfolio.utils.SharedResourceUtils",
						com.briviza.services.portfolio.utils.UriUtils.class,
						getClass().getClassLoader());
	}

	@Override
	public void inject() {
		// Calling inject() before attach() throws a NullPointerException, because both binding
		// fields are still null.
		com.briviza.services.portfolio.utils.UriUtils._externalIntentHandler = _externalIntentHandler
				.get();
		com.briviza.services.portfolio.utils.UriUtils._sharedResourceUtils = _sharedResourceUtils
				.get();
	}

}
