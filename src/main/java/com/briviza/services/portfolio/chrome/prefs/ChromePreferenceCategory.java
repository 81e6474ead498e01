/*
 * Preference category header styled on bind from a stored descriptor. Unlike the other preference
 * types here, it uses the highlighted font color and face and styles only the title, while
 * fontSize still comes from the regular size field.
 */
package com.briviza.services.portfolio.chrome.prefs;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.briviza.services.portfolio.chrome.ChromeStyleDescriptor;
import com.briviza.services.portfolio.chrome.ChromeView;
import com.briviza.services.portfolio.utils.FontUtils;

public class ChromePreferenceCategory extends PreferenceCategory implements ChromeView {

    private ChromeStyleDescriptor _ccsd;
    private FontUtils _fontUtils;

    public ChromePreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ChromePreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChromePreferenceCategory(Context context) {
        super(context);
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        // Stored for onBindView; a descriptor set after the header is shown applies only on the
        // next bind.
        _ccsd = ccsd;
        _fontUtils = fontUtils;

    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        if (_ccsd != null) {
            TextView titleView = (TextView) view.findViewById(android.R.id.title);
            // A descriptor with only fontColor and fontFace set leaves the header's color and
            // typeface unchanged, since only the highlighted fields are read.
            if (_ccsd.fontColorHighlighted != null) {
                titleView.setTextColor(_ccsd.fontColorHighlighted);
            }
            if (_ccsd.fontFaceHighlighted != null) {
                titleView.setTypeface(_fontUtils.getFontFace(_ccsd.fontFaceHighlighted));
            }
            if (_ccsd.fontSize != null) {
                titleView.setTextSize(_ccsd.fontSize);
            }
        }

    }
}
