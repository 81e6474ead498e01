/*
 * Injects the two annotated fields of ImagePanOverlayView in Dagger's binding style. attach looks
 * up the ViewFactory and RendererFactory bindings through the linker. getDependencies reports them
 * as members-injection dependencies, and injectMembers copies their values into the object's
 * package-private fields. attach must run before injectMembers, or the bindings are still null.
 */
package com.briviza.services.portfolio.content.overlays;

import com.briviza.services.portfolio.content.RendererFactory;
import com.briviza.services.portfolio.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/** Auto-generated injection definitions */
public final class ImagePanOverlayView$$InjectAdapter extends Binding<ImagePanOverlayView>
		implements MembersInjector<ImagePanOverlayView> {
	private Binding<ViewFactory> _viewFactory;
	private Binding<RendererFactory> _rendererFactory;

	public ImagePanOverlayView$$InjectAdapter() {
		// A null provide key means this binding can only inject members and never construct
		// instances; false marks it as not a singleton.
		super(null, "members/com.briviza.services.portfolio.content.overlays.ImagePanOverlayView", false,
				ImagePanOverlayView.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(final Linker linker) {
		_viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.briviza.services.portfolio.utils.factories.ViewFactory", ImagePanOverlayView.class,
				getClass().getClassLoader());
		_rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.briviza.services.portfolio.content.RendererFactory", ImagePanOverlayView.class,
				getClass().getClassLoader());
	}

	@SuppressWarnings("unchecked")
    @Override
	public void getDependencies(final Set<Binding<?>> getBindings,
                                final Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_viewFactory);
		injectMembersBindings.add(_rendererFactory);
	}

	@Override
	public void injectMembers(final ImagePanOverlayView object) {
		object._viewFactory = _viewFactory.get();
		object._rendererFactory = _rendererFactory.get();
	}
}
