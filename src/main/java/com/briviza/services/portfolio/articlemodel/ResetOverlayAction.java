package com.briviza.services.portfolio.articlemodel;

/**
 * Restores the target overlay to its default state without any animation.
 */
public final class ResetOverlayAction extends OverlayAction
{

}
