package com.briviza.services.portfolio.extensibility.user;

import com.briviza.services.portfolio.auth.AuthenticationModel;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.extensibility.CQMCordovaPlugin;
import com.briviza.services.portfolio.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for supporting the {@code @Inject} annotation.
 */
public final class CQMUser$$InjectAdapter extends Binding<CQMUser> implements MembersInjector<CQMUser>, Provider<CQMUser> {
	private Binding<EntitlementService> _entitlementService;
	private Binding<AuthenticationModel> _authenticationModel;
	private Binding<NetworkUtils> _networkUtils;
	private Binding<CQMCordovaPlugin> supertype;

	public CQMUser$$InjectAdapter() {
		// Registered under both the class key and the members key. False marks it as not a
		// singleton, so each get() builds a new plugin.
		super("com.briviza.services.portfolio.extensibility.user.CQMUser", "members/com.briviza.services.portfolio.extensibility.user.CQMUser", false,
				CQMUser.class);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>This method requests the bindings for all {@code @Inject} annotated
	 * fields and for the members of the super class.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		_entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.briviza.services.portfolio.entitlement.EntitlementService",
				CQMUser.class, getClass().getClassLoader());
		_authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.briviza.services.portfolio.auth.AuthenticationModel",
				CQMUser.class, getClass().getClassLoader());
		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.NetworkUtils", CQMUser.class,
				getClass().getClassLoader());
		// The superclass is requested by its members key, with mustHaveInjections false so the
		// link still succeeds if it has no injected fields.
		supertype = (Binding<CQMCordovaPlugin>) linker.requestBinding("members/com.briviza.services.portfolio.extensibility.CQMCordovaPlugin",
				CQMUser.class, getClass().getClassLoader(), false, true);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>This method adds the bindings of the fields annotated with {@code
	 * Inject} to the members injection dependencies.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_entitlementService);
		injectMembersBindings.add(_authenticationModel);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(supertype);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>This method instantiates the class and injects its members.
	 */
	@Override
	public CQMUser get() {
		// The CQMUser constructor already injects itself from the application graph, and
		// injectMembers then assigns the same fields again.
		CQMUser result = new CQMUser();
		injectMembers(result);
		return result;
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>This method injects fields annotated with {@code Inject}, then the
	 * members of the super class.
	 */
	@Override
	public void injectMembers(CQMUser object) {
		object._entitlementService = _entitlementService.get();
		object._authenticationModel = _authenticationModel.get();
		object._networkUtils = _networkUtils.get();
		// Fields of CQMUser are set first, then those declared in CQMCordovaPlugin.
		supertype.injectMembers(object);
	}
}
