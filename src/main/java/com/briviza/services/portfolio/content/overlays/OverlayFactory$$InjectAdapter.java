/*
 * Lets the Dagger object graph build and fill OverlayFactory instances by direct field assignment.
 * attach resolves one Linker binding per dependency, nine in all. getDependencies reports all nine
 * as members-injection dependencies. get constructs an instance and hands it to injectMembers,
 * which copies each binding's value into the matching field. attach has to run before get or
 * injectMembers, because every binding field stays null until then.
 */
package com.briviza.services.portfolio.content.overlays;

import com.briviza.services.portfolio.collectionview.controller.ArticleViewUtils;
import com.briviza.services.portfolio.content.MediaPlaybackManager;
import com.briviza.services.portfolio.content.RendererFactory;
import com.briviza.services.portfolio.image.BitmapFactory;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.BitmapUtils;
import com.briviza.services.portfolio.utils.MediaUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OverlayFactory$$InjectAdapter extends Binding<OverlayFactory> implements MembersInjector<OverlayFactory>, Provider<OverlayFactory> {
  private Binding<RendererFactory> _rendererFactory;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<MediaUtils> _mediaUtils;

  public OverlayFactory$$InjectAdapter() {
    // The first key is the provide key and the second the "members/"-prefixed members key. The
    // true flag marks the binding as a singleton, which matches the @Singleton annotation on
    // OverlayFactory.
    super("com.briviza.services.portfolio.content.overlays.OverlayFactory", "members/com.briviza.services.portfolio.content.overlays.OverlayFactory", true, OverlayFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request names the dependency by its fully qualified type key and records
    // OverlayFactory.class as the requester. Lookup uses this class's loader. The cast is
    // unchecked because requestBinding returns an untyped Binding.
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.briviza.services.portfolio.content.RendererFactory", OverlayFactory.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.briviza.services.portfolio.collectionview.controller.ArticleViewUtils", OverlayFactory.class, getClass().getClassLoader());
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.briviza.services.portfolio.image.BitmapFactory", OverlayFactory.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.ThreadUtils", OverlayFactory.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.briviza.services.portfolio.signal.SignalFactory", OverlayFactory.class, getClass().getClassLoader());
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.BitmapUtils", OverlayFactory.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", OverlayFactory.class, getClass().getClassLoader());
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.briviza.services.portfolio.content.MediaPlaybackManager", OverlayFactory.class, getClass().getClassLoader());
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.MediaUtils", OverlayFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All nine bindings go to injectMembersBindings and none go to getBindings. Every dependency
    // arrives by field injection, and the constructor takes no arguments.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_mediaUtils);
  }

  @Override
  public OverlayFactory get() {
    // The no-argument constructor runs first, so every dependency field of result is still null
    // until injectMembers returns.
    OverlayFactory result = new OverlayFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(OverlayFactory object) {
    // Each assignment writes a field of OverlayFactory directly. Those fields therefore have to
    // stay accessible from this package and must not become private.
    object._rendererFactory = _rendererFactory.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._threadUtils = _threadUtils.get();
    object._signalFactory = _signalFactory.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._mediaUtils = _mediaUtils.get();
  }
}
