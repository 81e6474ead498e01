/*
 * Drawer menu row that keeps the descriptor and font helper passed to setCustomStyle so it can
 * later switch between selected and deselected looks. setCustomStyle applies the base font color,
 * face, opacity and size. setSelectedWithDefault and setDeselectedWithDefault then swap
 * background, text color, alpha and typeface, and fall back to the caller's default background
 * color when there is no descriptor or no matching color.
 */
package com.briviza.services.portfolio.chrome;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.utils.FontUtils;

public class DrawerMenuItemView extends TextView implements ChromeView {

    /**
     * Set by setCustomStyle and null until then; while null, both selection methods only set the
     * default background.
     */
    private ChromeStyleDescriptor _ccsd;
    private FontUtils _fontUtils;

    public DrawerMenuItemView(Context context) {
        super(context);
        init(context, null);
    }

    public DrawerMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DrawerMenuItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DrawerMenuItemView);

            array.recycle();
        }

    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {

        _ccsd = ccsd;
        _fontUtils = fontUtils;


        if (ccsd != null) {
            if (ccsd.fontColor != null) {
                setTextColor(ccsd.fontColor);
            }
            if (ccsd.fontFace != null) {
                setTypeface(_fontUtils.getFontFace(ccsd.fontFace));
            }
            // backgroundOpacity sets the alpha of the whole view, so it also fades the text.
            if (ccsd.backgroundOpacity != null) {
                setAlpha(ccsd.backgroundOpacity);
            }
            if (_ccsd.fontSize != null) {
                setTextSize(_ccsd.fontSize);
            }
        }
    }

    /**
     * The selected background comes from primaryColor, or else from the default. When
     * fontOpacityHighlighted is null, the alpha left by the earlier style or deselection stays,
     * and text size is never changed here.
     */
    public void setSelectedWithDefault(int defaultNavCurrentBackgroundColor) {
        if (_ccsd != null) {
            if (_ccsd.primaryColor != null) {
                setBackgroundColor(_ccsd.primaryColor);
            } else {
                setBackgroundColor(defaultNavCurrentBackgroundColor);
            }

            if (_ccsd.fontColorHighlighted != null) {
                setTextColor(_ccsd.fontColorHighlighted);
            }

            if (_ccsd.fontOpacityHighlighted != null) {
                setAlpha(_ccsd.fontOpacityHighlighted);

            }

            if (_ccsd.fontFaceHighlighted != null) {
                setTypeface(_fontUtils.getFontFace(_ccsd.fontFaceHighlighted));
            }

        } else {
            setBackgroundColor(defaultNavCurrentBackgroundColor);
        }
    }

    /**
     * Restores the base look: backgroundColor or the default, then fontColor, backgroundOpacity as
     * alpha and fontFace, undoing an earlier selection wherever those fields are set.
     */
    public void setDeselectedWithDefault(int defaultNavBackgroundColor) {
        if (_ccsd != null) {
            if (_ccsd.backgroundColor != null) {
                setBackgroundColor(_ccsd.backgroundColor);
            } else {
                setBackgroundColor(defaultNavBackgroundColor);
            }

            if (_ccsd.fontColor != null) {
                setTextColor(_ccsd.fontColor);
            }
            if (_ccsd.backgroundOpacity != null) {
                setAlpha(_ccsd.backgroundOpacity);
            }

            if (_ccsd.fontFace != null) {
                setTypeface(_fontUtils.getFontFace(_ccsd.fontFace));
            }

        } else {
            setBackgroundColor(defaultNavBackgroundColor);
        }

    }
}
