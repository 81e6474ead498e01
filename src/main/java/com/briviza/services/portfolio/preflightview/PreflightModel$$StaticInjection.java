package com.briviza.services.portfolio.preflightview;

import com.briviza.services.portfolio.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@link StaticInjection} implementation to handle the {@code @Inject static} fields.
 */
public final class PreflightModel$$StaticInjection extends StaticInjection {
    private Binding<SignalFactory> _signalFactory;

    /**
     * Used internally to link bindings/providers together at run time.
     */
    @Override
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.briviza.services.portfolio.signal.SignalFactory", PreflightModel.class, getClass().getClassLoader());
    }

    /**
     * Static members injection method.
     */
    @Override
    public void inject() {
        // Must run before the first PreflightModel is built, since its constructor calls
        // createSignal on this field.
        PreflightModel._signalFactory = _signalFactory.get();
    }
}
