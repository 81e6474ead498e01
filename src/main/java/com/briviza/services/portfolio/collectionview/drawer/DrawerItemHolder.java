/*
 * Holds one drawer row's view and binds a DrawerMenuItem to it: it sets the text for the item
 * type, routes clicks to the activity's onDrawerItemSelected, and applies selected or normal
 * colors from the shared Selector. The View constructor is used for dividers and the brand image
 * and leaves nothing to recolor, while the DrawerMenuItemView constructor keeps the view so select
 * and deselect can change its background. Both constructors inject dependencies from the
 * application graph.
 */
package com.briviza.services.portfolio.collectionview.drawer;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.auth.AuthenticationModel;
import com.briviza.services.portfolio.chrome.DrawerMenuItemView;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.joins.CollectionElement;

public class DrawerItemHolder extends RecyclerView.ViewHolder
{
    /**
     * Starts false, so the first deselect on a fresh holder changes nothing; recoloring happens
     * only when the state actually flips.
     */
    private boolean                           _isSelected = false;
    private Selector<CollectionElement>       _selector;
    private DrawerMenuItem                    _menuItem;
    private CollectionActivity                _activity;
    private Runnable                          _navTo;
    /**
     * Null for holders built from a plain View, which turns select and deselect into flag-only
     * changes.
     */
    private DrawerMenuItemView _itemView;


    public DrawerItemHolder(View view, Selector<CollectionElement> selector, CollectionActivity activity)
    {
        super(view);
        _selector = selector;
        _activity = activity;
        _itemView = null;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public DrawerItemHolder(DrawerMenuItemView view, Selector<CollectionElement> selector, CollectionActivity activity)
    {
        super(view);
        _selector = selector;
        _activity = activity;
        _itemView = view;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Each bind replaces both the runnable and the click listener, so a recycled holder always
     * navigates to its current item. Clicks post the navigation to the view's queue instead of
     * running it inside the click callback. Text rows assume the row view is a TextView.
     */
    public void bindMenuItem(DrawerMenuItem menuItem)
    {
        _menuItem = menuItem;
        _navTo = new Runnable()
        {
            @Override public void run()
            {
                _activity.onDrawerItemSelected(_menuItem);
            }
        };

        itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                itemView.post(_navTo);
            }
        });

        switch (menuItem.type)
        {
            case COLLECTION_ELEMENT:
                CollectionElement element = (CollectionElement)menuItem.extra;
                // A null element leaves the text and selection from any earlier binding unchanged.
                if (element != null)
                {
                    ((TextView)itemView).setText(getContentElementText(element.getContentElement()));
                    if (_selector.isSelected(element))
                    {
                        select();
                    }
                    else
                    {
                        deselect();
                    }
                }
                break;
            case SIGN_IN:
                AuthenticationModel authModel = (AuthenticationModel)menuItem.extra;
                if (authModel.isSignedIn())
                {
                    ((TextView)itemView).setText(itemView.getResources().getText(R.string.menu_sign_out));
                }
                else
                {
                    ((TextView)itemView).setText(itemView.getResources().getText(R.string.menu_sign_in));
                }
                // Rows other than elements are always shown in the normal colors.
                deselect();
                break;
            case SETTINGS:
                ((TextView)itemView).setText(itemView.getResources().getText(R.string.menu_settings));
                deselect();
                break;
            case TEST_ACTIVITY:
                ((TextView)itemView).setText("Test Activity");
                deselect();
                break;
            case MY_PROJECTS:
                deselect();
                break;
            // Branding and divider rows fall here. setOnClickListener above makes a view
            // clickable, so this call must come after it to keep these rows inert.
            default:
                itemView.setClickable(false);
                break;
        }
    }


    /**
     * Falls back from a non-empty short title to a non-empty title, then to a type-specific
     * resource string. Example: an article with both titles empty shows the article fallback text,
     * and content that is neither an article nor a collection shows an empty string.
     */
    private String getContentElementText(ContentElement content)
    {
        if (content.getShortTitle() != null && !content.getShortTitle().isEmpty())
        {
            return content.getShortTitle();
        }
        else if (content.getTitle() != null && !content.getTitle().isEmpty())
        {
            return content.getTitle();
        }
        else
        {
            if (content instanceof Article)
            {
                return itemView.getResources().getText(R.string.menu_article_fallback)
                        .toString();
            }
            else if (content instanceof Collection)
            {
                return itemView.getResources().getText(R.string.menu_collection_fallback)
                        .toString();
            }
            else
            {
                return "";
            }
        }
    }

    /**
     * Recolors only a DrawerMenuItemView, using the selected-item background color as its default.
     */
    public void select()
    {
        if (!_isSelected)
        {
            _isSelected = true;
            if(_itemView != null)
            {
                _itemView.setSelectedWithDefault(ContextCompat.getColor(itemView.getContext(),R.color.menu_selected_item_background));

            }
        }
    }

    /**
     * The mirror of select: recolors only when the holder was selected, using the normal menu
     * background color.
     */
    public void deselect()
    {
        if (_isSelected)
        {
            _isSelected = false;
            if(_itemView != null)
            {
                _itemView.setDeselectedWithDefault(ContextCompat.getColor(itemView.getContext(),R.color.menu_background));
            }
        }
    }

}
