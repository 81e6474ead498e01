/*
 * Injects SignInOperation's AuthenticationProvider field for Dagger 1. attach looks up the
 * provider binding and the Operation superclass members binding, and getDependencies lists both so
 * the graph can check them. injectMembers sets the field before delegating to the superclass. With
 * a null provide key the graph only injects into this class and never constructs it, which fits a
 * constructor that takes a username and password.
 */
package com.briviza.services.portfolio.operation;

import com.briviza.services.portfolio.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SignInOperation$$InjectAdapter
    extends Binding<SignInOperation>
    implements MembersInjector<SignInOperation> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<Operation> supertype;

  public SignInOperation$$InjectAdapter() {
    super(null, "members/com.briviza.services.portfolio.operation.SignInOperation", false, SignInOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.briviza.services.portfolio.auth.AuthenticationProvider", SignInOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>) linker.requestBinding("members/com.briviza.services.portfolio.operation.Operation", SignInOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SignInOperation object) {
    object._authenticationProvider = _authenticationProvider.get();
    // Runs after the field assignment so Operation's own injected members are filled too.
    supertype.injectMembers(object);
  }

}
