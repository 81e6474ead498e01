package com.briviza.services.portfolio.articlemodel;

/**
 * A task to execute on demand.
 */
public abstract class OverlayAction extends BaseOverlayAction
{
	/**
	 * The target of this action, typically one or more overlay names.
	 */
	public String target;
}
