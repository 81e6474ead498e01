package com.briviza.services.portfolio.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root view of one entity (a browse page or an article) in the collection view. The entity's
 * controller sizes it and places it side by side with the other entities of the collection; the
 * splash screen, paywall and update pill are stacked on top of its content.
 */
public class EntityView extends FrameLayout {

    /**
     * Used when the view is built in code, as ArticleView is.
     */
    public EntityView(Context context) {
        super(context);
    }

    /**
     * Used when the view is inflated, as the root of view_browse_view_container.
     */
    public EntityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
