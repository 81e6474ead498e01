/*
 * Supplies Dagger with ProofingService instances and fills their two injected instance fields. The
 * linker calls attach to look up the BackgroundExecutor and DeviceUtils bindings by key, and
 * getDependencies reports both so they are linked before members are injected. injectMembers
 * copies each binding's current value into a service, and get builds a new service and then runs
 * injectMembers on it.
 */
package com.briviza.services.portfolio.proofing;

import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * ProofingService Dagger Injection.
 */
public final class ProofingService$$InjectAdapter extends Binding<ProofingService> implements MembersInjector<ProofingService>, Provider<ProofingService> {
    /**
     * The background executor.
     */
    private Binding<BackgroundExecutor> _executor;
    /**
     * The device utils object.
     */
    private Binding<DeviceUtils> _deviceUtils;

    /**
     * Creates a new ProofingService Dagger Injection adapter.
     */
    public ProofingService$$InjectAdapter() {
        // The false flag marks this binding as not a singleton, so each get call yields a new
        // service.
        super("com.briviza.services.portfolio.proofing.ProofingService", "members/com.briviza.services.portfolio.proofing.ProofingService", false, ProofingService.class);
    }

    @Override
    public void attach(Linker linker) {
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", ProofingService.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.DeviceUtils", ProofingService.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_deviceUtils);
    }

    @Override
    public void injectMembers(ProofingService object) {
        // attach must have run first, or both bindings are still null here.
        object._executor = _executor.get();
        object._deviceUtils = _deviceUtils.get();
    }

    @Override
    public ProofingService get() {
        ProofingService result = new ProofingService();
        injectMembers(result);
        return result;
    }
}
