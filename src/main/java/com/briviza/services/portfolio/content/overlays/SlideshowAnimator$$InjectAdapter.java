/*
 * Dagger binding that fills SlideshowAnimator's animator-set factory field. attach must run first:
 * it resolves the factory's binding through the linker, getDependencies then reports it as a
 * member dependency, and injectMembers writes the resolved instance into the target object.
 */
package com.briviza.services.portfolio.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code SlideshowAnimator}'s injected members.
 */
public final class SlideshowAnimator$$InjectAdapter extends Binding<SlideshowAnimator>
  implements MembersInjector<SlideshowAnimator> {
  private Binding<AnimatorSetFactory> _animatorSetFactory;

  public SlideshowAnimator$$InjectAdapter() {
    // A null provide key makes this binding inject members only, never construct instances; false
    // marks it as not a singleton.
    super(null, "members/com.briviza.services.portfolio.content.overlays.SlideshowAnimator", false, SlideshowAnimator.class);
  }

  @Override
  public void attach(Linker linker) {
    _animatorSetFactory = (Binding<AnimatorSetFactory>) linker.requestBinding("com.briviza.services.portfolio.content.overlays.AnimatorSetFactory", SlideshowAnimator.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_animatorSetFactory);
  }

  @Override
  public void injectMembers(SlideshowAnimator object) {
    // Gets a factory value from the binding resolved in attach on each call.
    object._animatorSetFactory = _animatorSetFactory.get();
  }
}
