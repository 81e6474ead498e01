/*
 * Supplies UriUtils instances to the Dagger 1 object graph: get() calls the no-argument
 * constructor and injects no members, since the injected fields of UriUtils are static.
 */
package com.briviza.services.portfolio.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Dagger Adapter for com.briviza.services.portfolio.utils.UriUtils.
 */
public final class UriUtils$$InjectAdapter extends Binding<UriUtils>
		implements
		Provider<UriUtils> {

	public UriUtils$$InjectAdapter() {
		// The false flag leaves the binding unscoped, so each get() builds a new instance.
		super("com.briviza.services.portfolio.utils.UriUtils",
				"members/com.briviza.services.portfolio.utils.UriUtils", false,
				com.briviza.services.portfolio.utils.UriUtils.class);
	}

	@Override
	public UriUtils get() {
		com.briviza.services.portfolio.utils.UriUtils result = new com.briviza.services.portfolio.utils.UriUtils();
		return result;
	}

}
