/*
 * Robolectric tests of writing, retrying and deleting posts from the logged-in user's own profile,
 * plus the empty-post check on the post screen. setUp prepares the backend with Await.backend,
 * logs in and opens the profile, then waits until a post holder sits at adapter position 1. The
 * tests drive the real screens and read the backend's state maps through serverPost and serverUser
 * under a lock on BackendServer.class. write chains the profile's post button, the post screen and
 * the result back to the profile. row lays the list out so that holders can be looked up.
 */
package com.zenlerel.encouragingbible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.zenlerel.encouragingbible.Await;
import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.common.SessionManager;
import com.zenlerel.encouragingbible.viewholder.PostViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import example.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PostActivityTest {

    private ProfileActivity mProfile;

    @Before
    public void setUp() {
        Await.backend();
        Await.loggedIn("grace", "Grace Miller");
        // The language is set before the profile opens, because the created post is expected to
        // carry "en" in its ln field.
        new SessionManager(RuntimeEnvironment.getApplication()).setAppLanguage("en");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("username", "grace");
        mProfile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // Each test starts with the list loaded, since setup blocks until position 1 holds a post
        // holder.
        Await.until(() -> row(1) instanceof PostViewHolder);
    }

    @Test
    public void postWrittenFromProfileIsCreatedAndShownOnTop() {
        write("Read this https://pages.example/hope.html");

        // The shown text is the trimmed text without the link, and the buttons bar must be
        // visible. The stored post keeps the full text and holds the link separately under lnk.
        Await.until(() -> "Read this".equals(top().contentTextView.getText().toString().trim())
                && top().buttonsLyt.getVisibility() == View.VISIBLE);
        Map<String, Object> stored = serverPost("txt", "Read this https://pages.example/hope.html");
        assertEquals("grace", stored.get("un"));
        assertEquals("en", stored.get("ln"));
        assertEquals("https://pages.example/hope.html", stored.get("lnk"));
    }

    @Test
    public void failedPostShowsErrorRowAndRetryCreatesIt() {
        Map<String, Object> grace = serverUser();
        // Renaming the server user makes the create request fail, as the null lookup after the
        // error row shows. The progress-bar check sits inside the block, before any waiting, so it
        // sees the row while the post is still pending.
        synchronized (BackendServer.class) {
            grace.put("un", "grace-away");
            write("Courage, dear heart.");
            assertEquals(View.VISIBLE, top().progressBar.getVisibility());
        }
        Await.until(() -> top().errorLyt.getVisibility() == View.VISIBLE);
        assertNull(serverPost("txt", "Courage, dear heart."));

        // The name is restored under the same lock before the retry, so the second request finds
        // the user.
        synchronized (BackendServer.class) {
            grace.put("un", "grace");
        }
        top().retryButton.performClick();
        Await.until(() -> serverPost("txt", "Courage, dear heart.") != null
                && top().buttonsLyt.getVisibility() == View.VISIBLE);
    }

    @Test
    public void ownPostDeletedFromOverflowMenu() {
        assertNotNull(serverPost("_id", "p1"));
        top().overflowButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is not run on screen, so the delete item is handed straight to the listener
        // that the overflow button registered.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_delete));
        // Deleting asks for confirmation, and its positive button is what carries the delete on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The list is checked only after both the server removal and a local post_deleted
        // broadcast have been seen.
        Await.until(() -> serverPost("_id", "p1") == null && Await.localBroadcasts()
                .anyMatch(i -> "post_deleted".equals(i.getStringExtra("type"))));
        assertFalse(row(1) instanceof PostViewHolder);
    }

    @Test
    public void emptyPostIsRefused() {
        PostActivity activity = Robolectric.buildActivity(PostActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.post_edit_text)).setText("   ");
        activity.findViewById(R.id.send_button).performClick();

        // Whitespace-only text counts as empty: a toast appears, and the screen stays open with
        // RESULT_CANCELED.
        assertEquals(activity.getString(R.string.empty_post), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /** Writes the text in the PostActivity that the profile's post button starts and hands its result back. */
    private void write(String text) {
        mProfile.findViewById(R.id.fab).performClick();
        // Robolectric records the intent instead of starting it, so the post screen is built from
        // that intent by hand.
        Intent started = shadowOf(mProfile).getNextStartedActivityForResult().intent;
        PostActivity activity = Robolectric.buildActivity(PostActivity.class, started).setup().get();
        ((EditText) activity.findViewById(R.id.post_edit_text)).setText(text);
        activity.findViewById(R.id.send_button).performClick();
        // Results are not passed between separately built activities, so the post screen's result
        // code and intent are fed to the profile here.
        shadowOf(mProfile).receiveResult(started, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    }

    private RecyclerView.ViewHolder row(int position) {
        RecyclerView list = (RecyclerView) mProfile.findViewById(R.id.post_recycler_view);
        // Holders exist only for laid-out positions, so the list is measured and laid out at 1080
        // by 4000 pixels on every call. Without this, the lookup can return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position);
    }

    private PostViewHolder top() {
        // The cast throws if position 1 holds some other kind of row.
        return (PostViewHolder) row(1);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> serverPost(String key, String value) {
        synchronized (BackendServer.class) {
            // Linear scan in list order: the first post whose value under key equals value wins,
            // and null means none matches. value must not be null.
            for (Object post : (List<Object>) BackendServer.state().get("posts")) {
                if (value.equals(((Map<String, Object>) post).get(key))) {
                    return (Map<String, Object>) post;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> serverUser() {
        synchronized (BackendServer.class) {
            // Takes the first entry of the users list, which these tests treat as the logged-in
            // user.
            return (Map<String, Object>) ((List<Object>) BackendServer.state().get("users")).get(0);
        }
    }
}
