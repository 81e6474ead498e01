/*
 * Feeds a RecyclerView with a mixed list of account headers, publication cards and two kinds of
 * error rows. getItemViewType maps each element's class to a type number, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder casts the element back and fills the holder,
 * so all three must stay in step. Tapping a card makes that publication current, saves it and the
 * orientation to preferences, sets the entitlement project and opens its collections. Publication
 * holders load logos with Glide and follow each publication's logo-changed signal.
 */
package com.briviza.services.portfolio.preflightview;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.model.preflight.MasterAccount;
import com.briviza.services.portfolio.model.preflight.PreflightPublication;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.PreferencesService;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.util.List;

import javax.inject.Inject;

public class PreflightProjectsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * Marker types: an instance placed in the item list shows the no-projects or no-accounts error
	 * row.
	 */
	static class NoProjectsError {}
	static class NoAccountsError {}
	
	private Activity _context;
	/**
	 * Held by reference, not copied, so the adapter shows whatever the caller later puts in this
	 * list.
	 */
	private List<Object> _items;
	@Inject PreferencesService _preferencesService;
	@Inject ThreadUtils _threadUtils;
	@Inject DeviceUtils _deviceUtils;
	@Inject EntitlementService _entitlementService;
	
	public PreflightProjectsAdapter(Activity context, List<Object> items)
	{
		_context = context;
		_items = items;
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		RecyclerView.ViewHolder holder = null;
		
		switch (viewType)
		{
		// Type numbers follow getItemViewType: 0 is the account header and 1 the publication card,
		// while 2 and 3 share the error layout and differ only in the text bound later.
		case 0:
			holder = new AccountViewHolder(
					LayoutInflater	.from(parent.getContext())
									.inflate(R.layout.view_project_header, parent, false));
			break;
		case 1:
			holder = new PublicationViewHolder(
					LayoutInflater	.from(parent.getContext())
									.inflate(R.layout.view_project_card, parent, false));
			break;
		case 2:
		case 3:
			holder = new ErrorViewHolder(
					LayoutInflater	.from(parent.getContext())
									.inflate(R.layout.view_project_error, parent, false));
			break;
		default:
			DpsLog.e(DpsLogCategory.PREFLIGHT, "Unknown view type for recycler view");
		}
		
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		Object o = _items.get(position);
		
		switch (getItemViewType(position))
		{
		case 0:
			AccountViewHolder accountHolder = (AccountViewHolder)holder;
			MasterAccount account = (MasterAccount)o;
			accountHolder.accountView.setText(account.getTitle());
			break;
		case 1:
			PublicationViewHolder publicationHolder = (PublicationViewHolder)holder;
			
			final PreflightPublication publication = (PreflightPublication)o;
			
			publicationHolder.nameView.setText(publication.getTitle());
			
			publicationHolder.itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The listener reads the publication captured at bind time; each bind installs
					// a new listener, so a recycled card opens the publication last bound to it.
					MainApplication.setPublication(publication.getEdsPublication());
					
					// The orientation and the publication id are saved as strings under fixed keys
					// before navigation, and the same orientation string goes to the collection
					// screen.
					_preferencesService.setString(
							"PreflightOrientation",
							_deviceUtils.getCurrentOrientation().toString());
					
					_preferencesService.setString(
							"PreflightPublication", publication.getId());
					
					_entitlementService.setProjectId(publication.getId());
					
					PreflightNavigator.goToCollectionActivity(
						_context, publication.getId(), _deviceUtils.getCurrentOrientation().toString());
				}
			});
			
			// Runs before the refresh below, so this holder is already subscribed to the
			// publication's logo signal when the refresh is requested.
			publicationHolder.setPublication(publication);
			
			if (!publication.isRecent())
			{
				publication.refreshLogo();
			}
			break;
		case 2:
			ErrorViewHolder accountErrorHolder = (ErrorViewHolder)holder;
			accountErrorHolder.descriptionView.setText(R.string.preflight_error_no_accounts);
			break;
		case 3:
			ErrorViewHolder projectErrorHolder = (ErrorViewHolder)holder;
			projectErrorHolder.descriptionView.setText(R.string.preflight_error_no_projects);
			break;			
		}
	}

	@Override
	public int getItemCount()
	{
		return _items.size();
	}

	@Override
	public int getItemViewType(int position)
	{
		Object o = _items.get(position);
		
		if (o instanceof MasterAccount) {
			return 0;
		}
		else if (o instanceof PreflightPublication)
		{
			return 1;
		}
		else if (o instanceof NoAccountsError)
		{
			return 2;
		}
		else if (o instanceof NoProjectsError)
		{
			return 3;
		}
		
		// An unrecognised element is logged and reported as type 0, the account header.
		DpsLog.e(DpsLogCategory.PREFLIGHT, "Unknown object in recycler view");
		return 0;
	}

	private class PublicationViewHolder extends RecyclerView.ViewHolder
	{
		public TextView nameView;
		public ImageView logoView;
		
		private PreflightPublication _publication;
		/**
		 * Reacts only to non-null dispatches and moves the work to the UI thread. By then the
		 * holder may have been rebound, so the logo loads only if the holder still holds the
		 * publication it had when the signal fired and that publication has a logo URL.
		 */
		private Signal.Handler<String> _logoChangedHandler = new Signal.Handler<String>()
		{
			@Override
			public void onDispatch(String data)
			{
				if (data != null)
				{
					final PreflightPublication publicationAtRequestTime = _publication;
					
					_threadUtils.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Make sure the holder still holds the same publication
							if (_publication == publicationAtRequestTime &&
								_publication.getLogoUrl() != null)
							{
								loadLogo();
							}
						}
					});
				}
			}
		};
		
		public PublicationViewHolder(View view)
		{
			super(view);
			nameView = (TextView)view.findViewById(R.id.project_name);
			logoView = (ImageView)view.findViewById(R.id.project_logo);
		}
		
		private void setPublication(PreflightPublication publication)
		{
			// Unsubscribes from the previously bound publication so a recycled holder stops
			// reacting to that publication's logo changes.
			if (_publication != null)
			{
				_publication.getLogoChangedSignal().remove(_logoChangedHandler);
			}
			
			_publication = publication;
			_publication.getLogoChangedSignal().add(_logoChangedHandler);
			
			// The placeholder shows until a load completes; with no URL, Glide.clear cancels any
			// load still pending on this view from an earlier binding, so an old logo cannot land
			// on the new card.
			logoView.setImageResource(R.drawable.preflight_placeholder);
			
			// Load logo if we have an URL, otherwise clear it
			if (_publication.getLogoUrl() != null)
			{
				loadLogo();
			}
			else
			{
				Glide.clear(logoView);
			}
		}
		
		private void loadLogo()
		{
			// Make sure that the activity is still valid
			if (!PreflightProjectsAdapter.this._context.isDestroyed())
			{
				// Build glide stream URL
				LazyHeaders headers = new LazyHeaders.Builder()
					.addHeader("x-dps-edgeauth-token", _publication.getLogoEdgeAuthToken())
					.build();
				// The request carries the publication's edge-auth token as a header, and SOURCE
				// caches the downloaded original on disk.
				GlideUrl url = new GlideUrl(_publication.getLogoUrl(), headers);
				
				// Initiate load
				Glide.with(PreflightProjectsAdapter.this._context)
					.load(url)
					.fitCenter()
					.animate(R.anim.abc_fade_in)
					.placeholder(R.drawable.preflight_placeholder)
					.diskCacheStrategy(DiskCacheStrategy.SOURCE)
					.into(logoView);
			}
		}
	}
	
	private static class AccountViewHolder extends RecyclerView.ViewHolder
	{
		public TextView accountView;
		
		public AccountViewHolder(View view)
		{
			super(view);
			accountView = (TextView)view.findViewById(R.id.account_name);
		}
	}
	
	private static class ErrorViewHolder extends RecyclerView.ViewHolder
	{
		public TextView descriptionView;

		public ErrorViewHolder(View view)
		{
			super(view);
			descriptionView = (TextView)view.findViewById(R.id.error_description);
			// Makes links inside the error text clickable.
			descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
}
