/*
 * Shows a scrollable frame overlay as a 2D scroll view whose content is split into a grid of
 * frame-sized chunks, each chunk listing child overlays, and creates, places and unloads those
 * children as the user scrolls. Scroll callbacks track which chunks lie under the viewport and a
 * sticky focus chunk. A change of viewport drives loadVisibleContent, which sends screen
 * enter/exit and in-view events. A change of focus drives loadDisplayedContent, which gives each
 * nearby child a lifecycle band by its chunk distance from focus and unloads the rest. The frame's
 * own lifecycle delegate picks the band widths through setWindowSize and forwards focus changes to
 * the children.
 */
package com.briviza.services.portfolio.content.overlays;

import android.view.View;
import android.widget.FrameLayout;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.articlemodel.Overlay;
import com.briviza.services.portfolio.articlemodel.ScrollableFrameOverlay;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.collectionview.controller.WindowLocation;
import com.briviza.services.portfolio.content.OnImmediateScreenChangeListener;
import com.briviza.services.portfolio.content.ScrollView2D;
import com.briviza.services.portfolio.content.ScrollView2D.Direction;
import com.briviza.services.portfolio.content.ScrollView2D.ScrollListener;
import com.briviza.services.portfolio.content.ScrollView2D.SnappingType;
import com.briviza.services.portfolio.content.ScrollView2D.ViewportRegion;
import com.briviza.services.portfolio.content.delegates.ContentLifecycleDelegate;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle.LifecycleState;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle.ReadyState;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class ScrollableFrameOverlayView implements OnImmediateScreenChangeListener, ScrollListener, IOverlayDataStore, IOverlayView {
	/**
	 * Widths, in chunks, of the in-view, near, far and outside rings around the focus chunk for
	 * each lifecycle state of this frame. Each constant sums to 3. loadDisplayedContent subtracts
	 * one from inView, so IN_VIEW gives radii 0/1/2/2, NEAR gives -1/0/1/2 and FAR gives
	 * -1/-1/0/2. A radius of -1 means that band is empty.
	 */
	private enum Window {
		IN_VIEW(1,1,1,0),
		NEAR(0,1,1,1),
		FAR(0,0,1,2),
		OUTSIDE(0,0,0,3);
		public final int inView;
		public final int near;
		public final int far;
		public final int outside;
		private Window(final int inView, final int near, final int far, int outside) {
			this.inView = inView;
			this.near = near;
			this.far = far;
			this.outside = outside;
		}
	}

	/**
	 * Filled by the application graph in the constructor, before the constructor first uses it. It
	 * is package-visible so the generated adapter in this package can assign it directly.
	 */
	@Inject
	ViewFactory _viewFactory;

	@Inject
	OverlayFactory _overlayFactory;

	private final CollectionContext _collectionContext;
	private final DynamicContentContext _contentContext;
	private final ScrollableFrameOverlay _overlay;
	/**
	 * Passed unchanged to the overlay factory for every child it creates.
	 */
	private final float _anchorScalingFactor;
	private final ContentLifecycleDelegate _lifecycleDelegate;

	private final ScrollView2D _scrollView;

	/**
	 * Number of frame-sized chunks across the scrollable bounds, rounded up, so a partial chunk at
	 * the edge still counts. These counts bound the chunk ranges scanned in loadDisplayedContent
	 * and getMemoryEstimate.
	 */
	private final int _horizontalChunkCount;
	private final int _verticalChunkCount;

	/**
	 * Per-child data saved through the IOverlayDataStore methods. It is cleared whenever the frame
	 * loses focus.
	 */
	private final Map<Overlay, Object> _overlayDataStore = new HashMap<Overlay, Object>();
	/**
	 * Children currently in the viewport. removeAndUnloadOverlay drops an entry here whenever it
	 * drops the same child from _addedContent.
	 */
	private final Map<Overlay, IOverlayView> _inViewContent = new HashMap<Overlay, IOverlayView>();
	/**
	 * Every child whose view is in the scroll view, keyed by its model. It is not final because
	 * loadDisplayedContent swaps in a freshly built map.
	 */
	private Map<Overlay, IOverlayView> _addedContent = new HashMap<Overlay, IOverlayView>();

	/**
	 * Sticky focus chunk that lifecycle distances are measured from. -1 until the first scroll
	 * callback sets it.
	 */
	private int _horizontalFocusChunkIndex = -1;
	private int _verticalFocusChunkIndex = -1;

	/**
	 * Chunk range under the viewport at the last scroll callback. While these are -1, the loops in
	 * getVisibleContent do not run.
	 */
	private int _leftChunkIndex = -1;
	private int _rightChunkIndex = -1;
	private int _topChunkIndex = -1;
	private int _bottomChunkIndex = -1;

	/**
	 * Starts as OUTSIDE, so the first layout in the constructor only creates children and marks
	 * them outside.
	 */
	private Window _window = Window.OUTSIDE;

	public ScrollableFrameOverlayView(final CollectionContext collectionContext, final DynamicContentContext contentContext, 
			final ScrollableFrameOverlay scrollableOverlay, final float anchorScale, final SignalFactory signalFactory) {
		if(collectionContext==null || contentContext==null || scrollableOverlay==null) {
			throw new IllegalArgumentException("Context and overlay must not be null");
		}

		// Must run before _viewFactory is used below, since injection is what sets that field.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_collectionContext = collectionContext;
		_contentContext = contentContext;
		_overlay = scrollableOverlay;
		_anchorScalingFactor = anchorScale;

		// Each band callback first updates the frame's own state, then re-applies its band widths
		// to the children through setWindowSize.
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory) {
			@Override
			public void onInView() {
				super.onInView();
				setWindowSize(Window.IN_VIEW);
			}
			@Override
			public void onNear(int subPriority, WindowLocation location) {
				// If previous state was in view, reset chunk indexes
				LifecycleState previousState = getLifecycleState();
				super.onNear(subPriority, location);
				if(previousState==LifecycleState.IN_VIEW) {
					// onScrollChanged keeps focus sticky; re-reading the chunk indexes here
					// re-centres focus on the inner viewport region when the frame leaves the
					// in-view band.
					resetChunkIndexes();
				}
				setWindowSize(Window.NEAR);
			}
			@Override
			public void onFar(int subPriority, WindowLocation location) {
				super.onFar(subPriority, location);
				setWindowSize(Window.FAR);
			}
			@Override
			public void onOutside() {
				super.onOutside();
				setWindowSize(Window.OUTSIDE);
			}
			@Override
			public void onExitFar() {
				super.onExitFar();
				// Copied to an array because removeAndUnloadOverlay removes keys from
				// _addedContent while this loop runs.
				Overlay[] createdOverlays = _addedContent.keySet().toArray(new Overlay[_addedContent.size()]);
				for(Overlay overlay : createdOverlays) {
					removeAndUnloadOverlay(overlay);
				}
				_inViewContent.clear();
			};
			@Override
			public void onFocus() {
				super.onFocus();
				// Done before forwarding focus, so children created for the viewport here are also
				// covered by the loop below.
				loadVisibleContent();
				for(IOverlayView addedContent : _addedContent.values()) {
					if(addedContent!=null) {
						addedContent.getLifecycleDelegate().onFocus();
					}
				}
			}
			@Override
			public void onUnfocus() {
				super.onUnfocus();
				// Child data is discarded and the scroll returns to its start, so focusing the
				// frame again shows it from scratch.
				_overlayDataStore.clear();
				
				resetScrollPosition();
				
				for(IOverlayView addedContent : _addedContent.values()) {
					if(addedContent!=null) {
						addedContent.getLifecycleDelegate().onUnfocus();
					}
				}
			}
			@Override
			public ReadyState getReadyState() {
				// The frame always reports FULL, whatever its children's state.
				return ReadyState.FULL;
			}
		};

		_scrollView = _viewFactory.createScrollView(_collectionContext.getActivity());
		_scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);

		_scrollView.setScalingEnabled(false);
		_scrollView.setDoubletapEnabled(false);
		_scrollView.setScrollingEnabled(_overlay.allowHorizontalScroll, _overlay.allowVerticalScroll);
		_scrollView.addScrollListener(this);

		final int frameWidth = _overlay.bounds.width();
		final int frameHeight = _overlay.bounds.height();

		// Chunks may be fractional. For example, scrollable width 2500 over a frame width of 1000
		// gives 2.5, which is passed as is to the scroll view and rounded up to 3 below.
		final float horizontalChunkCount = ((float) _overlay.scrollableBounds.width()) / ((float) frameWidth);
		final float verticalChunkCount = ((float) _overlay.scrollableBounds.height()) / ((float) frameHeight);

		_scrollView.setDimensionsOfScrollableContent(SnappingType.NONE, frameWidth, horizontalChunkCount, frameHeight, verticalChunkCount, true);

		_horizontalChunkCount = (int) Math.ceil(horizontalChunkCount);
		_verticalChunkCount = (int) Math.ceil(verticalChunkCount);

		// A scroll bar is only shown when its axis has more than one chunk to scroll through.
		_scrollView.setVerticalScrollBarEnabled(_overlay.showScrollIndicators && _verticalChunkCount>1);
		_scrollView.setHorizontalScrollBarEnabled(_overlay.showScrollIndicators && _horizontalChunkCount>1);

		resetScrollPosition();
		// Runs the scroll handler once at the start position. Because every chunk index starts at
		// -1, this fills the indexes and triggers the first content pass.
		onScrollChanged(_scrollView, -_overlay.scrollableBounds.left, -_overlay.scrollableBounds.top, 0, 0);
	}

	private void resetScrollPosition() {
		// Force the scroll back to the initial position
		_scrollView.finishAnimation();
		// Scrolls to the negated origin of the scrollable bounds, the same origin that
		// createAndPlaceOverlay subtracts from child margins.
		_scrollView.scrollToScaledPosition(-_overlay.scrollableBounds.left, -_overlay.scrollableBounds.top, false, true);
	}
	
	/**
	 * Unlike onScrollChanged, reads focus straight from the inner viewport regions instead of
	 * keeping the previous focus. It throws if the focus chunk lies past the right or bottom
	 * viewport chunk.
	 */
	private void resetChunkIndexes() {
		_topChunkIndex = _scrollView.getChunkIndex(ViewportRegion.TOP);
		_bottomChunkIndex = _scrollView.getChunkIndex(ViewportRegion.BOTTOM);
		_leftChunkIndex = _scrollView.getChunkIndex(ViewportRegion.LEFT);
		_rightChunkIndex = _scrollView.getChunkIndex(ViewportRegion.RIGHT);

		_horizontalFocusChunkIndex = _scrollView.getChunkIndex(ViewportRegion.INNER_HORIZONTAL);
		_verticalFocusChunkIndex = _scrollView.getChunkIndex(ViewportRegion.INNER_VERTICAL);

		if(_horizontalFocusChunkIndex>_rightChunkIndex) {
			throw new IllegalStateException("Horizontal focus "+_horizontalFocusChunkIndex+" did not fall between "+_leftChunkIndex+" and "+_rightChunkIndex);
		}
		if(_verticalFocusChunkIndex>_bottomChunkIndex) {
			throw new IllegalStateException("Vertical focus "+_verticalFocusChunkIndex+" did not fall between "+_topChunkIndex+" and "+_bottomChunkIndex);
		}
	}

	/**
	 * Order matters: _inViewContent must be up to date before loadDisplayedContent, which keeps
	 * every in-view child whatever its distance.
	 */
	private void setWindowSize(final Window window) {
		_window = window;

		loadVisibleContent();
		loadDisplayedContent();
	}

	@Override
	public void onScrollChanged(View scrollView, int l, int t, int oldl, int oldt) {
		boolean focusPositionChanged = false;

		final int leftIndex = _scrollView.getChunkIndex(ViewportRegion.LEFT);
		final int rightIndex = _scrollView.getChunkIndex(ViewportRegion.RIGHT);

		// Focus only moves once it leaves the visible chunk span, and then snaps to the nearest
		// edge of that span. For example, with focus 2 and the span becoming 3..4, focus becomes
		// 3; scrolling back to span 1..2 makes it 2. The other axis is re-read from the inner
		// region.
		if(leftIndex>_horizontalFocusChunkIndex) {

			_horizontalFocusChunkIndex = leftIndex;
			_verticalFocusChunkIndex = _scrollView.getChunkIndex(ViewportRegion.INNER_VERTICAL);
			focusPositionChanged = true;

		} else if(rightIndex<_horizontalFocusChunkIndex) {

			_horizontalFocusChunkIndex = rightIndex;
			_verticalFocusChunkIndex = _scrollView.getChunkIndex(ViewportRegion.INNER_VERTICAL);
			focusPositionChanged = true;

		} 

		final int topIndex = _scrollView.getChunkIndex(ViewportRegion.TOP);
		final int bottomIndex = _scrollView.getChunkIndex(ViewportRegion.BOTTOM);

		// Compared against the vertical focus that the horizontal branch may have just updated.
		if(topIndex>_verticalFocusChunkIndex) {

			_verticalFocusChunkIndex = topIndex;
			_horizontalFocusChunkIndex = _scrollView.getChunkIndex(ViewportRegion.INNER_HORIZONTAL);
			focusPositionChanged = true;

		} else if(bottomIndex<_verticalFocusChunkIndex) {

			_verticalFocusChunkIndex = bottomIndex;
			_horizontalFocusChunkIndex = _scrollView.getChunkIndex(ViewportRegion.INNER_HORIZONTAL);
			focusPositionChanged = true;

		}

		boolean visibleWindowChanged = false;
		if(leftIndex!=_leftChunkIndex || rightIndex!=_rightChunkIndex || topIndex!=_topChunkIndex || bottomIndex!=_bottomChunkIndex) {
			_leftChunkIndex = leftIndex;
			_rightChunkIndex = rightIndex;
			_topChunkIndex = topIndex;
			_bottomChunkIndex = bottomIndex;
			visibleWindowChanged = true;
		}

		// A viewport change alone only updates on-screen children; band assignments are redone
		// only when the focus chunk moves.
		if(visibleWindowChanged) {
			loadVisibleContent();
		}

		if(focusPositionChanged) {
			loadDisplayedContent();
		}
	}

	@Override
	public void onScrollEnd(Direction horizontalDirectionOfLastMovement, Direction verticalDirectionOfLastMovement) {
		// Do nothing
	}

	@Override
	public void onImmediateScreenEnter() {
		DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "onImmediateScreenEnter %s : %d : %s", this.getClass().getSimpleName(), this.hashCode(), _overlay.id);
		
		// Notify all visible overlays
		List<Overlay> visibleChildren = getVisibleContent();
		for(int i=0;i<visibleChildren.size();i++) {
			Overlay overlay = visibleChildren.get(i);
			IOverlayView o = _addedContent.get(overlay);
			if(o instanceof OnImmediateScreenChangeListener) {
				OnImmediateScreenChangeListener klass = (OnImmediateScreenChangeListener) o;
				klass.onImmediateScreenEnter();
			}
		}
	}

	@Override
	public void onImmediateScreenExit() {
		// Do nothing
	}

	private void loadVisibleContent() {
		// Only the IN_VIEW window has inView set to 1; in any other window the in-view set is
		// cleared without sending exit events.
		if(_window.inView<1) {

			_inViewContent.clear();

		} else {

			// Compute the visible children
			List<Overlay> visibleChildren = getVisibleContent();

			// Remove currently IN VIEW content that is no longer visible 
			Overlay[] previous = _inViewContent.keySet().toArray(new Overlay[_inViewContent.size()]);
			for(Overlay overlay : previous) {
				if(!visibleChildren.contains(overlay)) {
					// Notify 
					IOverlayView o = _inViewContent.get(overlay);
					if(o instanceof OnImmediateScreenChangeListener) {
						OnImmediateScreenChangeListener klass = (OnImmediateScreenChangeListener) o;
						klass.onImmediateScreenExit();
					}
					_inViewContent.remove(overlay);
				}
			}

			// Add this content to the IN VIEW content
			for(int i=0;i<visibleChildren.size();i++) {
				Overlay overlay = visibleChildren.get(i);
				IOverlayView inViewContent = _inViewContent.get(overlay);
				if(inViewContent == null) {
					// Notify of the screen enter
					IOverlayView added = _addedContent.get(overlay);
					if(added instanceof OnImmediateScreenChangeListener) {
						OnImmediateScreenChangeListener klass = (OnImmediateScreenChangeListener) added;
						klass.onImmediateScreenEnter();
					}

					// Guards against sending onInView twice to a child already in view.
					if(added.getLifecycleDelegate().getLifecycleState()!=LifecycleState.IN_VIEW) {
						added.getLifecycleDelegate().onInView();
					}
					
					_inViewContent.put(overlay, added);
				}
			}
		}
	}

	/**
	 * Collects created children in the viewport chunks, in order of first appearance while
	 * scanning columns left to right. A child that spans several chunks is listed once. The grid
	 * is indexed [column][row]. As a side effect, it creates children in those chunks.
	 */
	private List<Overlay> getVisibleContent() {
		List<Overlay> visibleChildren = new ArrayList<Overlay>();
		for(int i=_leftChunkIndex;i<=_rightChunkIndex;i++) {
			for(int j=_topChunkIndex;j<=_bottomChunkIndex;j++) {
				Overlay[] overlays = _overlay.overlayChunkGrid[i][j];
				createAndPlaceOverlays(overlays);
				for(Overlay overlay : overlays) {
					if(_addedContent.containsKey(overlay) && !visibleChildren.contains(overlay)) {
						visibleChildren.add(overlay);
					}
				}
			}
		}
		return visibleChildren;
	}

	private void loadDisplayedContent() {
		// Built fresh and swapped in at the end; any child not put here is unloaded.
		final Map<Overlay, IOverlayView> addedContent = new HashMap<Overlay, IOverlayView>();

		final int inViewRadius = _window.inView - 1;
		final int nearRadius = inViewRadius + _window.near;
		final int farRadius = nearRadius + _window.far;
		final int outsideRadius = farRadius + _window.outside;

		final WindowLocation location = _lifecycleDelegate.getWindowLocation();

		// Every window has an outside radius of 2, so at most a 5x5 block of chunks around focus
		// is scanned, clipped to the grid.
		final int leftIndex = Math.max(0, _horizontalFocusChunkIndex - outsideRadius);
		final int rightIndex = Math.min(_horizontalChunkCount - 1, _horizontalFocusChunkIndex + outsideRadius);
		final int topIndex = Math.max(0, _verticalFocusChunkIndex - outsideRadius);
		final int bottomIndex = Math.min(_verticalChunkCount - 1, _verticalFocusChunkIndex + outsideRadius);

		for(int i=leftIndex;i<=rightIndex;i++) {
			for(int j=topIndex;j<=bottomIndex;j++) {
				Overlay[] overlays = _overlay.overlayChunkGrid[i][j];
				if(overlays==null || overlays.length==0) {
					continue;
				}

				createAndPlaceOverlays(overlays);

				// Chebyshev distance: the ring number around focus, so the diagonal chunk (1,1)
				// away is at distance 1.
				final int horizontalDistance = Math.abs(_horizontalFocusChunkIndex - i);
				final int verticalDistance = Math.abs(_verticalFocusChunkIndex - j);
				final int distance = Math.max(horizontalDistance, verticalDistance);

				for(Overlay overlay : overlays) {
					IOverlayView added = _addedContent.get(overlay);
					if(added==null) {
						// Content not created
						continue;
					}

					// Children on screen stay loaded with no new lifecycle call, even when the
					// focus chunk is far from them.
					if(_inViewContent.containsKey(overlay)) {
						addedContent.put(overlay, added);
					} else if(distance <= inViewRadius) {
						// A child listed in several chunks is assigned once, by the first chunk
						// scanned.
						if(!addedContent.containsKey(overlay)) {
							addedContent.put(overlay, added);

							if(added.getLifecycleDelegate().getLifecycleState()!=LifecycleState.IN_VIEW) {
								added.getLifecycleDelegate().onInView();
							}
						}
					} else if(distance <= nearRadius) {
						if(!addedContent.containsKey(overlay)) {
							addedContent.put(overlay, added);

							// Set the distance correctly for the lifecycle delegate to handle
							added.getLifecycleDelegate().onNear(distance - _window.inView, location);
						}
					} else if(distance <= farRadius) {
						if(!addedContent.containsKey(overlay)) {
							addedContent.put(overlay, added);

							// Set the distance correctly for the lifecycle delegate to handle
							added.getLifecycleDelegate().onFar(distance - _window.inView - _window.near, location);
						}
					} else if(distance <= outsideRadius) {
						if(!addedContent.containsKey(overlay)) {
							addedContent.put(overlay, added);

							added.getLifecycleDelegate().onOutside();
						}
					}
				}
			}
		}

		// Remove all content that wasn't re-added
		Overlay[] previous = _addedContent.keySet().toArray(new Overlay[_addedContent.size()]);
		// Copied to an array because removeAndUnloadOverlay removes keys from _addedContent during
		// the loop.
		for(Overlay overlay : previous) {
			if(!addedContent.containsKey(overlay)) {
				// Remove from view 
				removeAndUnloadOverlay(overlay);
			}
		}

		_addedContent = addedContent;
	}

	/**
	 * Walking backwards, each child is inserted at the z index of the one after it, pushing that
	 * one up, so array order becomes bottom-to-top order. For example, [A,B,C] over 5 existing
	 * views: C goes to 5, B to 5 (C moves to 6), then A to 5, giving A5, B6, C7. A child that
	 * fails keeps the previous level, so the next one is inserted beneath the last child placed.
	 */
	private void createAndPlaceOverlays(Overlay[] overlays) {
		// -1 acts as null since any level from 0 up is valid

		// Iterate overlays in the reverse order so that creation generates the correct z-index even if one is missing
		int previousZLevel = -1;
		for(int i=overlays.length-1;i>=0;i--) {
			final Overlay overlay = overlays[i];
			final int zLevel = createAndPlaceOverlay(overlay, previousZLevel);
			if(zLevel!=-1) {
				previousZLevel = zLevel;
			}
		}
	}

	/**
	 *  Creates the given overlay if needed and places it at the requested z level
	 * @param overlay
	 * @param fallbackZLevel an integer 0+ for the index to insert at, or -1 to place above all overlays
	 * @return the z level of the requested overlay, or -1 if the overlay could not be placed
	 */
	private int createAndPlaceOverlay(final Overlay overlay, final int fallbackZLevel) {
		// A value of -1 means no neighbour has been placed yet, so the view goes above all
		// existing views.
		int zLevel = fallbackZLevel;

		if(zLevel<-1) {
			throw new IllegalArgumentException("Unsupported z level "+zLevel);
		}

		if(_addedContent.containsKey(overlay)) {

			// Overlay is already created, so find the correct z level
			View view = _addedContent.get(overlay).getView();
			// Already added: its actual index is reported, so earlier siblings are inserted below
			// it.
			zLevel = _scrollView.getContentView().indexOfChild(view);

		} else {

			// Need to create content
			IOverlayView content = _overlayFactory.contentForOverlay(_collectionContext, _contentContext, overlay, _anchorScalingFactor, this);
			if(content==null) {
				// Content not loaded

				zLevel = -1;
			} else if(overlay.bounds==null) {
				DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Missing bounds for overlay %s", overlay.id);
				// Without bounds, no layout is possible; the view is not added and -1 is returned.
				zLevel = -1;
			} else {
				final View view = content.getView();
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(overlay.bounds.width(),overlay.bounds.height());
				// Margins are relative to the scrollable bounds' origin. For example, child left
				// 300 and scrollable left -200 give a margin of 500.
				params.leftMargin = overlay.bounds.left - _overlay.scrollableBounds.left;
				params.topMargin = overlay.bounds.top - _overlay.scrollableBounds.top;
				view.setLayoutParams(params);

				if(zLevel==-1) {
					zLevel = _scrollView.getContentView().getChildCount();
				}

				_scrollView.addView(view, zLevel);
				_addedContent.put(overlay, content);

				// A child created while the frame has focus gets focus at once, to match its
				// siblings.
				if(_lifecycleDelegate.isFocused()) {
					content.getLifecycleDelegate().onFocus();
				}
			}

		}

		return zLevel;
	}

	private void removeAndUnloadOverlay(Overlay overlay) {
		if(_addedContent.containsKey(overlay)) {
			_inViewContent.remove(overlay);

			// The view is removed from the scroll view before the child's onExitFar is called.
			IOverlayView content = _addedContent.remove(overlay);
			View v = content.getView();
			_scrollView.removeView(v);
			content.getLifecycleDelegate().onExitFar();
		}
	}

	@Override
	public void storeDataForOverlay(Overlay key, Object data) {
		// Storing null removes the key instead of storing it.
		if(data!=null) {
			_overlayDataStore.put(key, data);
		} else {
			_overlayDataStore.remove(key);
		}
	}

	@Override
	public Object retrieveDataForOverlay(Overlay key) {
		return _overlayDataStore.get(key);
	}

	@Override
	public View getView() {
		return _scrollView;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public boolean setLayerType(int layerType) {
		// Every child is called; the result is true if any child responds, and false when there
		// are no children.
		boolean responds = false;
		Collection<IOverlayView> kids = _addedContent.values();
		for(IOverlayView kid : kids) {
			if(kid.setLayerType(layerType)) {
				responds = true;
			}
		}
		return responds;
	}

	@Override
	public int getMemoryEstimate(LifecycleState state) {
		// Uses the same band arithmetic as loadDisplayedContent but stops at the far radius, so
		// outside rings add nothing.
		final Window window;
		switch(state) {
		case IN_VIEW:
			window = Window.IN_VIEW;
			break;
		case NEAR:
			window = Window.NEAR;
			break;
		case FAR:
			window = Window.FAR;
			break;
		case OUTSIDE:
		case EXIT_FAR:
			return 0;
		default:
			throw new IllegalArgumentException("Unhandled state: "+state);
		}

		int memory = 0;

		// Only children already created are counted, each once, at the band its first chunk falls
		// in. Nothing is created or changed, and the frame's own cost is not added. For example,
		// for NEAR, the focus chunk's children are counted at NEAR and ring 1 at FAR.
		final Map<Overlay, IOverlayView> addedContent = new HashMap<Overlay, IOverlayView>();

		final int inViewRadius = window.inView - 1;
		final int nearRadius = inViewRadius + window.near;
		final int farRadius = nearRadius + window.far;

		final int leftIndex = Math.max(0, _horizontalFocusChunkIndex - farRadius);
		final int rightIndex = Math.min(_horizontalChunkCount - 1, _horizontalFocusChunkIndex + farRadius);
		final int topIndex = Math.max(0, _verticalFocusChunkIndex - farRadius);
		final int bottomIndex = Math.min(_verticalChunkCount - 1, _verticalFocusChunkIndex + farRadius);

		for(int i=leftIndex;i<=rightIndex;i++) {
			for(int j=topIndex;j<=bottomIndex;j++) {
				Overlay[] overlays = _overlay.overlayChunkGrid[i][j];
				if(overlays==null || overlays.length==0) {
					continue;
				}

				final int horizontalDistance = Math.abs(_horizontalFocusChunkIndex - i);
				final int verticalDistance = Math.abs(_verticalFocusChunkIndex - j);
				final int distance = Math.max(horizontalDistance, verticalDistance);

				for(Overlay overlay : overlays) {
					IOverlayView added = _addedContent.get(overlay);
					if(added==null) {
						// Content not loaded
						continue;
					}

					if(distance <= inViewRadius) {
						if(!addedContent.containsKey(overlay)) {
							addedContent.put(overlay, added);

							memory += added.getMemoryEstimate(LifecycleState.IN_VIEW);
						}
					} else if(distance <= nearRadius) {
						if(!addedContent.containsKey(overlay)) {
							addedContent.put(overlay, added);

							memory += added.getMemoryEstimate(LifecycleState.NEAR);
						}
					} else if(distance <= farRadius) {
						if(!addedContent.containsKey(overlay)) {
							addedContent.put(overlay, added);

							memory += added.getMemoryEstimate(LifecycleState.FAR);
						}
					}
				}
			}
		}

		return memory;
	}

	@Override
	public Overlay getData() {
		return _overlay;
	}

	@Override
	public DynamicContentContext getContentContext() {
		return _contentContext;
	}
}
