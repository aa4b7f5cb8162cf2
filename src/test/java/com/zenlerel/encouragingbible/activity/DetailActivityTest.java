/*
 * Each test reseeds BackendServer, opens DetailActivity for a post handed in as the "post" extra,
 * and waits until the comment list has left its loading state. Rows are read as text by laying the
 * RecyclerView out in a very tall box so every row gets bound. Server state is checked or edited
 * directly through BackendServer.state(), always under the BackendServer class lock, and app-wide
 * effects are seen through Await's recorded broadcasts and the shared SessionManager.
 */
package com.zenlerel.encouragingbible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlerel.encouragingbible.Await;
import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.common.Constants;
import com.zenlerel.encouragingbible.common.SessionManager;
import com.zenlerel.encouragingbible.model.Comment;
import com.zenlerel.encouragingbible.model.Post;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import example.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    /**
     * The screen opened by the latest open call; tests reach its views and methods through it.
     */
    private DetailActivity activity;

    @Before
    public void setUp() {
        Await.backend();
    }

    /**
     * Also sets activity as a side effect, so it must be called before a test touches activity.
     */
    private RecyclerView open(Post post) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("post", post);
        activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.detail_recycler_view);
        // Position 0 is the post row, so position 1 is where the loading row sits until comments
        // arrive; its view type is polled until that changes.
        Await.until(() -> list.getAdapter().getItemViewType(1) != 2); // the loading row has gone
        return list;
    }

    private static Post p1() {
        return new Post("p1", "grace", "Grace Miller", "Be strong and courageous.", "", "en");
    }

    /** The text of every row, in order (laid out tall enough to bind them all). */
    static String rows(RecyclerView list) {
        // An exact 20000-pixel height keeps every row inside the viewport, so
        // findViewHolderForAdapterPosition finds each one; a row left off screen would come back
        // null and be skipped below.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                texts(holder.itemView, out);
            }
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // Each visible label adds its text and a bar, so a row with labels "Amen" and "John" gives
        // "Amen|John|"; hidden labels add nothing, but hidden containers are still walked.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> serverList(String key) {
        synchronized (BackendServer.class) {
            // Returns the server's live list rather than a copy, so callers that add or remove
            // entries change what the backend serves; they hold the lock themselves while doing
            // so.
            return (List<Map<String, Object>>) BackendServer.state().get(key);
        }
    }

    private static boolean serverHas(String key, String field, String value) {
        synchronized (BackendServer.class) {
            return serverList(key).stream().anyMatch(m -> value.equals(m.get(field)));
        }
    }

    @Test
    public void opensPostWithItsCommentsFromTheBackend() {
        String rows = rows(open(p1()));
        assertTrue(rows, rows.contains("Be strong and courageous."));
        // Checks order, not only presence: the first seeded comment's text must come before the
        // second's.
        assertTrue(rows, rows.indexOf("Amen, needed this today.") < rows.indexOf("Same here, John!"));
    }

    @Test
    public void writtenCommentIsStoredAndListed() {
        Await.loggedIn("john", "John Carter");
        RecyclerView list = open(p1());
        ((EditText) activity.findViewById(R.id.comment_edit_text)).setText("Praying for you");
        activity.findViewById(R.id.post_button).performClick();
        // Two separate waits: first the server record, then the list row showing it.
        Await.until(() -> serverHas("comments", "cm", "Praying for you"));
        Await.until(() -> rows(list).contains("Praying for you"));
        assertEquals("", ((EditText) activity.findViewById(R.id.comment_edit_text)).getText().toString());
    }

    @Test
    public void emptyCommentShowsMessage() {
        Await.loggedIn("john", "John Carter");
        open(p1());
        ((EditText) activity.findViewById(R.id.comment_edit_text)).setText("   ");
        activity.findViewById(R.id.post_button).performClick();
        // Whitespace-only text counts as empty, and the toast is checked straight after the click
        // with no waiting.
        assertEquals(activity.getString(R.string.enter_a_comment), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggedOutCommentOpensLogin() {
        // No loggedIn call here, so the session holds no user.
        open(p1());
        ((EditText) activity.findViewById(R.id.comment_edit_text)).setText("Hello");
        activity.findViewById(R.id.post_button).performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(Constants.FROM_LOGIN, login.requestCode);
        assertEquals(Constants.FROM_COMMENTS, login.intent.getIntExtra("from", 0));
    }

    @Test
    public void deletingOwnPostRemovesItAndTellsTheApp() {
        Await.loggedIn("grace", "Grace Miller");
        // A known count of 3 makes the drop to 2 after the delete visible.
        new SessionManager(RuntimeEnvironment.getApplication()).setPostsCount(3);
        RecyclerView list = open(p1());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.overflow).performClick();
        ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        // The popup's listener is called with the delete item directly, then the confirmation
        // dialog's positive button is pressed.
        popup.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until(() -> activity.isFinishing());
        assertFalse(serverHas("posts", "_id", "p1"));
        assertEquals(2, new SessionManager(RuntimeEnvironment.getApplication()).getPostsCount());
        // findFirst().get() throws if no post_deleted broadcast was recorded, which fails the
        // test.
        Intent sent = Await.localBroadcasts()
                .filter(i -> "post_deleted".equals(i.getStringExtra("type"))).findFirst().get();
        assertEquals("p1", ((Post) sent.getParcelableExtra("post")).getId());
    }

    @Test
    public void commentWhoseDeleteFailsComesBackAfterTheListShrank() throws Exception {
        Await.loggedIn("grace", "Grace Miller"); // the post's author may delete every comment on it
        RecyclerView list = open(p1());
        synchronized (BackendServer.class) {
            serverList("comments").removeIf(c -> "c2".equals(c.get("_id"))); // so its delete fails
        }
        // Lays the list out so the holder at position 2 exists for the long-click.
        rows(list);
        // Row 2 is "Same here, John!", below "Amen, needed this today." at row 1.
        list.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Delete
        // meanwhile another screen deletes the comment above it
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent("local_broadcast")
                .putExtra("type", "comment_deleted").putExtra("cm", new Comment(new JSONObject().put("_id", "c1"))));
        // sendBroadcastSync removes c1 on this thread right after Delete is chosen, so c2 moves up
        // from row 2 to row 1; when its delete fails it must reappear in the shrunken list, and c1
        // must stay gone.
        Await.until(() -> rows(list).contains("Same here, John!"));
        assertFalse(rows(list).contains("Amen, needed this today."));
    }

    @Test
    public void failedDeleteShowsMessageAndStays() {
        Await.loggedIn("john", "John Carter");
        open(p1());
        // The refusal arrives asynchronously, so the test waits for any toast before checking its
        // text.
        activity.deletePost(); // john is not the author: the server refuses
        Await.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.delete_post_error), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(serverHas("posts", "_id", "p1"));
    }

    @Test
    public void viewMoreLoadsTheNextPage() {
        synchronized (BackendServer.class) {
            // Adds twelve comments, m10 to m21, on post p7; the minute in each "ct" equals i, so a
            // higher number is a later time.
            for (int i = 10; i < 22; i++) {
                // Map.of is immutable, so each entry is copied into a HashMap the server list can
                // hold as a mutable map.
                serverList("comments").add(new HashMap<>(Map.of("_id", "m" + i, "pid", "p7", "un", "mary", "au", "john",
                        "cm", "Comment " + i, "ct", "2024-05-08T10:" + i + ":00.000Z")));
            }
        }
        RecyclerView list = open(new Post("p7", "john", "John Carter", "His mercies are new every morning.", "", "en"));
        String rows = rows(list);
        // The first load stops after Comment 19 and offers the view-more row.
        assertTrue(rows, rows.contains("Comment 19") && !rows.contains("Comment 20"));
        assertTrue(rows, rows.contains(activity.getString(R.string.label_view_more)));
        // Row 1, just under the post, is the view-more row.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Await.until(() -> rows(list).contains("Comment 21"));
        // Once Comment 21 is in, the label is gone, so no further page is offered.
        assertFalse(rows(list).contains(activity.getString(R.string.label_view_more)));
    }
}
