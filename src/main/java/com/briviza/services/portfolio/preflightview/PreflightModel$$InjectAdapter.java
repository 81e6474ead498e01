/*
 * Dagger binding for PreflightModel that both builds instances and fills their injected fields.
 * The linker calls attach first to resolve one binding per injected field. getDependencies then
 * reports those bindings so the graph can be validated and linked. get() and injectMembers read
 * the resolved bindings, so they work only after attach has run.
 */
package com.briviza.services.portfolio.preflightview;

import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.persistence.PersistenceManager;
import com.briviza.services.portfolio.utils.AmasParser;
import com.briviza.services.portfolio.utils.HttpUtils;
import com.briviza.services.portfolio.utils.PreferencesService;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} that creates {@link PreflightModel} instances and injects their members.
 */
public final class PreflightModel$$InjectAdapter extends Binding<PreflightModel> implements MembersInjector<PreflightModel>, Provider<PreflightModel> {
    /**
     * One resolved binding per injected field of PreflightModel, set in attach; each stays null
     * until attach runs.
     */
    private Binding<BackgroundExecutor> _executor;
    private Binding<HttpUtils> _httpUtils;
    private Binding<AmasParser> _amasParser;
    private Binding<SettingsService> _settingsService;
    private Binding<EntityFactory> _entityFactory;
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<PreferencesService> _preferencesService;

    public PreflightModel$$InjectAdapter() {
        // The arguments are the provide key, the members-injection key, true to mark the binding
        // as a singleton (matching the @Singleton on PreflightModel), and the class that requires
        // it.
        super("com.briviza.services.portfolio.preflightview.PreflightModel", "members/com.briviza.services.portfolio.preflightview.PreflightModel", true, PreflightModel.class);
    }

    /**
     * Requests the bindings of the injectable fields from the linker.
     */
    @Override
    public void attach(Linker linker) {
        // Each key is the fully qualified type name of the field. PreflightModel.class is passed
        // as the class that needs the binding, and this adapter's class loader is used to find it.
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", PreflightModel.class, getClass().getClassLoader());
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.HttpUtils", PreflightModel.class, getClass().getClassLoader());
        _amasParser = (Binding<AmasParser>) linker.requestBinding("com.briviza.services.portfolio.utils.AmasParser", PreflightModel.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", PreflightModel.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.briviza.services.portfolio.model.factory.EntityFactory", PreflightModel.class, getClass().getClassLoader());
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.briviza.services.portfolio.persistence.PersistenceManager", PreflightModel.class, getClass().getClassLoader());
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.briviza.services.portfolio.utils.PreferencesService", PreflightModel.class, getClass().getClassLoader());
    }

    /**
     * Adds the bindings of the injectable fields to {@code injectMembersBindings}.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every dependency goes into injectMembersBindings and none into getBindings, because
        // PreflightModel is built with its no-argument constructor and all seven dependencies
        // arrive as fields.
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_amasParser);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(_preferencesService);
    }

    /**
     * Creates a new {@link PreflightModel} and injects its members.
     */
    @Override
    public PreflightModel get() {
        // Builds with the no-argument constructor, then sets the seven fields from their bindings.
        PreflightModel result = new PreflightModel();
        injectMembers(result);
        return result;
    }

    /**
     * Populates the injectable fields of {@code object}.
     */
    @Override
    public void injectMembers(PreflightModel object) {
        object._executor = _executor.get();
        object._httpUtils = _httpUtils.get();
        object._amasParser = _amasParser.get();
        object._settingsService = _settingsService.get();
        object._entityFactory = _entityFactory.get();
        object._persistenceManager = _persistenceManager.get();
        object._preferencesService = _preferencesService.get();
    }
}
