package com.briviza.services.portfolio.content.overlays;

import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of {@link CustomVideoView}'s members.
 */
public final class CustomVideoView$$InjectAdapter extends Binding<CustomVideoView>
        implements MembersInjector<CustomVideoView> {
    private Binding<SignalFactory> _signalFactory;
    private Binding<MediaUtils> _mediaUtils;

    public CustomVideoView$$InjectAdapter() {
        // The key under "members/" with a null provide key makes this an injection-only binding.
        // false means not a singleton.
        super(null, "members/com.briviza.services.portfolio.content.overlays.CustomVideoView", false, CustomVideoView.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        // Keys are the fully qualified type names and must match the @Inject field types in
        // CustomVideoView.
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.briviza.services.portfolio.signal.SignalFactory", CustomVideoView.class,
                getClass().getClassLoader());

        _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.MediaUtils", CustomVideoView.class,
                getClass().getClassLoader());
    }

    /**
     * Returns the binding's member dependencies
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_mediaUtils);
    }

    /**
     * Injects any member fields on the given instance with
     * appropriate values from its dependent bindings.
     */
    @Override
    public void injectMembers(CustomVideoView object) {
        // Writes the package-private fields directly, so the adapter has to stay in the same
        // package and the fields must not become private.
        object._signalFactory = _signalFactory.get();
        object._mediaUtils = _mediaUtils.get();
    }
}
