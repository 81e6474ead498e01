/*
 * Dagger binding that fills the three injected fields of an existing DynamicContentSharedResource
 * rather than constructing one. The linker first calls attach, which resolves one binding per
 * dependency by its type name. getDependencies then reports those bindings as members-injection
 * needs, and injectMembers copies each binding's current value into the object's package-private
 * fields. attach has to run before injectMembers, because the three binding fields stay null until
 * then.
 */
package com.briviza.services.portfolio.model.joins;

import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.SharedResourceUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DynamicContentSharedResource$$InjectAdapter extends Binding<DynamicContentSharedResource> implements
        MembersInjector<DynamicContentSharedResource> {
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<SharedResourceUtils> _sharedResourceUtils;

    public DynamicContentSharedResource$$InjectAdapter() {
        // The null provide key means this binding can only inject members and never supplies
        // instances, and false marks it as not a singleton.
        super(null, "members/com.briviza.services.portfolio.model.joins.DynamicContentSharedResource", false,
                DynamicContentSharedResource.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.briviza.services.portfolio.signal.SignalFactory",
                DynamicContentSharedResource.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding(
                "com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", DynamicContentSharedResource.class,
                getClass().getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding(
                "com.briviza.services.portfolio.utils.SharedResourceUtils", DynamicContentSharedResource.class,
                getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three go to the members set and none to getBindings, since nothing is needed to
        // construct the object.
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_sharedResourceUtils);
    }

    @Override
    public void injectMembers(DynamicContentSharedResource object) {
        object._signalFactory = _signalFactory.get();
        object._executor = _executor.get();
        object._sharedResourceUtils = _sharedResourceUtils.get();
    }

}
