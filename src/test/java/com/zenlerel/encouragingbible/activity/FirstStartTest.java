/*
 * Each step builds the next activity from the intent the previous one started, and next checks
 * both its target class and that the previous screen is finishing. The shared text is followed hop
 * by hop, and at the end MainActivity, with no one logged in, goes through LoginActivity before
 * opening PostActivity with it.
 */
package com.zenlerel.encouragingbible.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.RadioGroup;

import com.zenlerel.encouragingbible.Await;
import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.common.SessionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** First start: LaunchActivity, terms, language, then the main screen, with shared content as "post". */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    /**
     * JUnit makes a new instance per test, so this reads the test application's preferences as the
     * screens wrote them.
     */
    private final SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());

    private static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        assertTrue(from.isFinishing());
        return intent;
    }

    @After
    public void tearDown() {
        // Closes every window after each test so late async answers cannot land in the next one.
        Await.closeScreens();
    }

    @Test
    public void sharedPictureIsHandedOnAsItsWholeUri() {
        Uri picture = Uri.parse("content://media/external/images/media/42");
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picture);
        Intent accept = next(Robolectric.buildActivity(LaunchActivity.class, share).setup().get(), AcceptActivity.class);
        // The picture is carried as the full string of its content URI.
        assertEquals(picture.toString(), accept.getStringExtra("post"));
    }

    @Test
    public void sharedTextGoesThroughTermsAndLanguageToMain() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Be strong");
        Intent accept = next(Robolectric.buildActivity(LaunchActivity.class, share).setup().get(), AcceptActivity.class);
        assertEquals("Be strong", accept.getStringExtra("post"));

        AcceptActivity terms = Robolectric.buildActivity(AcceptActivity.class, accept).setup().get();
        terms.findViewById(R.id.continue_button).performClick();
        assertTrue(session.termsAccepted());
        Intent language = next(terms, LanguageActivity.class);
        assertTrue(language.getBooleanExtra("launch", false));
        assertEquals("Be strong", language.getStringExtra("post"));

        LanguageActivity chooser = Robolectric.buildActivity(LanguageActivity.class, language).setup().get();
        // Drains posted work before the radio buttons are clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((RadioGroup) chooser.findViewById(R.id.radio_group)).getChildAt(1).performClick(); // Español
        chooser.findViewById(R.id.done_button).performClick();
        // Picking the second radio button and pressing done stores "es" as the app language.
        assertEquals("es", session.getAppLanguage());
        Intent main = next(chooser, MainActivity.class);
        assertEquals("Be strong", main.getStringExtra("post"));

        // Logged out, the shared text takes the post button's path: log in first, then write it.
        Await.backend();
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // With no user in the session, building MainActivity with a "post" extra at once starts
        // LoginActivity for a result.
        Intent login = shadowOf(mainActivity).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The session and the logged_in broadcast are produced by hand, then the looper is idled
        // so the broadcast reaches the main screen.
        Await.loggedIn("grace", "Grace Miller"); // and the broadcast LoginActivity sends
        Await.sendLocal(new Intent("local_broadcast").putExtra("type", "logged_in"));
        shadowOf(Looper.getMainLooper()).idle();
        // The result echoes the login intent's "from" extra; with it, the main screen continues to
        // PostActivity carrying the shared text.
        shadowOf(mainActivity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("from", login.getIntExtra("from", 0)));
        Intent post = shadowOf(mainActivity).getNextStartedActivityForResult().intent;
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("Be strong", post.getStringExtra("post"));
    }
}
