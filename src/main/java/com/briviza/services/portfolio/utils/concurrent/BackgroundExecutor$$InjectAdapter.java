/*
 * Supplies BackgroundExecutor to the Dagger 1 graph. get() calls the no-argument constructor,
 * which builds the thread pool; no members are injected.
 */
package com.briviza.services.portfolio.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Dagger Adapter for com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor.
 */
public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor>
		implements
		Provider<BackgroundExecutor> {

	public BackgroundExecutor$$InjectAdapter() {
		// The true flag makes the binding a singleton, so every injection point in the graph
		// shares one thread pool rather than creating its own.
		super(
				"com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor",
				"members/com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor",
				true,
				com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor.class);
	}

	@Override
	public BackgroundExecutor get() {
		com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor result = new com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor();
		return result;
	}

}
