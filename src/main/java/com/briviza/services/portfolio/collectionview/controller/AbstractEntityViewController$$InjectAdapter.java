package com.briviza.services.portfolio.collectionview.controller;

import com.briviza.services.portfolio.auth.AuthenticationModel;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding from {@link AbstractEntityViewController}'s members to members injections.
 */
public final class AbstractEntityViewController$$InjectAdapter extends Binding<AbstractEntityViewController> implements MembersInjector<AbstractEntityViewController> {
    private Binding<AuthenticationModel> _authenticationModel;
    private Binding<PreferencesService> _preferencesService;
    private Binding<ChromeCustomization> _chromeCustomization;

    public AbstractEntityViewController$$InjectAdapter() {
        // Dagger members-only binding: there is no provide key, and it is not a singleton. The
        // members key lets the injector fill in an AbstractEntityViewController it did not
        // construct.
        super(null, "members/com.briviza.services.portfolio.collectionview.controller.AbstractEntityViewController", false, AbstractEntityViewController.class);
    }

    /**
     * Used internally by the injector to initialize bindings.
     *
     * @param linker the linker
     */
    @Override
    public void attach(Linker linker) {
        // Each dependency is looked up by its type name. AbstractEntityViewController is passed as
        // the class requiring it.
        _authenticationModel = (Binding<AuthenticationModel>)linker.requestBinding("com.briviza.services.portfolio.auth.AuthenticationModel", AbstractEntityViewController.class, getClass().getClassLoader());
        _preferencesService = (Binding<PreferencesService>)linker.requestBinding("com.briviza.services.portfolio.utils.PreferencesService", AbstractEntityViewController.class, getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>)linker.requestBinding("com.briviza.services.portfolio.chrome.ChromeCustomization", AbstractEntityViewController.class, getClass().getClassLoader());
    }

    /**
     * Adds all injectable dependencies to the given sets.
     *
     * @param getBindings           a set to append factory method dependencies, both injectable and
     *                              providable.
     * @param injectMembersBindings a set to append member injections
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only members-injection dependencies are listed, since the injector never constructs this
        // class.
        injectMembersBindings.add(_authenticationModel);
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_chromeCustomization);
    }

    /**
     * Injects the members of {@code object} that require injection.
     *
     * @param object object to inject members into
     */
    @Override
    public void injectMembers(AbstractEntityViewController object) {
        // Assigns the three @Inject fields. They stay null until this runs, so the constructor
        // cannot use them.
        object._authenticationModel = _authenticationModel.get();
        object._preferencesService = _preferencesService.get();
        object._chromeCustomization = _chromeCustomization.get();
    }
}
