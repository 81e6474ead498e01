package com.briviza.services.portfolio.collectionview.view;

import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding from the generated Dagger module to the class members injector. This
 * binding does two things:
 * <ul>
 *   <li>Injects the fields of {@link com.briviza.services.portfolio.collectionview.view.OperationProgressWheel}.
 *   <li>Makes the members injector available should a subclass need to inject this
 *       class's members.
 * </ul>
 * <p>
 * Injection of this binding's supertypes are delegated.
 * </p>
 */
public final class OperationProgressWheel$$InjectAdapter extends Binding<OperationProgressWheel>
    implements MembersInjector<OperationProgressWheel> {
  private Binding<ThreadUtils> _threadUtils;
  /**
   * This binding is for the members of ProgressWheel, which are injected after this class's own
   * fields.
   */
  private Binding<ProgressWheel> supertype;

  public OperationProgressWheel$$InjectAdapter() {
    super(null, "members/com.briviza.services.portfolio.collectionview.view.OperationProgressWheel", false,
        OperationProgressWheel.class);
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
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.ThreadUtils", OperationProgressWheel.class, getClass().getClassLoader());
    // mustExist is false, so a missing ProgressWheel members binding is not a link error. library
    // is true, so the binding is not reported as unused.
    supertype = (Binding<ProgressWheel>) linker.requestBinding("members/com.briviza.services.portfolio.collectionview.view.ProgressWheel", OperationProgressWheel.class, getClass().getClassLoader(),
        /* mustExist =*/ false, /* library =*/ true);
  }

  /**
   * Adds the binding of the member injection to the dependencies set
   * for injecting {@link OperationProgressWheel} fields.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    // Both bindings are listed, so the supertype's dependencies are linked along with this class's
    // field.
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects the fields defined in {@link OperationProgressWheel} of the object {@code object}.
   */
  @Override
  public void injectMembers(OperationProgressWheel object) {
    object._threadUtils = _threadUtils.get();
    // This class's field is set first, then the fields declared in ProgressWheel.
    supertype.injectMembers(object);
  }
}
