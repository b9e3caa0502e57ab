/*
 * Robolectric tests that drive SettingsActivity through the account flows. These cover creating an
 * account, signing in through a dialog, signing out, resetting a password, the privacy screen and
 * the readers' poll. Every test first calls openSettings, which sets no device location, picks
 * market "den" and stores the built activity in settings. The helpers shownFragment, message and
 * signInDialog all read that stored activity. Waits go through waitFor with a condition, so
 * assertions run only after the background result has reached the UI.
 */
package com.dalbebex.app.bovp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.dalbebex.app.bovp.AppTest;
import com.dalbebex.app.bovp.BovpApplication;
import com.dalbebex.app.bovp.ui.fragment.SettingsFragment;
import com.dalbebex.app.bovp.ui.fragment.SettingsLoggedInFragment;
import com.fenrario.bestof.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {

    /**
     * Set only by openSettings; the helpers dereference it, so calling one before openSettings
     * throws NullPointerException.
     */
    private SettingsActivity settings;

    private SettingsActivity openSettings() throws Exception {
        setDeviceLocation(null, null);
        selectMarket("den");
        // setup() runs the activity through create, start and resume, so its views exist for
        // findViewById.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return settings;
    }

    /**
     * Returns whatever fragment sits in the settings container; the tests tell the signed-out and
     * signed-in screens apart by its class.
     */
    private Object shownFragment() {
        return settings.getSupportFragmentManager().findFragmentById(R.id.fragment_settings);
    }

    private String message() {
        return ((TextView) settings.findViewById(R.id.settings_message)).getText().toString();
    }

    /**
     * Assumes the click opens a dialog that ShadowDialog reports as the latest one, and fills its
     * fields by ids from the core R class. Callers here ignore the returned dialog.
     */
    private Dialog signInDialog(String email, String password) {
        settings.findViewById(R.id.settings_sign_in).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(com.dalbebex.core.R.id.mvn_user_email)).setText(email);
        ((EditText) dialog.findViewById(com.dalbebex.core.R.id.mvn_user_password)).setText(password);
        dialog.findViewById(com.dalbebex.core.R.id.mvn_login_button).performClick();
        return dialog;
    }

    @Test
    public void registerThenSignInSwapsToTheSignedInScreenAndSignOutSwapsBack() throws Exception {
        openSettings();
        // nanoTime makes the address differ on every run, so account creation does not meet an
        // address that already exists.
        String email = "reader" + System.nanoTime() + "@example.com";
        ((EditText) settings.findViewById(R.id.settings_email)).setText(email);
        ((EditText) settings.findViewById(R.id.settings_password)).setText("salt&pepper");
        settings.findViewById(R.id.settings_create_account).performClick();
        waitFor(() -> message().length() > 0);
        assertEquals("Your account was created. Sign in to continue.", message());

        // "salt" is the part of the real password before "&". A "Wrong password" toast shows that
        // the characters after "&" are not dropped on the way to the server.
        signInDialog(email, "salt");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("the whole password counts, \"&\" too", "Wrong password", ShadowToast.getTextOfLatestToast());
        signInDialog(email, "salt&pepper");
        waitFor(() -> shownFragment() instanceof SettingsLoggedInFragment);
        assertEquals(email.substring(0, email.indexOf('@')),
                ((TextView) settings.findViewById(R.id.settings_user_name)).getText().toString());

        settings.findViewById(R.id.settings_sign_out).performClick();
        waitFor(() -> shownFragment() instanceof SettingsFragment);
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndStaysSignedOut() throws Exception {
        openSettings();
        signInDialog("ann@example.com", "nope");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertTrue(shownFragment() instanceof SettingsFragment);
    }

    @Test
    public void resetPasswordForAnUnknownEmailShowsTheErrorAndAnEmptyEmailIsNotSent() throws Exception {
        openSettings();
        settings.findViewById(R.id.settings_reset_password).performClick();
        // No message is expected, so there is no condition to wait on. A short sleep and then
        // idling the main looper flush any posted work before checking that the message stayed
        // empty.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("", message());
        ((EditText) settings.findViewById(R.id.settings_email)).setText("nobody@example.com");
        settings.findViewById(R.id.settings_reset_password).performClick();
        waitFor(() -> message().length() > 0);
        assertEquals("No account for nobody@example.com", message());
    }

    @Test
    public void thePrivacyScreenShowsThePolicyLink() throws Exception {
        openSettings();
        settings.findViewById(R.id.settings_privacy).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
        // find picks the view whose text is the policy URL. links[0] requires at least one
        // URLSpan, or the index throws.
        TextView text = (TextView) find(privacy.getWindow().getDecorView(), BovpApplication.PRIVACY_POLICY_URL);
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals(BovpApplication.PRIVACY_POLICY_URL, links[0].getURL());
    }

    @Test
    public void readersPollOpensTheBrowserSignedInAndSettingsSignedOut() throws Exception {
        openSettings();
        // Signed out, the poll screen sends the user straight to SettingsActivity instead of
        // opening a browser.
        ActivityController<ReadersPollActivity> signedOut = Robolectric.buildActivity(ReadersPollActivity.class).setup();
        assertEquals(SettingsActivity.class.getName(), shadowOf(signedOut.get()).getNextStartedActivity().getComponent().getClassName());
        // Pausing, stopping, restarting and resuming stands in for coming back from settings.
        // Since the user is still signed out, the refresh item must start nothing.
        signedOut.pause().stop().restart().resume();
        shadowOf(signedOut.get()).clickMenuItem(R.id.options_refresh);
        assertNull("still signed out: no poll", shadowOf(signedOut.get()).getNextStartedActivity());

        // The token from the sign-in reply is what the poll URL must carry below.
        String token = signIn(settings, "ann@example.com", "annpass").getString("token");
        signedOut.pause().stop().restart().resume();
        assertEquals("back from settings signed in: the poll opens", Intent.ACTION_VIEW,
                shadowOf(signedOut.get()).getNextStartedActivity().getAction());
        assertTrue(signedOut.get().isFinishing());
        ReadersPollActivity poll = Robolectric.buildActivity(ReadersPollActivity.class).setup().get();
        Intent browser = shadowOf(poll).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Built from the market "den", the app id and the token, so signing in as another user
        // changes only the tail.
        assertEquals("http://m.sample-places.example/poll/den?appId=YOUR_MVN_APP_ID&accessToken=" + token, browser.getDataString());
        assertTrue(poll.isFinishing());
    }
}
