/*
 * Supplies HttpUtils instances to the Dagger object graph and fills their OkHttpClient field.
 * attach must run first because it asks the Linker for the OkHttpClient binding, which get and
 * injectMembers then read. Calling either of them earlier dereferences a null binding. get builds
 * the object with its no-argument constructor and then injects the client field.
 */
package com.briviza.services.portfolio.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * An extension of {@link Binding} that implements {@code MembersInjector} as well.  The returned {@code
 * Provider} also implements {@code MembersInjector}.
 */
public final class HttpUtils$$InjectAdapter extends Binding<HttpUtils> implements MembersInjector<HttpUtils>, Provider<HttpUtils> {
  private Binding<okhttp3.OkHttpClient> _httpClient;

  public HttpUtils$$InjectAdapter() {
    super("com.briviza.services.portfolio.utils.HttpUtils", "members/com.briviza.services.portfolio.utils.HttpUtils", true, HttpUtils.class);
  }
  
	@Override
	public void attach(Linker linker)
	{
		_httpClient = (Binding<okhttp3.OkHttpClient>) linker.requestBinding("okhttp3.OkHttpClient", HttpUtils.class,
				getClass().getClassLoader());
	}

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The client is a field, not a constructor argument, so it goes in the members-injection set.
    injectMembersBindings.add(_httpClient);
  }

  @Override
  public HttpUtils get() {
    HttpUtils result = new HttpUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HttpUtils object) {
    // Overwrites the field on every call, so injecting an object again replaces its client.
    object._httpClient = _httpClient.get();
  }
}
