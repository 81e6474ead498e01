package com.briviza.services.portfolio.collectionview.paywall;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.auth.AuthenticationModel;
import com.briviza.services.portfolio.auth.NativeAuthenticationFragment;
import com.briviza.services.portfolio.auth.WebViewAuthenticationFragment;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.chrome.ChromeTextView;
import com.briviza.services.portfolio.chrome.ChromeViewType;
import com.briviza.services.portfolio.collectionview.gesture.HasOnGestureListener;
import com.briviza.services.portfolio.collectionview.gesture.OnGestureListener;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.entitlement.Offer;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.operation.OperationState;
import com.briviza.services.portfolio.operation.RefreshOffersOperation;
import com.briviza.services.portfolio.operation.exceptions.OperationException;
import com.briviza.services.portfolio.purchasing.PurchasingService;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.google.common.base.Strings;

import java.util.List;

/**
 * The paywall shown over protected content: title, author, a message, a sign-in button and the
 * offers of the content element. It is shown inline in an entity view (AbstractEntityViewController)
 * or as the content of PaywallDialogFragment. It grants no access itself: purchases go through the
 * offers, and the paywall is hidden only by its owners, once the entitlement service reports the
 * content as entitled.
 * <p/>
 * Built from view_paywall by ViewFactory, which calls postConstruct before handing it out.
 */
public class PaywallView extends FrameLayout implements HasOnGestureListener {

    private static final long HIDE_ANIMATION_MS = 300L;

    private ContentElement _contentElement = null;
    private EntitlementService _entitlementService = null;
    private AuthenticationModel _authenticationModel = null;
    private ThreadUtils _threadUtils = null;
    private BackgroundExecutor _executor = null;
    private PurchasingService _purchasingService = null;
    private DeviceUtils _deviceUtils = null;
    private ChromeCustomization _chromeCustomization = null;

    private ChromeTextView _titleView = null;
    private ChromeTextView _authorView = null;
    private ChromeTextView _messageView = null;
    private ChromeTextView _signInButton = null;
    private OffersRecyclerView _offersView = null;
    private OffersAdapter _offersAdapter = null;

    /**
     * True while touches reach this view through the activity's gesture detector (inline in an
     * entity view); false in a dialog window, where the views take their touches themselves.
     */
    private boolean _customGesturesEnabled = true;
    private ObjectAnimator _hideAnimator = null;

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Claims the touch so the content under the paywall gets no taps.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // With custom gestures the sign-in button does not take touches itself; a tap on it
            // arrives here and is passed on as a click.
            if (_signInButton != null && _signInButton.getVisibility() == View.VISIBLE && isOnView(_signInButton, e)) {
                return _signInButton.performClick();
            }
            return false;
        }
    };

    private final OnClickListener _signInClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showSignInDialog();
        }
    };

    public PaywallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must be called once, after inflation, before any other method.
     *
     * @param collection         the collection the content belongs to (the offers are those of
     *                           the content element)
     * @param contentElement     the paywalled content; its offers are listed
     * @param purchasingService  may be null when no marketplace is configured
     */
    public void postConstruct(Collection collection,
                              ContentElement contentElement,
                              EntitlementService entitlementService,
                              AuthenticationModel authenticationModel,
                              ThreadUtils threadUtils,
                              BackgroundExecutor executor,
                              SettingsService settingsService,
                              PurchasingService purchasingService,
                              DeviceUtils deviceUtils,
                              ChromeCustomization chromeCustomization) {
        _entitlementService = entitlementService;
        _authenticationModel = authenticationModel;
        _threadUtils = threadUtils;
        _executor = executor;
        _purchasingService = purchasingService;
        _deviceUtils = deviceUtils;
        _chromeCustomization = chromeCustomization;

        _titleView = (ChromeTextView)findViewById(R.id.paywall_title);
        _authorView = (ChromeTextView)findViewById(R.id.paywall_author);
        _messageView = (ChromeTextView)findViewById(R.id.paywall_message);
        _signInButton = (ChromeTextView)findViewById(R.id.paywall_sign_in);
        _offersView = (OffersRecyclerView)findViewById(R.id.paywall_offers);

        _signInButton.setTextType(ChromeTextView.TYPE_HYPERLINK);
        _signInButton.setOnClickListener(_signInClickListener);

        _chromeCustomization.registerGenericView(ChromeViewType.PAYWALL_STYLE, this);
        _chromeCustomization.registerViews(ChromeViewType.PAYWALL_STYLE, _titleView, _authorView, _messageView, _signInButton);

        setContentElement(contentElement);
        // The owners may set another title; until then the content's own title is shown.
        setTitle(contentElement == null ? null : contentElement.getTitle());
        applyCustomGestures();
    }

    public void setTitle(String title) {
        setTextOrHide(_titleView, title);
    }

    public void setAuthor(String author) {
        setTextOrHide(_authorView, author);
    }

    /**
     * Sets the content whose offers are listed. A different element gets a new offers list, filled
     * from the offers already known and refreshed by updateAuthenticationState.
     */
    public void setContentElement(ContentElement contentElement) {
        if (contentElement != _contentElement || _offersAdapter == null) {
            _contentElement = contentElement;
            createOffersAdapter();
        }
    }

    /**
     * Shows the sign-in button when the app has sign-in and the user is signed out, sets the
     * message for the state, and refreshes the offers.
     */
    public void updateAuthenticationState() {
        final boolean isSignedIn = _authenticationModel.isSignedIn();
        final boolean canSignIn = _authenticationModel.hasAuthentication() && !isSignedIn;

        _signInButton.setVisibility(canSignIn ? View.VISIBLE : View.GONE);

        final String appLabel = _deviceUtils.getApplicationLabel();
        _messageView.setText(getResources().getString(isSignedIn ? R.string.paywall_message_signed_in : R.string.paywall_message, appLabel));

        refreshOffers();
    }

    /**
     * Fades the paywall out, then hides it. Showing it again (setVisibility VISIBLE) stops the
     * fade.
     */
    public void hidePaywall() {
        if (_hideAnimator != null) {
            return;
        }

        final float restingAlpha = getAlpha();
        _hideAnimator = ObjectAnimator.ofFloat(this, View.ALPHA, restingAlpha, 0f);
        _hideAnimator.setDuration(HIDE_ANIMATION_MS);
        _hideAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean _isCancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                _isCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                _hideAnimator = null;
                // The alpha is put back so a later show is not transparent.
                setAlpha(restingAlpha);
                if (!_isCancelled) {
                    PaywallView.super.setVisibility(View.GONE);
                }
            }
        });
        _hideAnimator.start();
    }

    @Override
    public void setVisibility(int visibility) {
        if (visibility == View.VISIBLE && _hideAnimator != null) {
            _hideAnimator.cancel();
        }
        super.setVisibility(visibility);
    }

    /**
     * Public, unlike View's, because the owners save and restore the paywall themselves. Keeps the
     * scroll position of the offers.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        final Bundle state = new Bundle();
        state.putParcelable("super_state", super.onSaveInstanceState());
        final RecyclerView.LayoutManager layoutManager = _offersView == null ? null : _offersView.getLayoutManager();
        if (layoutManager != null) {
            state.putParcelable("offers_state", layoutManager.onSaveInstanceState());
        }
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle)state;
            bundle.setClassLoader(getClass().getClassLoader());
            super.onRestoreInstanceState(bundle.getParcelable("super_state"));

            final Parcelable offersState = bundle.getParcelable("offers_state");
            final RecyclerView.LayoutManager layoutManager = _offersView == null ? null : _offersView.getLayoutManager();
            if (offersState != null && layoutManager != null) {
                layoutManager.onRestoreInstanceState(offersState);
            }
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Inline, the paywall sits in the activity's own window, whose touches go to the gesture
        // detector. In a dialog window the views handle their touches the usual way.
        final Activity activity = getActivity();
        final boolean inActivityWindow = activity != null && activity.getWindow() != null
                && getRootView() == activity.getWindow().getDecorView();
        if (inActivityWindow != _customGesturesEnabled) {
            _customGesturesEnabled = inActivityWindow;
            applyCustomGestures();
            createOffersAdapter();
        }
    }

    private void applyCustomGestures() {
        if (_offersView != null) {
            _offersView.setCustomGesturesEnabled(_customGesturesEnabled);
        }
        if (_signInButton != null) {
            // setOnClickListener made it clickable; with custom gestures its taps come through
            // the gesture listener instead.
            _signInButton.setClickable(!_customGesturesEnabled);
        }
    }

    private void createOffersAdapter() {
        if (_offersView == null || _contentElement == null) {
            return;
        }
        _offersAdapter = new OffersAdapter(_contentElement, _customGesturesEnabled, _entitlementService, _executor, _chromeCustomization, _purchasingService);
        _offersView.setAdapter(_offersAdapter);
        updateOffersVisibility();
    }

    /**
     * Refreshes the offers of the content element in the background and lists the result. Offers
     * that fail to refresh keep the list as it was.
     */
    private void refreshOffers() {
        final ContentElement<?> element = _contentElement;
        if (element == null) {
            return;
        }

        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final RefreshOffersOperation operation = element.refreshOffers();
                    operation.waitForCompletion();
                    if (operation.getState() != OperationState.COMPLETED) {
                        DpsLog.w(DpsLogCategory.OFFERS, operation.getThrowable(), "Refreshing offers failed for %s", element.getId());
                        return;
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (OperationException e) {
                    DpsLog.w(DpsLogCategory.OFFERS, e, "Refreshing offers failed for %s", element.getId());
                    return;
                }

                final List<Offer> offers = _entitlementService.getExistingOffers(element);
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The content may have changed while the refresh ran.
                        if (element == _contentElement && _offersAdapter != null) {
                            _offersAdapter.setOffers(offers);
                            updateOffersVisibility();
                        }
                    }
                });
            }
        });
    }

    private void updateOffersVisibility() {
        _offersView.setVisibility(_offersAdapter != null && _offersAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private void showSignInDialog() {
        final Activity activity = getActivity();
        if (activity == null) {
            DpsLog.e(DpsLogCategory.AUTHENTICATION, "No activity to show the sign-in dialog from the paywall.");
        } else if (_authenticationModel.isAuthenticationUsingWebView()) {
            WebViewAuthenticationFragment.showAuthenticationDialog(activity);
        } else {
            NativeAuthenticationFragment.showAuthenticationDialog(activity);
        }
    }

    private Activity getActivity() {
        final Context context = getContext();
        return context instanceof Activity ? (Activity)context : MainApplication.getCurrentActivity();
    }

    private static void setTextOrHide(ChromeTextView view, String text) {
        if (view != null) {
            view.setText(text);
            view.setVisibility(Strings.isNullOrEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * True when the touch lies on the given view, in screen coordinates.
     */
    private static boolean isOnView(View view, MotionEvent e) {
        final int[] location = new int[2];
        view.getLocationOnScreen(location);
        final float x = e.getRawX() - location[0];
        final float y = e.getRawY() - location[1];
        return x >= 0 && y >= 0 && x < view.getWidth() && y < view.getHeight();
    }
}
