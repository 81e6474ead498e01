/*
 * Dagger provider that builds a LayoutCardTemplate through its package-private no-argument
 * constructor, so each get returns a new instance already marked persisted, with nothing injected
 * into its members.
 */
package com.briviza.services.portfolio.model.joins;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class LayoutCardTemplate$$InjectAdapter extends Binding<LayoutCardTemplate> implements Provider<LayoutCardTemplate> {

    public LayoutCardTemplate$$InjectAdapter() {
        super("com.briviza.services.portfolio.model.joins.LayoutCardTemplate", "members/com.briviza.services.portfolio.model.joins.LayoutCardTemplate", false, LayoutCardTemplate.class);
    }

    @Override
    public LayoutCardTemplate get() {
        @SuppressWarnings("all")
        LayoutCardTemplate result = new LayoutCardTemplate();

        return result;
    }

}
