/*
 * An AlertDialog builder that can be themed from chrome style settings. When a descriptor is
 * passed to the constructor, it inflates its own dialog layout and routes title, custom title,
 * message and content views into that layout's widgets, styling each one. Without a descriptor,
 * each setter falls back to the standard builder behaviour. Buttons exist only once the dialog is
 * shown, so show creates and displays the dialog first and styles the buttons afterwards.
 * setCustomStyle swaps the descriptor but does not inflate the layout. If the constructor received
 * null, the widget fields stay null and the setters keep falling back to the builder.
 */
package com.briviza.services.portfolio.chrome;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.utils.FontUtils;

public class ChromeAlertDialog extends AlertDialog.Builder implements ChromeView {
	
	private ChromeStyleDescriptor _styleDescriptor;
	private FontUtils _fontUtils;
	private View _dialogView;
	private TextView _title;
	private TextView _message;
	private View _divider;
	private LinearLayout _topPanel;
	private LinearLayout _contentPanel;
	
    public ChromeAlertDialog(Context context, ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
    	super(context);
    	_styleDescriptor = ccsd;
        _fontUtils = fontUtils;
    	init(context);

    }
    
    private void init(Context context){
    	
    	// The custom layout is built only when a descriptor exists at construction time.
    	if(_styleDescriptor != null){
    		_dialogView = View.inflate(context, R.layout.chrome_alert_dialog, null);
    		// super.setView skips this class's setView override, which would otherwise try to add
    		// the dialog view into its own content panel.
    		super.setView(_dialogView);
    		
    		if(_styleDescriptor.backgroundColor != null)
    			_dialogView.setBackgroundColor(_styleDescriptor.backgroundColor);
    		if(_styleDescriptor.backgroundOpacity != null)
    			_dialogView.setAlpha(_styleDescriptor.backgroundOpacity);
    		_title = (TextView) _dialogView.findViewById(R.id.alertTitle);
    		_message = (TextView) _dialogView.findViewById(R.id.message);
    		_divider = _dialogView.findViewById(R.id.titleDivider);
    		_dialogView.bringToFront();
    		_dialogView.setVisibility(View.VISIBLE);
    		
    		if(_styleDescriptor.secondaryColor != null)
    			_divider.setBackgroundColor(_styleDescriptor.secondaryColor);
    		if(_styleDescriptor.secondaryOpacity != null)
    			_divider.setAlpha(_styleDescriptor.secondaryOpacity);
    		_topPanel = (LinearLayout) _dialogView.findViewById(R.id.topPanel);
    		_contentPanel = (LinearLayout) _dialogView.findViewById(R.id.contentPanel);
    	}
    }
    
    @Override
    public ChromeAlertDialog setTitle(CharSequence title){
    	
		// Both conditions are needed. _title is set only when init inflated the layout, so a
		// dialog built without a descriptor still uses the builder's title even after
		// setCustomStyle.
		if(_styleDescriptor != null && _title != null){
			_title.setText(title);
			
			// This overload applies font colour, background colour and background opacity; it does
			// not set font face or size.
			if(_styleDescriptor.fontColor != null)
				_title.setTextColor(_styleDescriptor.fontColor.intValue());
			if(_styleDescriptor.backgroundColor != null)
				_title.setBackgroundColor(_styleDescriptor.backgroundColor);
			if(_styleDescriptor.backgroundOpacity != null)
				_title.setAlpha(_styleDescriptor.backgroundOpacity);
		}
		else{
			super.setTitle(title);
		}
        return this;
    }
    
    @Override
    public ChromeAlertDialog setTitle(int titleId){
    	
		if(_styleDescriptor != null && _title != null){
			_title.setText(titleId);
			
			// This overload applies font colour, background colour, font face and font size; it
			// does not set opacity.
			if(_styleDescriptor.fontColor != null)
				_title.setTextColor(_styleDescriptor.fontColor.intValue());
			if(_styleDescriptor.backgroundColor != null)
				_title.setBackgroundColor(_styleDescriptor.backgroundColor);
			if(_styleDescriptor.fontFace != null)
    			_title.setTypeface(_fontUtils.getFontFace(_styleDescriptor.fontFace));
    		if(_styleDescriptor.fontSize != null)
    			_title.setTextSize(_styleDescriptor.fontSize.intValue());
		}
		else{
			super.setTitle(titleId);
		}
        return this;
    }
    
    @Override
    public ChromeAlertDialog setCustomTitle(View customTitleView){

		if(_styleDescriptor != null && _topPanel != null){
			// The view is appended to the top panel after its existing children, such as the
			// styled title, rather than replacing them.
			_topPanel.addView(customTitleView);
		}
		else{
			super.setCustomTitle(customTitleView);
		}
        return this;
    }
    
    @Override
    public ChromeAlertDialog setMessage(int messageId){
    	
		if(_styleDescriptor != null && _message != null){
			// Styling is applied to the message widget each time a message is set, using the
			// current descriptor.
			_message.setText(messageId);
			
			if (_styleDescriptor.fontColor != null)
				_message.setTextColor(_styleDescriptor.fontColor.intValue());
			if(_styleDescriptor.backgroundColor != null)
				_message.setBackgroundColor(_styleDescriptor.backgroundColor);
			if(_styleDescriptor.backgroundOpacity != null)
				_message.setAlpha(_styleDescriptor.backgroundOpacity);
			if(_styleDescriptor.fontFace != null)
    			_message.setTypeface(_fontUtils.getFontFace(_styleDescriptor.fontFace));
    		if(_styleDescriptor.fontSize != null)
    			_message.setTextSize(_styleDescriptor.fontSize.intValue());
		}
		else{
			super.setMessage(messageId);
		}
        return this;
    }
    
    @Override
    public ChromeAlertDialog setMessage(CharSequence message){
    	
		if(_styleDescriptor != null && _message != null){
			_message.setText(message);
			
			if (_styleDescriptor.fontColor != null)
				_message.setTextColor(_styleDescriptor.fontColor.intValue());
			if(_styleDescriptor.backgroundColor != null)
				_message.setBackgroundColor(_styleDescriptor.backgroundColor);
			if(_styleDescriptor.backgroundOpacity != null)
				_message.setAlpha(_styleDescriptor.backgroundOpacity);
			if(_styleDescriptor.fontFace != null)
    			_message.setTypeface(_fontUtils.getFontFace(_styleDescriptor.fontFace));
    		if(_styleDescriptor.fontSize != null)
    			_message.setTextSize(_styleDescriptor.fontSize.intValue());
		}
		else{
			super.setMessage(message);
		}
        return this;
    }
    
    @Override 
    public ChromeAlertDialog setView(View view){
    	
		if(_styleDescriptor != null && _contentPanel != null && _dialogView != null){
			// The custom view goes into the content panel and the scroll view is hidden, so that
			// it takes the place of the message area.
			_contentPanel.addView(view);
			ScrollView sv = (ScrollView) _dialogView.findViewById(R.id.scrollView);
			sv.setVisibility(View.GONE);
		}
		else{
			super.setView(view);
		}
        return this;
    }
    
    @Override
    public AlertDialog show(){
    	
    	// Buttons are styled only after show. Before the dialog is created and shown, getButton
    	// has no buttons to return.
    	AlertDialog dialog = create();
    	dialog.show();
    	
    	if(_styleDescriptor != null){
			final Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			final Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			
			customizeButton(negativeButton);
			customizeButton(positiveButton);
			customizeButton(neutralButton);
		}
	    return dialog;
	}
    
    private void customizeButton(Button button){
		// getButton returns null for any button that was never configured, so missing buttons are
		// skipped.
		if (button != null && _styleDescriptor != null) {
			//Customize colors, opacity and font of the buttons
			if (_styleDescriptor.primaryColor != null)
				button.setBackgroundColor(_styleDescriptor.primaryColor);
			if (_styleDescriptor.fontColorHighlighted != null)
				button.setTextColor(_styleDescriptor.fontColorHighlighted.intValue());
			if (_styleDescriptor.backgroundColor != null)
				button.getRootView().setBackgroundColor(_styleDescriptor.backgroundColor);
			if (_styleDescriptor.primaryOpacity != null)
				button.setAlpha(_styleDescriptor.primaryOpacity);
			if (_styleDescriptor.fontFace != null)
    			button.setTypeface(_fontUtils.getFontFace(_styleDescriptor.fontFace));
    		if(_styleDescriptor.fontSize != null)
    			button.setTextSize(_styleDescriptor.fontSize.intValue());
		}
	}

	@Override
	public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
		// Only the fields are replaced. The layout is not rebuilt, and styling already applied
		// stays until the next setter or show call reads the new descriptor.
		_styleDescriptor = ccsd;
		_fontUtils = fontUtils;
	}
}
