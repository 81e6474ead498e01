package com.briviza.services.portfolio.content;

import com.briviza.services.portfolio.content.delegates.IPlayable;

/**
 * This interface represents content that is playable.
 */
public interface IPlayableContent
{
	/**
	 * Get the play delegate that controls playback.
	 * 
	 * @return The play delegate.
	 */
	public IPlayable getPlayDelegate();
}
