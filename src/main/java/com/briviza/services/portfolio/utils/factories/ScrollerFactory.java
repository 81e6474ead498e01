/*
 * Gives a new OverScroller for the given Context on each call, from a singleton that holds no
 * state.
 */
package com.briviza.services.portfolio.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ScrollerFactory
{
    @Inject
    public ScrollerFactory()
    {

    }

    public OverScroller createOverScroller( Context context )
    {
        return new OverScroller( context );
    }
}
