/*
 * Each test starts from a browser reached the way a user reaches it: peter taps the link card of a
 * post on john's profile, and the intent that starts is built into BrowserActivity. The tests then
 * act on that screen and check three places: the in-app broadcasts recorded by Await, the views,
 * and the BackendServer state, read under the BackendServer class lock.
 */
package com.zenlerel.encouragingbible.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;

import com.zenlerel.encouragingbible.Await;
import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.model.Post;
import com.zenlerel.encouragingbible.viewholder.CommentViewHolder;
import com.zenlerel.encouragingbible.viewholder.PostViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

import example.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    private BrowserActivity mBrowser;
    private RecyclerView mComments;

    /** Opens john's linked post (p2) in the browser from the link card on his profile, as peter. */
    @Before
    public void setUp() {
        Await.backend();
        Await.loggedIn("peter", "Peter Cohen");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("username", "john");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) profile.findViewById(R.id.post_recycler_view);
        // Position 1 is the post row because position 0 of a profile list is its header, as header
        // in EditProfileActivityTest reads it.
        Await.until(() -> DetailActivityTest.rows(list).contains("A short read on hope"));
        ((PostViewHolder) list.findViewHolderForAdapterPosition(1)).linkLayout.performClick();

        // The link card starts the browser for a result, so its intent sits in the for-result
        // queue rather than the plain started-activity one.
        Intent started = shadowOf(profile).getNextStartedActivityForResult().intent;
        mBrowser = Robolectric.buildActivity(BrowserActivity.class, started).setup().get();
        assertEquals("https://pages.example/hope.html", shadowOf((WebView) mBrowser.findViewById(R.id.web_view)).getLastLoadedUrl());
        mComments = (RecyclerView) mBrowser.findViewById(R.id.detail_recycler_view);
        Await.until(() -> DetailActivityTest.rows(mComments).contains("Thanks for sharing this."));
    }

    @Test
    public void likeIsStoredAndShown() {
        mBrowser.findViewById(R.id.like_button).performClick();

        // The default of true means a like_changed broadcast without an "lkg" extra does not end
        // the wait; only one carrying false does.
        Await.until(() -> Await.localBroadcasts()
                .anyMatch(i -> "like_changed".equals(i.getStringExtra("type")) && !i.getBooleanExtra("lkg", true)));
        ImageButton like = (ImageButton) mBrowser.findViewById(R.id.like_button);
        assertEquals(R.drawable.ic_liked_accent, shadowOf(like.getDrawable()).getCreatedFromResId());
        synchronized (BackendServer.class) {
            // peter is appended after grace, who is already in p2's seeded likes.
            assertEquals(List.of("grace", "peter"), server("posts", "_id", "p2").get("likes"));
        }
    }

    @Test
    public void commentFromTheLayerIsStoredAndListed() {
        mBrowser.findViewById(R.id.arrow_button).performClick();
        EditText comment = (EditText) mBrowser.findViewById(R.id.comment_edit_text);
        comment.setText("Shared it with my group");
        mBrowser.findViewById(R.id.post_button).performClick();

        // until gives back no value, so the stored comment is looked up again once it exists;
        // server returns null until then.
        Await.until(() -> server("comments", "cm", "Shared it with my group") != null);
        Map<String, Object> stored = server("comments", "cm", "Shared it with my group");
        assertEquals("p2", stored.get("pid"));
        assertEquals("peter", stored.get("un"));
        // A gone progress bar on the top row marks the comment as settled; only then are its text,
        // the hidden retry button and the cleared box checked.
        Await.until(() -> topComment().progressBar.getVisibility() == View.GONE);
        assertEquals("Shared it with my group", topComment().commentTextView.getText().toString());
        assertEquals(View.GONE, topComment().retryButton.getVisibility());
        assertEquals("", comment.getText().toString());
    }

    @Test
    public void linkHandedInIsLoadedAndTheClosedBrowserNoLongerListens() {
        // A second browser, built directly from a Post and a "link" extra instead of through a
        // profile, separate from the one setUp opened.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
                .putExtra("post", new Post("p1", "grace", "Grace Miller", "Read https://pages.example/hope.html", null, "en"))
                .putExtra("link", "https://pages.example/hope.html");
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        assertEquals("https://pages.example/hope.html", shadowOf((WebView) controller.get().findViewById(R.id.web_view)).getLastLoadedUrl());

        // The browser is destroyed before a like_changed for p1 is sent; waiting until Await's own
        // receiver has recorded it shows the broadcast was delivered, so an unchanged unliked icon
        // means the destroyed screen no longer reacts.
        controller.pause().stop().destroy();
        Await.sendLocal(new Intent("local_broadcast").putExtra("type", "like_changed").putExtra("pid", "p1")
                .putExtra("lks", 1).putExtra("lkd", true));
        Await.until(() -> Await.localBroadcasts().anyMatch(i -> "p1".equals(i.getStringExtra("pid"))));
        ImageButton like = (ImageButton) controller.get().findViewById(R.id.like_button);
        assertEquals(R.drawable.ic_like_accent, shadowOf(like.getDrawable()).getCreatedFromResId());
    }

    private CommentViewHolder topComment() {
        // Called only for its measure and layout, so position 0 has a bound holder instead of
        // null.
        DetailActivityTest.rows(mComments); // lays the list out
        return (CommentViewHolder) mComments.findViewHolderForAdapterPosition(0);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> server(String key, String field, String value) {
        synchronized (BackendServer.class) {
            // Returns the first item whose field equals value; value.equals makes a missing field
            // a non-match, and null comes back when nothing matches, which the polling test uses
            // as its not-yet signal.
            for (Map<String, Object> item : (List<Map<String, Object>>) BackendServer.state().get(key)) {
                if (value.equals(item.get(field))) {
                    return item;
                }
            }
        }
        return null;
    }
}
