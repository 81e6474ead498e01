/*
 * Supplies NetworkExecutor to the Dagger 1 graph through its no-argument constructor; no members
 * are injected.
 */
package com.briviza.services.portfolio.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Dagger Adapter for com.briviza.services.portfolio.utils.concurrent.NetworkExecutor.
 */
public final class NetworkExecutor$$InjectAdapter extends Binding<NetworkExecutor>
		implements
		Provider<NetworkExecutor> {

	public NetworkExecutor$$InjectAdapter() {
		// The true flag makes the binding a singleton, so all downloads share one five-thread
		// limit instead of getting a pool each.
		super(
				"com.briviza.services.portfolio.utils.concurrent.NetworkExecutor",
				"members/com.briviza.services.portfolio.utils.concurrent.NetworkExecutor",
				true,
				com.briviza.services.portfolio.utils.concurrent.NetworkExecutor.class);
	}

	@Override
	public NetworkExecutor get() {
		com.briviza.services.portfolio.utils.concurrent.NetworkExecutor result = new com.briviza.services.portfolio.utils.concurrent.NetworkExecutor();
		return result;
	}

}
