/*
 * Dagger wiring for BackgroundAudioService, which gets its two dependencies through field
 * injection instead of its constructor. attach looks up the bindings for MediaPlaybackManager and
 * OverlayFactory. getDependencies reports both of them to the graph. get builds a new service with
 * its no-argument constructor and then calls injectMembers to fill the fields. attach must run
 * before get or injectMembers, because until it does both binding fields are null.
 */
package com.briviza.services.portfolio.content.overlays;

import com.briviza.services.portfolio.content.MediaPlaybackManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates {@link BackgroundAudioService} and injects its fields.
 */
public final class BackgroundAudioService$$InjectAdapter extends Binding<BackgroundAudioService>
		implements MembersInjector<BackgroundAudioService>, Provider<BackgroundAudioService> {
	private Binding<MediaPlaybackManager> _mediaPlaybackManager;
	private Binding<OverlayFactory> _overlayFactory;
	
	/**
	 * The first key is used for plain provision and the second, with the "members/" prefix, for
	 * member injection of an existing instance.
	 */
	public BackgroundAudioService$$InjectAdapter() {
		// Not a singleton
		super("com.briviza.services.portfolio.content.overlays.BackgroundAudioService", "members/com.briviza.services.portfolio.content.overlays.BackgroundAudioService", false, BackgroundAudioService.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(final Linker linker) {
		_mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.briviza.services.portfolio.content.MediaPlaybackManager", BackgroundAudioService.class, getClass().getClassLoader());
		_overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("com.briviza.services.portfolio.content.overlays.OverlayFactory", BackgroundAudioService.class, getClass().getClassLoader());
	}
	
	@Override
	public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
		// Both go into the members-injection set and none into the get set, because the service's
		// constructor takes no arguments.
		injectMembersBindings.add(_mediaPlaybackManager);
		injectMembersBindings.add(_overlayFactory);
	}
	
	@Override
	public BackgroundAudioService get() {
		final BackgroundAudioService result = new BackgroundAudioService();
		injectMembers(result);
		return result;
	}
	
	@Override
	public void injectMembers(final BackgroundAudioService object) {
		// These package-visible fields are assigned directly, which works because the adapter is
		// in the same package as the service.
		object._mediaPlaybackManager = _mediaPlaybackManager.get();
		object._overlayFactory = _overlayFactory.get();
	}
}
