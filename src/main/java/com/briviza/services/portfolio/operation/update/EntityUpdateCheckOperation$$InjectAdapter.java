/*
 * Lets the dependency injector fill the injected fields of EntityUpdateCheckOperation once an
 * instance already exists, rather than build one. attach must run first: it asks the Linker for a
 * Binding for each of the six service types and one for Operation's own members. getDependencies
 * reports those bindings so the graph can be checked. injectMembers then copies a value from each
 * binding into the object's fields and hands the object on to the Operation binding.
 */
package com.briviza.services.portfolio.operation.update;

import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.entitlement.EntitlementHelper;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.VersionedEntityMimeTypes;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParser;
import com.briviza.services.portfolio.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class EntityUpdateCheckOperation$$InjectAdapter extends Binding<EntityUpdateCheckOperation> implements MembersInjector<EntityUpdateCheckOperation>
{
	private Binding<HttpUtils> _httpUtils;
	private Binding<SettingsService> _settingsService;
	private Binding<EntityFactory> _entityFactory;
	private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;
	private Binding<EntitlementHelper> _entitlementHelper;
	private Binding<EntityDeliveryServiceParser> _entityParser;
	private Binding<Operation> supertype;

	public EntityUpdateCheckOperation$$InjectAdapter()
	{
		// The first argument is null because this binding only injects members and never provides
		// instances. The key starting "members/" names it as the field injector for the class, and
		// false marks it as not a singleton.
		super(null, "members/com.briviza.services.portfolio.operation.update.EntityUpdateCheckOperation", false, EntityUpdateCheckOperation.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker)
	{
		_httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.HttpUtils", EntityUpdateCheckOperation.class, getClass().getClassLoader());
		_settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", EntityUpdateCheckOperation.class, getClass().getClassLoader());
		_entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.briviza.services.portfolio.model.factory.EntityFactory", EntityUpdateCheckOperation.class, getClass().getClassLoader());
		_versionedMimeTypes = (Binding<VersionedEntityMimeTypes>) linker.requestBinding("com.briviza.services.portfolio.operation.VersionedEntityMimeTypes", EntityUpdateCheckOperation.class, getClass().getClassLoader());
		_entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding("com.briviza.services.portfolio.entitlement.EntitlementHelper", EntityUpdateCheckOperation.class, getClass().getClassLoader());
		_entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.briviza.services.portfolio.utils.EntityDeliveryServiceParser", EntityUpdateCheckOperation.class, getClass().getClassLoader());
		// The key starts with "members/", so this binding resolves to Operation's field injector
		// rather than to an Operation instance.
		supertype = (Binding<Operation>) linker.requestBinding("members/com.briviza.services.portfolio.operation.Operation", EntityUpdateCheckOperation.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// Every dependency goes into injectMembersBindings, and getBindings stays empty, because
		// no constructor takes injected arguments.
		injectMembersBindings.add(_httpUtils);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_entityFactory);
		injectMembersBindings.add(_versionedMimeTypes);
		injectMembersBindings.add(_entitlementHelper);
		injectMembersBindings.add(_entityParser);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(EntityUpdateCheckOperation object)
	{
		// These plain assignments compile only because the fields are package-private and this
		// adapter shares their package. Each get() call can fail if attach has not yet filled in
		// the bindings.
		object._httpUtils = _httpUtils.get();
		object._settingsService = _settingsService.get();
		object._entityFactory = _entityFactory.get();
		object._versionedMimeTypes = _versionedMimeTypes.get();
		object._entitlementHelper = _entitlementHelper.get();
		object._entityParser = _entityParser.get();
		// Runs after the subclass fields are set, so any fields declared on Operation are filled
		// as well.
		supertype.injectMembers(object);
	}
}
