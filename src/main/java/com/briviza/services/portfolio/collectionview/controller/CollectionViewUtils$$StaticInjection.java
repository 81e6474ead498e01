package com.briviza.services.portfolio.collectionview.controller;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static injection binding for CollectionViewUtils.
 *
 * This injector injects all the fields decorated with "@Inject" within the CollectionViewUtils class for "statics".
 */
public final class CollectionViewUtils$$StaticInjection extends StaticInjection {
	private Binding<ArticleViewUtils> _articleViewUtils;

	/**
	 * {@inheritDoc}
	 *
	 * <p>This method links to all fields decorated with "@Inject" for static injection.
	 */
	@Override
	public void attach(Linker linker) {
		_articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.briviza.services.portfolio.collectionview.controller.ArticleViewUtils", CollectionViewUtils.class, getClass().getClassLoader());
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>This method injects all fields decorated with "@Inject" for static injection.
	 */
	@Override
	public void inject() {
		CollectionViewUtils._articleViewUtils = _articleViewUtils.get();
	}
}
