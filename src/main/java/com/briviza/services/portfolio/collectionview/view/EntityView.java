package com.briviza.services.portfolio.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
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

    /**
     * Content controllers size their views with plain ViewGroup.LayoutParams once the views are added
     * (HtmlArticleContentViewController.setMaxDimensions), which FrameLayout cannot measure: those
     * become FrameLayout params of the same size first.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (!checkLayoutParams(child.getLayoutParams())) {
                child.setLayoutParams(generateLayoutParams(child.getLayoutParams()));
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
