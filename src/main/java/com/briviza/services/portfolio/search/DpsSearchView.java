/*
 * Wraps the support-library SearchView so that a FOCUS_DOWN request arriving without a previously
 * focused rectangle is turned down, while every other focus request goes to the base class
 * unchanged.
 */
package com.briviza.services.portfolio.search;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.SearchView;

public class DpsSearchView extends SearchView
{
    public DpsSearchView(Context context)
    {
        super(context);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect)
    {
        // Downward focus requests without a source rectangle are refused
        if ((direction == FOCUS_DOWN) && (previouslyFocusedRect == null))
        {
            // Returning false tells the caller the view did not take focus.
            return false;
        }
        else
        {
            return super.requestFocus(direction, previouslyFocusedRect);
        }
    }
}
