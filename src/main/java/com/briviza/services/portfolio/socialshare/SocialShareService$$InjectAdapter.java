/*
 * Supplies SocialShareService instances to the injection graph. attach looks up the bindings for
 * the two dependencies, getDependencies reports them, and get builds the service with its
 * no-argument constructor and then fills its package-private fields through injectMembers. attach
 * must run before get or injectMembers, because both read the bindings it sets.
 */
package com.briviza.services.portfolio.socialshare;

import com.briviza.services.portfolio.analytics.ArticleEvents;
import com.briviza.services.portfolio.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates SocialShareService and injects its fields.
 */
public final class SocialShareService$$InjectAdapter extends Binding<SocialShareService> implements MembersInjector<SocialShareService>, Provider<SocialShareService> {
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<ArticleEvents> _articleEvents;

	public SocialShareService$$InjectAdapter() {
		// The first key names the provided type and the second the members-injection key; true
		// marks the binding as a singleton, matching the annotation on the class.
		super("com.briviza.services.portfolio.socialshare.SocialShareService", "members/com.briviza.services.portfolio.socialshare.SocialShareService", true, SocialShareService.class);
	}

	@Override
	public void attach(Linker linker) {
		_deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.briviza.services.portfolio.utils.DeviceUtils", SocialShareService.class, getClass().getClassLoader());
		_articleEvents = (Binding<ArticleEvents>)linker.requestBinding("com.briviza.services.portfolio.analytics.ArticleEvents", SocialShareService.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {

		// Both bindings go into the members set rather than the get set, because they are assigned
		// as fields after construction instead of being passed to the constructor.
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_articleEvents);
	}

	@Override
	public SocialShareService get() {
		SocialShareService result = new SocialShareService();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(SocialShareService object) {

		object._deviceUtils = _deviceUtils.get();
		object._articleEvents = _articleEvents.get();
	}
}
