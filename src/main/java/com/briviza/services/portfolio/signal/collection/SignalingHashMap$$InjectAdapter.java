/*
 * Dagger binding that builds a SignalingHashMap with its no-argument constructor; the false flag
 * leaves it unscoped, so each get returns a new map, which needs the static factory injected
 * first.
 */
package com.briviza.services.portfolio.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for com.briviza.services.portfolio.signal.collection.SignalingHashMap<K, V>.
 */
public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap> implements Provider<SignalingHashMap> {

  public SignalingHashMap$$InjectAdapter() {
    super("com.briviza.services.portfolio.signal.collection.SignalingHashMap<K, V>", "members/com.briviza.services.portfolio.signal.collection.SignalingHashMap", false, SignalingHashMap.class);
  }

  @Override
  public SignalingHashMap get() {
    SignalingHashMap result = new SignalingHashMap();
    return result;
  }

}
