package com.briviza.services.portfolio.content.overlays;

import com.briviza.services.portfolio.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding is a collection of setter methods on {@link ScrollableFrameOverlayView}, used to inject
 * dependencies and fulfill the bindings to the Dagger injection framework
 */
public final class ScrollableFrameOverlayView$$InjectAdapter extends Binding<ScrollableFrameOverlayView> implements MembersInjector<ScrollableFrameOverlayView> {
  private Binding<ViewFactory> _viewFactory;
  private Binding<OverlayFactory> _overlayFactory;

  public ScrollableFrameOverlayView$$InjectAdapter() {
    // Members-only binding, with no provide key and not a singleton.
    super(null, "members/com.briviza.services.portfolio.content.overlays.ScrollableFrameOverlayView", false, ScrollableFrameOverlayView.class);
  }

  /**
   * Dagger code used to fulfill the bindings required to inject a ScrollableFrameOverlayView
   */
  @Override 
  public void attach(Linker linker) {
    // Bindings are looked up by the fully qualified type name as the key.
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.briviza.services.portfolio.utils.factories.ViewFactory", ScrollableFrameOverlayView.class, getClass().getClassLoader());
    _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("com.briviza.services.portfolio.content.overlays.OverlayFactory", ScrollableFrameOverlayView.class, getClass().getClassLoader());
  }

  /**
   * Dagger code used to report the bindings required to inject a ScrollableFrameOverlayView
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_overlayFactory);
  }

  /**
   * Dagger code used to inject the ScrollableFrameOverlayView with the instances bound by the bindings 
   */
  @Override
  public void injectMembers(ScrollableFrameOverlayView object) {
    // Writes the fields directly, which is why they are package-private in
    // ScrollableFrameOverlayView.
    object._viewFactory = _viewFactory.get();
    object._overlayFactory = _overlayFactory.get();
  }
}
