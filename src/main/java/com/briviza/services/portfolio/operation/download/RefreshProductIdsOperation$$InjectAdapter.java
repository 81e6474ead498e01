package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.entitlement.EntitlementHelper;
import com.briviza.services.portfolio.logging.LoggingService;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParser;
import com.briviza.services.portfolio.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Binding for RefreshProductIdsOperation
 */
public final class RefreshProductIdsOperation$$InjectAdapter extends Binding<RefreshProductIdsOperation>
                                                        implements MembersInjector<RefreshProductIdsOperation> {
    // Injectable Fields
    private Binding<EntitlementHelper> _entitlementHelper;
    private Binding<EntityDeliveryServiceParser> _entityParser;
    private Binding<HttpUtils> _httpUtils;
    private Binding<LoggingService> _loggingService;
    private Binding<SettingsService> _settingsService;
    private Binding<Operation> supertype;

    /**
     * Members-only binding: no provide key, not a singleton. The Article constructor argument is
     * not supplied here.
     */
    public RefreshProductIdsOperation$$InjectAdapter() {
        super(null, "members/com.briviza.services.portfolio.operation.download.RefreshProductIdsOperation", false, RefreshProductIdsOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each key is the fully-qualified type name of an @Inject field; a new @Inject field needs
        // matching lines here, in getDependencies and in injectMembers.
        _settingsService = (Binding<SettingsService>) linker.requestBinding(
                "com.briviza.services.portfolio.configuration.SettingsService", RefreshProductIdsOperation.class, getClass().getClassLoader());
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding(
                "com.briviza.services.portfolio.utils.HttpUtils", RefreshProductIdsOperation.class, getClass().getClassLoader());
        _loggingService = (Binding<LoggingService>) linker.requestBinding(
                "com.briviza.services.portfolio.logging.LoggingService", RefreshProductIdsOperation.class, getClass().getClassLoader());
        _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding(
                "com.briviza.services.portfolio.utils.EntityDeliveryServiceParser", RefreshProductIdsOperation.class, getClass().getClassLoader());
        _entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding(
                "com.briviza.services.portfolio.entitlement.EntitlementHelper", RefreshProductIdsOperation.class, getClass().getClassLoader());
        // The "members/" key for Operation lets fields declared in the superclass be injected as
        // well.
        supertype = (Binding<Operation>)
                linker.requestBinding("members/com.briviza.services.portfolio.operation.Operation", RefreshProductIdsOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only member-injection dependencies are reported, because this adapter never constructs
        // the operation.
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(_entityParser);
        injectMembersBindings.add(_entitlementHelper);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(RefreshProductIdsOperation object) {
        // Each get() returns an instance from its linked binding; this class's fields are set
        // before the superclass members.
        object._settingsService = _settingsService.get();
        object._httpUtils = _httpUtils.get();
        object._loggingService = _loggingService.get();
        object._entityParser = _entityParser.get();
        object._entitlementHelper = _entitlementHelper.get();
        supertype.injectMembers(object);
    }
}
