/*
 * Hosts the view of one Card inside a BrowseView cell and draws the cell's borders from its
 * distilled template on top of its children. Subclasses supply the template through
 * setDistilledTemplate and report progress through setDownloadComplete, which notifies the
 * listener when the flag changes to complete. Giving the view a different card resets that flag,
 * so the next completion notifies again. The flag is atomic and the listener volatile, so a
 * completion reported from another thread sees the latest listener.
 */
package com.briviza.services.portfolio.browseview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Card;
import com.briviza.services.portfolio.model.DistilledCardTemplate;
import com.briviza.services.portfolio.model.joins.CollectionElement;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A CardView is a container for a Card's view in a BrowseView.
 *
 * CardViews draw their own borders, as described by their distilled template, on top of
 * their children.
 */
public abstract class CardView extends ViewGroup {

    protected CollectionElement _parentCollectionElement = null;
    protected CollectionContext _collectionContext = null;
    protected Card _card;
    protected Context _context;
    protected DistilledCardTemplate _distilledTemplate = null;
    private final AtomicBoolean _isDownloadDone = new AtomicBoolean(false);
    private volatile CardViewListener _cardViewListener = null;

    public CardView(Context context) {
        super(context);
        _context = context;
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
    }

    public void setParentCollectionElement(CollectionElement parentCollectionElement) {
        _parentCollectionElement = parentCollectionElement;
    }

    public void setCollectionContext(CollectionContext collectionContext) {
        _collectionContext = collectionContext;
    }
    
	public void setCard(Card card) {
        // Cards are compared by reference. Setting the same card again keeps the download state,
        // while any other card, null included, marks it not done.
        if (card != _card) {
            setDownloadComplete(false);
        }

		_card = card;
	}

    public Card getCard() {
        return _card;
    }

    public void setCardViewListener(CardViewListener listener) {
        _cardViewListener = listener;
    }

    /**
     * Internal version that may be set by subclasses once their actual card is done downloading.
     * @param isComplete true if the download is done. False if a new download was started.
     */
    protected void setDownloadComplete(boolean isComplete) {
        // Only an actual change passes. For example, with the flag false,
        // setDownloadComplete(true) sets it and notifies, and a second call with true finds it
        // already true and does nothing.
        if (_isDownloadDone.compareAndSet(!isComplete, isComplete)) {
            DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] CardView.setDownloadComplete(%b)", this.hashCode(), isComplete);

            // The listener is read once into a local, so the null check and the call use the same
            // listener even if another thread replaces it.
            final CardViewListener listener = _cardViewListener;
            if (listener != null && isComplete) {
                listener.onDownloadDone();
            }
        }
    }

    public boolean isDownloadDone() {
        return _isDownloadDone.get();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // A template must have been set before the first draw, and no border is drawn until it is
        // initialized. Each border is a filled rectangle along one edge. For example, a right
        // stroke of 3 on a 200 px wide view covers x 197 to 200. The top border, drawn last,
        // covers the corners it shares with the side borders.
        if (_distilledTemplate.initialized) {
            final int width = getMeasuredWidth();
            final int height = getMeasuredHeight();
            Paint p = new Paint();

            p.setColor(_distilledTemplate.borderRight.color);
            canvas.drawRect(width - _distilledTemplate.borderRight.stroke, 0, width, height, p);

            p.setColor(_distilledTemplate.borderLeft.color);
            canvas.drawRect(0, 0, _distilledTemplate.borderLeft.stroke, height, p);

            p.setColor(_distilledTemplate.borderBottom.color);
            canvas.drawRect(0, height - _distilledTemplate.borderBottom.stroke, width, height, p);

            p.setColor(_distilledTemplate.borderTop.color);
            canvas.drawRect(0, 0, width, _distilledTemplate.borderTop.stroke, p);
        }
    }

    public abstract void setDistilledTemplate(DistilledCardTemplate distilledTemplate);

    public interface CardViewListener {
        void onDownloadDone();
    }
}
