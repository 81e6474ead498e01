/*
 * Supplies FullscreenVideoActivity instances to Dagger's runtime graph and fills their injected
 * fields. attach resolves each dependency by its string key through the Linker. getDependencies
 * reports all of them as members-injection dependencies. injectMembers assigns the three fields
 * and then hands the object to the DpsActivity members binding. get builds an instance and injects
 * it, so attach has to run before get or injectMembers, or the binding fields are still null.
 */
package com.briviza.services.portfolio.content.overlays;

import com.briviza.services.portfolio.content.MediaPlaybackManager;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.DpsActivity;
import com.briviza.services.portfolio.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FullscreenVideoActivity$$InjectAdapter extends Binding<FullscreenVideoActivity> implements MembersInjector<FullscreenVideoActivity>, Provider<FullscreenVideoActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<ViewFactory> _viewFactory;
  private Binding<DpsActivity> supertype;

  public FullscreenVideoActivity$$InjectAdapter() {
    // The second key, prefixed "members/", is the members-injection key, false marks the binding
    // as not a singleton, and the class is what requires it.
    super("com.briviza.services.portfolio.content.overlays.FullscreenVideoActivity", "members/com.briviza.services.portfolio.content.overlays.FullscreenVideoActivity", false, FullscreenVideoActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.DeviceUtils", FullscreenVideoActivity.class, getClass().getClassLoader());
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.briviza.services.portfolio.content.MediaPlaybackManager", FullscreenVideoActivity.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.briviza.services.portfolio.utils.factories.ViewFactory", FullscreenVideoActivity.class, getClass().getClassLoader());
    // Requested by its members key alone, so only the superclass's fields are injected; the two
    // flags relax the lookup for a supertype binding.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.briviza.services.portfolio.utils.DpsActivity", FullscreenVideoActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public FullscreenVideoActivity get() {
    FullscreenVideoActivity result = new FullscreenVideoActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FullscreenVideoActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._mediaManager = _mediaManager.get();
    object._viewFactory = _viewFactory.get();
    // The superclass's fields are filled after this class's own three.
    supertype.injectMembers(object);
  }

}
