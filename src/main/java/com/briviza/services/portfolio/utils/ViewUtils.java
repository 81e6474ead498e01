package com.briviza.services.portfolio.utils;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Injectable wrappers around view methods, so that they can be mocked in tests.
 */
@Singleton
public class ViewUtils {

	@Inject
	public ViewUtils() { }

	public boolean isAttachedToWindow(View view) {
		// ViewCompat provides this check even on platform versions whose View lacks it.
		return ViewCompat.isAttachedToWindow(view);
	}

	public void addView(ViewGroup parent, View child) {
		parent.addView(child);
	}

}
