/*
 * Asks the user what to do with a collection's pinned content, choosing the message and the button
 * actions from the collection's pin state and its last pin operation. showDialog passes the
 * collection element id and the collection id under the "PinCollectionDialog" tag. onCreateDialog
 * reloads both from the database, picks one of four cases and sets the flag b that the button
 * listeners read. With b true, Yes retries pinning and No unpins all versions on the background
 * executor. With b false, Yes unpins on the executor and No only dismisses.
 */
package com.briviza.services.portfolio.collectionview.pinning;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.widget.TextView;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.ViewerExceptionCode;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.FilteredCollection;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.operation.OperationState;
import com.briviza.services.portfolio.operation.exceptions.DistributionException;
import com.briviza.services.portfolio.operation.pinning.PinCollectionOperationList;
import com.briviza.services.portfolio.utils.DatabaseUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;

import javax.inject.Inject;

public class PinCollectionDialogFragment extends DialogFragment {
    
    @Inject
    DatabaseUtils _databaseUtils;
    @Inject
    PinManager _pinManager;
    @Inject
    BackgroundExecutor _executor;
    
    private CollectionElement _collectionElement = null;
    private FilteredCollection _collection = null;
    
    /**
     * Injecting in the no-argument constructor fills the fields both for showDialog and when the
     * framework recreates the fragment, which uses this constructor.
     */
    public PinCollectionDialogFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
    
    public static void showDialog(Activity activity, CollectionElement collectionElement, FilteredCollection collection) {
        FragmentManager fm = activity == null ? null : activity.getFragmentManager();
        // The tag check stops a second pin dialog being added while one is present;
        // executePendingTransactions then makes the add visible at once.
        if (fm != null && fm.findFragmentByTag("PinCollectionDialog") == null) {
            PinCollectionDialogFragment fragment = new PinCollectionDialogFragment();
            //we need to pass the collection to the dialogfragment
            Bundle args = new Bundle();
            args.putInt("collectionElementId", collectionElement.getId());
            args.putString("collectionId", collection.getId());
            fragment.setArguments(args);
            fragment.show(fm, "PinCollectionDialog");
            fm.executePendingTransactions();
        }
    }
    
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        //manage arguments
        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("We should have a bundle containing a Collection Id");
        }
        // -1 is the marker for a missing id, so an element whose real id is -1 would be rejected
        // here.
        Integer elId = args.getInt("collectionElementId", -1);
        if (elId == -1) {
            throw new IllegalStateException("Bundle should contain a CollectionElement Id");
        }
        // The DAO query runs under the shared CollectionElement lock; on SQLException the
        // exception is dropped and _collectionElement keeps its earlier value, null on a fresh
        // fragment.
        synchronized (CollectionElement.DATABASE_LOCK) {
            try{
                _collectionElement = CollectionElement.getDao().queryForId(elId);
            }catch (SQLException e){
                
            }
        }
        // A bundle that has the element id but no collection id fails here, after the element
        // query has already run.
        String id = args.getString("collectionId");
        if (id == null) {
            throw new IllegalStateException("Bundle should contain a Collection Id");
        }
        
        
        _collection = _databaseUtils.getFilteredCollection(id);
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(this.getActivity());
        
        String message;
        int positiveBtnCaptionResourceId;
        int negativeBtnCaptionResourceId;
        
        final Boolean b;
        // Case one: fully pinned, so the dialog asks whether to unpin and b is false.
        if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED)) {
            
            // fully pinned collection: ask whether to remove the local data
            b = Boolean.FALSE;
            message = String.format(getResources().getString(R.string.unpin_pinned_collection), _collection.getTitle());
            positiveBtnCaptionResourceId = R.string.yes;
            negativeBtnCaptionResourceId = R.string.no;

        }
        else if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)){

            message = getResources().getString(R.string.repin_failed_collection_content_not_found);
            b = true;
            positiveBtnCaptionResourceId = R.string.yes;
            negativeBtnCaptionResourceId = R.string.no;

        } else {
            
            // Cases three and four depend on the last pin operation held by the pin manager for
            // this collection.
            PinCollectionOperationList pco = _pinManager.getPinOperation(_collection);
            if ((pco != null) && (OperationState.FAILED == pco.getState())) {

                Throwable t = pco.getThrowable();
                // Example: a DistributionException with NETWORK_UNAVAILABLE gives the no-internet
                // text, while any other throwable, including null, gives the content-not-found
                // text.
                if ((t instanceof DistributionException) && (((DistributionException)t).getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE)) {

                    message = getResources().getString(R.string.repin_failed_collection_no_internet);

                } else {

                    message = getResources().getString(R.string.repin_failed_collection_content_not_found);
                }
                DpsLog.d(DpsLogCategory.PINNING, "Pin dialog showing message %s due to throwable %s and error code %s", message, t, (t instanceof DistributionException ?  ((DistributionException)t).getErrorCode() : null));
                b = true;
                positiveBtnCaptionResourceId = R.string.yes;
                negativeBtnCaptionResourceId = R.string.no;

            } else {
            
                //in other cases (pin in progress)...
                b = Boolean.FALSE;
                message= getResources().getString(R.string.unpin_inprogress_collection);
                positiveBtnCaptionResourceId = R.string.yes;
                negativeBtnCaptionResourceId = R.string.no;
            }
        }

        // Html.fromHtml renders markup in the string resources; in the pinned case the title is
        // first inserted with String.format.
        adBuilder.setMessage(Html.fromHtml(message));
        // Add the buttons
        adBuilder.setPositiveButton(positiveBtnCaptionResourceId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (b) {
                    //retry pinning the collection
                    _pinManager.pinCollection(_collectionElement, _collection, false);
                } else {
                    _executor.execute(new Runnable() {
                        public void run() {
                            // Yes-to-unpin passes true to unpinAllCollectionVersions, whereas
                            // giving up a failed pin under No passes false.
                            _pinManager.unpinAllCollectionVersions(_collection, true);
                        }
                    });
                }
                dialog.dismiss();
            }
        });
        adBuilder.setNegativeButton(negativeBtnCaptionResourceId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (b) {
                    _executor.execute(new Runnable() {
                        public void run() {
                            //give up the failed pin and remove all pinned versions
                            _pinManager.unpinAllCollectionVersions(_collection, false);
                        }
                    });
                }
                dialog.dismiss();
            }
        });
        
        AlertDialog ad = adBuilder.create();
        // The dialog is shown here so that its message TextView exists; findViewById on the
        // AlertDialog before that would find no message view.
        ad.show();
        TextView tv = (TextView)ad.findViewById(android.R.id.message);
        // Centers the message text; the returned dialog has already been shown.
        tv.setGravity(Gravity.CENTER);
        return ad;
    }
    
}
