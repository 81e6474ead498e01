/*
 * Builds and injects DynamicContent objects for the Dagger 1 object graph. attach() resolves two
 * bindings: the SignalFactory, and the members binding of the ContentElement superclass. get() and
 * injectMembers() then use those bindings, so attach must run first; until then both fields are
 * null. get() creates the object with its no-argument constructor and then fills its injected
 * fields.
 */
package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection adapter used to handle local injections of DynamicContent objects,
 * used when creating the objects out of the ORM. It sets up the bindings
 * needed to enable dependency injection when the object is created.
 */
@SuppressWarnings("rawtypes")
public final class DynamicContent$$InjectAdapter extends Binding<DynamicContent> implements Provider<DynamicContent>, MembersInjector<DynamicContent> {

	private Binding<ContentElement> supertype;
	private Binding<SignalFactory> _signalFactory;

	/** Constructor */
	@SuppressWarnings({ "unchecked" })
	public DynamicContent$$InjectAdapter() {
		super("com.briviza.services.portfolio.model.DynamicContent<T>", "members/com.briviza.services.portfolio.model.DynamicContent", false, DynamicContent.class);
	}


	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		// Requests only the superclass's member injection, so inherited @Inject fields are set
		// without constructing a ContentElement.
		supertype = (Binding<ContentElement>) linker.requestBinding("members/com.briviza.services.portfolio.model.ContentElement", DynamicContent.class, getClass().getClassLoader(), false, true);
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.briviza.services.portfolio.signal.SignalFactory", DynamicContent.class, getClass().getClassLoader());
	}


	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Both bindings are reported as member-injection dependencies, since neither is a
		// constructor argument.
		injectMembersBindings.add(_signalFactory);
		injectMembersBindings.add(supertype);
	}


	@Override
	public DynamicContent get() {
		DynamicContent result = new DynamicContent();
		injectMembers(result);
		return result;
	}


	@Override
	public void injectMembers(DynamicContent object) {
		// Sets the field declared in DynamicContent, then delegates the inherited fields to the
		// superclass binding.
		object._signalFactory = _signalFactory.get();
		supertype.injectMembers(object);
	}
}
