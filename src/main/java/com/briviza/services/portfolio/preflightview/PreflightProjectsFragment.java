package com.briviza.services.portfolio.preflightview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.preflight.MasterAccount;
import com.briviza.services.portfolio.model.preflight.PreflightPublication;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The projects grid of the drawer activity: each account header followed by its publication cards
 * (or a no-projects row), or a single no-accounts row. Pull-to-refresh and every start reload the
 * accounts; the grid is rebuilt whenever the model reports a refresh.
 */
public class PreflightProjectsFragment extends Fragment
{
	/* Injected fields */
	@Inject ThreadUtils _threadUtils;
	@Inject PreflightModel _preflightModel;

	PreflightProjectsAdapter _projectsAdapter;

	/**
	 * The adapter keeps this list, so it is refilled in place.
	 */
	private final List<Object> _items = new ArrayList<Object>();
	private SwipeRefreshLayout _swipeRefreshLayout;

	/**
	 * Held in a field because the signal keeps its handlers weakly. The model dispatches on its
	 * background thread, so the grid is rebuilt on the UI thread.
	 */
	private final Signal.Handler<List<MasterAccount>> _accountsRefreshedHandler = new Signal.Handler<List<MasterAccount>>()
	{
		@Override
		public void onDispatch(List<MasterAccount> accounts)
		{
			_threadUtils.runOnUiThread(new ShowProjectsRunnable(PreflightProjectsFragment.this));
		}
	};

	public PreflightProjectsFragment()
	{
		super();
		// The adapter requests no supertype binding and the framework recreates fragments through
		// this constructor, so the fragment injects itself.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_preflight_projects, container, false);

		_swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.projects_swipe_refresh);
		_swipeRefreshLayout.setOnRefreshListener(new RefreshAccountsListener(this));

		// The adapter must exist before the span lookup is asked for a size.
		_projectsAdapter = new PreflightProjectsAdapter(getActivity(), _items);

		int columns = getResources().getInteger(R.integer.preflight_project_columns);
		GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
		layoutManager.setSpanSizeLookup(new CardSpanSizeLookup(this, columns));

		RecyclerView projectsList = (RecyclerView) view.findViewById(R.id.projects_list);
		projectsList.setLayoutManager(layoutManager);
		projectsList.setAdapter(_projectsAdapter);

		_preflightModel.getAccountListRefreshedSignal().add(_accountsRefreshedHandler);

		// Show the stored accounts at once; with none stored yet, wait for the refresh.
		if (_preflightModel.getAccounts() != null)
		{
			showProjectView();
		}

		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		_swipeRefreshLayout.setRefreshing(true);
		_preflightModel.refreshAccounts();
	}

	@Override
	public void onDestroyView()
	{
		_preflightModel.getAccountListRefreshedSignal().remove(_accountsRefreshedHandler);
		_projectsAdapter = null;
		_swipeRefreshLayout = null;
		super.onDestroyView();
	}

	/**
	 * Rebuilds the grid from the model's accounts and ends the refresh indicator.
	 */
	void showProjectView()
	{
		// A refresh may end after the view is gone.
		if (_projectsAdapter == null)
		{
			return;
		}

		_items.clear();
		List<MasterAccount> accounts = _preflightModel.getAccounts();
		if (accounts == null || accounts.isEmpty())
		{
			_items.add(new PreflightProjectsAdapter.NoAccountsError());
		}
		else
		{
			for (MasterAccount account : accounts)
			{
				_items.add(account);
				List<PreflightPublication> publications = account.getPublications();
				if (publications == null || publications.isEmpty())
				{
					_items.add(new PreflightProjectsAdapter.NoProjectsError());
				}
				else
				{
					_items.addAll(publications);
				}
			}
		}
		DpsLog.d(DpsLogCategory.PREFLIGHT, "Showing %d project rows", _items.size());

		_projectsAdapter.notifyDataSetChanged();
		_swipeRefreshLayout.setRefreshing(false);
	}

	// Pull-to-refresh reloads the accounts
	private static class RefreshAccountsListener implements SwipeRefreshLayout.OnRefreshListener
	{
		final PreflightProjectsFragment _fragment;

		RefreshAccountsListener(PreflightProjectsFragment fragment)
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

	// Publication cards take one column, every other row spans the full width
	private static class CardSpanSizeLookup extends GridLayoutManager.SpanSizeLookup
	{
		final PreflightProjectsFragment _fragment;
		final int _columns;

		CardSpanSizeLookup(PreflightProjectsFragment fragment, int columns)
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

	/**
	 * Calls showProjectView when run and holds the fragment until then.
	 */
	private static class ShowProjectsRunnable implements Runnable
	{
		final PreflightProjectsFragment _fragment;

		ShowProjectsRunnable(PreflightProjectsFragment fragment)
		{
			_fragment = fragment;
		}

		@Override
		public void run()
		{
			_fragment.showProjectView();
		}
	}
}
