/*
 * Dagger binding for DynamicBannerSharedResource that adds no injected fields of its own. It hands
 * member injection to the superclass DynamicContentSharedResource through that class's member
 * binding. get builds an instance and injects it this way, after attach has resolved the
 * superclass binding.
 */
package com.briviza.services.portfolio.model.joins;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DynamicBannerSharedResource$$InjectAdapter extends Binding<DynamicBannerSharedResource> implements MembersInjector<DynamicBannerSharedResource>, Provider<DynamicBannerSharedResource> {
  private Binding<DynamicContentSharedResource> supertype;

  public DynamicBannerSharedResource$$InjectAdapter() {
    super("com.briviza.services.portfolio.model.joins.DynamicBannerSharedResource", "members/com.briviza.services.portfolio.model.joins.DynamicBannerSharedResource", false, DynamicBannerSharedResource.class);
  }

  @Override
  public void attach(Linker linker) {
    // The key has the "members/" prefix, so this requests the superclass's member injector rather
    // than a provider. The injector fills only the fields that DynamicContentSharedResource
    // declares.
    supertype = (Binding<DynamicContentSharedResource>) linker.requestBinding("members/com.briviza.services.portfolio.model.joins.DynamicContentSharedResource", com.briviza.services.portfolio.model.joins.DynamicBannerSharedResource.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override public DynamicBannerSharedResource get() {
    DynamicBannerSharedResource result = new DynamicBannerSharedResource();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(DynamicBannerSharedResource object) {
    // If this delegation were left out, every field the superclass injects would stay null.
    supertype.injectMembers(object);
  }
}
