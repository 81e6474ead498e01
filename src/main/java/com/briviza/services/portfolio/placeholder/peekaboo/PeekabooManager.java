/*
 * Singleton that holds the injected Context and PreferencesService, plus two lookup maps: one from
 * a collection view to its strip controller and one from an entity view controller back to its
 * collection view.
 */
package com.briviza.services.portfolio.placeholder.peekaboo;

import android.content.Context;

import com.briviza.services.portfolio.collectionview.controller.AbstractEntityViewController;
import com.briviza.services.portfolio.collectionview.view.CollectionView;
import com.briviza.services.portfolio.utils.PreferencesService;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PeekabooManager {

	/**
	 * Both maps start empty and are keyed by the key types' own equals and hashCode.
	 */
	private Map<CollectionView, PeekabooController> _collectionViewMap = new HashMap<CollectionView, PeekabooController>();
	private Map<AbstractEntityViewController, CollectionView> _viewControllerMap = new HashMap<AbstractEntityViewController, CollectionView>();
	
	private final Context _context;
	private final PreferencesService _preferencesService;

	/**
	 * Called by PeekabooManager$$InjectAdapter.get with dependencies resolved by Dagger.
	 */
	@Inject
	public PeekabooManager(final Context context, final PreferencesService preferencesService) {
		_context = context;
		_preferencesService = preferencesService;		
	}
}
