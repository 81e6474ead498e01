/*
 * Supplies Dagger's object graph with a field-only binding for VideoOverlayView. attach asks the
 * linker for the four dependency bindings by type key. getDependencies reports them as
 * members-injection dependencies. injectMembers copies each binding's current value into the
 * matching field of a view that already exists. attach must run before the other two methods,
 * because both read the fields it fills.
 */
package com.briviza.services.portfolio.content.overlays;

import com.briviza.services.portfolio.content.MediaPlaybackManager;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.briviza.services.portfolio.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class VideoOverlayView$$InjectAdapter extends Binding<VideoOverlayView> implements MembersInjector<VideoOverlayView> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<ViewFactory> _viewFactory;

  public VideoOverlayView$$InjectAdapter() {
    // The null provide key and the "members/" key mark this as a members-injection binding. It
    // fills the fields of an instance passed to it.
    super(null, "members/com.briviza.services.portfolio.content.overlays.VideoOverlayView", NOT_SINGLETON, VideoOverlayView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each key is a fully qualified type name. VideoOverlayView.class is passed as the requesting
    // type, and this class's loader resolves the binding.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", VideoOverlayView.class, getClass().getClassLoader());
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.briviza.services.portfolio.content.MediaPlaybackManager", VideoOverlayView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.ThreadUtils", VideoOverlayView.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.briviza.services.portfolio.utils.factories.ViewFactory", VideoOverlayView.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the members-injection set is filled. getBindings is left untouched because this binding
    // only injects fields.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_viewFactory);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(VideoOverlayView object) {
    // The fields are assigned directly, so they must stay non-private in VideoOverlayView, which
    // lives in the same package.
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._threadUtils = _threadUtils.get();
    object._viewFactory = _viewFactory.get();
  }
}
