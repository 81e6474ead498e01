/*
 * Lets the injector fill the two injected service fields of SharedResourceUpdateCheckOperation on
 * an instance that already exists. attach must run before injectMembers, because it resolves the
 * SettingsService and EntitlementHelper bindings and Operation's members binding through the
 * Linker. getDependencies reports all three for graph checks. injectMembers assigns the two fields
 * and then passes the object to Operation's injector. The operation's final fields come from its
 * constructor and are not touched here.
 */
package com.briviza.services.portfolio.operation.update;

import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.entitlement.EntitlementHelper;
import com.briviza.services.portfolio.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SharedResourceUpdateCheckOperation$$InjectAdapter extends Binding<SharedResourceUpdateCheckOperation> implements MembersInjector<SharedResourceUpdateCheckOperation>
{
	private Binding<SettingsService> _settingsService;
	private Binding<EntitlementHelper> _entitlementHelper;
	private Binding<Operation> supertype;

	public SharedResourceUpdateCheckOperation$$InjectAdapter()
	{
		super(null, "members/com.briviza.services.portfolio.operation.update.SharedResourceUpdateCheckOperation", false, SharedResourceUpdateCheckOperation.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker)
	{
		_settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", SharedResourceUpdateCheckOperation.class, getClass().getClassLoader());
		_entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding("com.briviza.services.portfolio.entitlement.EntitlementHelper", SharedResourceUpdateCheckOperation.class, getClass().getClassLoader());
		// The "members/" key resolves to the injector for Operation's fields, not to an Operation
		// instance.
		supertype = (Binding<Operation>) linker.requestBinding("members/com.briviza.services.portfolio.operation.Operation", SharedResourceUpdateCheckOperation.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_entitlementHelper);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(SharedResourceUpdateCheckOperation object)
	{
		// Direct field writes rely on the fields being package-private in this same package.
		object._settingsService = _settingsService.get();
		object._entitlementHelper = _entitlementHelper.get();
		// Filling the superclass fields last matches the order used by the other update-check
		// adapter.
		supertype.injectMembers(object);
	}
}
