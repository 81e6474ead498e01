/*
 * Plain preference that is styled on bind. setCustomStyle records the descriptor and font helper,
 * and onBindView later copies fontColor, fontFace and fontSize onto the row's title and summary
 * views. Null fields are skipped, so those attributes keep whatever the framework binding set.
 */
package com.briviza.services.portfolio.chrome.prefs;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.briviza.services.portfolio.chrome.ChromeStyleDescriptor;
import com.briviza.services.portfolio.chrome.ChromeView;
import com.briviza.services.portfolio.utils.FontUtils;

public class ChromePreference extends Preference implements ChromeView {

    private ChromeStyleDescriptor _ccsd;
    private FontUtils _fontUtils;

    public ChromePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ChromePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChromePreference(Context context) {
        super(context);
    }


    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        // No view exists yet to style, so nothing is applied here; the values are used on the next
        // bind.
        _ccsd = ccsd;
        _fontUtils = fontUtils;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        if (_ccsd != null) {
            TextView titleView = (TextView) view.findViewById(android.R.id.title);
            TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
            if (_ccsd.fontColor != null) {
                titleView.setTextColor(_ccsd.fontColor);
                summaryView.setTextColor(_ccsd.fontColor);
            }
            if (_ccsd.fontFace != null) {
                // The typeface is looked up once for each view, both times from the same fontFace;
                // the font helper must be non-null whenever fontFace is set.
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
