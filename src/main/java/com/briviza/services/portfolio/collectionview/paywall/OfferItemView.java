/*
 * A LinearLayout row for one purchase offer that starts a purchase when clicked. OffersAdapter
 * calls init to hand it the offer, its content element, an executor and a purchasing service. The
 * click listener then passes the current activity and the offer id to the purchasing service on
 * that executor. With custom gestures enabled, the row ignores raw touches and is clicked through
 * the gesture listener it exposes instead.
 */
package com.briviza.services.portfolio.collectionview.paywall;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.collectionview.gesture.HasOnGestureListener;
import com.briviza.services.portfolio.collectionview.gesture.OnGestureListener;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.Offer;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.purchasing.PurchasingService;
import com.briviza.services.portfolio.utils.DpsActivity;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

public class OfferItemView extends LinearLayout implements HasOnGestureListener {

    /***********************************************
     ****************** MEMBERS ********************
     ***********************************************/

    private Offer _offer = null;
    /**
     * Together with _offer, must be set by init before a click can purchase; while either is null,
     * a click only logs an error.
     */
    private ContentElement<?> _element = null;
    /**
     * Chooses whether touches reach the row through the gesture listener (true) or through normal
     * view handling (false).
     */
    private boolean _customGesturesEnabled = true;
    private BackgroundExecutor _executor = null;
    private PurchasingService _purchasingService = null;

    /***********************************************
     **************** CONSTRUCTOR ******************
     ***********************************************/

    public OfferItemView(Context context, AttributeSet attrs) {

        super(context, attrs);

        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                // Read at click time, so the purchase uses whichever activity is current then;
                // only a DpsActivity can start it.
                final Activity activity = MainApplication.getCurrentActivity();

                if (_offer != null &&
                    _element != null &&
                    activity instanceof DpsActivity) {

                    // Runs the purchase call off the UI thread, on the executor given to init.
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            _purchasingService.purchase((DpsActivity)activity, _offer.id);
                        }
                    });
                } else {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Missing required data for purchase.");
                }
            }
        });
    }

    /***********************************************
     ******************* PUBLIC ********************
     ***********************************************/

    public void init(ContentElement<?> element, Offer offer, boolean customGesturesEnabled, BackgroundExecutor executor, PurchasingService purchasingService) {

        _element = element;
        _offer = offer;
        _customGesturesEnabled = customGesturesEnabled;
        _executor = executor;
        _purchasingService = purchasingService;
    }

    /***********************************************
     **************** GESTURE HANDLING *************
     ***********************************************/

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

        // Returning true from onDown claims the gesture, so the later single-tap-up reaches this
        // listener.
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Turns a tap into the click handled by the listener set in the constructor.
            return performClick();
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {

        // With custom gestures on, returning false leaves the touch unconsumed, so clicks arrive
        // only through the gesture listener's single tap.
        if (_customGesturesEnabled) {
            return false;
        } else {
            return super.onTouchEvent(event);
        }
    };
}
