/*
 * RecyclerView adapter for the drawer list. Row 0 is a profile header filled from the auth
 * manager's current user, rows 1 to n show the dataset entries, and the last row is a static legal
 * item, so the count is the dataset size plus two. getItemViewType returns a layout resource id,
 * which onCreateViewHolder inflates directly and uses to pick between ProfileViewHolder and the
 * plain ViewHolder. onBindViewHolder recomputes the type from the position to decide what to fill.
 * A profile click opens the profile screen, and a menu click hands the entry's Uri to UriUtils.
 */
package com.briviza.services.portfolio.preflightview;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.utils.UriUtils;

import java.util.List;

public class PreflightDrawerAdapter extends RecyclerView.Adapter<PreflightDrawerAdapter.ViewHolder> {

    /**
     * Kept by reference; entry i is drawn at row i+1 because the profile row comes first.
     */
    private final List<Pair<String, Uri>> _dataset;
    /**
     * Cast to Activity when the profile row is clicked, so it must be an Activity.
     */
    private final Context                 _context;

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public final TextView _textView;

        public ViewHolder(View view)
        {
            super(view);
            _textView = (TextView) view.findViewById(R.id.option_text);
        }

    }

    /**
     * Extends ViewHolder so onCreateViewHolder can return either kind through one return type; the
     * profile row adds picture, name and email views.
     */
    public static class ProfileViewHolder extends ViewHolder
    {
        public final ImageView _profilePic;
        public final TextView  _profileName;
        public final TextView  _profileEmail;

        public ProfileViewHolder(View view)
        {
            super(view);
            _profilePic     = (ImageView) view.findViewById(R.id.drawer_profile_picture);
            _profileName    = (TextView) view.findViewById (R.id.drawer_profile_name);
            _profileEmail   = (TextView) view.findViewById (R.id.drawer_profile_email);
        }
    }

    private void updateProfilePicture()
    {
    }

    public PreflightDrawerAdapter(List<Pair<String,Uri>> dataset, Context context)
    {
        _dataset = dataset;
        _context = context;
    }

    @Override
    public int getItemViewType(int position)
    {
        // The profile check comes first. With three entries the count is 5, so position 0 is the
        // profile, position 4 is legal, and positions 1 to 3 are menu rows; with an empty dataset,
        // position 0 is the profile and position 1 is legal.
        return (position==0)?R.layout.drawer_preflight_profile_item:
               ((position==getItemCount()-1)?R.layout.drawer_preflight_legal_item:R.layout.drawer_preflight_menu_item);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public PreflightDrawerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        PreflightDrawerAdapter.ViewHolder vh;
        // Each holder wraps a child found by id in the inflated layout rather than the layout's
        // root, so itemView and the click listeners set during binding belong to that child.
        if (viewType==R.layout.drawer_preflight_profile_item)
        {
            LinearLayout profileView = (LinearLayout) v.findViewById (R.id.drawer_profile_layout);
            vh = new ProfileViewHolder(profileView);
        }
        else
        {
            RelativeLayout pinLayout = (RelativeLayout) v.findViewById(R.id.option_layout);
            vh = new ViewHolder(pinLayout);
        }
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(PreflightDrawerAdapter.ViewHolder holder, final int position)
    {
        // Get element from your dataset at this position and replace the contents of the view
        // with that element
        int itemId = getItemViewType(position);

        // The type is derived from the position by the same rule as getItemViewType, so it matches
        // the holder created for that type.
        if (itemId==R.layout.drawer_preflight_profile_item)
        {
            ProfileViewHolder profileHolder = (ProfileViewHolder) holder;
            // The profile is fetched on every bind, so a notifyDataSetChanged from the activity
            // refreshes the name and email.
            AdobeAuthUserProfile profile = AdobeAuthManager.sharedAuthManager().getUserProfile();
            profileHolder._profileName.setText(profile.getDisplayName());
            profileHolder._profileEmail.setText(profile.getEmail());

            profileHolder.itemView.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    PreflightNavigator.goToProfileActivity((Activity)_context);
                }
            });

            updateProfilePicture();
        }
        else
        if (itemId==R.layout.drawer_preflight_legal_item)
        {
            // Legal item has nothing to bind
        }
        else //  R.layout.drawer_preflight_menu_item
        {
            // The row is offset by one for the profile row: row 1 shows dataset index 0 and row 3
            // shows index 2.
            holder._textView.setText(_dataset.get(position-1).first);
            holder.itemView.setOnClickListener( new View.OnClickListener()          {
                @Override public void onClick(View v)
                {
                    // position is captured at bind time; the click looks the entry up again and
                    // passes only its Uri.
                    UriUtils.handleUri(null, null, _dataset.get(position-1).second, false);
                }
            } );
        }
    }

    @Override
    public int getItemCount()
    {
        // The two extra rows are the profile header and the legal footer.
        return _dataset.size()+2;
    }
}
