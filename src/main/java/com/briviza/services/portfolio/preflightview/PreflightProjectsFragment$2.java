package com.briviza.services.portfolio.preflightview;

import android.support.v4.widget.SwipeRefreshLayout;

// Pull-to-refresh reloads the accounts
class PreflightProjectsFragment$2 implements SwipeRefreshLayout.OnRefreshListener
{
	final PreflightProjectsFragment _fragment;
	
	PreflightProjectsFragment$2(PreflightProjectsFragment fragment)
	{
		_fragment = fragment;
	}
	
	@Override
	public void onRefresh()
	{
		// Only asks the model to reload. Nothing here stops the refresh indicator.
		_fragment._preflightModel.refreshAccounts();
	}
}
