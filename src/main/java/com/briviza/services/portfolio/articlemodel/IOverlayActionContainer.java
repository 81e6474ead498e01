package com.briviza.services.portfolio.articlemodel;

/**
 * An interface for marking an action or action group as supporting child actions
 */
public interface IOverlayActionContainer
{

}
