/*
 * Supplies ContentFactory instances to the Dagger object graph and injects its two fields. attach
 * looks up the RendererFactory and SignalFactory bindings by key, and getDependencies reports them
 * as member-injection dependencies. get constructs a ContentFactory with its no-argument
 * constructor and fills it through injectMembers. attach must run before get or injectMembers,
 * because both read the bindings it stores.
 */
package com.briviza.services.portfolio.content;

import com.briviza.services.portfolio.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that provides and injects ContentFactory.
 */
public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory> implements Provider<ContentFactory>, MembersInjector<ContentFactory> {
  private Binding<RendererFactory> _rendererFactory;
  private Binding<SignalFactory> _signalFactory;

  public ContentFactory$$InjectAdapter() {
    // The keys are the class name and its "members/" form, and true marks the binding as a
    // singleton.
    super("com.briviza.services.portfolio.content.ContentFactory", "members/com.briviza.services.portfolio.content.ContentFactory", true, ContentFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    this._rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.briviza.services.portfolio.content.RendererFactory", ContentFactory.class, getClass().getClassLoader());
    this._signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.briviza.services.portfolio.signal.SignalFactory", ContentFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into the members set, not the get set, because ContentFactory receives them as
    // fields rather than as constructor arguments.
    injectMembersBindings.add(this._rendererFactory);
    injectMembersBindings.add(this._signalFactory);
  }

  @Override
  public ContentFactory get() {
    ContentFactory result = new ContentFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ContentFactory object) {
    // Direct field writes work because ContentFactory declares these fields package-private and
    // the adapter is in the same package.
    object._rendererFactory = this._rendererFactory.get();
    object._signalFactory = this._signalFactory.get();
  }
}
