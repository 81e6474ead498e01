/*
 * Dagger members injector for EntityRefreshOperation. attach resolves one binding per injected
 * field: HTTP utilities, settings, entity factory, logging, versioned MIME types, entitlement
 * helper and parser. It also resolves the Operation members binding as the supertype.
 * getDependencies hands all of them to the graph, and injectMembers copies a value from each into
 * the matching package-private field of the operation. Subclass adapters call this one through
 * their own supertype binding, so attach must already have run before any refresh operation is
 * injected.
 */
package com.briviza.services.portfolio.operation.refresh;

import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.entitlement.EntitlementHelper;
import com.briviza.services.portfolio.logging.LoggingService;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.VersionedEntityMimeTypes;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParser;
import com.briviza.services.portfolio.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class EntityRefreshOperation$$InjectAdapter extends Binding<EntityRefreshOperation> implements MembersInjector<EntityRefreshOperation>
{
	private Binding<EntitlementHelper> _entitlementHelper;
	private Binding<EntityFactory> _entityFactory;
	private Binding<EntityDeliveryServiceParser> _entityParser;
	private Binding<HttpUtils> _httpUtils;
	private Binding<LoggingService> _loggingService;
	private Binding<SettingsService> _settingsService;
	private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;
	/**
	 * Field-injection binding for Operation, used to fill the fields that EntityRefreshOperation
	 * inherits.
	 */
	private Binding<Operation> supertype;

	public EntityRefreshOperation$$InjectAdapter()
	{
		// With no provide key, Dagger never constructs the operation; it only injects an instance
		// made with an Entity argument.
		super(null, "members/com.briviza.services.portfolio.operation.refresh.EntityRefreshOperation", false, EntityRefreshOperation.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker)
	{
		// Each key is the fully qualified class name of the dependency. EntityRefreshOperation is
		// passed as the requiring class, so a missing binding is reported against it.
		_httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.briviza.services.portfolio.utils.HttpUtils", EntityRefreshOperation.class, getClass().getClassLoader());
		_settingsService = (Binding<SettingsService>)linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", EntityRefreshOperation.class, getClass().getClassLoader());
		_entityFactory = (Binding<EntityFactory>)linker.requestBinding("com.briviza.services.portfolio.model.factory.EntityFactory", EntityRefreshOperation.class, getClass().getClassLoader());
		_loggingService = (Binding<LoggingService>)linker.requestBinding("com.briviza.services.portfolio.logging.LoggingService", EntityRefreshOperation.class, getClass().getClassLoader());
		_versionedMimeTypes = (Binding<VersionedEntityMimeTypes>)linker.requestBinding("com.briviza.services.portfolio.operation.VersionedEntityMimeTypes", EntityRefreshOperation.class, getClass().getClassLoader());
		_entitlementHelper = (Binding<EntitlementHelper>)linker.requestBinding("com.briviza.services.portfolio.entitlement.EntitlementHelper", EntityRefreshOperation.class, getClass().getClassLoader());
		_entityParser = (Binding<EntityDeliveryServiceParser>)linker.requestBinding("com.briviza.services.portfolio.utils.EntityDeliveryServiceParser", EntityRefreshOperation.class, getClass().getClassLoader());
		supertype = (Binding<Operation>)linker.requestBinding("members/com.briviza.services.portfolio.operation.Operation", EntityRefreshOperation.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// Every binding goes into the members set; getBindings is left untouched because no
		// constructor is injected.
		injectMembersBindings.add(_httpUtils);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_entityFactory);
		injectMembersBindings.add(_loggingService);
		injectMembersBindings.add(_versionedMimeTypes);
		injectMembersBindings.add(_entitlementHelper);
		injectMembersBindings.add(_entityParser);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(EntityRefreshOperation object)
	{
		// get() is called on each injection; whether the same instance comes back depends on the
		// scope of that binding.
		object._httpUtils = _httpUtils.get();
		object._settingsService = _settingsService.get();
		object._entityFactory = _entityFactory.get();
		object._loggingService = _loggingService.get();
		object._versionedMimeTypes = _versionedMimeTypes.get();
		object._entitlementHelper = _entitlementHelper.get();
		object._entityParser = _entityParser.get();
		// The superclass is injected last, after all seven fields of this class are set.
		supertype.injectMembers(object);
	}
}
