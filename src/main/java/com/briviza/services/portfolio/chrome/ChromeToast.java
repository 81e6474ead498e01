package com.briviza.services.portfolio.chrome;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briviza.services.portfolio.R;

/**
 * Shows a toast styled from the toast descriptor, or falls back to a plain toast.
 */
public class ChromeToast {

    private ChromeToast() {}

    /**
     * Without a customization or a toast style, the platform's default toast is shown with the
     * same text and duration.
     */
    public static void show(Context context, String text, int duration, ChromeCustomization cc) {
        if (cc != null) {
            // retrieve the style of the toast
            ChromeStyleDescriptor ccsd = cc.getStyleDescriptorFor(ChromeViewType.TOAST_STYLE);
            if (ccsd != null) {
                // Create the layout to contain our view
                LinearLayout layout = new LinearLayout(context);

                // Create a text view to contain our message
                TextView toastView = new TextView(context);
                toastView.setText(text);
                toastView.setGravity(Gravity.CENTER_VERTICAL);

                // Apply the toast style to the text view
                if (ccsd.fontColor != null) {
                    toastView.setTextColor(ccsd.fontColor);
                }
                if (ccsd.fontSize != null) {
                    toastView.setTextSize(ccsd.fontSize);
                }
                if (ccsd.backgroundColor != null) {
                    // backgroundColor only decides whether the pill drawable is used. The colour
                    // itself is not set here.
                    Drawable pillBackgroundDrawable = cc.getCustomDrawable(ChromeViewType.TOAST_STYLE, R.drawable.pill, true);
                    if (pillBackgroundDrawable != null) {
                        toastView.setBackground(pillBackgroundDrawable);
                    }
                }
                if (ccsd.backgroundOpacity != null) {
                    // Opacity is applied to the whole text view, so the text fades along with the
                    // background.
                    toastView.setAlpha(ccsd.backgroundOpacity);
                }
                if (ccsd.fontFace != null) {
                    Typeface font = cc.getFontUtils().getFontFace(ccsd.fontFace);
                    toastView.setTypeface(font);
                }
                if (ccsd.fontSize != null) {
                    toastView.setTextSize(ccsd.fontSize);
                }

                // Padding is in pixels, so its visual size varies with screen density.
                toastView.setPadding(20, 20, 20, 20);
                // Add our text-view to the layout
                layout.addView(toastView);

                // Create our toast and present the layout using the specified duration length.
                Toast toast = new Toast(context);
                toast.setView(layout);
                toast.setDuration(duration);
                toast.show();
                // Returning here keeps the default toast below from also showing.
                return;
            }
        }

        // Without a toast style, use a default implementation instead
        Toast.makeText(context, text, duration).show();
    }
}
