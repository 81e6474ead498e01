/*
 * Decides whether extensibility is enabled for a content element. An explicit EnableExtensibility
 * preference wins; otherwise trusted dynamic content is enabled and everything else is not.
 */
package com.briviza.services.portfolio.utils;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.DynamicContent;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExtensibilityUtils {
	@Inject PreferencesService _preferencesService;
	
	@Inject
	public ExtensibilityUtils() {
	}
	
	public boolean isExtensibilityEnabled(ContentElement contentElement) {
		// A stored true or false applies to every element, trusted or not; only a null result
		// falls back to the content check below.
		Boolean isEnabled = _preferencesService.getBoolean("EnableExtensibility");
		// Without an explicit preference, only trusted dynamic content is enabled
		if (isEnabled == null) {
			isEnabled = (contentElement instanceof DynamicContent)
					? ((DynamicContent) contentElement).isTrusted()
					: false;
		}
		
		DpsLog.v(DpsLogCategory.PLUGIN, "%s isExtensibilityEnabled=%b",
				contentElement.getEntityId(), isEnabled);
		return isEnabled;
	}
}
