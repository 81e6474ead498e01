/*
 * Feeds the cards of a CardMatrix to a RecyclerView and adds one trailing spinning-wheel position
 * after the last card. getItemViewType encodes each position as a view type, onCreateViewHolder
 * decodes that type into a view built by the ViewFactory, and onBindViewHolder attaches the card
 * at that position. The count the RecyclerView sees is held in _count, which grows only when the
 * matrix's cards-added signal fires. setDistilledTemplates must be called before views are
 * created, and destroyAdapter detaches the cards from the live holders.
 */
package com.briviza.services.portfolio.browseview;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.briviza.services.portfolio.browseview.view.BrowseView;
import com.briviza.services.portfolio.browseview.view.CardView;
import com.briviza.services.portfolio.browseview.view.HtmlCardView;
import com.briviza.services.portfolio.browseview.view.ImageCardView;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Card;
import com.briviza.services.portfolio.model.CardMatrix;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.DistilledCardTemplate;
import com.briviza.services.portfolio.model.DynamicBanner;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.briviza.services.portfolio.utils.factories.ViewFactory;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Interface between the WayPoint cards and the BrowseView.  This class implement RecyclerView's Adapter class, which
 * is used to let the RecyclerView know about the big WayPoint Matrix.
 * 
 */
public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder>
{
   /** the previously bound adapter count */
   private int _count = 0;
   /** the distilledTemplates array */
   private SparseArray<DistilledCardTemplate> _distilledTemplates = null;
   /** whether we destroyed this adapter */
   private boolean _isDestroyed = false;
   /** the viewHolders that we created */
   private final Set<ViewHolder> _viewHolders = Collections.newSetFromMap(new WeakHashMap<ViewHolder, Boolean>());

   /** the WayPoint matrix */
   private final CardMatrix _cardMatrix;
   private final CollectionContext _collectionContext;
   private final CollectionElement _collectionElement;
   private final Collection _collection;

   /**
    * Used to post insert notifications onto the UI thread.
    */
   private final ThreadUtils _threadUtils;
   private final ViewFactory _viewFactory;

   public CardAdapter(
      CardMatrix cardMatrix, CollectionContext collectionContext, CollectionElement collectionElement, Collection collection,
      ThreadUtils threadUtils, ViewFactory viewFactory)
   {
      // getCount and the signal registration below both dereference the matrix, so a null matrix
      // is rejected first.
      if (cardMatrix == null)
      {
         throw new IllegalArgumentException("The CardMatrix provided to the CardAdapter cannot be null");
      }

      _cardMatrix = cardMatrix;
      _collectionContext = collectionContext;
      _collectionElement = collectionElement;
      _collection = collection;
      _threadUtils = threadUtils;
      _viewFactory = viewFactory;

      // The RecyclerView sees this count, and only the inserted handler advances it, so cards
      // added to the matrix stay hidden until that signal fires.
      _count = _cardMatrix.getCount();
      // The handler field is already set here because Java runs field initializers before the
      // constructor body, whatever their order in the source.
      _cardMatrix.getCardsAddedSignal().add(_cardsInsertedHandler);
   }

   // -----------------------------------------------------------------------------

   public void setDistilledTemplates(SparseArray<DistilledCardTemplate> distilledTemplates)
   {
      // Keys are template indices, which onCreateViewHolder looks up from the decoded view type.
      _distilledTemplates = distilledTemplates;
   }

   // -----------------------------------------------------------------------------

   public CardMatrix getCardMatrix()
   {
      return _cardMatrix;
   }

   /**
    * The adapter is kept by the RecyclerView/LayoutManager combo long after we've removed the
    * BrowseView from the view hierarchy and its lifecycle has ended.  Because of this, it's important
    * that we clean up our memory and resources.  This does so and also triggers the disposal of children
    * view holders.
    */
   public void destroyAdapter()
   {
      _isDestroyed = true;
      // The set is backed by a WeakHashMap, so holders that have been garbage-collected are no
      // longer visited.
      for (ViewHolder viewHolder : _viewHolders)
      {
         if (viewHolder != null && viewHolder.itemView instanceof CardView)
         {
            ((CardView)viewHolder.itemView).setCard(null);
         }
      }
   }

   // -----------------------------------------------------------------------------

   @Override
   public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
   {
      // The flag only logs an error; the holder is still created.
      if (_isDestroyed)
      {
         DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Adapter is destroyed. We should not be creating new view holders.");
      }

      // create new view
      ViewHolder viewHolder = null;
      // Decodes getItemViewType's encoding: zero and up is an image card whose type is its
      // template index, -1 is the spinner, and -2 and below is an html banner.
      if (viewType >= 0)
      {
         ImageCardView view = _viewFactory.createImageCardView(parent);
         // setDistilledTemplates must have run before this, or the get call on a null field throws
         // a NullPointerException; a missing key only logs and leaves the view without a template.
         DistilledCardTemplate distilledTemplate = _distilledTemplates.get(viewType);
         if (distilledTemplate != null)
         {
            view.setDistilledTemplate(distilledTemplate);
         }
         else
         {
            DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Unknown viewType specified: %d, %s", viewType, _collection.getName());
         }

         viewHolder = new ViewHolder(view);
      }
      else if (viewType == -1)
      {
         View view = _viewFactory.createSpinningWheelCardView(parent);
         viewHolder = new ViewHolder(view);
      }
      else if (viewType <= -2)
      {
         // The parent is cast to BrowseView, so any other parent throws a ClassCastException.
         HtmlCardView view = _viewFactory.createHtmlCardView((BrowseView)parent);
         // Reverses the banner encoding: a type of -5 gives -(-5) - 2 = 3, the template index.
         DistilledCardTemplate distilledTemplate = _distilledTemplates.get((-viewType - 2));
         if (distilledTemplate != null)
         {
            view.setDistilledTemplate(distilledTemplate);
         }
         else
         {
            DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Unknown ViewType specified: " + viewType);
         }

         viewHolder = new ViewHolder(view);
      }

      // add it to our list so that we can destroy it later
      _viewHolders.add(viewHolder);

      // The three branches cover every int value, so a holder is always built and registered.
      return viewHolder;
   }

   // -----------------------------------------------------------------------------

   @Override
   public void onBindViewHolder(ViewHolder viewHolder, int position)
   {
      if (_isDestroyed)
      {
         DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Adapter is destroyed. We should not be binding data.");
      }
      // The spinner position equals the matrix count, so it is skipped and only card positions are
      // bound.
      if (position < _cardMatrix.getCount())
      {
         Card card = _cardMatrix.get(position);

         if (viewHolder.itemView instanceof CardView)
         {
            CardView cardView = (CardView)viewHolder.itemView;
            cardView.setParentCollectionElement(_collectionElement);
            cardView.setCollectionContext(_collectionContext);
            // Each bind sets the card again and replaces any card a recycled view showed before.
            cardView.setCard(card);
         }
      }
   }

   // -----------------------------------------------------------------------------

   @Override
   public int getItemCount()
   {
      // The extra item is the spinner, so an empty matrix still yields one position.
      return _count + 1;
   }

   public CollectionElement getCollectionElement()
   {
      return _collectionElement;
   }

   public Collection getCollection()
   {
      return _collection;
   }

   // -----------------------------------------------------------------------------

   @Override
   public int getItemViewType(int position)
   {
      int type = Integer.MIN_VALUE;
      if (_cardMatrix != null)
      {
         // The position just past the last card is the spinner that getItemCount adds.
         if (position == _cardMatrix.getCount())
         {
            type = -1; // spinning wheel card.
         }
         else
         {
            ContentElement<?> contentElement = _cardMatrix.get(position).getContentElement();
            if (contentElement instanceof DynamicBanner)
            {
               // Banner types start at -2, so they never clash with the spinner's -1 or with the
               // image types: template index 0 gives -2 and index 3 gives -5.
               type = -(_cardMatrix.get(position).getTemplate().getIndex()) - 2;
            }
            else
            {
               // Other cards use the template index directly, so cards that share a template share
               // recycled views.
               type = _cardMatrix.get(position).getTemplate().getIndex();
            }
         }
      }

      return type;
   }

   /**
    * This is the handler for cards inserted into the waypoint matrix. We should
    * do the notifications in the UI thread.
    */
   private final Signal.Handler<Integer> _cardsInsertedHandler = new Signal.Handler<Integer>()
   {
      @Override
      public void onDispatch(final Integer newCount)
      {
         _threadUtils.runOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               // Notifies every position from the old _count up to and including the dispatched
               // value; with _count 10 and a value of 14, positions 10 to 14 get five
               // notifications.
               for (int i = _count; i <= newCount; i++)
               {
                  CardAdapter.this.notifyItemInserted(i);
               }
               // The new count is read from the matrix, not from the dispatched value, and it is
               // written on the UI thread, where getItemCount reads it.
               _count = _cardMatrix.getCount();
            }

         });
      }
   };

   /**
    * ViewHolder wrapping a single card view.
    */
   public static class ViewHolder extends RecyclerView.ViewHolder
   {
      public ViewHolder(View itemLayoutView)
      {
         super(itemLayoutView);
      }
   }
}
