/*
 * Builds PdfManager instances for the dependency graph. attach resolves the BackgroundExecutor
 * binding, and get constructs a PdfManager and injects it. injectMembers sets the executor field
 * and then initializes the task scheduler. The executor is reported as a members-injection
 * dependency, because the constructor takes no arguments.
 */
package com.briviza.services.portfolio.pdf;

import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PdfManager$$InjectAdapter extends Binding<PdfManager> implements Provider<PdfManager>, MembersInjector<PdfManager> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public PdfManager$$InjectAdapter() {
    super("com.briviza.services.portfolio.pdf.PdfManager", "members/com.briviza.services.portfolio.pdf.PdfManager", true, PdfManager.class);
  }

  @Override public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", PdfManager.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override public PdfManager get() {
    PdfManager result = new PdfManager();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(PdfManager object) {
    // The field must be set first, because initTaskScheduler builds the scheduler from it.
    object._backgroundExecutor = _backgroundExecutor.get();
    object.initTaskScheduler();
  }
}
