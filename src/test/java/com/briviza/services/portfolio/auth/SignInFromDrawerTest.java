/*
 * Drives sign-in and sign-out through the drawer row against the test services server, and checks
 * the result with EntitlementService.isAuthenticated from the application graph. The native test
 * types into the AuthDialog fragment's fields. The web test restarts the server on a copied data
 * folder whose project signs in through the web, posts the sign-in form itself and passes the
 * resulting redirect to the dialog's WebViewClient. openDrawer waits until any earlier drawer has
 * slid away, so rows are tapped only on a fully shown drawer, and the row's text then shows
 * whether the app counts the user as signed in.
 */
package com.briviza.services.portfolio.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.entitlement.EntitlementService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import server.ServicesServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in and sign-out from the drawer's sign-in row, against the users of stubs/server/data/users.json. The
 * empty-field errors of the sign-in dialog are NativeAuthenticationFragmentTest's.
 */
public class SignInFromDrawerTest extends AppTest {

    /**
     * An account in the server's users.json; PASSWORD is the password it accepts.
     */
    private static final String USER = "reader@example.com";
    private static final String PASSWORD = "portfolio-reader";

    /**
     * TemporaryFolder gives each test a fresh folder that is deleted afterwards; only the web
     * sign-in setup uses it.
     */
    @Rule
    public TemporaryFolder _data = new TemporaryFolder();

    /**
     * Waits for the first card, so the first page has loaded before the drawer is used.
     */
    private CollectionActivity launchToFirstPage() {
        CollectionActivity activity = launch().get();
        waitForText(activity, "Welcome to the Portfolio");
        return activity;
    }

    /** Opens the drawer and taps its sign-in row once it reads the given text. */
    private void tapDrawerRow(CollectionActivity activity, String text) {
        openDrawer(activity);
        tap(activity, waitForText(activity, text));
    }

    /**
     * Opens the drawer once a closing one has slid out: the drawer slides only as the window is drawn, and a tap on a
     * drawer still sliding starts a drag instead of a click.
     */
    private void openDrawer(CollectionActivity activity) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer).getParent();
        View decor = activity.getWindow().getDecorView();
        // One bitmap the size of the window is reused for every draw; each draw of the decor moves
        // the drawer's slide forward.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        waitFor("the drawer closed", () -> {
            decor.draw(canvas);
            return !drawer.isDrawerVisible(GravityCompat.START);
        });
        // Opened with animate false, so the drawer is fully shown at once without any drawing.
        drawer.openDrawer(GravityCompat.START, false);
    }

    /**
     * Finds the fragment by tag, but counts it only once its dialog exists and is showing, since a
     * fragment can be added before its dialog appears. The cast is unchecked, so a fragment of
     * another type fails only where the caller uses it.
     */
    private <T extends DialogFragment> T waitForDialogFragment(CollectionActivity activity, String tag) {
        return waitFor("the dialog " + tag, () -> {
            @SuppressWarnings("unchecked")
            T fragment = (T) activity.getFragmentManager().findFragmentByTag(tag);
            return (fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing()) ? fragment : null;
        });
    }

    private static boolean isSignedIn() {
        return MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class).isAuthenticated();
    }

    @Test
    public void nativeSignInShowsTheServicesErrorThenSignsIn() {
        CollectionActivity activity = launchToFirstPage();
        tapDrawerRow(activity, activity.getString(R.string.menu_sign_in));
        Dialog dialog = waitForDialogFragment(activity, "AuthDialog").getDialog();
        EditText password = (EditText) dialog.findViewById(R.id.auth_edit_password);
        TextView error = (TextView) dialog.findViewById(R.id.auth_error_text);
        ((EditText) dialog.findViewById(R.id.auth_edit_id)).setText(USER);

        // With a wrong password the dialog must stay open, show the not-temporary failure message
        // and leave nobody signed in.
        password.setText("not-the-password");
        dialog.findViewById(R.id.auth_button_positive).performClick();
        String refused = activity.getString(R.string.authenticationFailedNotTemporary);
        waitFor("the service's refusal", () -> refused.contentEquals(error.getText()));
        assertTrue(dialog.isShowing());
        assertFalse(isSignedIn());

        // The same dialog is reused with the right password; the dialog closing is the sign that
        // sign-in succeeded.
        password.setText(PASSWORD);
        dialog.findViewById(R.id.auth_button_positive).performClick();
        waitFor("the dialog closed", () -> !dialog.isShowing());
        assertTrue(isSignedIn());
        openDrawer(activity);
        waitForText(activity, activity.getString(R.string.menu_sign_out));
    }

    @Test
    public void signOutFromTheDrawer() throws Exception {
        CollectionActivity activity = launchToFirstPage();
        // Signs in directly through the service, skipping the dialog, so the drawer should then
        // offer sign-out.
        MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class).authenticate(USER, PASSWORD, null);
        assertTrue(isSignedIn());

        tapDrawerRow(activity, activity.getString(R.string.menu_sign_out));
        // Waits for isSignedIn to turn false instead of asserting it at once.
        waitFor("the sign-out", () -> !isSignedIn());
        openDrawer(activity);
        waitForText(activity, activity.getString(R.string.menu_sign_in));
    }

    @Test
    public void webSignInCallbackShowsItsErrorOrSignsIn() throws IOException {
        useProjectSignInThroughTheWeb();
        CollectionActivity activity = launchToFirstPage();

        tapDrawerRow(activity, activity.getString(R.string.menu_sign_in));
        finishWebSignIn(activity, "password=wrong");
        // Looks for the authenticationWebError text inside the latest dialog that is showing; a
        // dialog without that text does not count.
        Dialog alert = waitFor("the error alert", () -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            return (shown != null && shown.isShowing() && findIn(shown.getWindow().getDecorView(), activity.getString(R.string.authenticationWebError))) ? shown : null;
        });
        // The alert is dismissed and the UI left to settle, so the next tap reaches the drawer and
        // not the alert.
        alert.dismiss();
        idle(500);
        assertFalse(isSignedIn());

        tapDrawerRow(activity, activity.getString(R.string.menu_sign_in));
        finishWebSignIn(activity, "password=" + PASSWORD);
        waitFor("the sign-in", SignInFromDrawerTest::isSignedIn);
        openDrawer(activity);
        waitForText(activity, activity.getString(R.string.menu_sign_out));
    }

    /**
     * Plays the sign-in page (a WebView runs no page here): posts its form to the page the dialog loaded, then hands
     * the page's final redirect to the dialog's WebViewClient, as the WebView does.
     */
    private void finishWebSignIn(CollectionActivity activity, String passwordField) throws IOException {
        WebViewAuthenticationFragment fragment = waitForDialogFragment(activity, "WebViewAuthenticationFragment");
        WebView webView = (WebView) fragment.getDialog().findViewById(R.id.authentication_view);
        String page = shadowOf(webView).getLastLoadedUrl();
        // The dialog must have loaded the server's WebSignIn page on the test port, with a uuid
        // query.
        assertTrue(page, page.startsWith("http://127.0.0.1:" + SERVICES_PORT + "/entitlement/WebSignIn?uuid="));

        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the 302's Location header, the callback the page ends on,
        // can be read and handed to the app.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // passwordField already holds both the field name and its value.
            out.write(("emailAddress=" + USER + "&" + passwordField).getBytes(StandardCharsets.UTF_8));
        }
        // Both test calls pass through this assertion, so the server answers the wrong and the
        // right password alike with a 302; only the Location differs.
        assertEquals(302, connection.getResponseCode());
        String callback = connection.getHeaderField("Location");
        connection.disconnect();

        // The callback URL goes to shouldOverrideUrlLoading, the hook through which a WebView
        // hands a navigation to its client. The fragment is then expected to remove itself.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback);
        // isAdded turns false once the fragment has been removed.
        waitFor("the sign-in page closed", () -> !fragment.isAdded());
    }

    /** Restarts the services on a copy of the sample data whose project signs in through the web. */
    private void useProjectSignInThroughTheWeb() throws IOException {
        // Copies the whole data tree. Files.walk visits each directory before its entries, so
        // folders exist before their files are copied. The root itself is skipped because
        // newFolder has already created it.
        Path source = new File(ServicesServer.DEFAULT_DATA_FOLDER).toPath();
        Path copy = _data.newFolder("web-sign-in").toPath();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (!file.equals(source)) {
                    Files.copy(file, copy.resolve(source.relativize(file).toString()));
                }
            }
        }
        // The settings are edited as plain text. Only the exact "authentication": "native" pair,
        // with that spacing, becomes "web"; any other spelling is left unchanged and the project
        // keeps native sign-in.
        Path project = copy.resolve("5a1e0c3b-7d2f-4c8e-9b61-0f3d2a4c5e71/project.json");
        String settings = new String(Files.readAllBytes(project), StandardCharsets.UTF_8);
        Files.write(project, settings.replace("\"authentication\": \"native\"", "\"authentication\": \"web\"").getBytes(StandardCharsets.UTF_8));

        // The running server is stopped before a new one, serving the copy, starts on the same
        // port.
        _server.stop();
        _server = new ServicesServer(copy.toFile());
        _server.start(SERVICES_PORT);
    }

    /**
     * Depth-first search for a TextView whose text equals text exactly and that isShown, which
     * needs the view and all its ancestors to be visible.
     */
    private static boolean findIn(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (findIn(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
