/*
 * Fills the @Inject fields of ManifestJsonParseOperation under Dagger 1. attach looks up one
 * binding per injected collaborator, plus a members-only binding for the Operation superclass.
 * getDependencies reports all seven of them to the object graph. injectMembers copies each
 * binding's instance into the matching field and then hands the object to the superclass binding.
 * attach must run before injectMembers, because every binding field is null until then.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.entitlement.EntitlementHelper;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.purge.PurgeManager;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} of {@link ManifestJsonParseOperation} used
 * with Dagger 1.
 */
public final class ManifestJsonParseOperation$$InjectAdapter extends Binding<ManifestJsonParseOperation> implements MembersInjector<ManifestJsonParseOperation>
{

    @SuppressWarnings("unchecked")
	public ManifestJsonParseOperation$$InjectAdapter()
    {
        // The provide key is null, so this binding can only inject the members of an instance that
        // already exists and never constructs one. The members key is the class name prefixed with
        // "members/", and the false flag makes the binding not a singleton.
        super(null, "members/com.briviza.services.portfolio.operation.download.ManifestJsonParseOperation", false, ManifestJsonParseOperation.class);
    }

    /**
     * Each of these bindings stays null until attach assigns it, and each is named after the
     * target field it fills.
     */
    private Binding<EntitlementHelper> _entitlementHelper;
    private Binding<EntityFactory> _entityFactory;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<PurgeManager> _purgeManager;
    private Binding<SettingsService> _settingsService;
    private Binding<SharedResourceUtils> _sharedResourceUtils;
    /**
     * Members-only binding for Operation, used to inject whatever members the superclass declares.
     */
    private Binding<Operation> superBinding;
    
    @SuppressWarnings("unchecked")
	@Override
    public void attach(Linker linker)
    {
        // Plain type bindings are keyed by fully qualified class name. The operation class is
        // passed as the requirer, so a missing binding can be traced back to it.
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", ManifestJsonParseOperation.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.briviza.services.portfolio.model.factory.EntityFactory", ManifestJsonParseOperation.class, getClass().getClassLoader());
        _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.briviza.services.portfolio.operation.purge.PurgeManager", ManifestJsonParseOperation.class, getClass().getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.SharedResourceUtils", ManifestJsonParseOperation.class, getClass().getClassLoader());
		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.NetworkUtils", ManifestJsonParseOperation.class, getClass().getClassLoader());
		_entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding("com.briviza.services.portfolio.entitlement.EntitlementHelper", ManifestJsonParseOperation.class, getClass().getClassLoader());
        // Requested by members key with mustHaveInjections set to false, so Operation need not
        // declare any injected fields, and marked as a library binding.
        superBinding = (Binding<Operation>) linker.requestBinding("members/com.briviza.services.portfolio.operation.Operation", ManifestJsonParseOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Every binding goes into the members-injection set because only injectMembers uses them.
        // getBindings is left empty since this adapter never provides an instance.
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_purgeManager);
        injectMembersBindings.add(_sharedResourceUtils);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_entitlementHelper);
        injectMembersBindings.add(superBinding);
    }

    @Override
    public void injectMembers(ManifestJsonParseOperation object)
    {
        // The fields are assigned directly, which works because they are package-private and this
        // adapter sits in the same package. Each get() asks its binding for an instance at the
        // moment of injection.
        object._settingsService = _settingsService.get();
        object._entityFactory = _entityFactory.get();
        object._purgeManager = _purgeManager.get();
        object._sharedResourceUtils = _sharedResourceUtils.get();
		object._networkUtils = _networkUtils.get();
		object._entitlementHelper = _entitlementHelper.get();
        // Superclass members are injected last, after all of this class's own fields are set.
        superBinding.injectMembers(object);
    }

}
