/*
 * List preference that stores a style descriptor and font helper in setCustomStyle and applies
 * them in onBindView each time the row is bound, setting one font color, face and size on both the
 * title and summary views. A null descriptor leaves the framework styling, and each null field
 * leaves that attribute unchanged.
 */
package com.briviza.services.portfolio.chrome.prefs;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.briviza.services.portfolio.chrome.ChromeStyleDescriptor;
import com.briviza.services.portfolio.chrome.ChromeView;
import com.briviza.services.portfolio.utils.FontUtils;

public class ChromeListPreference extends ListPreference implements ChromeView {

    private ChromeStyleDescriptor _ccsd;
    private FontUtils _fontUtils;

    public ChromeListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChromeListPreference(Context context) {
        super(context);
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        // Takes effect at the next onBindView, not at once.
        _ccsd = ccsd;
        _fontUtils = fontUtils;

    }

    @Override
    protected void onBindView(View view) {
        // Called first so the default binding fills the title and summary before their styling is
        // overwritten.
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
        }

    }
}
