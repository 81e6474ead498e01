package com.briviza.services.portfolio.placeholder;

import android.view.View;
import android.widget.AdapterView;

/**
 * Item click listener holding the fragment it was created for.
 */
class TestSettingsFragment$1 implements AdapterView.OnItemClickListener {
	final TestSettingsFragment fragment;

	TestSettingsFragment$1(TestSettingsFragment fragment)
	{
		this.fragment = fragment;
	}
	
	/**
	 * Selecting an item flips the test setting shown in that row.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		fragment.toggle(position);
	}
}
