/*
 * Tests sign-up and log-in through LoginActivity, opened the way the main screen's post button
 * opens it for a logged-out user. setUp prepares the backend, stores English and builds
 * MainActivity. open() clicks the post button and builds LoginActivity from the intent
 * MainActivity started for a result. assertLoggedIn waits for the screen to finish, then checks
 * the stored session and the result handed back. tearDown closes the screens after each test.
 */
package com.zenlerel.encouragingbible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlerel.encouragingbible.Await;
import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.common.Constants;
import com.zenlerel.encouragingbible.common.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import example.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Replaced partway through the first test after logging out, so open() reads a freshly started
     * intent.
     */
    private MainActivity mMain;

    @Before
    public void setUp() {
        Await.backend();
        // English is stored so on-screen texts such as the availability message compare against
        // English strings.
        new SessionManager(RuntimeEnvironment.getApplication()).setAppLanguage("en");
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Await.closeScreens();
    }

    /** Opens the screen as the main screen's post button does for a logged-out user (from 209). */
    private LoginActivity open() {
        mMain.findViewById(R.id.fab).performClick();
        // The started intent is reused as-is, so the login screen gets the same extras, including
        // the from value that assertLoggedIn checks in the result.
        return Robolectric.buildActivity(LoginActivity.class,
                shadowOf(mMain).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Taps the "Log in" link under the sign-up form. */
    private static void logInMode(LoginActivity login) {
        TextView link = (TextView) login.findViewById(R.id.login_text_view);
        Spanned text = (Spanned) link.getText();
        // The link is a ClickableSpan inside the text, not a separate view, so the first span's
        // onClick is called directly with the link view.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
    }

    private static EditText field(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    private static void assertLoggedIn(LoginActivity login, String name) {
        // Logging in or registering completes asynchronously; the screen finishing marks the end.
        Await.until(login::isFinishing);
        SessionManager session = new SessionManager(login);
        // The username is the same in every call, so only the display name is a parameter.
        assertEquals("ruth", session.getUsername());
        assertEquals(name, session.getName());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The from value that came in with the opening intent must come back in the result intent.
        assertEquals(Constants.FROM_POST_BUTTON, shadowOf(login).getResultIntent().getIntExtra("from", 0));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void registeredUserIsStoredAndLogsInAgain() {
        LoginActivity login = open();
        field(login, R.id.user_name_edit_text).requestFocus();
        field(login, R.id.user_name_edit_text).setText("ruth");
        field(login, R.id.password_edit_text).requestFocus(); // leaving the name checks it
        TextView info = (TextView) login.findViewById(R.id.user_name_info_text_view);
        // Moving focus away from the name field triggers an availability check, and its answer
        // appears in the info text.
        Await.until(() -> info.getText().toString().equals("* ruth is available"));
        field(login, R.id.password_edit_text).setText("ruth123");
        // The padded name with a run of spaces is stored trimmed and with single spaces, as both
        // the session check and the server record show.
        field(login, R.id.name_edit_text).setText("  Ruth   Adams ");
        field(login, R.id.email_edit_text).setText("ruth@mail.example");
        login.findViewById(R.id.register_button).performClick();
        assertLoggedIn(login, "Ruth Adams");
        // The server's shared state is read while holding the BackendServer class lock.
        synchronized (BackendServer.class) {
            Map<String, Object> ruth = ((List<Map<String, Object>>) BackendServer.state().get("users")).stream()
                    .filter(u -> "ruth".equals(u.get("un"))).findFirst().get();
            assertEquals("ruth123", ruth.get("pw"));
            assertEquals("Ruth Adams", ruth.get("nm"));
            assertEquals("ruth@mail.example", ruth.get("em"));
        }

        Await.closeScreens();
        Await.loggedIn("", ""); // logged out again, the app starts anew
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second round uses log-in mode with the same credentials, so it passes only if the
        // registration was stored on the server.
        login = open();
        logInMode(login);
        field(login, R.id.login_user_name_edit_text).setText("ruth");
        field(login, R.id.login_password_edit_text).setText("ruth123");
        login.findViewById(R.id.login_button).performClick();
        assertLoggedIn(login, "Ruth Adams");
    }

    @Test
    public void wrongPasswordShowsMessageAndStaysLoggedOut() {
        LoginActivity login = open();
        logInMode(login);
        field(login, R.id.login_user_name_edit_text).setText("grace");
        field(login, R.id.login_password_edit_text).setText("grace12");
        login.findViewById(R.id.login_button).performClick();

        Await.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unauthorized", ShadowToast.getTextOfLatestToast());
        // An empty stored username means no session was saved, and the screen stays open for
        // another try.
        assertEquals("", new SessionManager(login).getUsername());
        assertFalse(login.isFinishing());
    }
}
