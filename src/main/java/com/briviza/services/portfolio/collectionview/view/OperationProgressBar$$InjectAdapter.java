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
 *   <li>Injects the fields of {@link com.briviza.services.portfolio.collectionview.view.OperationProgressBar}.
 *   <li>Makes the members injector available should a subclass need to inject this
 *       class's members.
 * </ul>
 */
public final class OperationProgressBar$$InjectAdapter extends Binding<OperationProgressBar>
    implements MembersInjector<OperationProgressBar> {
  private Binding<ThreadUtils> _threadUtils;

  public OperationProgressBar$$InjectAdapter() {
    super(null, "members/com.briviza.services.portfolio.collectionview.view.OperationProgressBar", false,
        OperationProgressBar.class);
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
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.ThreadUtils", OperationProgressBar.class, getClass().getClassLoader());
  }

  /**
   * Adds the binding of the member injection to the dependencies set
   * for injecting {@link OperationProgressBar} fields.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  /**
   * Injects the fields defined in {@link OperationProgressBar} of the object {@code object}.
   */
  @Override
  public void injectMembers(OperationProgressBar object) {
    object._threadUtils = _threadUtils.get();
  }
}
