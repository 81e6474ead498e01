/*
 * Builds and field-injects DownloadAndParseArticlesJsonOperation objects for the Dagger 1 object
 * graph. attach resolves the HttpUtils, ArticlesJsonParser and BackgroundExecutor bindings, get
 * runs the no-argument constructor, and injectMembers copies each resolved value into the matching
 * field.
 */
package com.briviza.services.portfolio.utils;

import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DownloadAndParseArticlesJsonOperation$$InjectAdapter extends Binding<DownloadAndParseArticlesJsonOperation> implements MembersInjector<DownloadAndParseArticlesJsonOperation>, Provider<DownloadAndParseArticlesJsonOperation> {
  private Binding<ArticlesJsonParser> _articlesJsonParser;
  private Binding<BackgroundExecutor> _executor;
  private Binding<HttpUtils> _httpUtils;

  public DownloadAndParseArticlesJsonOperation$$InjectAdapter() {
    // The false flag leaves this binding unscoped, so each get call returns a fresh operation
    // rather than a shared one; each instance keeps its own descriptor list between download and
    // return.
    super("com.briviza.services.portfolio.utils.DownloadAndParseArticlesJsonOperation", "members/com.briviza.services.portfolio.utils.DownloadAndParseArticlesJsonOperation", false, DownloadAndParseArticlesJsonOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    // The linker calls this before any get; until then the three binding fields are null and get
    // or injectMembers would throw.
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.HttpUtils", DownloadAndParseArticlesJsonOperation.class, getClass().getClassLoader());
    _articlesJsonParser = (Binding<ArticlesJsonParser>) linker.requestBinding("com.briviza.services.portfolio.utils.ArticlesJsonParser", DownloadAndParseArticlesJsonOperation.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", DownloadAndParseArticlesJsonOperation.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Reported as members dependencies since they are assigned to fields after construction, not
    // passed to the constructor.
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_articlesJsonParser);
    injectMembersBindings.add(_executor);
  }

  @Override
  public DownloadAndParseArticlesJsonOperation get() {
    DownloadAndParseArticlesJsonOperation result = new DownloadAndParseArticlesJsonOperation();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DownloadAndParseArticlesJsonOperation object) {
    object._httpUtils = _httpUtils.get();
    object._articlesJsonParser = _articlesJsonParser.get();
    object._executor = _executor.get();
  }
}
