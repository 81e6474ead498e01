/*
 * A tappable "update" pill that is restyled from chrome style settings. Taps arrive either as
 * ordinary clicks or through the collection's gesture system. Both paths end in the click
 * listener, which tells the attached view controller about the tap. setCustomStyle recolours the
 * text, icon and background. When a font size is given, it also resizes the pill's height to fit
 * the text plus density-scaled padding.
 */
package com.briviza.services.portfolio.browseview.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.chrome.ChromeStyleDescriptor;
import com.briviza.services.portfolio.chrome.ChromeView;
import com.briviza.services.portfolio.collectionview.controller.AbstractEntityViewController;
import com.briviza.services.portfolio.collectionview.gesture.HasOnGestureListener;
import com.briviza.services.portfolio.collectionview.gesture.OnGestureListener;
import com.briviza.services.portfolio.utils.FontUtils;

public class UpdatePill extends RelativeLayout implements ChromeView, HasOnGestureListener {

	private AbstractEntityViewController _viewController;
	private OnGestureListener _gestureListener;
	/**
	 * Vertical padding in density-independent units. It is converted to pixels with the screen's
	 * horizontal dpi in setCustomStyle.
	 */
	private final int UPDATE_PADDING = 20;
	
    public UpdatePill(Context context, AttributeSet attrs) {
		super(context, attrs);
		MainApplication.getApplication().getApplicationGraph().inject(this);
		addOnClickListener();
		// Claims the down and up events so the gesture sequence continues. A single tap is then
		// turned into performClick, which runs the click listener set just above.
		_gestureListener = new OnGestureListener.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onUp(final MotionEvent ev) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(final MotionEvent e) {
				performClick();
				return true;
			}
		};
	}
	
	public void setViewController(AbstractEntityViewController vc){
		_viewController = vc;
	}
	
	private void addOnClickListener(){
		this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Taps are ignored until setViewController has been called with a non-null
                // controller.
                if (_viewController != null) {
                		_viewController.onUpdatePillTapped(UpdatePill.this);
                }
            }
        });
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	@Override
	public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
		// The inflated layout must contain refresh_icon and pill_text. Otherwise these lookups
		// return null and the styling below throws.
		ImageView refreshIcon = (ImageView) this.findViewById(R.id.refresh_icon);
		TextView pillText = (TextView) this.findViewById(R.id.pill_text);
		
    	if(ccsd != null){
    		if(ccsd.fontColor != null)
    			pillText.setTextColor(ccsd.fontColor.intValue());
    		if(ccsd.fontFace != null)
    			pillText.setTypeface(fontUtils.getFontFace(ccsd.fontFace));
    		if(ccsd.fontSize != null){
    			// The int font size goes through TextView.setTextSize(float), which reads it as
    			// scaled pixels.
    			pillText.setTextSize(ccsd.fontSize.intValue());
    			
    			// The pill must already have layout params, which means it must be attached to a
    			// parent, before a font size can be applied.
    			ViewGroup.LayoutParams params = getLayoutParams();
    			float xdpi = getContext().getResources().getDisplayMetrics().xdpi;
    			// Example: with xdpi = 320, padding = round(20 × 2) = 40 px. A text size of 32 px
    			// then gives a height of 72 px.
    			int padding = Math.round(UPDATE_PADDING*(xdpi/160f));
    			params.height = Math.round(pillText.getTextSize()+padding);
			 	setLayoutParams(params);
			 	requestLayout();
    		}
    		if(ccsd.primaryColor != null)
    			refreshIcon.setColorFilter(ccsd.primaryColor.intValue());
    		if(ccsd.backgroundColor != null){
    			Drawable background = getBackground();
    			// SRC_IN keeps the drawable's shape and alpha but replaces its colour, so a
    			// rounded background stays rounded.
    			background.setColorFilter(ccsd.backgroundColor.intValue(), PorterDuff.Mode.SRC_IN);
    			if(ccsd.backgroundOpacity != null){
    				// Opacity is a fraction from 0 to 1 scaled to an alpha from 0 to 255. For
    				// example, 0.5 gives (int) 127.5 = 127.
    				background.setAlpha((int)(ccsd.backgroundOpacity*255));
    			}
    		}
    	}
	}
}
