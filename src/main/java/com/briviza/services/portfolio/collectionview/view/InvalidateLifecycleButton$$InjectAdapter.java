package com.briviza.services.portfolio.collectionview.view;

import com.briviza.services.portfolio.content.MemoryManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding from the generated Dagger module to the class members injector. This
 * binding does two things:
 * <ul>
 *   <li>Injects the fields of {@link com.briviza.services.portfolio.collectionview.view.InvalidateLifecycleButton}.
 *   <li>Makes the members injector available should a subclass need to inject this
 *       class's members.
 * </ul>
 */
public final class InvalidateLifecycleButton$$InjectAdapter extends Binding<InvalidateLifecycleButton>
    implements MembersInjector<InvalidateLifecycleButton> {
  /**
   * Stays null until attach() runs; injectMembers() depends on it.
   */
  private Binding<MemoryManager> _memoryManager;

  public InvalidateLifecycleButton$$InjectAdapter() {
    // The null provide key means this binding only fills the fields of an existing button and
    // never creates one. The false flag means it is not a singleton.
    super(null, "members/com.briviza.services.portfolio.collectionview.view.InvalidateLifecycleButton", false,
        InvalidateLifecycleButton.class);
  }

  /**
   * Links the bindings of the injected fields.
   *
   * This method is called when this {@code Binding} is linked to its
   * dependent bindings. This occurs only when the {@link Injector}
   * is asked for the first time to {@link Linker#requestBinding create
   * or inject} a dependency on this {@code MembersInjectorBinding}.
   *
   * @param linker the mechanism for linking provides/members injects bindings
   */
  @SuppressWarnings("unchecked") // Explicitly checked casts from Binding<Object> to Binding<T>
  @Override
  public void attach(Linker linker) {
    // The button class is passed as the requester for error reporting. This adapter's class loader
    // is used to find the binding.
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.briviza.services.portfolio.content.MemoryManager", InvalidateLifecycleButton.class, getClass().getClassLoader());
  }

  /**
   * Adds the binding of the member injection to the dependencies set
   * for injecting {@link InvalidateLifecycleButton} fields.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    // This is a members-injection dependency, so it goes in injectMembersBindings and not in
    // getBindings.
    injectMembersBindings.add(_memoryManager);
  }

  /**
   * Injects the fields defined in {@link InvalidateLifecycleButton} of the object {@code object}.
   */
  @Override
  public void injectMembers(InvalidateLifecycleButton object) {
    // The value comes from the linked binding, so attach() must have run first.
    object._memoryManager = _memoryManager.get();
  }
}
