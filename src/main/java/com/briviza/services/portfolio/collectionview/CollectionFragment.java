package com.briviza.services.portfolio.collectionview;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.chrome.ChromeStyleDescriptor;
import com.briviza.services.portfolio.chrome.ChromeViewType;
import com.briviza.services.portfolio.collectionview.controller.CollectionViewController;
import com.briviza.services.portfolio.collectionview.controller.CollectionViewUtils;
import com.briviza.services.portfolio.collectionview.controller.LoadAt;
import com.briviza.services.portfolio.collectionview.controller.ViewControllerFactory;
import com.briviza.services.portfolio.collectionview.pinning.PinManager;
import com.briviza.services.portfolio.collectionview.view.CollectionView;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.briviza.services.portfolio.utils.factories.ViewFactory;

import javax.inject.Inject;

/**
 * Fragment holding one collection: its CollectionView and the controller that loads and pages
 * through the collection. It dispatches the lifecycle signals views and overlays listen to, saves
 * the controllers' state, and carries the shared-element transition view when it is opened from a
 * card.
 * <p/>
 * On the back stack the fragment keeps its view and controller, so returning to it shows the
 * collection as it was left.
 */
public class CollectionFragment extends Fragment {

    @Inject ViewControllerFactory _controllerFactory;
    @Inject CollectionViewUtils _collectionViewUtils;
    @Inject SignalFactory _signalFactory;
    @Inject ChromeCustomization _chromeCustomization;
    @Inject DeviceUtils _deviceUtils;
    @Inject BackgroundExecutor _executor;
    @Inject ThreadUtils _threadUtils;
    @Inject ViewFactory _viewFactory;
    @Inject PinManager _pinManager;

    private final SignalFactory.SignalImpl<Void> _startedSignal;
    private final SignalFactory.SignalImpl<Void> _resumedSignal;
    private final SignalFactory.SignalImpl<Void> _stoppedSignal;
    private final SignalFactory.SignalImpl<Void> _destroyedSignal;

    private CollectionView _collectionView = null;
    private CollectionViewController _controller = null;
    private volatile CollectionContext _collectionContext = null;

    private String _transitionName = null;
    private View _transitionView = null;

    /**
     * The controller state from the saved instance, until the controller takes it.
     */
    private Bundle _savedControllerState = null;

    /**
     * The framework recreates the fragment through this constructor, so it injects itself.
     */
    public CollectionFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _startedSignal = _signalFactory.createSignal();
        _resumedSignal = _signalFactory.createSignal();
        _stoppedSignal = _signalFactory.createSignal();
        _destroyedSignal = _signalFactory.createSignal();

        DpsLog.v(DpsLogCategory.FRAGMENT, "CollectionFragment(%x) init", hashCode());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            _savedControllerState = savedInstanceState.getBundle("collection_view_controller_state");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final CollectionActivity activity = (CollectionActivity) getActivity();

        if (_collectionView == null) {
            _collectionView = _viewFactory.createCollectionFragmentLayout(activity);

            // Navigation hands its target in the arguments; the first fragment reads the intent.
            LoadAt loadAt = null;
            final Bundle arguments = getArguments();
            if (arguments != null) {
                loadAt = (LoadAt) arguments.getSerializable("load_at");
            }
            if (loadAt == null) {
                loadAt = _collectionViewUtils.getLoadAtFromIntent(activity.getIntent());
            }

            DpsLog.d(DpsLogCategory.FRAGMENT, "CollectionFragment(%x) onCreateView %s", hashCode(), loadAt);

            createTransitionView();

            _controller = _controllerFactory.createCollectionViewController(activity, activity.getHudViewController(),
                    this, _collectionView, loadAt);
            if (_savedControllerState != null) {
                _controller.onRestoreInstanceState(_savedControllerState);
                _savedControllerState = null;
            }
        } else {
            // Back from the back stack: the kept view is shown again.
            final ViewGroup parent = (ViewGroup) _collectionView.getParent();
            if (parent != null) {
                parent.removeView(_collectionView);
            }
            _controller.setFragmentAdded(true);
        }

        return _collectionView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (_controller != null) {
            _controller.setFragmentAdded(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        _startedSignal.dispatch(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        _resumedSignal.dispatch(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        _stoppedSignal.dispatch(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (_controller != null) {
            outState.putBundle("collection_view_controller_state", _controller.onSaveInstanceState());
        } else if (_savedControllerState != null) {
            outState.putBundle("collection_view_controller_state", _savedControllerState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DpsLog.v(DpsLogCategory.FRAGMENT, "CollectionFragment(%x) onDestroy", hashCode());

        // Listeners tear down first, then the controllers, then the context they used.
        _destroyedSignal.dispatch(null);

        if (_controller != null) {
            _controller.onDestroy();
        }

        if (_collectionContext != null) {
            _collectionContext.onDestroy();
        }
    }

    /**
     * Up on a collection below the top level goes to its parent collection; the activity handles
     * everything else.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final CollectionContext collectionContext = _collectionContext;
        if (item.getItemId() == android.R.id.home && collectionContext != null && !collectionContext.isTopLevelElement()
                && getActivity() != null && getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            collectionContext.getActivity().navigateToParent();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the controller once the collection is loaded. The activity takes the context when
     * this is its focus fragment.
     */
    public void setCollectionContext(CollectionContext collectionContext) {
        _collectionContext = collectionContext;

        final CollectionActivity activity = (CollectionActivity) getActivity();
        if (activity != null && activity.getFocusCollectionFragment() == this) {
            activity.setCollectionContext(collectionContext);
        }
    }

    /**
     * The context of the loaded collection, or null while it loads.
     */
    public CollectionContext getCollectionContext() {
        return _collectionContext;
    }

    public Signal<Void> getStartedSignal() {
        return _startedSignal;
    }

    public Signal<Void> getResumedSignal() {
        return _resumedSignal;
    }

    public Signal<Void> getStoppedSignal() {
        return _stoppedSignal;
    }

    public Signal<Void> getDestroyedSignal() {
        return _destroyedSignal;
    }

    /**
     * Names the shared-element target: the card the collection is opened from moves into it.
     * Must be set before the fragment's view is created.
     */
    public void setTransitionName(String transitionName) {
        _transitionName = transitionName;
    }

    /**
     * The view that takes the card's place in the shared-element transition, or null when the
     * fragment was not opened from a card.
     */
    public View getTransitionView() {
        return _transitionView;
    }

    /**
     * Fades the transition view out once the transition has ended.
     */
    public void hideTransitionView() {
        if (_transitionView != null && _transitionView.getVisibility() == View.VISIBLE) {
            final AlphaAnimation animation = new AlphaAnimation(1f, 0f);
            animation.setDuration(200);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    _transitionView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            _transitionView.startAnimation(animation);
        }
    }

    /**
     * A plain screen in the article background colour over the visible page, named after the card.
     */
    private void createTransitionView() {
        if (_transitionName == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        int color = Color.WHITE;
        final ChromeStyleDescriptor styleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.ARTICLE);
        if (styleDescriptor != null && styleDescriptor.backgroundColor != null) {
            color = styleDescriptor.backgroundColor;
        }

        _transitionView = new View(getActivity());
        _transitionView.setBackgroundColor(color);
        _transitionView.setTransitionName(_transitionName);
        _collectionView.addPinnedView(_transitionView);
    }
}
