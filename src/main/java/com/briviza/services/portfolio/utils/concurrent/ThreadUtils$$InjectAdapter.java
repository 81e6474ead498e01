/*
 * Supplies ThreadUtils to the Dagger 1 graph through its no-argument constructor; no members are
 * injected.
 */
package com.briviza.services.portfolio.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Dagger Adapter for com.briviza.services.portfolio.utils.concurrent.ThreadUtils.
 */
public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils>
		implements
		Provider<ThreadUtils> {

	public ThreadUtils$$InjectAdapter() {
		// The true flag marks the binding as a singleton, matching @Singleton on ThreadUtils, so
		// one instance is shared across the graph.
		super(
				"com.briviza.services.portfolio.utils.concurrent.ThreadUtils",
				"members/com.briviza.services.portfolio.utils.concurrent.ThreadUtils",
				true,
				com.briviza.services.portfolio.utils.concurrent.ThreadUtils.class);
	}

	@Override
	public ThreadUtils get() {
		com.briviza.services.portfolio.utils.concurrent.ThreadUtils result = new com.briviza.services.portfolio.utils.concurrent.ThreadUtils();
		return result;
	}

}
