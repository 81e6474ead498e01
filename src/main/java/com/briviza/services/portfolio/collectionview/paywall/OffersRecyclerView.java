/*
 * A DpsRecyclerView that lists its items in a single column, using a LinearLayoutManager set in
 * the constructor.
 */
package com.briviza.services.portfolio.collectionview.paywall;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

import com.briviza.services.portfolio.collectionview.view.DpsRecyclerView;

/***********************************************
 ******************* CLASS *********************
 ***********************************************/

public class OffersRecyclerView extends DpsRecyclerView {

    /***********************************************
     **************** CONSTRUCTOR ******************
     ***********************************************/

    public OffersRecyclerView(Context context, AttributeSet attrs) {

        super(context, attrs);

        // A LinearLayoutManager built from only a context lays its rows out vertically, top to
        // bottom.
        setLayoutManager(new LinearLayoutManager(context));
    }
}
