/*
 * Provides MediaPlaybackManager both as a constructed instance and as a members injector. get
 * builds the object with its no-argument constructor and then sets _mediaUtils from the binding
 * that attach resolved.
 */
package com.briviza.services.portfolio.content;

import com.briviza.services.portfolio.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link MediaPlaybackManager}'s constructor and members using field injection.
 */
public final class MediaPlaybackManager$$InjectAdapter extends Binding<MediaPlaybackManager> implements Provider<MediaPlaybackManager>, MembersInjector<MediaPlaybackManager>
{
	private Binding<MediaUtils> _mediaUtils;

	public MediaPlaybackManager$$InjectAdapter()
	{
		// The true flag marks the binding as a singleton, so the graph reuses one provided
		// instance.
		super("com.briviza.services.portfolio.content.MediaPlaybackManager", "members/com.briviza.services.portfolio.content.MediaPlaybackManager", true, MediaPlaybackManager.class);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param linker
	 *            the linker.
	 */
	@Override
	public void attach(Linker linker)
	{
		_mediaUtils = (Binding<MediaUtils>)linker.requestBinding("com.briviza.services.portfolio.utils.MediaUtils", MediaPlaybackManager.class, getClass().getClassLoader());
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param injectMembersBindings
	 *            the members injection bindings.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_mediaUtils);
	}

	@Override
	public MediaPlaybackManager get()
	{
		MediaPlaybackManager result = new MediaPlaybackManager();
		// The constructor may already have injected through the application graph. In that case
		// this call overwrites _mediaUtils with the value from this binding.
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(MediaPlaybackManager object)
	{
		object._mediaUtils = _mediaUtils.get();
	}
}
