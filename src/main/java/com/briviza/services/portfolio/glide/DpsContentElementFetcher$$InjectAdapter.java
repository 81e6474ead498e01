package com.briviza.services.portfolio.glide;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for supporting the {@code @Inject} annotation.
 */
public final class DpsContentElementFetcher$$InjectAdapter extends Binding<DpsContentElementFetcher> implements
		MembersInjector<DpsContentElementFetcher> {
	private Binding<DpsSafeKeyGenerator> _safeKeyGenerator;

	public DpsContentElementFetcher$$InjectAdapter() {
		// There is no provide key because the class is members-injected only; it needs a url
		// argument to be constructed.
		super(null, "members/com.briviza.services.portfolio.glide.DpsContentElementFetcher", false, DpsContentElementFetcher.class);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>This method requests the bindings for all {@code @Inject} annotated
	 * fields.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		// attach must run before injectMembers, which reads this binding.
		_safeKeyGenerator = (Binding<DpsSafeKeyGenerator>) linker.requestBinding("com.briviza.services.portfolio.glide.DpsSafeKeyGenerator",
				DpsContentElementFetcher.class, getClass().getClassLoader());
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>This method adds the bindings of the fields annotated with {@code
	 * Inject} to the members injection dependencies.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_safeKeyGenerator);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>This method injects fields annotated with {@code Inject}.
	 */
	@Override
	public void injectMembers(DpsContentElementFetcher object) {
		// This is the only injected field; there are no superclass members to inject.
		object._safeKeyGenerator = _safeKeyGenerator.get();
	}
}
