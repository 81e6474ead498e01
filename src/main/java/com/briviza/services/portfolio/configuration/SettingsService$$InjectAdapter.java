/*
 * Supplies SettingsService instances to Dagger's object graph. attach asks the linker for a
 * binding for each of the seven constructor dependencies. getDependencies reports all of them as
 * needed to construct the object, and get resolves each binding and passes the results to the
 * constructor in parameter order. attach has to run before get or getDependencies, because until
 * then every binding field is null.
 */
package com.briviza.services.portfolio.configuration;

import com.briviza.services.portfolio.utils.BackdoorUtils;
import com.briviza.services.portfolio.utils.HttpUtils;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.PreferencesService;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.briviza.services.portfolio.configuration.SettingsService} instances.
 */
public final class SettingsService$$InjectAdapter extends Binding<SettingsService>
        implements Provider<SettingsService> {
    /**
     * Each field holds the linked binding for one SettingsService constructor parameter; attach is
     * the only place that assigns them.
     */
    private Binding<LocalSettingsReader> localSettingsReader;
    private Binding<BackgroundExecutor> backgroundExecutor;
    private Binding<NetworkUtils> networkUtils;
    private Binding<BackdoorUtils> backdoorUtils;
    private Binding<ConfigurationService> configurationService;
    private Binding<HttpUtils> httpUtils;
    private Binding<PreferencesService> preferencesService;

    public SettingsService$$InjectAdapter() {
        // The arguments are the provide key, the members-injection key, the singleton flag (true
        // here, matching the @Singleton annotation on SettingsService), and the class this binding
        // serves.
        super("com.briviza.services.portfolio.configuration.SettingsService", "members/com.briviza.services.portfolio.configuration.SettingsService", true, SettingsService.class);
    }

    /**
     * Used internally to link bindings/providers together.
     */
    @Override
    public void attach(Linker linker) {
        // Each key is the fully qualified class name of a dependency, and SettingsService.class is
        // passed as the object that requires it. This adapter's class loader is used to locate the
        // binding for that key.
        localSettingsReader = (Binding<LocalSettingsReader>) linker.requestBinding("com.briviza.services.portfolio.configuration.LocalSettingsReader", SettingsService.class, getClass().getClassLoader());
        backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", SettingsService.class, getClass().getClassLoader());
        networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.NetworkUtils", SettingsService.class, getClass().getClassLoader());
        backdoorUtils = (Binding<BackdoorUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.BackdoorUtils", SettingsService.class, getClass().getClassLoader());
        configurationService = (Binding<ConfigurationService>) linker.requestBinding("com.briviza.services.portfolio.configuration.ConfigurationService", SettingsService.class, getClass().getClassLoader());
        httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.HttpUtils", SettingsService.class, getClass().getClassLoader());
        preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.briviza.services.portfolio.utils.PreferencesService", SettingsService.class, getClass().getClassLoader());
    }

    /**
     * Adds the bindings this binding depends on.
     *
     * @param getBindings           set of bindings required to create an instance
     * @param injectMembersBindings set of bindings that require members injection
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every dependency goes into getBindings and none into injectMembersBindings, because
        // SettingsService receives everything through its constructor and has no injected fields.
        getBindings.add(localSettingsReader);
        getBindings.add(backgroundExecutor);
        getBindings.add(networkUtils);
        getBindings.add(backdoorUtils);
        getBindings.add(configurationService);
        getBindings.add(httpUtils);
        getBindings.add(preferencesService);
    }

    /**
     * Returns an instance of the injected class.
     */
    @Override
    public SettingsService get() {
        // The order of the get() calls must match the SettingsService constructor's parameter
        // order. Reordering either side would pass the wrong object, or fail to compile where the
        // types differ.
        SettingsService result = new SettingsService(localSettingsReader.get(), backgroundExecutor.get(), networkUtils.get(), backdoorUtils.get(), configurationService.get(), httpUtils.get(), preferencesService.get());


        return result;
    }
}
