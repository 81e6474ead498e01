package com.briviza.services.portfolio.articlemodel;

/**
 * An interface for all overlay bindings
 */
public interface IOverlayBinding
{

}
