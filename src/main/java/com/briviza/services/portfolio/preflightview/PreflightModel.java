/*
 * Holds the preflight master accounts in one shared instance and keeps them in step with a remote
 * permissions service and the local database. refreshAccounts runs a single request at a time on
 * the background executor. It parses and filters the accounts, hands them to setAccounts, and then
 * dispatches the current list through a signal. setAccounts carries logos over from the old list,
 * clears the table, swaps the list and persists it again. The rest reads that list or shows a
 * prompt that sends the user to the login or drawer screen.
 */
package com.briviza.services.portfolio.preflightview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Pair;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.model.preflight.MasterAccount;
import com.briviza.services.portfolio.model.preflight.PreflightPublication;
import com.briviza.services.portfolio.persistence.PersistenceManager;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.AmasParser;
import com.briviza.services.portfolio.utils.HttpUtils;
import com.briviza.services.portfolio.utils.PreferencesService;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@Singleton
public class PreflightModel {

    /**
     * These fields are filled by the application graph in the constructor; _signalFactory is
     * static and is set by static injection.
     */
    @Inject SettingsService _settingsService;
    @Inject BackgroundExecutor _executor;
    @Inject HttpUtils _httpUtils;
    @Inject AmasParser _amasParser;
    @Inject EntityFactory _entityFactory;
    @Inject PersistenceManager _persistenceManager;
    @Inject static SignalFactory _signalFactory;
    @Inject PreferencesService _preferencesService;

    private List<MasterAccount> _accounts = null;
    /**
     * Guards refreshAccounts so at most one permissions request is in flight; it is set on entry
     * and cleared when the request finishes.
     */
    private final AtomicBoolean _hasCalledForAmasPermission = new AtomicBoolean(false);
    private SignalFactory.SignalImpl<List<MasterAccount>> _accountsListRefreshed = null;
    private AlertDialog _alertDialog = null;
    /**
     * The dialog and the activity it was built for, kept so the prompt is reused while the same
     * activity asks again.
     */
    private Activity _activity = null;

    public PreflightModel() {
        // Injection must come first, because the next two lines use _signalFactory and
        // _entityFactory.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _accountsListRefreshed = _signalFactory.createSignal();
        _accounts = _entityFactory.getPreflightMasterAccounts();
    }

    public SignalFactory.SignalImpl<List<MasterAccount>> getAccountListRefreshedSignal() {
        return _accountsListRefreshed;
    }

    public List<MasterAccount> getAccounts() {
        return _accounts;
    }

    public void refreshAccounts() {
        // Only the caller that flips false to true starts a request. Calls made while one is
        // running return at once and get no dispatch of their own; they see the result through the
        // signal.
        if (_hasCalledForAmasPermission.compareAndSet(false, true)) {
            final AdobeAuthIdentityManagementService ims = AdobeAuthIdentityManagementService.getSharedInstance();
            // The token is read on the calling thread before the task is submitted, and the task
            // captures it.
            final String token = ims.getAccessToken();
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Request request = _httpUtils.createRequestBuilder().
                                url(_settingsService.getAuthEndpoint() + "/permissions").
                                addHeader("Authorization", "Bearer " + token).
                                addHeader("x-dps-api-key", "dps-int-Android-previewer").
                                build();
                        Response response = _httpUtils.getHttpClient().newCall(request).execute();
                        ResponseBody body = response.body();
                        try {
                            if (response.isSuccessful()) {
                                // A null result skips filtering and goes to setAccounts(null),
                                // which clears the stored accounts.
                                ArrayList<MasterAccount> authorBoxes = _amasParser.parsePermissionResponse(body.byteStream());
                                if (authorBoxes != null) {
                                    for (MasterAccount masterAccount : authorBoxes) {
                                        List<PreflightPublication> publications = masterAccount.getPublications();
                                        Collections.sort(publications);

                                        // Without master_admin on the account, drop the publications that grant none of the producer permissions.
                                        if (!masterAccount.getPermissions().contains("master_admin")) {
                                            // A publication is kept if it grants at least one of
                                            // these nine permissions. For example, a publication
                                            // with only "producer_preview" stays, and one with
                                            // only "viewer" is removed.
                                            List<String> grantingPermissions = Arrays.asList(new String[]{"producer_content_add",
                                                    "producer_content_delete", "producer_content_view",
                                                    "producer_content_publish", "producer_preview",
                                                    "producer_layout_add", "producer_layout_delete",
                                                    "producer_layout_view", "producer_layout_publish"});
                                            // Removal goes through the iterator, so the list can
                                            // be changed while it is walked.
                                            for (Iterator<PreflightPublication> iterator = publications.iterator(); iterator.hasNext(); ) {
                                                PreflightPublication project = iterator.next();
                                                if (Collections.disjoint(project.getPermissions(), grantingPermissions)) {
                                                    iterator.remove();
                                                }
                                            }
                                        }
                                    }
                                }
                                setAccounts(authorBoxes);
                            } else {
                                // Only a 404 clears the accounts. Other failing codes, like an
                                // IOException, leave the current list in place.
                                if (response.code() == 404) {
                                    // No author boxes - clear any user data from DB
                                    setAccounts(null);
                                }
                                DpsLog.e(DpsLogCategory.PREFLIGHT, "Unsuccessful response code %s from AMAS", response.code());
                            }
                        } finally {
                            if (body != null) {
                                body.close();
                            }
                        }
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.PREFLIGHT, e, "Failed to make AMAS call");
                    } finally {
                        // Runs on success, on failure and on IOException, so listeners always get
                        // a dispatch, even when the list did not change.
                        _accountsListRefreshed.dispatch(_accounts);
                        // Cleared only after the dispatch, so a new refresh cannot start before
                        // listeners have the result.
                        _hasCalledForAmasPermission.set(false);
                    }
                }
            });
        }
    }

    public boolean isPublicationViewPermitted(String publicationId) {
        // Returns true when any publication in any account has this id. A null id, or a null or
        // empty account list, gives false.
        boolean published = false; // assume not published yet

        if (publicationId != null) {
            if (_accounts != null && !_accounts.isEmpty()) {
                //iterate on all author boxes
                for (MasterAccount masterAccount : _accounts) {
                    //if current issue can be found inside current author box
                    for (PreflightPublication publication : masterAccount.getPublications()) {
                        if (publication.getId().equals(publicationId)) {
                            published = true;
                            break;
                        }
                    }
                }
            }
        }
        return published;
    }

    public void showRevokeAccessPrompt(Activity activity) {
        // Reuses the existing dialog only for the same activity and shows it again if it was
        // dismissed. A different activity gets a new dialog, and the old one is no longer tracked.
        if (_alertDialog != null && Objects.equals(_activity, activity)) {
            if (!_alertDialog.isShowing()) {
                _alertDialog.show();
            }
        } else {
            _activity = activity;

            AlertDialog.Builder builder = new AlertDialog.Builder(_activity);

            builder.setTitle(activity.getResources().getString(R.string.preflight_access_removed_title));
            builder.setMessage(activity.getResources().getString(R.string.preflight_access_removed_body));
            builder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clears both stored preflight selections before leaving, then goes to login
                    // when the user is no longer authenticated and to the drawer otherwise.
                    _preferencesService.setString("PreflightOrientation", null);
                    _preferencesService.setString("PreflightPublication", null);
                    if (!AdobeAuthManager.sharedAuthManager().isAuthenticated()) {
                        PreflightNavigator.goToLoginActivity(_activity);
                    } else {
                        PreflightNavigator.goToDrawerActivity(_activity);
                    }
                }
            });
            // Not cancelable, so the only way out is the OK button and the navigation it triggers.
            builder.setCancelable(false);
            _alertDialog = builder.show();
        }
    }

    public void clearAccounts() {
        setAccounts(null);
    }

    private void setAccounts(List<MasterAccount> accounts) {
        List<MasterAccount> newAccounts = null;
        // Copies the list, so later changes to the caller's list do not affect _accounts; null
        // stays null and means there are no accounts.
        if (accounts != null) {
            newAccounts = new ArrayList<>(accounts);
        }
        // Logos are taken from the old list before _accounts is replaced. For example, an old
        // publication "p1" with a logo URL and edge auth token passes both to the new "p1" through
        // setLogo, but only when both values are non-null.
        if (newAccounts != null && _accounts != null) {
            // Carry the logo values of the current publications over to the new ones with the same id
            Map<String, Pair<String, String>> logos = new HashMap<>();
            for (MasterAccount account : _accounts) {
                for (PreflightPublication pub : account.getPublications()) {
                    String logo = pub.getLogoUrl();
                    String edgeAuthToken = pub.getLogoEdgeAuthToken();
                    if (logo != null && edgeAuthToken != null) {
                        logos.put(pub.getId(), new Pair<>(logo, edgeAuthToken));
                    }
                }
            }
            for (MasterAccount account : newAccounts) {
                for (PreflightPublication pub : account.getPublications()) {
                    Pair<String, String> pair = logos.get(pub.getId());
                    if (pair != null) {
                        pub.setLogo(pair.first, pair.second);
                    }
                }
            }
        }
        // Clear account table
        try {
            // The table is cleared before the new list is stored and persisted, so accounts from
            // the old list do not stay in the database. A SQLException is logged and the swap
            // still goes ahead.
            if (MasterAccount.getDao().isTableExists()) {
                _persistenceManager.clearTable(MasterAccount.class);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PREFLIGHT, e, "Error clearing MasterAccount table");
        }
        // Set before persistAccounts, which reads _accounts; with null nothing is persisted, so
        // the table stays empty.
        _accounts = newAccounts;
        persistAccounts();
    }

    /**
     * Starts a background save for each current account, and does nothing when the list is null.
     */
    public void persistAccounts() {
        if (_accounts != null) {
            for (MasterAccount account : _accounts) {
                account.backgroundPersist();
            }
        }
    }
}
