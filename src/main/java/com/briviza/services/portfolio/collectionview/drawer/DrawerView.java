/*
 * Hosts the drawer's vertical RecyclerView inside a LinearLayout. The constructor fills the
 * @Inject service fields from the application graph. init() must then be called once the
 * drawer_list child exists, to attach a LinearLayoutManager and a DrawerAdapter built from those
 * services. Until init() runs, getDrawerAdapter() returns null, so setCollectionContext() only
 * logs and scrollToSelectedItem() does nothing. The state save and restore methods use
 * _layoutManager and also need init() first. A suppress flag lets callers freeze layout of the
 * children.
 */
package com.briviza.services.portfolio.collectionview.drawer;

import static com.briviza.services.portfolio.debug.log.DpsLogCategory.DRAWER;

import android.content.Context;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.auth.AuthenticationModel;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.entitlement.EntitlementHelper;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

public class DrawerView extends LinearLayout {

	private Context _context;
	RecyclerView _list;
	LinearLayoutManager _layoutManager;
	@Inject SettingsService _settingsService;
	@Inject ThreadUtils _threadUtils;
	@Inject BackgroundExecutor _executor;	 
	@Inject SignalFactory _signalFactory;
	@Inject AuthenticationModel _authModel;
	@Inject ChromeCustomization _chromeCustomization;
	@Inject EntitlementHelper _entitlementHelper;
	
	private boolean _suppressLayout = false;
	
	public DrawerView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		
		final MainApplication application = MainApplication.getApplication();
		// Injection happens here in the constructor, so every service field is set before init()
		// hands them to the adapter.
		application.getApplicationGraph().inject(this);
	}
	
	public void init() {
		DpsLog.v(DRAWER, "DrawerView@%x init", hashCode());
		// findViewById needs the drawer_list child to be inflated already. If that child is
		// missing, _list is null and the next call throws.
		_list = (RecyclerView)findViewById(R.id.drawer_list);
		_layoutManager = new LinearLayoutManager(getContext());
		_layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		_list.setLayoutManager(_layoutManager);
				
		final DrawerAdapter adapter = new DrawerAdapter(_context, _threadUtils, _signalFactory, _authModel, _settingsService, _executor, _chromeCustomization, _entitlementHelper);
		_list.setAdapter(adapter);
	}
	
	public void setCollectionContext(final CollectionContext collectionContext) {
		if (getDrawerAdapter() != null) {
			getDrawerAdapter().setCollectionContext(collectionContext);
		} else {
			DpsLog.wtf(DRAWER, "DrawerView.setCollectionContext called before drawerView was initialized.");
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// While suppressed, the LinearLayout skips positioning its children, so they keep their
		// last laid-out positions.
		if (!_suppressLayout) {
			super.onLayout(changed, left, top, right, bottom);
		}
	}
	
	public void scrollToSelectedItem() {
		if (getDrawerAdapter() != null) {
			final int selectedIndex = getDrawerAdapter().getSelectedIndex();
			if (selectedIndex != -1) {
				DpsLog.v(DRAWER, "DrawerView@%x >>> scrollToSelectedIndex %d", hashCode(), selectedIndex);
				final int firstIndex = _layoutManager.findFirstCompletelyVisibleItemPosition();
				final int lastIndex = _layoutManager.findLastCompletelyVisibleItemPosition();
				// Only a selection outside the completely visible range causes a scroll. The
				// target is half a visible page beyond the selection, clamped to the list bounds.
				// Example: with items 10..16 visible, half is 3. Selected 4 scrolls to max(1,0)=1,
				// and selected 30 of 40 items scrolls to min(33,39)=33, so the selection ends up
				// near mid-view.
				if (selectedIndex < firstIndex) {
					final int centered = Math.max(selectedIndex - ((lastIndex - firstIndex) / 2), 0);
					_layoutManager.scrollToPosition(centered);
				} else if (selectedIndex > lastIndex) {
					final int centered = Math.min(selectedIndex + ((lastIndex - firstIndex) / 2), getDrawerAdapter().getItemCount() - 1);
					_layoutManager.scrollToPosition(centered);
				}
			}
		}
	}

	public DrawerAdapter getDrawerAdapter() {
		// Before init() there is no list and therefore no adapter
		return _list != null ? (DrawerAdapter) _list.getAdapter() : null;
	}
	
	public void setSuppressLayout(boolean suppressLayout) {
		DpsLog.v(DRAWER, "DrawerView@%x suppressLayout=%s", hashCode(), suppressLayout);
		_suppressLayout = suppressLayout;
	}

	public Parcelable getDrawerState() {
		// Both state methods delegate to the layout manager, which holds the scroll position. The
		// Parcelable returned here is what setDrawerState() expects back.
		return _layoutManager.onSaveInstanceState();
	}
	
	public void setDrawerState(Parcelable drawerState) {
		DpsLog.v(DRAWER, "DrawerView@%x setDrawerState", hashCode());
		_layoutManager.onRestoreInstanceState(drawerState);
	}
}
