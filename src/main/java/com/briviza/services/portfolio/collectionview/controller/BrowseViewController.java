/*
 * Shows one collection element as a scrolling grid of cards and keeps that view in step with the
 * element's versions, sign-in state, focus and screen insets. The constructor builds the views and
 * subscribes to the model and lifecycle signals, then swaps in the first collection. After that,
 * updateCollection runs on the background executor, refreshing or checking the collection and
 * swapping in new content, and posts _cardMatrixReadyRunnable so that cardMatrixReady builds the
 * card adapter on the main thread. After the first layout pass,
 * onLayoutManagerLayoutChildrenFinished tracks the initial card downloads until the base class is
 * told that downloading has finished. Threads coordinate through the atomic flags
 * _needsCollectionUpdate, _updateRunning and _justRefreshedCollection, and unloadController
 * removes every handler that the constructor and swapCollection added.
 */
package com.briviza.services.portfolio.collectionview.controller;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.analytics.ArticleEvents;
import com.briviza.services.portfolio.analytics.BannerEvents;
import com.briviza.services.portfolio.analytics.CollectionEvents;
import com.briviza.services.portfolio.analytics.SearchEvents;
import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.auth.AuthenticationModel;
import com.briviza.services.portfolio.browseview.BrowseViewLayoutManager;
import com.briviza.services.portfolio.browseview.CardAdapter;
import com.briviza.services.portfolio.browseview.view.BrowseView;
import com.briviza.services.portfolio.browseview.view.CardView;
import com.briviza.services.portfolio.browseview.view.UpdatePill;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.chrome.ChromeStyleDescriptor;
import com.briviza.services.portfolio.chrome.ChromeViewType;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.pinning.PinManager;
import com.briviza.services.portfolio.collectionview.view.DpsSwipeRefreshView;
import com.briviza.services.portfolio.collectionview.view.EntityView;
import com.briviza.services.portfolio.collectionview.view.SplashScreenView;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.glide.DpsGlideUrl;
import com.briviza.services.portfolio.model.CardMatrix;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.FilteredCollection;
import com.briviza.services.portfolio.model.Layout;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationState;
import com.briviza.services.portfolio.operation.exceptions.ModelObjectException;
import com.briviza.services.portfolio.operation.exceptions.OperationException;
import com.briviza.services.portfolio.operation.purge.PurgeManager;
import com.briviza.services.portfolio.operation.update.EntityUpdateCheckOperation;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.PerformanceLogger;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.CalledFromWrongThreadException;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.briviza.services.portfolio.utils.factories.ViewFactory;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Work is split between the main thread and the background executor; the methods that must run on
 * one side check the thread and throw CalledFromWrongThreadException otherwise.
 */
public class BrowseViewController extends AbstractEntityViewController
{
	/**
	 * Private class members
	 */
	/**
	 * Authentication model. Holds the field tracking a user is authenticated for them
	 * to use the app
	 */
	private final AuthenticationModel	_authenticationModel;
	
	/** 
	 * Executor allows work to be done asynchronously from the main thread
	 */
	private final BackgroundExecutor	_executor;
	/**
	 * Hold settings required in class
	 */
	private final SettingsService		_settingsService;
	private final NetworkUtils			_networkUtils;
	/**
	 * Supplies the update pill style colours for the pull-to-refresh spinner and the HUD
	 * visibility mode that setMaxDimensions reads; it is also handed to the layout manager.
	 */
	private final ChromeCustomization	_chromeCustomization;
	
	/** 
	 * Class members related to the Browse View
	 */
	private CardMatrix					_cardMatrix							= null;
	/**
	 * Stays null until the first finished layout pass, or an empty matrix, creates it; cards are
	 * removed as their downloads end, and an empty list means the initial downloads are done.
	 */
	private List<CardView>				_pendingCardViewDownloads			= null;
	/**
	 * Set when a matrix became ready while content loading was prevented; setPreventContentLoading
	 * replays the ready runnable once the block lifts, and clears this flag first.
	 */
	private volatile boolean			_needsToSetMatrix					= false;
	
	/**
	 * Analytic members
	 */
	private final ArticleEvents			_articleEvents;
	private final BannerEvents			_bannerEvents;
	private final SearchEvents			_searchEvents;
	
	/** 
	 * View related members
	 */
	private final EntityView			_containerView;
	private final ImageView				_backgroundImage;
	private final BrowseView			_browseView;
	/**
	 * Null when the browse view's parent is not a DpsSwipeRefreshView, so each use of it checks
	 * for null.
	 */
	private final DpsSwipeRefreshView	_swipeRefreshView;
	
	/**
	 * Last applied insets; setMaxDimensions only touches layout params when a newly computed value
	 * differs from these four.
	 */
	private int							_topMargin							= 0;
	private int							_bottomMargin						= 0;
	private int							_rightPadding						= 0;
	private int							_leftPadding						= 0;
	
	/**
	 * Collection members
	 */
	private final PurgeManager			_purgeManager;
	private final PinManager			_pinManager;
	/**
	 * Built in the constructor and installed on _browseView; onLayoutManagerLayoutChildrenFinished
	 * reads its children after the first layout.
	 */
	private final BrowseViewLayoutManager _layoutManager;
	
	/**
	 * True while the pull-to-refresh spinner is shown; needsUpdatePill hides the pill during that
	 * time.
	 */
	private boolean						_refreshUIShown						= false;
	/**
	 * Starts true so the first pass of _updateCollectionRunnable does work. Each pass clears it
	 * with getAndSet, and it is set again by callers that want another pass, or by
	 * updateCollection when a refresh fails or no collection exists yet.
	 */
	private final AtomicBoolean			_needsCollectionUpdate				= new AtomicBoolean(true);
	
	/**
	 * Event handlers and delegates
	 */
	/**
	 * On updating the actual data of of the browse view.
	 */
	private final Runnable				_updateCollectionRunnable			= new Runnable()
																			{
																				@Override
																				public void run()
																				{
																					// The lock is the runnable itself, so overlapping
																					// executor runs queue up, and getAndSet lets only a
																					// run that finds the flag set call updateCollection;
																					// the others return at once.
																					synchronized (this)
																					{
																						if(_needsCollectionUpdate.getAndSet(false))
																						{
																							// True means that a swap during this pass queues a
																							// further update pass.
																							updateCollection(true);
																						}
																					}
																				}
																			};
	
	/**
	 * Runnable to set the card matrix when it is ready.
	 */
	private final Runnable				_cardMatrixReadyRunnable			= new Runnable()
																			{
																				@Override
																				public void run()
																				{
																					// While loading is blocked, only record that a
																					// matrix is waiting; setPreventContentLoading runs
																					// this runnable again when the block is lifted.
																					if(_preventContentLoading)
																					{
																						_needsToSetMatrix = true;
																					}
																					else
																					{
																						// cardMatrixReady throws unless it is on the main
																						// thread, so updateCollection,
																						// swapCollectionIfReferenceIsOutdated and the
																						// collection change handler post this runnable to
																						// the UI thread.
																						cardMatrixReady(_collection.getMatrix());
																					}
																				}
																			};
	
	/**
	 * Analytics tracking setup
	 */
	private final CollectionEvents		_collectionEvents;
	private final Runnable				_trackAnalyticsRunnable				= new Runnable()
																			{
																				@Override
																				public void run()
																				{
																					// Wait until the browse view is ready.
																					try
																					{
																						// Blocks an executor thread until the browse view is
																						// ready, so the open and view events are tracked
																						// only after rendering; if interrupted it logs and
																						// still tracks.
																						_browseView.getReadyLatch().await();
																					}
																					catch (InterruptedException e)
																					{
																						DpsLog.e(DpsLogCategory.ANALYTICS, "Interrupted while waiting for readyLatch for Analytics");
																					}
																					
																					/**
																					 * Track that the collection was opened and viewed.
																					 */
																					_collectionEvents.trackOpen(_collectionElement, _collectionContext);
																					_collectionEvents.trackView(_collectionElement, _collectionContext);
																					
																					// Track the results for the collection
																					ISignalingPagedChunk chunk = _browseView.getCollection().getLeadingChunk();
																					// The total size of the leading chunk of the view's
																					// collection is reported as the search result count.
																					_searchEvents.trackSearchViewResults(_collectionElement, chunk.totalSize());
																				}
																			};
	
	/** 
	 * Update pill related variables
	 */
	private AtomicBoolean				_justRefreshedCollection			= new AtomicBoolean(
																					false);
	/**
	 * Guards against overlapping update checks. _justRefreshedCollection, declared above, is set
	 * by updateCollection after it refreshes a shell, so that the same pass skips its own update
	 * check.
	 */
	private AtomicBoolean				_updateRunning						= new AtomicBoolean(
																					false);
	
	private final Runnable				_checkForCollectionUpdateRunnable	= new Runnable()
																			{
																				@Override
																				public void run()
																				{
																					synchronized (this)
																					{
																						// getAndSet(true) claims the slot, so a run that
																						// arrives while a check is in progress does nothing.
																						// The flag is released in the background task's
																						// finally block, or at once when the collection is
																						// missing or a shell.
																						if(!_updateRunning.getAndSet(true))
																						{
																							// Shell collections are not checked here;
																							// updateCollection refreshes them instead.
																							if(_collection != null && !_collection.isShell())
																							{
																								// The blocking wait happens in a second executor
																								// task, so this runnable returns quickly and holds
																								// its lock only briefly.
																								_executor.execute(new Runnable()
																								{
																									@Override
																									public void run()
																									{
																										try
																										{
																											_collectionElement.getUnversionedReference()
																													.checkForUpdate().waitForCompletion();
																										}
																										catch (InterruptedException e)
																										{
																											DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Interrupted while waiting for update");
																										}
																										catch (OperationException e)
																										{
																											DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to start update");
																										}
																										finally
																										{
																											_updateRunning.set(false);
																										}
																									}
																								});
																							}
																							else
																							{
																								_updateRunning.set(false);
																							}
																						}
																					}
																				}
																			};
	
	/** Runnable and handler to be used during pull to refresh where we need to force new collection check */
	private final Runnable			_forceUpdateCollectionRunnable				= new Runnable()
																				{
																					@Override
																					public void run()
																					{
																						// Runs on an executor thread from onRefresh and
																						// blocks there until the check completes. Unlike the
																						// runnable above, it sets _updateRunning without
																						// first checking whether a check is already running.
																						if(_collection != null && !_collection.isShell())
																						{
																							_updateRunning.set(true);
																							UnversionedReference<ContentElement> unversionedReference = _collectionElement
																									.getUnversionedReference();
																							try
																							{
																								// This is the only call that passes (false, true) to
																								// checkForUpdate; the other checks use the
																								// no-argument form.
																								unversionedReference.checkForUpdate(false, true).waitForCompletion();
																							}
																							catch (InterruptedException e)
																							{
																								DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Interrupted while waiting for update");
																							}
																							catch (OperationException e)
																							{
																								DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to start update");
																							}
																							finally
																							{
																								_updateRunning.set(false);
																							}
																							// An applicable update found by the pull is applied
																							// as if the pill had been tapped, which queues
																							// _updateCollectionRunnable.
																							if(hasAppliableUpdate())
																							{
																								onUpdatePillTapped(_updatePill);
																							}
																							if(_swipeRefreshView != null)
																							{
																								// The spinner is stopped on the UI thread, and the
																								// pill is recomputed after _refreshUIShown is
																								// cleared so that it can show again.
																								_threadUtils.runOnUiThread(new Runnable()
																								{
																									@Override
																									public void run()
																									{
																										_swipeRefreshView.setRefreshing(false);
																									}
																								});
																								_refreshUIShown = false;
																								updateUpdatePill();
																							}
																						}
																					}
																				};
	
	private final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>					_collectionCanUpdateChangeHandler	= new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>()
																				{
																					@Override
																					public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> changes)
																					{
																						for (PropertyChange<UnversionedReference<ContentElement>> change : changes)
																						{
																							// A new latestVersion on a non-shell collection only
																							// refreshes the pill; nothing is swapped until the
																							// update is applied.
																							if("latestVersion".equals(change.getPropertyName())
																									&& !_collection.isShell())
																							{
																								// a new version exists
																								// that we can update to
																								updateUpdatePill();
																							}
																							else if("currentVersion".equals(change.getPropertyName()))
																							{
																								// When currentVersion changes and the view is not
																								// visible, the new content is loaded in the
																								// background with updateCollection(false), so a swap
																								// there queues no extra pass; while it is visible,
																								// nothing is done here.
																								if(isVisible())
																								{
																									// browse view is currently
																									// visible
																									continue;
																								}
																								_executor.execute(new Runnable()
																								{
																									@Override
																									public void run()
																									{
																										updateCollection(false);
																									}
																								});
																							}
																						}
																					}
																				};
	
	/** Handler on new authentication */
	private final Signal.Handler<List<PropertyChange<AuthenticationModel>>>						_authenticationChangedHandler		= new Signal.Handler<List<PropertyChange<AuthenticationModel>>>()
																				{
																					@Override
																					public void onDispatch(List<PropertyChange<AuthenticationModel>> data)
																					{
																						for (PropertyChange<AuthenticationModel> change : data)
																						{
																							if("isSignedIn".equals(change.getPropertyName()))
																							{
																								// Only a sign-in, where the new value is true,
																								// forces a reload; a sign-out is ignored. The flag
																								// is set before queuing so that the runnable's
																								// getAndSet sees it.
																								final boolean newState = (boolean) change.getNewValue();
																								if(newState)
																								{
																									_needsCollectionUpdate.set(true);
																									_executor.execute(_updateCollectionRunnable);
																								}
																							}
																						}
																					}
																				};
	
	/**
	 * These three are assigned in the constructor and registered on the fragment's started and
	 * stopped signals and on the activity's device-flipped signal; unloadController removes all
	 * three.
	 */
	private final Signal.Handler<Void>	_fragmentStartedHandler;
	
	private final Signal.Handler<Void>	_fragmentStoppedHandler;
	
	private final Signal.Handler<Void>	_deviceFlippedHandler;
	
	/**
	 * Posts the card matrix when the shown collection's underlying Collection changes (its refresh
	 * builds the matrix later) while no matrix is shown yet and, as in updateCollection, the
	 * collection is visible. Posted, as the signal is dispatched under the model's locks;
	 * cardMatrixReady ignores a null or an already shown matrix.
	 */
	private final Signal.Handler<List<PropertyChange<Collection>>>	_collectionChangedHandler	= new Signal.Handler<List<PropertyChange<Collection>>>()
																				{
																					@Override
																					public void onDispatch(List<PropertyChange<Collection>> changes)
																					{
																						if (_cardMatrix == null && _collection.isVisible())
																						{
																							_threadUtils.postOnUiThread(_cardMatrixReadyRunnable, 0, false);
																						}
																					}
																				};
	
	/**
	 * Class members related to the Collection being displayed in the Browse View
	 */
	private FilteredCollection			_collection;
	private final CollectionElement		_collectionElement;
	/**
	 * A value of 0 means this controller holds the focused element; the fragment start and stop
	 * handlers act only at 0, and setDistanceFromFocusCollectionElement watches changes to and
	 * from 0.
	 */
	private int							_distanceFromFocusElement;
	
	
	/**
	 * Constructor & corresponding methods
	 * @param collectionContext
	 * @param collectionElement
	 * @param distanceFromFocusCollection
	 * @param preventNewDownloads
	 * @param threadUtils
	 * @param backgroundExecutor
	 * @param settingsService
	 * @param deviceUtils
	 * @param viewFactory
	 * @param networkUtils
	 * @param collectionEvents
	 * @param articleEvents
	 * @param bannerEvents
	 * @param signalFactory
	 * @param purgeManager
	 * @param authenticationModel
	 * @param searchEvents
	 * @param pinManager
	 * @param chromeCustomization
	 */
	public BrowseViewController(final CollectionContext collectionContext, CollectionElement collectionElement, int distanceFromFocusCollection, int viewableElementIndex,
			boolean preventNewDownloads, ThreadUtils threadUtils, BackgroundExecutor backgroundExecutor, SettingsService settingsService, DeviceUtils deviceUtils,
			ViewFactory viewFactory, NetworkUtils networkUtils, CollectionEvents collectionEvents, ArticleEvents articleEvents, BannerEvents bannerEvents, SignalFactory signalFactory, PurgeManager purgeManager,
			AuthenticationModel authenticationModel, SearchEvents searchEvents, PinManager pinManager, ChromeCustomization chromeCustomization)
	{
		// Most collaborators also go to the base class; the ones this class uses directly are
		// stored again in its own final fields below.
		super(collectionContext, collectionElement, null, distanceFromFocusCollection, viewableElementIndex, preventNewDownloads, viewFactory, backgroundExecutor, threadUtils, deviceUtils, signalFactory);
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		_settingsService = settingsService;
		_networkUtils = networkUtils;
		_collectionEvents = collectionEvents;
		_articleEvents = articleEvents;
		_bannerEvents = bannerEvents;
		_searchEvents = searchEvents;
		_executor = backgroundExecutor;
		_purgeManager = purgeManager;
		_authenticationModel = authenticationModel;
		_pinManager = pinManager;
		_chromeCustomization = chromeCustomization;
		
		// Models for storing DataSets
		_collectionElement = collectionElement;
		// Subscribed before the update(false) call further down, so any version change raised by
		// that call reaches the handler.
		_collectionElement.getUnversionedReference().getChangedSignal().add(_collectionCanUpdateChangeHandler);
		
		_authenticationModel.getChangedSignal().add(_authenticationChangedHandler);
		
		// Models for storing intra-DataSet position
		_distanceFromFocusElement = distanceFromFocusCollection;
		
		// Create view hierarchy
		_containerView = viewFactory.createBrowseView(collectionContext.getActivity());
		_browseView = (BrowseView) _containerView.findViewById(R.id.browse_view);
		
		// Pull-to-refresh is wired up only when the layout places the browse view directly inside
		// a DpsSwipeRefreshView; otherwise _swipeRefreshView stays null.
		if(_browseView.getParent() instanceof DpsSwipeRefreshView)
		{
			_swipeRefreshView = (DpsSwipeRefreshView) _browseView.getParent();
			_swipeRefreshView.setOnRefreshListener(new DpsSwipeRefreshView.OnDpsRefreshListener()
			{
				public void onRefresh()
				{
					// The forced, blocking check is handed to the executor so that the refresh
					// callback returns at once.
					_executor.execute(_forceUpdateCollectionRunnable);
				}
					
				@Override
				public void refreshUiShown()
				{
					// Showing or hiding the spinner recomputes the pill, because needsUpdatePill
					// depends on _refreshUIShown.
					_refreshUIShown = true;
					updateUpdatePill();
				}
				
				@Override
				public void refreshUiHidden()
				{
					_refreshUIShown = false;
					updateUpdatePill();
				}
			});
			
			// set swipe close color based on chrome style values
			ChromeStyleDescriptor styleDescriptor =	_chromeCustomization.getStyleDescriptorFor(ChromeViewType.UPDATE_PILL_STYLE);

			if (styleDescriptor != null)
			{
				// Primary and secondary colours are applied together or not at all, so a
				// descriptor with only one of them leaves the view's existing scheme in place.
				if (styleDescriptor.primaryColor != null && styleDescriptor.secondaryColor != null)
				{
					_swipeRefreshView.setColorSchemeColors(
							styleDescriptor.primaryColor,
							styleDescriptor.secondaryColor);
				}

				if (styleDescriptor.backgroundColor != null)
				{
					_swipeRefreshView.setProgressBackgroundColorSchemeColor(styleDescriptor.backgroundColor);
				}
			}
		}
		else
		{
			_swipeRefreshView = null;
		}
		_backgroundImage = (ImageView) _containerView.findViewById(R.id.browse_view_background);
		// The layout manager gets a reference to this controller and is installed on the browse
		// view straight away.
		_layoutManager = new BrowseViewLayoutManager(_threadUtils, backgroundExecutor, _networkUtils, _collectionEvents, _articleEvents, _bannerEvents, this, _chromeCustomization);
		_browseView.setLayoutManager(_layoutManager);
		
		_fragmentStartedHandler = new Signal.Handler<Void>()
		{
			@Override
			public void onDispatch(Void data)
			{
				// A fragment start refocuses only the focused element, through
				// onFocusFromTopActivity, which also swaps in a newer current version and queues
				// an update check.
				if(_distanceFromFocusElement == 0)
				{
					onFocusFromTopActivity();
				}
			}
		};
		_collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);
		
		_fragmentStoppedHandler = new Signal.Handler<Void>()
		{
			@Override
			public void onDispatch(Void data)
			{
				if(_distanceFromFocusElement == 0)
				{
					onUnfocus();
				}
			}
		};
		_collectionContext.getFragment().getStoppedSignal().add(_fragmentStoppedHandler);
		
		/**
		 * Handle device orientation flips: reset the max dimensions of the view.
		 * The dimensions are passed in as null.
		 */
		_deviceFlippedHandler = new Signal.Handler<Void>()
		{
			@Override
			public void onDispatch(Void data)
			{
				// Orientation changes rerun setMaxDimensions with null dimensions and the current
				// viewable index, which recomputes the HUD margin and the navigation bar insets
				// for the new orientation.
				setMaxDimensions(null,getViewableElementIndex());
			}
		};
		_collectionContext.getActivity().getDeviceFlippedSignal().add(_deviceFlippedHandler);
		
		// Register listener when the collection changes
		if(_collectionContext.isTopLevelElement())
		{
			// Only a top-level element listens to the publication and the drawer collection
			// reference; unloadController removes these base class handlers under the same
			// condition.
			_collectionContext.getPublication().getChangedSignal().add(_publicationCanUpdateChangeHandler);
			_collectionContext.getDrawerCollectionElement().getUnversionedReference().getChangedSignal().add(_tlcCanUpdateChangeHandler);
		}
		
		// update(false) runs before the content element is read, so swapCollection receives the
		// element as it stands after this call.
		_collectionElement.getUnversionedReference().update(false);
		
		ContentElement element = _collectionElement.getContentElement();
		// _collection is still null here, so a non-null element is swapped in, and passing true
		// queues the first update pass.
		swapCollection((FilteredCollection) element, true);

		// A controller built for the focused element focuses at once; all the others start
		// unfocused.
		if(_distanceFromFocusElement == 0)
		{
			onFocusFromBottomActivity();
		}
		else
		{
			onUnfocus();
		}
	}
	
	/**
	 * Class methods for swapping the collection and determining oldness of the collection model
	 */
	/**
	 * Swap out collection for a new collection
	 * @param newCollection
	 * @param update trigger an update if swap happens.
	 * @return true if collection was swapped
	 */
	private boolean swapCollection(FilteredCollection newCollection, boolean update)
	{
		// Identity comparison: the same instance is a no-op that returns false, and
		// updateCollection relies on that false to run its own update check.
		if(newCollection == _collection)
		{
			DpsLog.v(DpsLogCategory.BROWSE_VIEW, "Not swapping collections. Collections are the same. %s",newCollection != null ? newCollection.getId() : null);
			return false;
		}
		
		if (newCollection != null)
		{
			// The new collection is registered as a purge blocker before the old one is released,
			// so one of them is always blocked by this controller during the swap.
			_purgeManager.registerPurgeBlocker(newCollection, this, false);
		}
		
		if (_collection != null && newCollection != null)
		{
			// Pinning is consulted only when one collection replaces another, not on the first
			// swap.
			_pinManager.pinUpdatedCollectionIfNecessary(_collectionElement, _collection, newCollection);
		}
		
		if (_collection != null)
		{
			// The old collection loses its blocker and its change handler, so only the current
			// collection's changes reach _collectionChangedHandler.
			_purgeManager.unregisterPurgeBlocker(_collection, this, false, true);
			_collection.getEdsCollection().getChangedSignal().remove(_collectionChangedHandler);
		}
		
		DpsLog.d(DpsLogCategory.BROWSE_VIEW, "BrowseView(%x) swapCollection \"%s\" for collection \"%s\"",
				_browseView.hashCode(),
				_collection==null?null:_collection.getName(),
				newCollection!=null?newCollection.getName():null);
		
		_collection = newCollection;
		// Subscribing to the new collection's underlying collection lets _collectionChangedHandler
		// post the matrix once it has been built.
		_collection.getEdsCollection().getChangedSignal().add(_collectionChangedHandler);
		if (_swipeRefreshView != null)
		{
			// Search collections turn off scrolling on the pull-to-refresh wrapper.
			_swipeRefreshView.setScrollEnabled(!_collection.isSearch());
		}
		
		_threadUtils.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// On the UI thread, the splash screen is shown when the collection is not
				// distilled for this activity, and the base class then receives the collection as
				// its content.
				if (!_collection.isDistilled(_collectionContext.getActivity()))
				{
					showSplashScreen(false);
				}
				setContentElement(_collection);
			}
		});
		
		_executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// This task waits for the ready latch, then logs timing, refreshes the pill
					// and fades the splash out on the UI thread; an interrupt skips only the wait.
					_browseView.getReadyLatch().await();
				}
				catch (InterruptedException e)
				{
					DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Interrupted while waiting for readyLatch");
				}
				DpsLog.i(DpsLogCategory.PERFORMANCE, "BrowseView loaded for: %s", DpsLog.getName(_collection));

				if (MainApplication.isPerformance())
				{
					PerformanceLogger.timeStamp("BROWSEVIEW_RENDER", "BrowseView rendered " + DpsLog.getName(_collection) + PerformanceLogger.ENTITY_ID + _collection.getEntityId());
				}
				
				updateUpdatePill();
				
				_threadUtils.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						hideSplashScreen(SplashScreenView.AnimationType.TWO_STAGE_FADE_AND_HIDE);
					}
				});
			}
		});
		
		if (update)
		{
			// The flag is set before queuing so that the runnable's getAndSet picks it up.
			_needsCollectionUpdate.set(true);
			_backgroundExecutor.execute(_updateCollectionRunnable);
		}
		return true;
	}
	

	@Override
	protected boolean needsUpdatePill()
	{
		// The pill stays hidden while the pull-to-refresh spinner is shown, even when an update is
		// available.
		return hasAppliableUpdate() && !_refreshUIShown;
	}

	@Override
	protected boolean hasAppliableUpdate()
	{
		// Adds this element's own update availability to what the base class reports.
		return super.hasAppliableUpdate() || _collectionElement.canUpdate();
	}
	
		
	@Override
	public void onUpdatePillTapped(UpdatePill updatePill)
	{
		// Applying an update updates the reference with true and sets the flag, lets the base
		// class handle the pill, and then queues a background pass that swaps in the new content.
		// It is also reached from the pull-to-refresh runnable on an executor thread.
		_collectionElement.getUnversionedReference().update(true);
		_needsCollectionUpdate.set(true);
		super.onUpdatePillTapped(updatePill);
		_executor.execute(_updateCollectionRunnable);
	}
	

	@Override
	protected String getPaywallTitle()
	{
		return _collection.getTitle();
	}

	
	/**
	 * View class methods for accessing and rendering the browse view
	 */
	@Override
	public EntityView getView()
	{
		return _containerView;
	}

	
	private void cardMatrixReady(CardMatrix matrix)
	{
		if (!_threadUtils.isMainThread())
		{
			throw new CalledFromWrongThreadException("View creation must be done on the main thread.");
		}
		// A null matrix, the matrix already shown, or a destroyed controller all do nothing, so
		// repeated posts of the ready runnable are harmless.
		if ((matrix != null) && (matrix != _cardMatrix) && !_isDestroyed)
		{
			_cardMatrix = matrix;
			DpsLog.v(DpsLogCategory.BROWSE_VIEW, "CardMatrix is ready. Setting up BrowseView(%x) for %s %s",_browseView.hashCode(), _collection.getClass().getSimpleName(),_collection.getEntityId());
			CardAdapter cardAdapter = new CardAdapter(matrix, _collectionContext, _collectionElement, _collection, _threadUtils, _viewFactory);
			_browseView.setAdapter(cardAdapter);
			// An empty matrix creates the pending list already empty, so onFinishedDownloading
			// runs without waiting for a layout pass, and a later
			// onLayoutManagerLayoutChildrenFinished skips its scan because the list is no longer
			// null.
			if(_cardMatrix.getCount() == 0) 
			{
				// no cards, so nothing is left to download
				_pendingCardViewDownloads = new ArrayList<CardView>();
				checkIfDoneDownloadingInitialCardViews();  
			}
			
			Layout layout = _collection.getLayout();
			// The background colour is applied at once; an image is loaded only when the layout
			// asks for one and the collection has a background href.
			_containerView.setBackgroundColor(layout.getBackgroundColor());
			if (layout.useBackgroundImage() && _collection.getBackgroundHref() != null)
			{
				_executor.execute(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// URLs are built on the executor, sized from the base class's
							// _maxDimension and the device's image size percent, and then handed
							// to the UI thread.
							final String downSampledUrl = _settingsService.createDeliveryUrl(
									_collection.getSelfHref(),
									_collection
											.getDynamicBackgroundHref()
											.getHrefForSize(
													_maxDimension.width,
													_maxDimension.height,
													_deviceUtils.getImageSizePercent()));
							
							DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "background size %s x %s url: %s", _maxDimension.width,
									_maxDimension.height, downSampledUrl);
							
							String defaultHref = _settingsService
									.createDeliveryUrl(
											_collection.getSelfHref(),
											_collection
													.getDynamicBackgroundHref()
													.getDefaultHref());
							String tempString = null;
							
							// originalUrl stays null when the sized URL equals the default one, so
							// DpsGlideUrl gets a second URL only when the two differ.
							if(!defaultHref.equals(downSampledUrl))
							{
								tempString = defaultHref;
							}
							
							final String originalUrl = tempString;
							
							_threadUtils.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									_backgroundImage.setVisibility(View.VISIBLE);
									Activity activity = _collectionContext.getActivity();
									// Glide is skipped if the activity was destroyed while the URL
									// was being built, since Glide.with rejects a destroyed
									// activity.
									if(!activity.isDestroyed())
									{
										Glide.with(activity)
											// the original image url is passed along with the down sampled url
											.load(new DpsGlideUrl(_collection, null, downSampledUrl, originalUrl))
											.centerCrop()
											.crossFade()
											.diskCacheStrategy(DiskCacheStrategy.SOURCE)
											.into(_backgroundImage);
									}
								}
							});
						}
						catch (IOException e)
						{
							DpsLog.e(DpsLogCategory.BROWSE_VIEW,e,"Failed to load background url");
						}
					}
				});
			}
			
			// Reported after the adapter is set, so hasFinishedLoading already returns true when
			// this runs.
			onFinishedLoading();
		}
	}
	
	/**
	 * Refreshes the collection or checks it for updates, then swaps it in or shows it.
	 * Blocking, call from the background.
	 * @param triggerUpdate trigger an update if a swap happens.
	 */
	private void updateCollection(boolean triggerUpdate)
	{
		if (_threadUtils.isMainThread())
		{
			throw new CalledFromWrongThreadException("This is a blocking method. Call from the background.");
		}
		if (_collection != null)
		{
			// A shell is first brought in. With neither auto-update flag set, the collection is
			// refreshed; with either flag set, the reference is checked for an update instead.
			if (_collection.isShell())
			{
				UnversionedReference<ContentElement> unversionedReference = _collectionElement.getUnversionedReference();
				final Operation op;
				if (!unversionedReference.shouldForceAutoUpdate() && !unversionedReference.shouldTryAutoUpdate())
				{
					DpsLog.v(DpsLogCategory.BROWSE_VIEW, "Collection is a shell. Refreshing collection. %s", _collection.getId());
					op = _collection.refresh();
				}
				else
				{
					DpsLog.v(DpsLogCategory.BROWSE_VIEW, "Checking for a collection update. force=%b, try=%b, %s",
							unversionedReference.shouldForceAutoUpdate(), unversionedReference.shouldTryAutoUpdate(),
							_collection.getId());
					op = unversionedReference.checkForUpdate();
				}
				try
				{
					_threadUtils.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// The splash screen gets the operation on the UI thread while this
							// thread blocks on it.
							getSplashScreenView().setOperation(op, null);
						}
					});
					op.waitForCompletion();
				}
				catch (OperationException e)
				{
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected operation exception");
				}
				catch (InterruptedException e)
				{
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Collection refresh was interrupted");
				}
				// Exceptions are only logged; the operation state decides. For example, a network
				// failure leaves the flag true so that the next distance change or sign-in reruns
				// the pass, while a ModelObjectException leaves it false.
				if (!op.getState().equals(OperationState.COMPLETED))
				{
					// no retry after a model object failure
					_needsCollectionUpdate.set(!(op.getThrowable() instanceof ModelObjectException));
					return;
				}
				// Marks that this pass has already refreshed, so the update check further down is
				// skipped once.
				_justRefreshedCollection.set(true);
			}
			
			// A successful swap ends the pass, because swapCollection shows the new content and
			// may queue another pass; the rest runs only when the content is unchanged.
			if (!swapCollection((FilteredCollection) _collectionElement.getContentElement(), triggerUpdate))
			{
				updateUpdatePill();
				// getAndSet(false) consumes the refreshed mark, so after a shell refresh this pass
				// neither checks for nor triggers an update.
				if (!_justRefreshedCollection.getAndSet(false))
				{
					// A blocking check runs when auto-update is tried and the device is online, or
					// when it is forced, whatever the network state.
					if ((_collectionElement.getUnversionedReference().shouldTryAutoUpdate() && _networkUtils.isOnline())
							|| _collectionElement.getUnversionedReference().shouldForceAutoUpdate())
					{
						try
						{
							final EntityUpdateCheckOperation<?> update = _collectionElement.getUnversionedReference().checkForUpdate();
							_threadUtils.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									getSplashScreenView().setOperation(update, null);
								}
							});
							update.waitForCompletion();
							// A failed forced check returns early with the flag set and skips
							// showing content below; a failed tried check falls through and the
							// current content is shown.
							if (!update.getState().equals(OperationState.COMPLETED))
							{
								if (_collectionElement.getUnversionedReference().shouldForceAutoUpdate())
								{
									_needsCollectionUpdate.set(true);
									return;
								}
							}
							else
							{
								// A completed check swaps in the element's content without queuing
								// another pass; unchanged content makes the swap a no-op.
								swapCollection((FilteredCollection) _collectionElement.getContentElement(), false);
							}
						}
						catch (Exception e)
						{
							// Any failure here is logged, and the current content is still shown
							// below.
							DpsLog.w(DpsLogCategory.NETWORK, e, "Problem checking for updates to Collection");
						}
					}
					else if (triggerUpdate && !_justRefreshedCollection.getAndSet(false))
					{
						// Otherwise, when asked to trigger one, an update check is started without
						// waiting for it.
						_collectionElement.getUnversionedReference().checkForUpdate();
					}
				}
				
				// A collection that is not visible gets the paywall instead of cards; otherwise
				// the matrix is posted to the UI thread.
				if (!_collection.isVisible())
				{
					_threadUtils.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							showPaywall();
						}
					});
				}
				else
				{
					_threadUtils.runOnUiThread(_cardMatrixReadyRunnable);
				}
			}
		}
		else
		{
			// No collection yet, so the flag is kept set and a later pass retries.
			_needsCollectionUpdate.set(true);
		}
	}
	
	@Override
	boolean hasFinishedDownloading()
	{
		// Null means the first layout pass has not yet built the pending list, so downloading is
		// not finished.
		return _pendingCardViewDownloads != null && _pendingCardViewDownloads.isEmpty(); 
	}
	
	@Override
	boolean hasFinishedLoading()
	{
		// Loading counts as finished once cardMatrixReady has stored a matrix and installed the
		// adapter.
		return _cardMatrix != null && _browseView.getAdapter() != null;
	}
	
	@Override
	void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState newLifecycle)
	{
		// Empty. BrowseView doesn't have anything to lifecycle
	}
	
	@Override
	void setPreventContentLoading(boolean preventContentLoading)
	{	
		final boolean wasBlocking = _preventContentLoading;
		super.setPreventContentLoading(preventContentLoading);
		
		// Only a change from blocked to unblocked replays a deferred matrix, and the flag is
		// cleared first so the replay happens once.
		if (!preventContentLoading && wasBlocking && _needsToSetMatrix )
		{
			_needsToSetMatrix = false;
			// Runs on the caller's thread; cardMatrixReady throws unless that is the main thread.
			_cardMatrixReadyRunnable.run();
		}
	}
	
	/**
	 * Set the max dimensions of the adaptivity
	 */
	@Override
	public void setMaxDimensions(Dimension dimensions, int viewableElementIndex)
	{
		super.setMaxDimensions(dimensions, viewableElementIndex);
		
		CollectionActivity activity = _collectionContext.getActivity();
		
		ChromeCustomization.HudVisibility hudMode = _chromeCustomization.getHudVisibility();
		int topMarginSize = 0;
		int bottomMarginSize = 0;
		int rightPaddingSize = 0;
		int leftPaddingSize = 0;
		
		// Determine top margin, which is usually HUD height
		
		// First, we need to make sure we check to see if we need any margin at all
		if (hudMode == ChromeCustomization.HudVisibility.DEFAULT || (hudMode != ChromeCustomization.HudVisibility.ALWAYS_ON && _collection.isSearch()))
		{
			topMarginSize = _deviceUtils.getActionBarHeight(activity);
			// Then, we need check to see if we need to add in margin for the status bar
			if (hudMode != ChromeCustomization.HudVisibility.STATUS_BAR_ONLY)
			{
				topMarginSize += _deviceUtils.getStatusBarHeight();
			}
		}
		
		// Now, we need to check if the HUD is in default mode, or if we're viewing search screen
		if (hudMode == ChromeCustomization.HudVisibility.DEFAULT || _collection.isSearch())
		{
			// Depending on where our soft navigation bar is, we need to pad left, right, or bottom
			switch (_deviceUtils.getSoftNavigationBarPosition(activity))
			{
				case BOTTOM:
					bottomMarginSize = _deviceUtils.getSoftNavigationBarHeightInActivity(activity);
					break;
				case RIGHT:
					rightPaddingSize = _deviceUtils.getSoftNavigationBarWidthInActivity(activity);
					break;
				case LEFT:
					leftPaddingSize = _deviceUtils.getSoftNavigationBarWidthInActivity(activity);
				default:
					break;
			}
		}
		
		// Layout params and padding change only when some value differs; for example, a flip that
		// moves the navigation bar from bottom to right clears the bottom margin and sets the
		// right padding.
		if (topMarginSize != _topMargin || bottomMarginSize != _bottomMargin || rightPaddingSize != _rightPadding || leftPaddingSize != _leftPadding)
		{
			View parent = (View) _browseView.getParent();
			// The insets go on the browse view's parent, the refresh wrapper when there is one,
			// and this cast requires FrameLayout params there.
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) parent.getLayoutParams();
			_topMargin = topMarginSize;
			_bottomMargin = bottomMarginSize;
			_rightPadding = rightPaddingSize;
			_leftPadding = leftPaddingSize;
			layoutParams.topMargin = topMarginSize;
			layoutParams.bottomMargin = bottomMarginSize;
			// Side insets are applied as padding, while top and bottom are applied as margins.
			parent.setPadding(leftPaddingSize, 0, rightPaddingSize, 0);
		}
	}
	
	@Override
	void setDistanceFromFocusCollectionElement(int distance, boolean visibleToUser)
	{
		super.setDistanceFromFocusCollectionElement(distance, visibleToUser);
		
		boolean needsUpdateCheck = false;
		
		// Focus is gained when this activity is current and the distance changes to 0, and lost
		// when it changes away from 0. Both tests read the old _distanceFromFocusElement, so the
		// assignment below must come after them.
		if (_collectionContext.getActivity() == MainApplication.getCurrentActivity() && _distanceFromFocusElement != distance && distance == 0)
		{
			needsUpdateCheck = true;
			onFocusFromLateralStackNavigation();
		}
		else if (_collectionContext.getActivity() == MainApplication.getCurrentActivity() && _distanceFromFocusElement != distance && _distanceFromFocusElement == 0)
		{
			onUnfocus();
		}
		
		_distanceFromFocusElement = distance;
		
		if(needsUpdateCheck)
		{
			// The update check is queued only after the new distance has been stored.
			_executor.execute(_checkForCollectionUpdateRunnable);
		}
		// A pass left pending by an earlier failure or a missing collection is retried on every
		// call.
		if(_needsCollectionUpdate.get())
		{
			_executor.execute(_updateCollectionRunnable);
		}
	}
	
	@Override
	public void unloadController()
	{
		// Every handler added in the constructor and in swapCollection is removed here, under the
		// same top-level condition, and the current collection's purge blocker is released.
		super.unloadController();
		
		_collectionElement.getUnversionedReference().getChangedSignal().remove(_collectionCanUpdateChangeHandler);
		_authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
		_collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
		_collectionContext.getFragment().getStoppedSignal().remove(_fragmentStoppedHandler);
		_collectionContext.getActivity().getDeviceFlippedSignal().remove(_deviceFlippedHandler);
		
		if(_collectionContext.isTopLevelElement())
		{
			_collectionContext.getPublication().getChangedSignal().remove(_publicationCanUpdateChangeHandler);
			_collectionContext.getDrawerCollectionElement().getUnversionedReference().getChangedSignal().remove(_tlcCanUpdateChangeHandler);
		}
		
		if (_collection != null)
		{
			_purgeManager.unregisterPurgeBlocker(_collection, this, false, true);
			_collection.getEdsCollection().getChangedSignal().remove(_collectionChangedHandler);
		}
		if(_browseView != null)
		{
			_browseView.unload();
		}
	}
	
	private void onFocusFromBottomActivity()
	{
		// Used at construction: it focuses without the swap and the update check that the other
		// two entry points add.
		onFocus();
	}
	
	private void onFocusFromTopActivity()
	{
		// Brings in the reference's current version if it differs, focuses, then queues an update
		// check on the executor.
		swapCollectionIfReferenceIsOutdated();
		onFocus();
		_executor.execute(_checkForCollectionUpdateRunnable);
	}
	
	private void onFocusFromLateralStackNavigation()
	{
		// Same steps as focusing from the top activity.
		swapCollectionIfReferenceIsOutdated();
		onFocus();
		_executor.execute(_checkForCollectionUpdateRunnable);
	}
	
	private void onFocus()
	{
		// Focus also queues the open and view analytics, so each gain of focus is tracked.
		_browseView.setIsOnFocus(true);
		((BrowseViewLayoutManager) _browseView.getLayoutManager()).onFocus();
		
		// Track when collection has been exposed.
		_executor.execute(_trackAnalyticsRunnable);
	}
	
	private void onUnfocus()
	{
		_browseView.setIsOnFocus(false);
		((BrowseViewLayoutManager) _browseView.getLayoutManager()).onUnfocus();
	}
	
	private void swapCollectionIfReferenceIsOutdated()
	{
		// getCurrent on the reference can differ from _collection when the version changed while
		// this element was unfocused.
		FilteredCollection collection = (FilteredCollection) _collectionElement.getUnversionedReference().getCurrent();
		
		if (collection != _collection && swapCollection(collection, false))
		{
			// After a successful swap the ready runnable is posted, so the new matrix shows
			// without waiting for updateCollection.
			_threadUtils.runOnUiThread(_cardMatrixReadyRunnable);
		}
	}
	
	public void onLayoutManagerLayoutChildrenFinished()
	{
		if (!_threadUtils.isMainThread())
		{
			throw new CalledFromWrongThreadException("This method is not thread safe. Call from main thread.");
		}
		// Only the first finished layout builds the pending list from the CardViews laid out at
		// that moment; later layouts only dispatch the signal.
		if(_pendingCardViewDownloads == null)
		{
			final int childCount = _layoutManager.getChildCount();
			_pendingCardViewDownloads = new ArrayList<CardView>();
			for(int i = 0; i < childCount; i++)
			{
				View childView = _layoutManager.getChildAt(i);
				if(childView instanceof CardView)
				{
					final CardView cardView = (CardView) childView;
					_pendingCardViewDownloads.add(cardView);
					// Each card removes itself when its download ends, holding the controller's
					// lock, which checkIfDoneDownloadingInitialCardViews also takes.
					cardView.setCardViewListener(new CardView.CardViewListener()
					{	
						@Override
						public void onDownloadDone()
						{
							synchronized (BrowseViewController.this)
							{
								_pendingCardViewDownloads.remove(cardView);
								checkIfDoneDownloadingInitialCardViews();	
							}
						}
					});
					
					// Cards that already report their download done are removed at once.
					if(cardView.isDownloadDone())
					{
						synchronized (this)
						{
							_pendingCardViewDownloads.remove(cardView);
							checkIfDoneDownloadingInitialCardViews();	
						}
					}
				}
			}
			// Covers a layout with no CardView children, where the list stays empty and
			// downloading counts as finished.
			checkIfDoneDownloadingInitialCardViews();
		}		
		// Dispatched after every layout pass, including the ones after the first.
		_finishedLayoutSignal.dispatch(this);
	}
	
	/**
	 * Synchronized on the controller, the same lock that the card listeners take.
	 */
	private synchronized void checkIfDoneDownloadingInitialCardViews()
	{
		if(_pendingCardViewDownloads != null && _pendingCardViewDownloads.isEmpty())
		{
			onFinishedDownloading();
		}
	}
	
	@Override
	public Bundle onSaveInstanceState()
	{
		Bundle bundle = super.onSaveInstanceState();
		// The layout manager state is stored under "browse_view_layout_state", creating a bundle
		// when the base class returned null.
		if (_layoutManager != null)
		{
			if(bundle==null)
			{
				bundle = new Bundle();
			}
			bundle.putParcelable("browse_view_layout_state", _layoutManager.saveInstanceState());
		}
		
		DpsLog.d(DpsLogCategory.BROWSE_VIEW,"BrowseViewController(%x).onSaveInstanceState(%x)",
				hashCode(), bundle.hashCode());
		return bundle;
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		DpsLog.d(DpsLogCategory.BROWSE_VIEW,"BrowseViewController(%x).onRestoreInstanceState(%x)",
				hashCode(),savedInstanceState != null ? savedInstanceState.hashCode() : 0);

		// Restored only when a bundle is given, using the same key that onSaveInstanceState
		// writes.
		if (_layoutManager != null && savedInstanceState != null)
		{
			_layoutManager.restoreInstanceState(savedInstanceState.getParcelable("browse_view_layout_state"));
		}
	}
}
