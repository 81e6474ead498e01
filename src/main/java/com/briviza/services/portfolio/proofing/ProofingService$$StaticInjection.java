/*
 * Fills the static ProofingService._proofingUtils field: attach looks up the ProofingUtils binding
 * by key, and inject, which needs attach to have run, stores that binding's value.
 */
package com.briviza.services.portfolio.proofing;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class ProofingService$$StaticInjection extends StaticInjection {
    private Binding<ProofingUtils> proofingUtils;

    @Override
    public void attach(Linker linker) {
        proofingUtils = (Binding<ProofingUtils>) linker.requestBinding("com.briviza.services.portfolio.proofing.ProofingUtils", ProofingService.class, getClass().getClassLoader());
    }

    @Override
    public void inject() {
        ProofingService._proofingUtils = proofingUtils.get();
    }
}
