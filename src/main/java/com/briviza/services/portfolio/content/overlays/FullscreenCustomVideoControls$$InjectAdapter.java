package com.briviza.services.portfolio.content.overlays;

import com.briviza.services.portfolio.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of {@link FullscreenCustomVideoControls}'s members.
 *
 */
public final class FullscreenCustomVideoControls$$InjectAdapter extends Binding<FullscreenCustomVideoControls>
        implements MembersInjector<FullscreenCustomVideoControls> {
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<CustomVideoControls> _customVideoControls;

    public FullscreenCustomVideoControls$$InjectAdapter() {
        super(null, "members/com.briviza.services.portfolio.content.overlays.FullscreenCustomVideoControls", false, FullscreenCustomVideoControls.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.DeviceUtils", FullscreenCustomVideoControls.class,
                getClass().getClassLoader());

        // false: the superclass need not have injectable members of its own. true: the binding is
        // requested as a library binding.
        _customVideoControls = (Binding<CustomVideoControls>) linker.requestBinding("members/com.briviza.services.portfolio.content.overlays.CustomVideoControls", FullscreenCustomVideoControls.class,
                getClass().getClassLoader(), false, true);
    }

    /**
     * Returns the binding's member dependencies
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_deviceUtils);
        // Both go into the members set, so the linker resolves them before injectMembers runs.
        injectMembersBindings.add(_customVideoControls);
    }

    /**
     * Injects any member fields on the given instance with
     * appropriate values from its dependent bindings.
     */
    @Override
    public void injectMembers(FullscreenCustomVideoControls object) {
        object._deviceUtils = _deviceUtils.get();
        // Fills the superclass's injected fields through its own adapter, after this class's
        // _deviceUtils.
        _customVideoControls.injectMembers(object);
    }
}
