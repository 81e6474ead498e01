package com.briviza.services.portfolio.auth;

import android.app.Dialog;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.collectionview.CollectionActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

/**
 * The sign-in dialog, opened from the drawer's "Sign in" row (the sample project signs in natively): a sign-in
 * with an empty ID shows the ID's error and starts nothing; typing in the field clears the error.
 */
public class NativeAuthenticationFragmentTest extends AppTest {

    @Test
    public void emptyIdShowsItsErrorUntilTyped() {
        CollectionActivity activity = launch().get();
        waitForText(activity, "Welcome to the Portfolio");
        ((DrawerLayout) activity.findViewById(R.id.drawer).getParent()).openDrawer(Gravity.START);
        idle(1500); { DrawerLayout dl=(DrawerLayout) activity.findViewById(R.id.drawer).getParent(); android.support.v7.widget.RecyclerView rv=(android.support.v7.widget.RecyclerView)activity.findViewById(R.id.drawer_list); System.out.println("DBG visible=" + dl.isDrawerVisible(Gravity.START) + " lock=" + dl.getDrawerLockMode(Gravity.START)); dl.openDrawer(Gravity.START, false); idle(300); System.out.println("DBG open=" + dl.isDrawerOpen(Gravity.START) + " vis=" + activity.findViewById(R.id.drawer).getVisibility() + " items=" + rv.getAdapter().getItemCount() + " children=" + rv.getChildCount() + " h=" + rv.getHeight()); for (int i=0;i<rv.getChildCount();i++) System.out.println("DBG child " + rv.getChildAt(i) + " " + (rv.getChildAt(i) instanceof TextView ? ((TextView)rv.getChildAt(i)).getText() : "")); }
        System.out.println("DBG texts " + shownTexts(activity) + " auth=" + com.briviza.services.portfolio.MainApplication.getApplication().getApplicationGraph().get(com.briviza.services.portfolio.entitlement.EntitlementService.class).hasAuthentication());
        tap(activity, waitForText(activity, activity.getString(R.string.menu_sign_in)));

        idle(500); System.out.println("DBG frag=" + activity.getFragmentManager().findFragmentByTag("AuthDialog") + " latest=" + ShadowDialog.getLatestDialog() + " open=" + ((DrawerLayout) activity.findViewById(R.id.drawer).getParent()).isDrawerOpen(Gravity.START));
        Dialog dialog = waitFor("the sign-in dialog", () -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            return (shown != null && shown.isShowing() && shown.findViewById(R.id.auth_edit_id) != null) ? shown : null;
        });
        EditText id = (EditText) dialog.findViewById(R.id.auth_edit_id);
        ((EditText) dialog.findViewById(R.id.auth_edit_password)).setText("secret");
        TextView error = (TextView) dialog.findViewById(R.id.auth_error_text);

        dialog.findViewById(R.id.auth_button_positive).performClick();
        idle(200);
        assertEquals(activity.getString(R.string.authenticationBadUsername), error.getText().toString());
        assertEquals(null, activity.getFragmentManager().findFragmentByTag("AuthProgressDialog"));

        id.setText("reader@example.com");
        idle(200);
        assertEquals("", error.getText().toString());
    }
}
