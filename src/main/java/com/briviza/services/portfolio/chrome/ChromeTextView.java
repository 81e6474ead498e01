/*
 * Text view that styles itself from a ChromeStyleDescriptor, picking the regular, highlighted or
 * hyperlink color and font fields according to its text type. Callers set the type with
 * setTextType and then call setCustomStyle, because the type is read only when the style is
 * applied.
 */
package com.briviza.services.portfolio.chrome;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.briviza.services.portfolio.utils.FontUtils;

public class ChromeTextView extends TextView implements ChromeView {

    public static int TYPE_REGULAR = 1;
    public static int TYPE_HIGHLIGHT = 2;
    public static int TYPE_HYPERLINK = 3;

    /**
     * Defaults to regular, so a view whose type is never set uses fontColor and fontFace.
     */
    private int _textType = TYPE_REGULAR;

    public ChromeTextView(Context context) {
        super(context);
    }

    public ChromeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChromeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        if (ccsd != null) {
            if (_textType == TYPE_HIGHLIGHT) {
                // If highlighted text color is present, use that
                if (ccsd.fontColorHighlighted != null) {
                    setTextColor(ccsd.fontColorHighlighted);
                }
                // If highlighted text font is present, use that
                if (ccsd.fontFaceHighlighted != null) {
                    setTypeface(fontUtils.getFontFace(ccsd.fontFaceHighlighted));
                }
            } else if (_textType == TYPE_HYPERLINK) {
                // If hyperlink color is present, use that
                if (ccsd.hyperlinkFontColor != null) {
                    setTextColor(ccsd.hyperlinkFontColor);
                }
                // If hyperlink font face is present, use that
                if (ccsd.hyperlinkFontFace != null) {
                    setTypeface(fontUtils.getFontFace(ccsd.hyperlinkFontFace));
                }
            } else {
                // Use default font settings
                if (ccsd.fontColor != null) {
                    setTextColor(ccsd.fontColor);
                }
                if (ccsd.fontFace != null) {
                    setTypeface(fontUtils.getFontFace(ccsd.fontFace));
                }
            }

            if (ccsd.fontSize != null) {
                setTextSize(ccsd.fontSize);
            }
        }
    }

    /**
     * Only stores the type; setCustomStyle must be called afterwards for it to take effect.
     */
    public void setTextType(int textType) {
        _textType = textType;
    }
}
