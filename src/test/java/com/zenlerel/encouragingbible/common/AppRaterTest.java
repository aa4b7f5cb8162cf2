/*
 * Tests start MainActivity under Robolectric and check the rate dialog it shows. The dialog
 * appears only after the stored first launch is moved three days back and enough launches have
 * happened. Five stars followed by submit open the store, either through a market: link or, when
 * nothing handles that link, through the store's web page. One star followed by submit opens a
 * feedback form whose text and email end up in an Answers custom event. Cancelling the dialog
 * stops the star animation. The helpers share the activity field and the session's stored
 * first-launch time.
 */
package com.zenlerel.encouragingbible.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.Await;
import com.zenlerel.encouragingbible.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** The rate dialog as the main screen's start brings it up. */
@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    /**
     * Reads and writes the same preferences that MainActivity and AppRater use, so a test can
     * shift the first launch time and check the auto-rate flag after submitting.
     */
    private final SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
    /**
     * Set by each launch; the store tests read started intents and the package name from the most
     * recent activity.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // A static field is not reset by building a new activity, so it is cleared here before
        // each test.
        AppRater.ALERT_CURRENTLY_SHOWN = false;
        Await.backend();
        session.setAppLanguage("en");
        // Emptied so that oneStarFeedbackIsLogged can take its event as the first in the list.
        Answers.getInstance().getEvents().clear();
    }

    @After
    public void tearDown() {
        Await.closeScreens();
    }

    /** Starts the main screen; returns the rate dialog shown so far, if any. */
    private AlertDialog launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work the activity posted to the main looper, so a dialog shown that way exists
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** System.currentTimeMillis is the real clock here, so the stored first launch moves back instead. */
    private void threeDaysPass() {
        // Moves the stored first launch back by 259,200,000 ms; if it was stored as T, it becomes
        // T − 259,200,000.
        session.setFirstLaunchTime(session.firstLaunchTime() - TimeUnit.DAYS.toMillis(3));
    }

    /** A first launch, then three days later a second (no dialog) and the third. */
    private AlertDialog rateDialog() {
        launch();
        threeDaysPass();
        // In this helper the second launch after the shift still shows no dialog; only the third
        // one does.
        assertNull(launch());
        AlertDialog dialog = launch();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void tap(AlertDialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rateDialogWaitsThreeDays() {
        // Three launches without the shift give no dialog, so the launch count alone is not
        // enough.
        for (int i = 0; i < 3; i++) {
            assertNull(launch());
        }
        threeDaysPass();
        assertTrue(launch().isShowing());
    }

    @Test
    public void fiveStarsOpenTheStore() {
        AlertDialog dialog = rateDialog();
        tap(dialog, R.id.star_button_5);
        tap(dialog, R.id.submit_button);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is built from the running package name.
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertFalse(dialog.isShowing());
        assertTrue(session.getAutoRateStatus());
    }

    @Test
    public void withoutAStoreFiveStarsOpenTheStoresWebPage() {
        AlertDialog dialog = rateDialog();
        // With this setting, startActivity fails for any intent that no activity resolves, so the
        // market: link fails and the app has to fall back.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // nothing takes market: links
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Browser";
        // Registers a browser for exactly this http URI; the app's fallback intent has to match it
        // to be started.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        tap(dialog, R.id.star_button_5);
        tap(dialog, R.id.submit_button);

        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(session.getAutoRateStatus());
    }

    @Test
    public void closingTheDialogBeforeChoosingStopsTheBlink() {
        AlertDialog dialog = rateDialog();
        // cancel runs the same path as the back key, not dismiss.
        dialog.cancel(); // the back key
        ImageButton star = (ImageButton) dialog.findViewById(R.id.star_button_1);
        Drawable shown = star.getDrawable();
        // Advances the looper clock by 800 ms so that any queued star animation callbacks would
        // run; the same drawable object must still be shown afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertSame(shown, star.getDrawable());
    }

    @Test
    public void oneStarFeedbackIsLogged() {
        AlertDialog rate = rateDialog();
        tap(rate, R.id.star_button_1);
        tap(rate, R.id.submit_button);

        // The one-star submit opens a second dialog, which is now the latest one.
        AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) feedback.findViewById(R.id.update_text)).setText("More verses please");
        ((EditText) feedback.findViewById(R.id.email_text)).setText("ann@mail.example");
        tap(feedback, R.id.done_button);

        CustomEvent event = Answers.getInstance().getEvents().get(0);
        assertEquals("Feedback", event.getName());
        assertEquals("More verses please", event.getCustomAttributes().get("feedback"));
        assertEquals("ann@mail.example", event.getCustomAttributes().get("email"));
        assertFalse(feedback.isShowing());
        assertTrue(session.getAutoRateStatus());
    }
}
