package com.briviza.services.portfolio.articlemodel;

/**
 * Stops an animation sequence.
 */
public final class StopOverlayAction extends OverlayAction
{

}
