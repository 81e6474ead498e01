/*
 * Checkbox preference whose row is restyled each time Android binds its view. setCustomStyle only
 * stores the descriptor and font helper. onBindView, after the framework fills the row, applies
 * font color, face and size to the title and summary, then tints the checkbox with secondaryColor
 * and secondaryOpacity. A style set after binding shows on the next bind.
 */
package com.briviza.services.portfolio.chrome.prefs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.briviza.services.portfolio.chrome.ChromeStyleDescriptor;
import com.briviza.services.portfolio.chrome.ChromeView;
import com.briviza.services.portfolio.utils.FontUtils;

public class ChromeCheckBoxPreference extends CheckBoxPreference implements ChromeView {

    private ChromeStyleDescriptor _ccsd;
    private FontUtils _fontUtils;

    public ChromeCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ChromeCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChromeCheckBoxPreference(Context context) {
        super(context);
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        _ccsd = ccsd;
        _fontUtils = fontUtils;

    }

    @Override
    protected void onBindView(View view) {
        // Runs first so the framework's text and checked state are in place before the overrides
        // are applied.
        super.onBindView(view);

        if (_ccsd != null) {
            TextView titleView = (TextView) view.findViewById(android.R.id.title);
            TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
            if (_ccsd.fontColor != null) {
                titleView.setTextColor(_ccsd.fontColor);
                summaryView.setTextColor(_ccsd.fontColor);
            }
            if (_ccsd.fontFace != null) {
                titleView.setTypeface(_fontUtils.getFontFace(_ccsd.fontFace));
                summaryView.setTypeface(_fontUtils.getFontFace(_ccsd.fontFace));
            }
            if (_ccsd.fontSize != null) {
                titleView.setTextSize(_ccsd.fontSize);
                summaryView.setTextSize(_ccsd.fontSize);
            }

            // The cast needs the bound layout's checkbox to be an AppCompatCheckBox; any other
            // widget type throws ClassCastException here.
            AppCompatCheckBox checkboxView = (AppCompatCheckBox) view.findViewById(android.R.id.checkbox);
            if (_ccsd.secondaryColor != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Unchecked and checked map to the same color, so the tint does not change
                    // between the two states.
                    final int[][] state = {
                            {-android.R.attr.state_checked}, // unchecked
                            {android.R.attr.state_checked}  // checked
                    };

                    final int[] color = {
                            _ccsd.secondaryColor,
                            _ccsd.secondaryColor,
                    };
                    ColorStateList colorStateList = new ColorStateList(state, color);
                    checkboxView.setButtonTintList(colorStateList);
                } else {
                    // Before Lollipop the tint call is skipped and the button image is replaced by
                    // a flat ColorDrawable of secondaryColor.
                    checkboxView.setButtonDrawable(new ColorDrawable(_ccsd.secondaryColor));
                }
            }

            // secondaryOpacity sets the alpha of the whole checkbox, separately from the color
            // branch above.
            if (_ccsd.secondaryOpacity != null) {
                checkboxView.setAlpha(_ccsd.secondaryOpacity);
            }
        }
    }

}
