/*
 * Lets the object graph build a DpsGestureDetector through its constructor. attach() looks up the
 * Context and DpsGestureListener bindings, getDependencies() lists both as constructor
 * dependencies, and get() passes their values to the constructor.
 */
package com.briviza.services.portfolio.collectionview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DpsGestureDetector$$InjectAdapter extends Binding<DpsGestureDetector> implements Provider<DpsGestureDetector> {
	private Binding<Context> context;
	private Binding<DpsGestureListener> listener;

	public DpsGestureDetector$$InjectAdapter() {
		// A provide key and a members key are both given, and true marks the binding as singleton,
		// matching the @Singleton on the class.
		super("com.briviza.services.portfolio.collectionview.gesture.DpsGestureDetector", "members/com.briviza.services.portfolio.collectionview.gesture.DpsGestureDetector", true, com.briviza.services.portfolio.collectionview.gesture.DpsGestureDetector.class);
	}

	@Override
	public void attach(Linker linker) {
		context = (Binding<Context>)linker.requestBinding("android.content.Context", com.briviza.services.portfolio.collectionview.gesture.DpsGestureDetector.class, getClass().getClassLoader());
		listener = (Binding<com.briviza.services.portfolio.collectionview.gesture.DpsGestureListener>)linker.requestBinding("com.briviza.services.portfolio.collectionview.gesture.DpsGestureListener", com.briviza.services.portfolio.collectionview.gesture.DpsGestureDetector.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		getBindings.add(context);
		getBindings.add(listener);
	}

	@Override
	public com.briviza.services.portfolio.collectionview.gesture.DpsGestureDetector get() {
		// get() itself creates a new detector on each call. Sharing one instance rests on the
		// singleton flag above.
		DpsGestureDetector result =
				new DpsGestureDetector(context.get(), listener.get());
		return result;
	}
}
