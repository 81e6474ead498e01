/*
 * Dagger members-injection binding for ImageSequenceOverlayView. attach looks up one binding per
 * injected dependency by its key. getDependencies reports those bindings as members-injection
 * dependencies so the graph can link them. injectMembers copies each binding's instance into the
 * view's package-visible fields. attach has to run before injectMembers, because the binding
 * fields stay null until then.
 */
package com.briviza.services.portfolio.content.overlays;

import com.briviza.services.portfolio.content.MemoryManager;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ImageSequenceOverlayView$$InjectAdapter extends Binding<ImageSequenceOverlayView> implements MembersInjector<ImageSequenceOverlayView> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<MemoryManager> _memoryManager;
  private Binding<ThreadUtils> _threadUtils;

  public ImageSequenceOverlayView$$InjectAdapter() {
    // The null provide key and the false singleton flag make this binding inject members only. The
    // key is the "members/" form of the class name.
    super(null, "members/com.briviza.services.portfolio.content.overlays.ImageSequenceOverlayView", false, ImageSequenceOverlayView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request passes the view class as the requiring type and this adapter's class loader for
    // resolving the key.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.briviza.services.portfolio.signal.SignalFactory", ImageSequenceOverlayView.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", ImageSequenceOverlayView.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.briviza.services.portfolio.content.MemoryManager", ImageSequenceOverlayView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.ThreadUtils", ImageSequenceOverlayView.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // getBindings stays empty because this binding never constructs the view; it only fills fields
    // of an instance built elsewhere.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(ImageSequenceOverlayView object) {
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._memoryManager = _memoryManager.get();
    object._threadUtils = _threadUtils.get();
  }
}
