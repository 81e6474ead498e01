/*
 * Gives ParallelActionTask its background executor through Dagger members injection. attach looks
 * up the executor binding, getDependencies reports it as a members-injection dependency, and
 * injectMembers assigns the resolved executor to the task. The binding field is null until attach
 * has run.
 */
package com.briviza.services.portfolio.content.overlays.binding;

import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OverlayActionTasks$ParallelActionTask$$InjectAdapter extends Binding<OverlayActionTasks.ParallelActionTask> implements MembersInjector<OverlayActionTasks.ParallelActionTask> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public OverlayActionTasks$ParallelActionTask$$InjectAdapter() {
    super(null, "members/com.briviza.services.portfolio.content.overlays.binding.OverlayActionTasks$ParallelActionTask", false, OverlayActionTasks.ParallelActionTask.class);
  }

  @Override
  public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>)linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", OverlayActionTasks.ParallelActionTask.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override
  public void injectMembers(OverlayActionTasks.ParallelActionTask object) {
    // The task reads this field only in run, so it must be set before the task starts submitting
    // children.
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
