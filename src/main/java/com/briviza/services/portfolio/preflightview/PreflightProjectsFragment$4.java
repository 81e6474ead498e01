package com.briviza.services.portfolio.preflightview;

/**
 * Calls showProjectView when run and holds the fragment until then.
 */
class PreflightProjectsFragment$4 implements Runnable
{
	final PreflightProjectsFragment _fragment;
	
	PreflightProjectsFragment$4(PreflightProjectsFragment fragment)
	{
		_fragment = fragment;
	}
	
	@Override
	public void run()
	{
		_fragment.showProjectView();
	}
}
