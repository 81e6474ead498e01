/*
 * Shows a paywall for one collection as a full-screen translucent dialog, and closes it once the
 * user signs in or gains an entitlement tied to that collection. Callers go through the static
 * showDialog and dismissDialog, which find the fragment by its "PaywallDialog" tag. Only the
 * collection id is passed in, through the arguments. onAttach injects the dependencies,
 * onCreateDialog loads the collection, builds the view and subscribes two handlers, and
 * onDestroyView unsubscribes them.
 */
package com.briviza.services.portfolio.collectionview.paywall;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.WindowManager;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.auth.AuthenticationModel;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.DatabaseUtils;
import com.briviza.services.portfolio.utils.factories.ViewFactory;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class PaywallDialogFragment extends DialogFragment {
    
    //Dependencies
    @Inject
    ViewFactory _viewFactory;
    @Inject
    AuthenticationModel _authenticationModel;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    DatabaseUtils _databaseUtils;
    
    //members
    private Collection _collection = null;
    private PaywallView _paywallView = null;
    
    
    public static void showDialog(Activity activity, Collection collection) {
        FragmentManager fm = activity == null ? null : activity.getFragmentManager();
        // The tag lookup keeps a second paywall from being added while one is already in this
        // fragment manager; collection must be non-null here.
        if (fm != null && fm.findFragmentByTag("PaywallDialog") == null) {
            PaywallDialogFragment fragment = new PaywallDialogFragment();
            //we need to pass the collection to the dialogfragment
            Bundle args = new Bundle();
            args.putString("collectionId", collection.getId());
            fragment.setArguments(args);
            fragment.show(fm, "PaywallDialog");
            // Runs the show transaction at once, so a showDialog call straight after this one
            // finds the tag and does nothing.
            fm.executePendingTransactions();
        }
    }
    
    public static void dismissDialog(Activity activity) {
        FragmentManager fm = activity == null ? null : activity.getFragmentManager();
        if (fm != null) {
            DialogFragment fragment = (DialogFragment)fm.findFragmentByTag("PaywallDialog");
            if (fragment != null) {
                fragment.dismiss();
            }
        }
    }

    /**
     * Injection runs here, before onCreateDialog reads the injected fields; the application
     * context must be a MainApplication for the cast to succeed.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainApplication)activity.getApplicationContext()).getApplicationGraph().inject(this);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //read the collection id from the arguments
        Bundle args = getArguments();
        // A missing bundle and a bundle without the id are reported with different exception
        // types.
        if (args == null) {
            throw new IllegalArgumentException("We should have a bundle containing a Collection Id");
        }
        String id = args.getString("collectionId");
        if (id == null) {
            throw new IllegalStateException("Bundle should contain a Collection Id");
        }
        _collection = _databaseUtils.getCollection(id);
        
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        _paywallView = _viewFactory.createPaywallView(getActivity(), null, _collection, _collection);

        //monitor authentication and entitlement changes so the dialog can close itself
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);
        _entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);
        // Brings the view in line with the current sign-in state once both handlers are
        // registered.
        _paywallView.updateAuthenticationState();

        dialog.setContentView(_paywallView);
        // ADJUST_PAN pans the window so a focused input field stays visible when the soft keyboard
        // opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        //do not monitor unnecessary signals when dialog is closed
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        // Mirrors the two adds in onCreateDialog; without this the signals would keep this
        // fragment's handlers and could dismiss a fragment whose view is gone.
        _entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);
    }
    
    //we close the dialog only when the "isSignedIn" property changed and the user is now signed in.
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
            for(PropertyChange<AuthenticationModel> c: data) {
                // Only a change to "isSignedIn" that leaves the user signed in closes the dialog;
                // signing out also reports "isSignedIn" but isSignedIn() is false, so the paywall
                // stays.
                if (c.getPropertyName().equals("isSignedIn") && _authenticationModel.isSignedIn()) {
                    // Allows state loss because a signal can arrive after the activity has saved
                    // its state, where a plain dismiss would throw.
                    dismissAllowingStateLoss();
                }
            }
        }
    };
    
    //this signal is dispatched when entitlements for current user change: we close ourselves only if one of the
    //changed productIds is linked to the current collection.
    private final Signal.Handler<List<String>> _entitlementsChangedHandler = new Signal.Handler<List<String>>() {
        @Override
        public void onDispatch(List<String> data) {
            // disjoint is false when any id is shared: data ["a","b"] with product ids ["b"]
            // dismisses, while ["a"] with ["b"] keeps the dialog open.
            if (_collection != null && !Collections.disjoint(data,  _collection.getProductIds())) {
                dismissAllowingStateLoss();
            }
        }  
    };
    
}
