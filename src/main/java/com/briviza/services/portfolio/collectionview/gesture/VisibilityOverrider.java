/*
 * Lets a type report that it should be treated as visible.
 */
package com.briviza.services.portfolio.collectionview.gesture;

public interface VisibilityOverrider {

	public boolean actingVisible();

}
