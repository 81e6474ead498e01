package com.briviza.services.portfolio.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for the entity named {@link com.briviza.services.portfolio.utils.AssetUtils}.
 *
 * This class should not be referenced by user code! It is exposed for run-time use by Dagger.
 */
public final class AssetUtils$$InjectAdapter extends Binding<AssetUtils> implements Provider<AssetUtils> {
  private Binding<Context> context;

  public AssetUtils$$InjectAdapter() {
    super("com.briviza.services.portfolio.utils.AssetUtils", "members/com.briviza.services.portfolio.utils.AssetUtils", true, AssetUtils.class);
  }

  /**
   * Links the {@link Binding} to their dependencies, typically to be bound in a {@link dagger.Module}
   *
   * @param linker used to link bindings to javac compilation {@link javax.lang.model.element.Element}'s.
   */
  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", AssetUtils.class, getClass().getClassLoader());
  }

  /**
   * Add this {@link Binding}'s dependencies to {@code injectMembersBindings}
   *
   * @param getBindings Currently unused. Provided for completeness.
   * @param injectMembersBindings provided by the {@link dagger.ObjectGraph} to satify this {@link Binding}'s dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
  }

  @Override
  public AssetUtils get() {
    AssetUtils result = new AssetUtils(context.get());
    return result;
  }

}
