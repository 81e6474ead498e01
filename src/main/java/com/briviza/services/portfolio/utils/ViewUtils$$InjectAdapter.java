/*
 * Supplies ViewUtils to the Dagger 1 graph by calling its no-argument constructor; no members are
 * injected.
 */
package com.briviza.services.portfolio.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Dagger Adapter for com.briviza.services.portfolio.utils.ViewUtils.
 */
public final class ViewUtils$$InjectAdapter extends Binding<ViewUtils>
		implements
		Provider<ViewUtils> {

	public ViewUtils$$InjectAdapter() {
		// The true flag marks the binding as a singleton, matching @Singleton on ViewUtils, so the
		// graph reuses one instance.
		super("com.briviza.services.portfolio.utils.ViewUtils",
				"members/com.briviza.services.portfolio.utils.ViewUtils", true,
				com.briviza.services.portfolio.utils.ViewUtils.class);
	}

	@Override
	public ViewUtils get() {
		com.briviza.services.portfolio.utils.ViewUtils result = new com.briviza.services.portfolio.utils.ViewUtils();
		return result;
	}

}
