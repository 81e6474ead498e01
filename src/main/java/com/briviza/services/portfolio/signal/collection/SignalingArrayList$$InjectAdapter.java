/*
 * Dagger binding that builds a SignalingArrayList with its no-argument constructor; the false flag
 * leaves it unscoped, so each get returns a new list, which needs the static factory injected
 * beforehand.
 */
package com.briviza.services.portfolio.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for com.briviza.services.portfolio.signal.collection.SignalingArrayList<E>.
 */
public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList> implements Provider<SignalingArrayList> {

  public SignalingArrayList$$InjectAdapter() {
    super("com.briviza.services.portfolio.signal.collection.SignalingArrayList<E>", "members/com.briviza.services.portfolio.signal.collection.SignalingArrayList", false, SignalingArrayList.class);
  }

  @Override
  public SignalingArrayList get() {
    SignalingArrayList result = new SignalingArrayList();
    return result;
  }

}
