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
import static org.junit.Assert.assertNull;

/**
 * The sign-in dialog, opened from the drawer's "Sign in" row (the sample project signs in natively): a sign-in
 * with an empty ID shows the ID's error and starts nothing; typing in the field clears the error.
 */
public class NativeAuthenticationFragmentTest extends AppTest {

    @Test
    public void emptyIdShowsItsErrorUntilTyped() {
        CollectionActivity activity = launch().get();
        waitForText(activity, "Welcome to the Portfolio");
        // Opened without the slide animation, which Robolectric does not run.
        ((DrawerLayout) activity.findViewById(R.id.drawer).getParent()).openDrawer(Gravity.START, false);
        waitForText(activity, activity.getString(R.string.menu_sign_in)).performClick();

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
        assertNull(activity.getFragmentManager().findFragmentByTag("AuthProgressDialog"));

        id.setText("reader@example.com");
        idle(200);
        assertEquals("", error.getText().toString());
    }
}
