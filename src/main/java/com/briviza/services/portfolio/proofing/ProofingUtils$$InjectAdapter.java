/*
 * Provides ProofingUtils to Dagger by calling its no-argument constructor; the true flag marks the
 * binding as a singleton, and there are no members to attach or inject.
 */
package com.briviza.services.portfolio.proofing;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * ProofingUtils Dagger Injection.
 */
public final class ProofingUtils$$InjectAdapter extends Binding<ProofingUtils> implements Provider<ProofingUtils> {
    /**
     * Creates a new ProofingUtils Dagger Injection adapter.
     */
    public ProofingUtils$$InjectAdapter() {
        super("com.briviza.services.portfolio.proofing.ProofingUtils", "members/com.briviza.services.portfolio.proofing.ProofingUtils", true, ProofingUtils.class);
    }

    @Override
    public ProofingUtils get() {
        return new ProofingUtils();
    }
}
