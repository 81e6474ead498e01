/*
 * Dagger members-injection binding that fills the three @Inject fields of an AssetView. attach()
 * looks up one binding per field by class-name key, getDependencies() reports them for graph
 * validation, and injectMembers() writes each binding's value into the view. attach() must run
 * before injectMembers(), or the binding fields are still null.
 */
package com.briviza.services.portfolio.content;

import com.briviza.services.portfolio.utils.BitmapUtils;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AssetView$$InjectAdapter extends Binding<AssetView>
    implements MembersInjector<AssetView> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<BitmapUtils> _bitmapUtils;

  public AssetView$$InjectAdapter() {
    // A null provide key limits this binding to member injection; false marks it non-singleton.
    super(null, "members/com.briviza.services.portfolio.content.AssetView", false, AssetView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // AssetView.class is passed as the requester that needs this key.
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.ThreadUtils", AssetView.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.briviza.services.portfolio.content.MemoryManager", AssetView.class, getClass().getClassLoader());
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.BitmapUtils", AssetView.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These are listed as members-injection dependencies, not constructor ones.
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_bitmapUtils);
  }

  @Override
  public void injectMembers(AssetView object) {
    // Direct field writes work because the fields are package-private and this adapter shares
    // AssetView's package.
    object._threadUtils = _threadUtils.get();
    object._memoryManager = _memoryManager.get();
    object._bitmapUtils = _bitmapUtils.get();
  }
}
