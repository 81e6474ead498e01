/*
 * Dagger adapter that fills the injected BindingsFactory field of OverlayBindingActionService.
 * attach resolves the factory binding through the linker, getDependencies reports it as a
 * members-injection dependency, and injectMembers copies the resolved instance into the field, so
 * attach must run before injectMembers.
 */
package com.briviza.services.portfolio.content.overlays.binding;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger injection adapter
 */
public final class OverlayBindingActionService$$InjectAdapter
        extends
        Binding<OverlayBindingActionService>
        implements
        MembersInjector<OverlayBindingActionService> {

    private Binding<BindingsFactory> _bindingsFactory;

    public OverlayBindingActionService$$InjectAdapter() {
        // A null provide key with a members/ key makes this a members-only binding, and false
        // marks it as not a singleton.
        super(
                null,
                "members/com.briviza.services.portfolio.content.overlays.binding.OverlayBindingActionService",
                false,
                OverlayBindingActionService.class);
    }

    @Override
    public void attach(Linker linker) {

        _bindingsFactory = (Binding<BindingsFactory>) linker
                .requestBinding(
                        "com.briviza.services.portfolio.content.overlays.binding.BindingsFactory",
                        OverlayBindingActionService.class, getClass()
                                .getClassLoader());

    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_bindingsFactory);

    }

    @Override
    public void injectMembers(OverlayBindingActionService object) {

        object._bindingsFactory = _bindingsFactory.get();

    }
}
