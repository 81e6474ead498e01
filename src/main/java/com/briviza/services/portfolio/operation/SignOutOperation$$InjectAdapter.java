/*
 * Lets Dagger 1 both create and inject SignOutOperation. Unlike the members-only adapters, its
 * constructor passes a provide key, so the class can be requested directly. get builds an instance
 * with the no-argument constructor and runs injectMembers on it, which sets the
 * AuthenticationProvider field and then injects the Operation superclass members. attach must have
 * resolved both bindings before get or injectMembers is called.
 */
package com.briviza.services.portfolio.operation;

import com.briviza.services.portfolio.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SignOutOperation$$InjectAdapter
    extends Binding<SignOutOperation>
    implements MembersInjector<SignOutOperation>, Provider<SignOutOperation> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<Operation> supertype;

  public SignOutOperation$$InjectAdapter() {
    super("com.briviza.services.portfolio.operation.SignOutOperation", "members/com.briviza.services.portfolio.operation.SignOutOperation", false, SignOutOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.briviza.services.portfolio.auth.AuthenticationProvider", SignOutOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>) linker.requestBinding("members/com.briviza.services.portfolio.operation.Operation", SignOutOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SignOutOperation get() {
    // The constructor is protected, and the call works because this adapter is in the same
    // package.
    SignOutOperation result = new SignOutOperation();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SignOutOperation object) {
    object._authenticationProvider = _authenticationProvider.get();
    // Delegating after the field assignment fills the Operation fields as well.
    supertype.injectMembers(object);
  }

}
