/*
 * Binds a list of offers to rows of OfferItemView in a RecyclerView. The list starts as the offers
 * the entitlement service already has for one content element, and setOffers can replace it later,
 * which redraws every row. Each bind fills in the title, description and price, applies the
 * paywall style and initialises the row with the offer and the collaborators it needs to purchase.
 */
package com.briviza.services.portfolio.collectionview.paywall;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.chrome.ChromeTextView;
import com.briviza.services.portfolio.chrome.ChromeViewType;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.entitlement.Offer;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.purchasing.PurchasingService;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.util.List;

public class OffersAdapter extends RecyclerView.Adapter<OffersAdapter.OffersViewHolder> {

    /***********************************************
     ****************** MEMBERS ********************
     ***********************************************/

    private List<Offer> _offers = null;
    /**
     * The element, gesture mode, executor and purchasing service are only passed through to each
     * OfferItemView row.
     */
    private final ContentElement _element;
    private final boolean _customGesturesEnabled;
    private final BackgroundExecutor _executor;
    private PurchasingService _purchasingService;
    private ChromeCustomization _chromeCustomization;

    /***********************************************
     **************** BASE METHODS *****************
     ***********************************************/

    public OffersAdapter(ContentElement element,
                         boolean customGesturesEnabled,
                         EntitlementService entitlementService,
                         BackgroundExecutor executor,
                         ChromeCustomization chromeCustomization,
                         PurchasingService purchasingService) {

        _element = element;
        _customGesturesEnabled = customGesturesEnabled;
        _executor = executor;
        _purchasingService = purchasingService;

        // If this returns null, getItemCount reports zero rows until setOffers supplies a list.
        _offers = entitlementService.getExistingOffers(_element);
        _chromeCustomization = chromeCustomization;
    }

    /***********************************************
     ******************** PUBLIC *******************
     ***********************************************/

    public void setOffers(List<Offer> offers) {

        _offers = offers;
        // Notifies for the whole data set because the new list can differ in length and order.
        notifyDataSetChanged();
    }

    /***********************************************
     *********** RECYCLERVIEW.ADAPTER **************
     ***********************************************/

    @Override
    public OffersAdapter.OffersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row itself; the layout's root must
        // be an OfferItemView, since onBindViewHolder casts to it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_offers_item, parent, false);
        return new OffersViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OffersAdapter.OffersViewHolder holder, int position) {

        // Guards against a position past the end of the current list; such a row is blanked and
        // logged instead of throwing.
        if (_offers != null && position < _offers.size()) {
            Offer offer = _offers.get(position);
            holder.titleView.setText(offer.label);
            // Hides the description when it is null or empty; setText still runs, so a recycled
            // row never keeps an earlier offer's text.
            holder.descriptionView.setVisibility(Strings.isNullOrEmpty(offer.description) ? View.GONE : View.VISIBLE);
            holder.descriptionView.setText(offer.description);

            holder.priceView.setText(offer.price);
            // Registers the three text views for the paywall style on every bind, including binds
            // of recycled rows.
            _chromeCustomization.registerViews(ChromeViewType.PAYWALL_STYLE, holder.titleView, holder.descriptionView, holder.priceView);

            ((OfferItemView)holder.itemView).init(_element, offer, _customGesturesEnabled, _executor, _purchasingService);
        } else {
            holder.titleView.setText(null);
            holder.descriptionView.setVisibility(View.GONE);
            holder.priceView.setText(null);

            DpsLog.e(DpsLogCategory.OFFERS, "Offer does not exist for position %d", position);
        }
    }

    @Override
    public int getItemCount() {

        return _offers == null ? 0 : _offers.size();
    }

    @Override
    public int getItemViewType(int position) {

        // One view type for every position, so all rows share a single recycled pool.
        return 1;
    }

    /**
     * Looks up the three text views once per row, so later binds only set text and visibility.
     */
    public static class OffersViewHolder extends RecyclerView.ViewHolder {

        public final ChromeTextView titleView;
        public final ChromeTextView descriptionView;
        public final ChromeTextView priceView;

        public OffersViewHolder(View view) {

            super(view);

            titleView = (ChromeTextView)view.findViewById(R.id.offers_item_title);
            descriptionView = (ChromeTextView)view.findViewById(R.id.offers_item_description);
            priceView = (ChromeTextView)view.findViewById(R.id.offers_item_price);
        }
    }
}
