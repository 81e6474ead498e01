/*
 * Fullscreen video controls that, as well as showing and hiding themselves, show or hide the
 * system bars through the video view whenever the activity is in multi-window or immersive mode.
 * Both conditions are read once in the constructor from the hosting context, which is cast to
 * Activity; _deviceUtils must already be injected by the time that read happens.
 */
package com.briviza.services.portfolio.content.overlays;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.briviza.services.portfolio.utils.DeviceUtils;

import javax.inject.Inject;

public class FullscreenCustomVideoControls extends CustomVideoControls {

    @Inject
    DeviceUtils _deviceUtils;

    /**
     * Captured once at construction and only on API 24 and above; later changes in mode are not
     * noticed.
     */
    private final boolean _isInMultiWindowMode;
    private final boolean _immersiveModeEnabled;


    public FullscreenCustomVideoControls(Context context, AttributeSet attr) {
        super(context, attr);

        _immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled((Activity) context);

        if (Build.VERSION.SDK_INT >= 24) {
            _isInMultiWindowMode = ((Activity) context).isInMultiWindowMode();
        } else {
            _isInMultiWindowMode = false;
        }
    }

    @Override
    @SuppressLint("InlinedApi")
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Outside both modes, only the controls' own visibility changes.
        if (!_isInMultiWindowMode && !_immersiveModeEnabled) {
            return;
        }

        // show the system bars together with the controls, hide them otherwise
        if (null != _videoView) {
            // Visible controls keep the layout flags only, so the bars show. Hidden controls also
            // hide the navigation and status bars and dim with low profile, and the immersive flag
            // keeps them hidden until the user brings them back.
            if (visibility == View.VISIBLE) {
                _videoView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                _videoView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_LOW_PROFILE |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                                View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                                View.SYSTEM_UI_FLAG_IMMERSIVE);
            }
        }
    }
}
