/*
 * Tests the main screen against the test backend. It covers the feeds in the pager, the followed
 * tab after log-in, like broadcasts and like-button round trips, author profiles, ads while
 * premium is unpaid, the compulsory update alert, a failed new post, the layout without the
 * banner, link previews and the options menu. Feed fragments are found by the tags the pager
 * adapter gives them, and rows are read after forcing a tall layout. Tests wait for asynchronous
 * loads with Await.until. tearDown closes the screens and restores the static premium flag.
 */
package com.zenlerel.encouragingbible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.zenlerel.encouragingbible.Await;
import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.common.SessionManager;
import com.zenlerel.encouragingbible.model.Post;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import example.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by each test that builds the screen; feed and menuItem read it.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        Await.backend();
        new SessionManager(RuntimeEnvironment.getApplication()).setAppLanguage("en");
    }

    @After
    public void tearDown() {
        Await.closeScreens();
        // Back to the start value for other tests in this JVM.
        BaseActivity.PREMIUM_PURCHASED = true;
    }

    /** Starts the screen and waits until the recent feed shows the verse and the 4 English posts. */
    private RecyclerView startWithRecentFeed() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Five items means the verse header row plus four posts; the wait also needs the header's
        // verse text, because the count can be reached before that row is filled.
        Await.until(() -> feed(0) != null && feed(0).getAdapter().getItemCount() == 5
                && row(feed(0), 0) != null && text(row(feed(0), 0), R.id.verse_text_view).length() > 0);
        return feed(0);
    }

    private RecyclerView feed(int position) {
        // Pager fragments are tagged "android:switcher:<pager id>:<position>": position 0 is the
        // recent feed and 1 the followed feed. The method returns null while the fragment or its
        // view does not exist yet, so callers keep polling.
        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        return fragment == null || fragment.getView() == null ? null
                : (RecyclerView) fragment.getView().findViewById(R.id.post_recycler_view);
    }

    private static View row(RecyclerView list, int position) {
        // A tall layout, so that every row of the feed is bound, not just those on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        // Returns null while that position has no bound view holder, so polling callers simply try
        // again.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsVerseHeaderAndRecentPosts() {
        RecyclerView list = startWithRecentFeed();

        // Row 0 is the verse header, so posts start at row 1.
        assertEquals("Grace Miller", text(row(list, 1), R.id.name_text_view));
        assertTrue(text(row(list, 1), R.id.content_text_view).startsWith("Be strong and courageous"));
        assertEquals("John Carter", text(row(list, 2), R.id.name_text_view));
        // The header can hand a null picture on; nothing opens.
        activity.openPicture(null);
        // Peeking leaves the started-activity queue untouched.
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void followedTabAppearsAfterLogInWithFollowedPosts() {
        startWithRecentFeed();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        // While logged out there is only one feed, and the tabs are hidden.
        assertEquals(View.GONE, tabs.getVisibility());

        Await.loggedIn("grace", "Grace Miller");
        // The session is stored first; then the logged_in local broadcast tells the running screen
        // about it.
        Await.sendLocal(new Intent("local_broadcast").putExtra("type", "logged_in"));
        Await.until(() -> tabs.getTabCount() == 2);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        tabs.getTabAt(1).select();

        // grace follows john and mary: p2, p3, p5, p6, p7.
        Await.until(() -> feed(1) != null && feed(1).getAdapter().getItemCount() == 5 && row(feed(1), 4) != null);
        for (int i = 0; i < 5; i++) {
            String name = text(row(feed(1), i), R.id.name_text_view);
            assertTrue(name, name.equals("John Carter") || name.equals("Mary Lopez"));
        }
    }

    @Test
    public void likeChangedBroadcastUpdatesTheRow() {
        RecyclerView list = startWithRecentFeed();

        // The broadcast names post p2 with count 4; p2 sits in row 2 of the recent feed, so that
        // row's count text becomes "4".
        Await.sendLocal(new Intent("local_broadcast").putExtra("type", "like_changed")
                .putExtra("pid", "p2").putExtra("lks", 4).putExtra("lkd", true).putExtra("lkg", false));
        Await.until(() -> text(row(list, 2), R.id.like_count_text_view).equals("4"));
    }

    @Test
    public void openingAnAuthorOpensTheirProfile() {
        RecyclerView list = startWithRecentFeed();

        // Row 1 is the first user's post, so the profile gets that username and only that user's
        // post, p1.
        row(list, 1).findViewById(R.id.author_lyt).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("grace", next.getStringExtra("username"));
        ArrayList<Post> posts = next.getParcelableArrayListExtra("posts");
        assertEquals(1, posts.size());
        assertEquals("p1", posts.get(0).getId());
    }

    @Test
    public void unpaidPremiumShowsBannerAndInterstitialBeforeTheVerse() {
        RecyclerView list = startWithRecentFeed();

        // Startup leaves the flag unpaid here; tearDown sets it back to true.
        assertFalse(BaseActivity.PREMIUM_PURCHASED);
        AdView adView = (AdView) activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertTrue(adView.isLoaded());

        row(list, 0).findViewById(R.id.verse_lyt).performClick();
        // The loaded interstitial is shown first; the verse opens when it closes.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        Await.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(QuoteActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void compulsoryUpdateAlertHasNoWayPast() {
        // The backend's status record is changed under the lock before the screen starts, so the
        // status check at startup sees the new value.
        synchronized (BackendServer.class) {
            Map<String, Object> status = (Map<String, Object>) ((Map<String, Object>)
                    BackendServer.state().get("status")).get("comzenlerelencouragingbible");
            ((Map<String, Object>) status.get("st")).put("mi", 2);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update required", shadowOf(dialog).getTitle().toString());
        // The alert cannot be cancelled and has no visible negative button, so the store button is
        // the only way out.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=com.zenlerel.encouragingbible",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // The alert is still showing after the store is opened, so the app cannot be used past it.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void aFailedNewPostKeepsTheFeedInStepWithLikes() {
        Await.loggedIn("grace", "Grace Miller");
        RecyclerView list = startWithRecentFeed();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the network marked as disconnected, the new post fails; it appears as row 1 with
        // its error layout shown.
        shadowOf(connectivity.getActiveNetworkInfo()).setConnectionStatus(NetworkInfo.State.DISCONNECTED);

        activity.findViewById(R.id.fab).performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        PostActivity post = Robolectric.buildActivity(PostActivity.class, started).setup().get();
        ((EditText) post.findViewById(R.id.post_edit_text)).setText("Courage, dear heart.");
        post.findViewById(R.id.send_button).performClick();
        // The post screen's result is handed to the main screen by hand, with the same intent,
        // result code and data.
        shadowOf(activity).receiveResult(started, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
        Await.until(() -> row(list, 1).findViewById(R.id.error_lyt).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.no_intenet_connection), ShadowToast.getTextOfLatestToast());

        Await.sendLocal(new Intent("local_broadcast").putExtra("type", "like_changed")
                .putExtra("pid", "p2").putExtra("lks", 4).putExtra("lkd", true).putExtra("lkg", false));
        // The failed post pushed p2 from row 2 to row 3; the count must land on row 3, which shows
        // the update finds the row by post id and not by an old position.
        Await.until(() -> text(row(list, 3), R.id.like_count_text_view).equals("4"));
    }

    @Test
    public void postButtonStaysAtTheBottomWithoutTheBanner() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The broadcast action is the package name plus ".PREMIUM_PURCHASED"; with purchased true,
        // the banner is hidden.
        activity.sendBroadcast(new Intent(activity.getPackageName() + ".PREMIUM_PURCHASED").putExtra("purchased", true));
        Await.until(() -> activity.findViewById(R.id.adView).getVisibility() == View.GONE);

        View fab = activity.findViewById(R.id.fab);
        View screen = (View) fab.getParent();
        // Worked example: the button's parent is laid out at 480 by 800, and a bottom edge past
        // 700 keeps the button in the lowest eighth instead of above a gap left for the banner.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        assertTrue(fab.getBottom() > 700);
    }

    /** How many like calls the server has answered (the final like_changed broadcast of each tap). */
    private static long likesAnswered() {
        // lkg defaults to true here, so a broadcast without that extra is never counted.
        return Await.localBroadcasts()
                .filter(i -> "like_changed".equals(i.getStringExtra("type")) && !i.getBooleanExtra("lkg", true)).count();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> serverLikes(String pid) {
        synchronized (BackendServer.class) {
            // The likes list is copied, so the caller gets a snapshot it can compare after the
            // lock is released.
            return ((List<Map<String, Object>>) BackendServer.state().get("posts")).stream()
                    .filter(p -> pid.equals(p.get("_id"))).map(p -> new ArrayList<>((List<Object>) p.get("likes")))
                    .findFirst().get();
        }
    }

    @Test
    public void likeButtonLikesAndUnlikesOnTheServer() {
        Await.loggedIn("mary", "Mary Lopez");
        RecyclerView list = startWithRecentFeed();

        // Liking p2 raises its count from 1 to 2, and the server list gains the second user after
        // the first; the second tap brings both back.
        row(list, 2).findViewById(R.id.like_button).performClick(); // p2, liked by grace
        Await.until(() -> likesAnswered() == 1);
        assertEquals("2", text(row(list, 2), R.id.like_count_text_view));
        assertEquals(List.of("grace", "mary"), serverLikes("p2"));

        row(list, 2).findViewById(R.id.like_button).performClick();
        Await.until(() -> likesAnswered() == 2);
        assertEquals("1", text(row(list, 2), R.id.like_count_text_view));
        assertEquals(List.of("grace"), serverLikes("p2"));
    }

    @Test
    public void linkedPageTitleShowsInTheFeedRow() {
        RecyclerView list = startWithRecentFeed();

        // p2 links to https://pages.example/hope.html; the stand-in serves its og:title.
        Await.until(() -> text(row(list, 2), R.id.link_title_view).equals("Hope that does not disappoint"));
        // The URL view shows only the host of the linked address.
        assertEquals("pages.example", text(row(list, 2), R.id.link_url_view));
        // the post travels in-app only
        assertTrue(Await.localBroadcasts().anyMatch(i -> "link_extracted".equals(i.getStringExtra("type"))));
        // The link result travels as a local broadcast only; no broadcast with the local_broadcast
        // action goes through the application's global broadcasts.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .noneMatch(i -> "local_broadcast".equals(i.getAction())));
    }

    /** Taps a visible item of the real options menu and returns what it started. */
    private Intent menuItem(int id) {
        // The item comes from the menu the activity really inflated, and it must be visible before
        // it is used.
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        assertTrue(item.isVisible());
        // Selection is delivered straight to the activity's handler instead of clicking a menu
        // view.
        activity.onOptionsItemSelected(item);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void mainMenuSharesRatesOpensMoreAppsAndAbout() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent chooser = menuItem(R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("Read an encouraging verse every day with Encouraging Bible: https://pages.example/",
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("market://details?id=com.zenlerel.encouragingbible", menuItem(R.id.action_rate).getDataString());
        // The more-apps entry opens a store search by publisher, not a single app page.
        assertEquals("market://search?q=pub:Sample+Studio", menuItem(R.id.action_more).getDataString());
        assertEquals(InfoActivity.class.getName(), menuItem(R.id.action_about).getComponent().getClassName());
    }
}
