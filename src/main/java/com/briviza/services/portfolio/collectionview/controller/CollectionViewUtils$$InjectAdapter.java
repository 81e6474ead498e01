/*
 * Builds CollectionViewUtils instances for Dagger and fills their four instance-injected fields.
 * The linker first calls attach, which requests a binding for each dependency by its type-name
 * key. getDependencies then reports those bindings as members-injection dependencies. get creates
 * an instance with the no-argument constructor and passes it to injectMembers, which copies one
 * value from each binding into the matching field. attach must run before get or injectMembers,
 * because the binding fields stay null until then.
 */
package com.briviza.services.portfolio.collectionview.controller;

import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection binding for CollectionViewUtils.
 *
 * This injector injects all the fields decorated with "@Inject" within the CollectionViewUtils class for "members".
 */
public final class CollectionViewUtils$$InjectAdapter extends Binding<CollectionViewUtils> implements MembersInjector<CollectionViewUtils>, Provider<CollectionViewUtils> {
	private Binding<EntityFactory> _entityFactory;
	private Binding<SettingsService> _settingsService;
	private Binding<OperationFactory> _operationFactory;
	private Binding<HttpUtils> _httpUtils;

	public CollectionViewUtils$$InjectAdapter() {
		// The first key provides the type and the second injects its members; true marks the
		// binding as a singleton, matching @Singleton on the class.
		super("com.briviza.services.portfolio.collectionview.controller.CollectionViewUtils", "members/com.briviza.services.portfolio.collectionview.controller.CollectionViewUtils", true, CollectionViewUtils.class);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>This method links all fields decorated with "@Inject" for injection.
	 */
	@Override
	public void attach(Linker linker) {
		// Each key is the dependency's fully qualified type name, requested on behalf of
		// CollectionViewUtils with this adapter's class loader.
		_entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.briviza.services.portfolio.model.factory.EntityFactory", CollectionViewUtils.class, getClass().getClassLoader());
		_settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", CollectionViewUtils.class, getClass().getClassLoader());
		_operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.briviza.services.portfolio.operation.OperationFactory", CollectionViewUtils.class, getClass().getClassLoader());
		_httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.HttpUtils", CollectionViewUtils.class, getClass().getClassLoader());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Only the members set is filled because the constructor takes no arguments, so
		// getBindings is left untouched.
		injectMembersBindings.add(_entityFactory);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_operationFactory);
		injectMembersBindings.add(_httpUtils);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>This method instantiates the class and injects all fields decorated with "@Inject".
	 */
	@Override
	public CollectionViewUtils get() {
		// The constructor is empty, so every dependency arrives through injectMembers right after
		// construction.
		CollectionViewUtils result = new CollectionViewUtils();
		injectMembers(result);
		return result;
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>This method injects all fields decorated with "@Inject".
	 */
	@Override
	public void injectMembers(CollectionViewUtils object) {
		// Assigns package-private fields directly, which needs this adapter to stay in the same
		// package; the static _articleViewUtils field is not set here.
		object._entityFactory = _entityFactory.get();
		object._settingsService = _settingsService.get();
		object._operationFactory = _operationFactory.get();
		object._httpUtils = _httpUtils.get();
	}
}
