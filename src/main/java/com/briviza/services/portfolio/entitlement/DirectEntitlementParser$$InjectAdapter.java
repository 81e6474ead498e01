package com.briviza.services.portfolio.entitlement;

import com.briviza.services.portfolio.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing the {@code @Inject}-annotated constructor for
 * {@link DirectEntitlementParser}.
 */
public final class DirectEntitlementParser$$InjectAdapter extends Binding<DirectEntitlementParser> implements MembersInjector<DirectEntitlementParser>, Provider<DirectEntitlementParser> {
  /**
   * The parser has no injected fields of its own. Only BaseXmlParser's members are injected,
   * through this members binding.
   */
  private Binding<BaseXmlParser> supertype;

  public DirectEntitlementParser$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching @Singleton on the class.
    super("com.briviza.services.portfolio.entitlement.DirectEntitlementParser", "members/com.briviza.services.portfolio.entitlement.DirectEntitlementParser", true, com.briviza.services.portfolio.entitlement.DirectEntitlementParser.class);
  }

  /**
   * Used to obtain dependencies at link time.
   */
  @Override
  public void attach(Linker linker) {
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.briviza.services.portfolio.utils.BaseXmlParser", com.briviza.services.portfolio.entitlement.DirectEntitlementParser.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the other bindings that this adapter requires.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Registered so the linker resolves the superclass binding before injectMembers runs.
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully injected instance of {@link DirectEntitlementParser}.
   */
  @Override
  public DirectEntitlementParser get() {
    com.briviza.services.portfolio.entitlement.DirectEntitlementParser result = new com.briviza.services.portfolio.entitlement.DirectEntitlementParser();
    // Superclass members are injected right after construction, before the instance is handed out.
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into {@code object}.
   */
  @Override
  public void injectMembers(com.briviza.services.portfolio.entitlement.DirectEntitlementParser object) {
    supertype.injectMembers(object);
  }

}
