package com.briviza.services.portfolio.preflightview;

import android.support.v7.widget.GridLayoutManager;

// Publication cards take one column, every other row spans the full width
class PreflightProjectsFragment$3 extends GridLayoutManager.SpanSizeLookup
{
	final PreflightProjectsFragment _fragment;
	final int _columns;
	
	PreflightProjectsFragment$3(PreflightProjectsFragment fragment, int columns)
	{
		super();
		_fragment = fragment;
		_columns = columns;
	}
	
	@Override
	public int getSpanSize(int position)
	{
		int span;
		// Only cards (type 1) take a single column. For example, with 3 columns a header spans 3
		// and cards sit three per row.
		switch (_fragment._projectsAdapter.getItemViewType(position))
		{
		case 1:
			span = 1;
			break;
		default:
			span = _columns;
			break;
		}
		return span;
	}
}
