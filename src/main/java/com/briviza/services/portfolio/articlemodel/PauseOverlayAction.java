package com.briviza.services.portfolio.articlemodel;

/**
 * Pauses an animation sequence.
 */
public final class PauseOverlayAction extends OverlayAction
{

}
