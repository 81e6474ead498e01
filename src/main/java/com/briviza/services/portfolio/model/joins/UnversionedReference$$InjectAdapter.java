package com.briviza.services.portfolio.model.joins;

import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that provides {@link UnversionedReference} instances and injects
 * their {@code @Inject} members. Dependencies are requested from a {@link Linker}
 * in {@link #attach(Linker)} and applied to objects with
 * {@link #injectMembers(UnversionedReference)}.
 */
public final class UnversionedReference$$InjectAdapter extends Binding<UnversionedReference>
    implements MembersInjector<UnversionedReference>, Provider<UnversionedReference> {
  /**
   * Resolved in attach, and read again on each injectMembers call.
   */
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<OperationFactory> _operationFactory;

  public UnversionedReference$$InjectAdapter() {
    // The false marks the binding as not a singleton, so each get() builds a new instance.
    super("com.briviza.services.portfolio.model.joins.UnversionedReference<T>", "members/com.briviza.services.portfolio.model.joins.UnversionedReference", false, UnversionedReference.class);
  }

  /**
   * Attach method called by DI framework during startup.
   * @param linker the DI framework object
   */
  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.briviza.services.portfolio.signal.SignalFactory", UnversionedReference.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", UnversionedReference.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>)linker.requestBinding("com.briviza.services.portfolio.operation.OperationFactory", UnversionedReference.class, getClass().getClassLoader());
  }

  /**
   * Called by framework to register dependent bindings the service uses.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only member bindings are listed, because get() uses the no-argument constructor.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_operationFactory);
  }

  /**
   * Called to instantiate the type and below injects the new instance and returns it.
   */
  @Override
  public UnversionedReference get() {
    // The no-argument constructor marks the instance as persisted with its versions not yet
    // loaded.
    UnversionedReference result = new UnversionedReference();
    injectMembers(result);
    return result;
  }

  /**
   * Called to apply the provided DI injects.
   */
  @Override
  public void injectMembers(UnversionedReference object) {
    // The static _persistenceManager is not set here. UnversionedReference$$StaticInjection sets
    // it.
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._operationFactory = _operationFactory.get();
  }

}
