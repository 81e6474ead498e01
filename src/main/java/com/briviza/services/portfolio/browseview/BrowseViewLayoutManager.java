package com.briviza.services.portfolio.browseview;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.briviza.services.portfolio.analytics.ArticleEvents;
import com.briviza.services.portfolio.analytics.BannerEvents;
import com.briviza.services.portfolio.analytics.CollectionEvents;
import com.briviza.services.portfolio.browseview.view.BrowseView;
import com.briviza.services.portfolio.browseview.view.HtmlCardView;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.chrome.ChromeStyleDescriptor;
import com.briviza.services.portfolio.chrome.ChromeViewType;
import com.briviza.services.portfolio.collectionview.controller.BrowseViewController;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Banner;
import com.briviza.services.portfolio.model.Card;
import com.briviza.services.portfolio.model.CardMatrix;
import com.briviza.services.portfolio.model.CardTemplate;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.DynamicBanner;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.operation.OperationState;
import com.briviza.services.portfolio.operation.collection.CollectionLoadMoreElementsOperation;
import com.briviza.services.portfolio.operation.exceptions.OperationException;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lays the cards of a {@link CardAdapter} out on the browse view's grid and scrolls them
 * vertically.
 *
 * Each card goes to its location in the {@link CardMatrix}: column c and row r start at
 * (lateral margin + rounding error + c x (cell width + gutter), top margin + r x (cell height +
 * gutter)), and the card spans its template's width x height cells (a width of -1 spans the whole
 * row). The sizes come from the {@link BrowseView}; the card views size themselves from their
 * distilled templates, inside their span and its margins. The adapter's spinner item comes after
 * the cards, full width below the last row, as long as the collection has more elements to page
 * in; when it shows and the device is online, the next page is loaded.
 *
 * Only the items that intersect the visible area are attached; the others are recycled. Cards that
 * come into view while the browse view has focus are tracked as impressions, and HTML cards are
 * told whether they are in focus.
 */
public class BrowseViewLayoutManager extends RecyclerView.LayoutManager
{
   /** Key of the scroll offset in the saved state */
   private static final String SCROLL_OFFSET_KEY = "scroll_offset";

   private final ThreadUtils _threadUtils;
   private final BackgroundExecutor _executor;
   private final NetworkUtils _networkUtils;
   private final CollectionEvents _collectionEvents;
   private final ArticleEvents _articleEvents;
   private final BannerEvents _bannerEvents;
   private final BrowseViewController _controller;
   private final ChromeCustomization _chromeCustomization;

   /** Set when the browse view attaches this layout manager */
   private BrowseView _browseView = null;

   /** Pixels the content is scrolled up by */
   private int _scrollOffset = 0;
   /** Offset restored from a saved state, applied at the next layout with items; -1 if none */
   private int _pendingScrollOffset = -1;

   /**
    * Item rectangles in content coordinates, from the last layout pass. Positions below
    * _cardCount are cards; _spinnerPosition is the spinner, or -1 when it is not shown.
    */
   private int[] _lefts = new int[0];
   private int[] _tops = new int[0];
   private int[] _widths = new int[0];
   private int[] _heights = new int[0];
   private int _cardCount = 0;
   private int _spinnerPosition = -1;
   private int _spinnerTop = 0;
   /** Measured height of the spinner; 0 until it has been laid out once */
   private int _spinnerHeight = 0;
   private int _contentHeight = 0;
   /** The matrix of the last layout pass */
   private CardMatrix _matrix = null;
   /** True when the last layout pass had a grid to lay out */
   private boolean _hasLaidOut = false;

   /** Visible cards already tracked as impressions while in focus */
   private final Set<Card> _impressedCards = Collections.newSetFromMap(new IdentityHashMap<Card, Boolean>());

   /** Only one page is requested at a time */
   private final AtomicBoolean _isLoadMoreRequested = new AtomicBoolean(false);

   public BrowseViewLayoutManager(
      ThreadUtils threadUtils, BackgroundExecutor executor, NetworkUtils networkUtils,
      CollectionEvents collectionEvents, ArticleEvents articleEvents, BannerEvents bannerEvents,
      BrowseViewController controller, ChromeCustomization chromeCustomization)
   {
      _threadUtils = threadUtils;
      _executor = executor;
      _networkUtils = networkUtils;
      _collectionEvents = collectionEvents;
      _articleEvents = articleEvents;
      _bannerEvents = bannerEvents;
      _controller = controller;
      _chromeCustomization = chromeCustomization;
   }

   @Override
   public RecyclerView.LayoutParams generateDefaultLayoutParams()
   {
      return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
   }

   @Override
   public void onAttachedToWindow(RecyclerView view)
   {
      super.onAttachedToWindow(view);
      _browseView = (BrowseView) view;
   }

   @Override
   public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter)
   {
      super.onAdapterChanged(oldAdapter, newAdapter);
      // A new adapter shows another matrix: start from the top, unless a saved offset waits.
      _scrollOffset = 0;
      _matrix = null;
      _cardCount = 0;
      _spinnerPosition = -1;
      _contentHeight = 0;
      _hasLaidOut = false;
      _impressedCards.clear();
   }

   @Override
   public boolean canScrollVertically()
   {
      return true;
   }

   // -----------------------------------------------------------------------------
   // Layout

   @Override
   public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
   {
      _hasLaidOut = false;
      final RecyclerView.Adapter adapter = (_browseView != null) ? _browseView.getAdapter() : null;
      if (!(adapter instanceof CardAdapter) || state.getItemCount() == 0 || _browseView.getCellWidth() <= 0)
      {
         // Nothing to lay out yet: no adapter, no items, or the cell size is not measured.
         removeAndRecycleAllViews(recycler);
         return;
      }

      computeItemRects((CardAdapter) adapter, state.getItemCount());

      if (_pendingScrollOffset >= 0)
      {
         _scrollOffset = _pendingScrollOffset;
         _pendingScrollOffset = -1;
      }
      _scrollOffset = Math.max(0, Math.min(_scrollOffset, getMaxScrollOffset()));

      // Every view is laid out again, from the scrap where it is still visible.
      final List<HtmlCardView> htmlCards = new ArrayList<HtmlCardView>();
      for (int i = 0; i < getChildCount(); i++)
      {
         if (getChildAt(i) instanceof HtmlCardView)
         {
            htmlCards.add((HtmlCardView) getChildAt(i));
         }
      }
      detachAndScrapAttachedViews(recycler);
      fill(recycler, new boolean[state.getItemCount()]);

      // HTML cards that did not come back are out of view.
      for (HtmlCardView htmlCard : htmlCards)
      {
         if (htmlCard.getParent() != _browseView)
         {
            htmlCard.setOnFocus(false);
         }
      }

      // The spinner's height is only known once it has been measured.
      _contentHeight = getContentHeight();
      _hasLaidOut = true;
      afterFill();
   }

   @Override
   public void onLayoutCompleted(RecyclerView.State state)
   {
      super.onLayoutCompleted(state);
      if (_hasLaidOut)
      {
         if (_threadUtils.isMainThread())
         {
            _controller.onLayoutManagerLayoutChildrenFinished();
         }
         else
         {
            _threadUtils.runOnUiThread(_layoutFinishedRunnable);
         }
      }
   }

   private final Runnable _layoutFinishedRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         _controller.onLayoutManagerLayoutChildrenFinished();
      }
   };

   /**
    * Works out where every item goes, in content coordinates, from the matrix and the browse
    * view's sizes.
    */
   private void computeItemRects(CardAdapter adapter, int itemCount)
   {
      _matrix = adapter.getCardMatrix();
      final int cellWidth = _browseView.getCellWidth();
      final int cellHeight = _browseView.getCellHeight();
      final int gutter = Math.max(0, _browseView.getGutterPx());
      final int left = Math.max(0, _browseView.getLateralMarginPx()) + _browseView.getLateralErrorPx();
      final int top = Math.max(0, _browseView.getTopMarginPx());
      final int columns = _matrix.getWidth();

      // The adapter may not have been told yet of cards just added to the matrix, and a matrix
      // being rebuilt may hold fewer cards than the adapter knows: like the adapter, positions
      // below the matrix count are cards and the one at the count is the spinner.
      final int matrixCount = _matrix.getCount();
      _cardCount = Math.min(itemCount, matrixCount);
      if (_lefts.length < itemCount)
      {
         _lefts = new int[itemCount];
         _tops = new int[itemCount];
         _widths = new int[itemCount];
         _heights = new int[itemCount];
      }

      int rows = 0;
      for (int position = 0; position < _cardCount; position++)
      {
         final Card card = getCard(position);
         if (card == null)
         {
            // The matrix was cleared meanwhile; the adapter will be told.
            _cardCount = position;
            break;
         }
         final CardMatrix.MatrixIndex location = card.getLocation();
         final CardTemplate template = card.getTemplate();
         int spanColumns = 1;
         int spanRows = 1;
         if (template != null)
         {
            spanColumns = (template.getWidth() == -1) ? columns : Math.max(1, template.getWidth());
            spanRows = Math.max(1, template.getHeight());
         }
         final int row = (location != null) ? location.row : 0;
         final int column = (location != null) ? location.column : 0;

         _lefts[position] = left + column * (cellWidth + gutter);
         _tops[position] = top + row * (cellHeight + gutter);
         _widths[position] = spanColumns * cellWidth + (spanColumns - 1) * gutter;
         _heights[position] = spanRows * cellHeight + (spanRows - 1) * gutter;
         rows = Math.max(rows, row + spanRows);
      }

      // One gutter follows each row, as in BrowseView's measure.
      _spinnerTop = top + rows * (cellHeight + gutter);
      _spinnerPosition = (matrixCount < itemCount && hasMoreElements(adapter.getCollection())) ? matrixCount : -1;
      _contentHeight = getContentHeight();
   }

   /**
    * @return the card at the position, or null if the matrix no longer holds it: a matrix being
    * rebuilt on another thread is cleared first.
    */
   private Card getCard(int position)
   {
      return (position < _matrix.getCount()) ? _matrix.get(position) : null;
   }

   private boolean hasMoreElements(Collection collection)
   {
      final ISignalingPagedChunk chunk = (collection != null) ? collection.getLeadingChunk() : null;
      return chunk != null && chunk.getNextPage() != null;
   }

   private int getContentHeight()
   {
      // An unmeasured spinner still counts one pixel, as in isVisible, so scrolling can reach it.
      return _spinnerTop + ((_spinnerPosition >= 0) ? Math.max(1, _spinnerHeight) : 0);
   }

   private int getVisibleHeight()
   {
      return getHeight() - getPaddingTop() - getPaddingBottom();
   }

   private int getMaxScrollOffset()
   {
      return Math.max(0, _contentHeight - getVisibleHeight());
   }

   private boolean isVisible(int position)
   {
      final int visibleTop = _scrollOffset;
      final int visibleBottom = _scrollOffset + getVisibleHeight();
      if (position < _cardCount)
      {
         return _tops[position] < visibleBottom && _tops[position] + _heights[position] > visibleTop;
      }
      else if (position == _spinnerPosition)
      {
         return _spinnerTop < visibleBottom && _spinnerTop + Math.max(1, _spinnerHeight) > visibleTop;
      }
      return false;
   }

   /**
    * Attaches and lays out every visible item not attached yet.
    *
    * @param attached the positions already attached; filled in here
    */
   private void fill(RecyclerView.Recycler recycler, boolean[] attached)
   {
      final int lastPosition = Math.max(_cardCount - 1, _spinnerPosition);
      for (int position = 0; position <= lastPosition && position < attached.length; position++)
      {
         if (!attached[position] && isVisible(position))
         {
            final View view = recycler.getViewForPosition(position);
            addView(view);
            measureAndLayout(view, position);
            attached[position] = true;
            if (view instanceof HtmlCardView)
            {
               ((HtmlCardView) view).setOnFocus(_browseView.getIsOnFocus());
            }
         }
      }
   }

   private void measureAndLayout(View view, int position)
   {
      RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
      if (position == _spinnerPosition)
      {
         // Full width, its own height
         final int width = getWidth() - getPaddingLeft() - getPaddingRight();
         view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(0, width - lp.leftMargin - lp.rightMargin), View.MeasureSpec.EXACTLY),
               View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
         _spinnerHeight = view.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
         final int left = getPaddingLeft() + lp.leftMargin;
         final int top = getPaddingTop() + _spinnerTop - _scrollOffset + lp.topMargin;
         layoutDecorated(view, left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
         tintSpinner(view);
      }
      else
      {
         // The card fills its span less its margins, unless its distilled template sizes it.
         view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(0, _widths[position] - lp.leftMargin - lp.rightMargin), View.MeasureSpec.EXACTLY),
               View.MeasureSpec.makeMeasureSpec(Math.max(0, _heights[position] - lp.topMargin - lp.bottomMargin), View.MeasureSpec.EXACTLY));
         // Measuring applies the template's margins to the layout params.
         lp = (RecyclerView.LayoutParams) view.getLayoutParams();
         final int left = getPaddingLeft() + _lefts[position] + lp.leftMargin;
         final int top = getPaddingTop() + _tops[position] - _scrollOffset + lp.topMargin;
         layoutDecorated(view, left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
      }
   }

   /**
    * The spinner takes the primary color of the theme's loading style, if any.
    */
   private void tintSpinner(View view)
   {
      if (view instanceof ProgressBar)
      {
         final ChromeStyleDescriptor style = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.LOADING_STYLE);
         final Drawable drawable = ((ProgressBar) view).getIndeterminateDrawable();
         if (style != null && style.primaryColor != null && drawable != null)
         {
            drawable.mutate().setColorFilter(style.primaryColor, PorterDuff.Mode.SRC_IN);
         }
      }
   }

   // -----------------------------------------------------------------------------
   // Scrolling

   @Override
   public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state)
   {
      if (!_hasLaidOut || getChildCount() == 0)
      {
         return 0;
      }

      final int newOffset = Math.max(0, Math.min(_scrollOffset + dy, getMaxScrollOffset()));
      final int scrolled = newOffset - _scrollOffset;
      if (scrolled == 0)
      {
         return 0;
      }
      _scrollOffset = newOffset;
      offsetChildrenVertical(-scrolled);

      // Recycle what left the screen, then bring in what entered it.
      final boolean[] attached = new boolean[state.getItemCount()];
      for (int i = getChildCount() - 1; i >= 0; i--)
      {
         final View child = getChildAt(i);
         final int position = getPosition(child);
         if (position >= 0 && position < attached.length && isVisible(position))
         {
            attached[position] = true;
         }
         else
         {
            if (child instanceof HtmlCardView)
            {
               ((HtmlCardView) child).setOnFocus(false);
            }
            removeAndRecycleView(child, recycler);
         }
      }
      fill(recycler, attached);
      _contentHeight = getContentHeight();
      afterFill();
      return scrolled;
   }

   @Override
   public int computeVerticalScrollOffset(RecyclerView.State state)
   {
      return _scrollOffset;
   }

   @Override
   public int computeVerticalScrollExtent(RecyclerView.State state)
   {
      return Math.min(getVisibleHeight(), _contentHeight);
   }

   @Override
   public int computeVerticalScrollRange(RecyclerView.State state)
   {
      return _contentHeight;
   }

   // -----------------------------------------------------------------------------
   // Impressions and paging

   /**
    * Tracks the cards that came into view while in focus, and pages in more elements when the
    * spinner shows.
    */
   private void afterFill()
   {
      final Set<Card> visibleCards = Collections.newSetFromMap(new IdentityHashMap<Card, Boolean>());
      boolean spinnerShown = false;
      for (int i = 0; i < getChildCount(); i++)
      {
         final int position = getPosition(getChildAt(i));
         if (position >= 0 && position < _cardCount && getCard(position) != null)
         {
            visibleCards.add(getCard(position));
         }
         else if (position >= 0 && position == _spinnerPosition)
         {
            spinnerShown = true;
         }
      }

      // A card that left the screen counts again when it comes back.
      _impressedCards.retainAll(visibleCards);
      if (_browseView.getIsOnFocus())
      {
         trackImpressions(visibleCards);
      }

      if (spinnerShown && _networkUtils.isOnline())
      {
         loadMoreElements();
      }
   }

   private void trackImpressions(Set<Card> visibleCards)
   {
      final List<Card> newCards = new ArrayList<Card>();
      for (Card card : visibleCards)
      {
         if (_impressedCards.add(card))
         {
            newCards.add(card);
         }
      }
      if (newCards.isEmpty())
      {
         return;
      }

      // The analytics read the elements, which may load them from the database.
      _executor.execute(new Runnable()
      {
         @Override
         public void run()
         {
            for (Card card : newCards)
            {
               final CollectionElement element = card.getCollectionElement();
               final ContentElement<?> content = (element != null) ? element.getContentElement() : null;
               if (content instanceof Collection)
               {
                  _collectionEvents.trackImpression(element);
               }
               else if (content instanceof Article)
               {
                  _articleEvents.trackImpression(element);
               }
               else if (content instanceof Banner || content instanceof DynamicBanner)
               {
                  _bannerEvents.trackImpression(element);
               }
            }
         }
      });
   }

   /**
    * Loads the next page of the collection's leading chunk in the background. When it is done,
    * the layout runs again: the new cards come in, and if the spinner still shows, the following
    * page is loaded. A failed load is tried again on the next scroll or layout.
    */
   private void loadMoreElements()
   {
      final RecyclerView.Adapter adapter = _browseView.getAdapter();
      if (!(adapter instanceof CardAdapter) || ((CardAdapter) adapter).getCollection() == null)
      {
         return;
      }
      final Collection collection = ((CardAdapter) adapter).getCollection();
      final ISignalingPagedChunk chunk = collection.getLeadingChunk();
      if (chunk == null || chunk.getNextPage() == null)
      {
         return;
      }

      if (_isLoadMoreRequested.compareAndSet(false, true))
      {
         DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Loading more elements for %s", collection.getName());
         _executor.execute(new Runnable()
         {
            @Override
            public void run()
            {
               boolean completed = false;
               try
               {
                  final CollectionLoadMoreElementsOperation op =
                        collection.loadMoreElements(chunk, ISignalingPagedChunk.LoadMoreOption.NEXT);
                  if (op != null)
                  {
                     op.waitForCompletion();
                     completed = (op.getState() == OperationState.COMPLETED);
                  }
               }
               catch (OperationException e)
               {
                  DpsLog.w(DpsLogCategory.BROWSE_VIEW, e, "Load more operation exception.");
               }
               catch (InterruptedException e)
               {
                  DpsLog.w(DpsLogCategory.BROWSE_VIEW, e, "Load more operation interrupted.");
               }
               finally
               {
                  _isLoadMoreRequested.set(false);
               }

               if (completed)
               {
                  _threadUtils.runOnUiThread(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        requestLayout();
                     }
                  });
               }
            }
         });
      }
   }

   // -----------------------------------------------------------------------------
   // Focus

   /**
    * The browse view is now the one on screen: its HTML cards come into focus and its visible
    * cards are tracked as impressions.
    */
   public void onFocus()
   {
      _threadUtils.runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            setHtmlCardsOnFocus(true);
            if (_hasLaidOut && _matrix != null)
            {
               final Set<Card> visibleCards = Collections.newSetFromMap(new IdentityHashMap<Card, Boolean>());
               for (int i = 0; i < getChildCount(); i++)
               {
                  final int position = getPosition(getChildAt(i));
                  if (position >= 0 && position < _cardCount && getCard(position) != null)
                  {
                     visibleCards.add(getCard(position));
                  }
               }
               trackImpressions(visibleCards);
            }
         }
      });
   }

   /**
    * The browse view left the screen: its HTML cards lose focus, and its cards count as new
    * impressions when it comes back.
    */
   public void onUnfocus()
   {
      _threadUtils.runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            setHtmlCardsOnFocus(false);
            _impressedCards.clear();
         }
      });
   }

   private void setHtmlCardsOnFocus(boolean isOnFocus)
   {
      for (int i = 0; i < getChildCount(); i++)
      {
         final View child = getChildAt(i);
         if (child instanceof HtmlCardView)
         {
            ((HtmlCardView) child).setOnFocus(isOnFocus);
         }
      }
   }

   // -----------------------------------------------------------------------------
   // State

   /**
    * @return the scroll position, for {@link #restoreInstanceState(Parcelable)}.
    */
   public Parcelable saveInstanceState()
   {
      final Bundle state = new Bundle();
      state.putInt(SCROLL_OFFSET_KEY, (_pendingScrollOffset >= 0) ? _pendingScrollOffset : _scrollOffset);
      return state;
   }

   /**
    * Scrolls back to a saved position at the next layout. Does nothing for a null or foreign state.
    */
   public void restoreInstanceState(Parcelable state)
   {
      if (state instanceof Bundle && ((Bundle) state).containsKey(SCROLL_OFFSET_KEY))
      {
         _pendingScrollOffset = Math.max(0, ((Bundle) state).getInt(SCROLL_OFFSET_KEY));
         requestLayout();
      }
   }
}
