/*
 * Hosts the preflight project list behind a left navigation drawer. onCreate builds three legal
 * link entries, each a label and a parsed Uri taken from string resources, and hands them to
 * PreflightDrawerAdapter. It then wires the toolbar and ActionBarDrawerToggle and swaps a
 * PreflightProjectsFragment into the container. onStart reopens a collection when
 * PreferencesService holds a stored publication, and sends the user to login when the auth manager
 * reports no session. The toggle is synced in onPostCreate and told about configuration changes so
 * its indicator keeps matching the drawer.
 */
package com.briviza.services.portfolio.preflightview;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.utils.DpsActivity;
import com.briviza.services.portfolio.utils.PreferencesService;
import com.briviza.services.portfolio.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class PreflightDrawerActivity extends DpsActivity
{
    /* Injected fields */
    @Inject
    PreferencesService _preferencesService;

    /**
     * Label and target Uri for each drawer menu entry, in display order; the adapter draws entry i
     * at row i+1, after the profile row.
     */
    private List<Pair<String, Uri>> _drawerOptions;
    private ActionBarDrawerToggle _drawerToggle;
    private DrawerLayout          _drawerLayout;
    private RecyclerView          _drawerList;
    private TextView              _title;
    private Toolbar               _toolbar;
    private PreflightDrawerAdapter _drawerAdapter;

    public PreflightDrawerActivity()
    {
        super();
        // Injection runs before any lifecycle callback, which onStart depends on for
        // _preferencesService.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preflight_drawer);

        _drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        _drawerList   = (RecyclerView) findViewById(R.id.left_drawer);
        // Adding entries in this order fixes the menu order: terms of use at row 1, privacy policy
        // at row 2, third-party notices at row 3.
        _drawerOptions = new ArrayList<Pair<String,Uri>>();
        _drawerOptions.add(new Pair<String,Uri>(getResources().getString(R.string.preflight_drawer_terms_of_use), UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_terms_of_use_url))));
        _drawerOptions.add(new Pair<String,Uri>(getResources().getString(R.string.preflight_drawer_privacy_policy), UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_privacy_policy_url))));
        _drawerOptions.add(new Pair<String,Uri>(getResources().getString(R.string.preflight_drawer_third_party_notices), UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_third_party_notices_url))));

        // The list's size does not depend on its contents, which lets RecyclerView skip
        // re-measuring when the adapter changes.
        _drawerList.setHasFixedSize(true);
        _drawerList.setLayoutManager(new LinearLayoutManager(this));

        // Specify an adapter
        _drawerAdapter = new PreflightDrawerAdapter(_drawerOptions, this);
        _drawerList.setAdapter(_drawerAdapter);

        _toolbar = (Toolbar) findViewById(R.id.drawer_toolbar);
        // The toolbar must become the support action bar before the getSupportActionBar calls
        // below, which configure this toolbar.
        setSupportActionBar(_toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The built-in title is hidden; the custom _title view shows the heading instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        /*  Title (almost like set title but it allows to custom the text format, font, color etc)
         */
        _title = (TextView) findViewById(R.id.drawer_title);
        _title.setText(R.string.preflight_my_projects);

        /*  ActionBarDrawerToggle ties together the proper interactions
            between the sliding drawer and the action bar app icon
         */
        _drawerToggle = new ActionBarDrawerToggle(
                this,                              /* host Activity */
                _drawerLayout,                     /* DrawerLayout object */
                _toolbar,                          /* Toolbar to use */
                R.string.openDrawer,               /* "open drawer" description for accessibility */
                R.string.closeDrawer               /* "close drawer" description for accessibility */
        );

        _drawerToggle.setDrawerIndicatorEnabled(true);
        // Registering the toggle as the drawer listener lets it animate its indicator as the
        // drawer opens and closes.
        _drawerLayout.setDrawerListener(_drawerToggle);

        /*  Open projects fragment
         */
        FragmentManager fm = getSupportFragmentManager();
        PreflightProjectsFragment projectsFragment = new PreflightProjectsFragment();

        FragmentTransaction transaction = fm.beginTransaction();
        // replace removes whatever fragment sits in the container and installs the projects
        // fragment under the tag projects_fragment_tag, so it can be found by that tag later.
        transaction.replace(R.id.preflight_fragment_container, projectsFragment, "projects_fragment_tag");
        transaction.commit();

    }

    @Override
    protected void onStart()
    {
        /* Re-open collection and other activity if needed */
        super.onStart();

        /* Process deeplink */
        if (_preferencesService.getString("PreflightPublication") != null)
        {
            // The stored publication and orientation are passed as they are;
            // PreflightLoginActivity clears the publication on logout, so this jump is skipped
            // after a logout.
            PreflightNavigator.goToCollectionActivity(this,
                    _preferencesService.getString("PreflightPublication"),
                    _preferencesService.getString("PreflightOrientation"));
        }

        /* Logged out while using the app */
        if (!AdobeAuthManager.sharedAuthManager().isAuthenticated())
        {
            // With the adapter detached, the notifyDataSetChanged call below redraws nothing in
            // this case.
            _drawerList.setAdapter(null); // avoid showing the user name
            PreflightNavigator.goToLoginActivity(this);
        }

        // Every row is rebound, and the profile row reads the current user again from the auth
        // manager on each bind.
        _drawerAdapter.notifyDataSetChanged(); // update profile information
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        _drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards the new configuration so the toggle can refresh its indicator.
        _drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed()
    {
        // Back closes an open drawer first; only when the drawer is already closed does the
        // default back handling run.
        if (_drawerLayout.isDrawerOpen(_drawerList))
        {
            _drawerLayout.closeDrawer(_drawerList);
        }
        else
        {
            super.onBackPressed();
        }
    }

}
