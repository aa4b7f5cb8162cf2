/*
 * Robolectric tests of the follow button in another user's profile header, and of the profile
 * ignoring a broadcast sent through the global channel. The follow test clicks, waits for the
 * follow_changed local broadcast, and then checks both the backend's following list and the
 * header's icon and follower count. Unfollowing goes through a confirmation dialog. Helpers reach
 * the header through EditProfileActivityTest and the list rows through DetailActivityTest.
 */
package com.zenlerel.encouragingbible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.zenlerel.encouragingbible.Await;
import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.model.Post;
import com.zenlerel.encouragingbible.viewholder.ProfileViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import example.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private ProfileActivity mProfile;

    @Test
    public void followAndConfirmedUnfollowFromTheProfileHeader() {
        Await.backend();
        Await.loggedIn("peter", "Peter Cohen");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("username", "john");
        mProfile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // The header is checked only once its name text has loaded.
        Await.until(() -> "John Carter".equals(header().nameTextView.getText().toString()));
        assertHeader(R.drawable.ic_follow_accent, "1 followers"); // grace follows john

        header().followButton.performClick();
        awaitFollowChanged(true);
        assertTrue(petersFollows().contains("john"));
        // Following raises the shown count from one to two and swaps in the followed icon.
        assertHeader(R.drawable.ic_followed_accent, "2 followers");

        header().followButton.performClick();
        // The unfollow goes ahead through the dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitFollowChanged(false);
        assertFalse(petersFollows().contains("john"));
        assertHeader(R.drawable.ic_follow_accent, "1 followers");
    }

    @Test
    public void broadcastFromOutsideTheAppLeavesThePostsAlone() {
        Await.backend();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("username", "john");
        mProfile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) mProfile.findViewById(R.id.post_recycler_view);
        Await.until(() -> DetailActivityTest.rows(list).contains("A short read on hope"));

        // another app's broadcast with the same action
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("local_broadcast").putExtra("type", "post_added")
                .putExtra("post", new Post("x1", "john", "John Carter", "Not from this app", "", "en")));
        // Idling the main looper runs any receiver the broadcast reached before the rows are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DetailActivityTest.rows(list).contains("Not from this app"));
    }

    private ProfileViewHolder header() {
        return EditProfileActivityTest.header(mProfile);
    }

    private void assertHeader(int followIcon, String followers) {
        // Icons are compared by the resource id their drawable was created from.
        assertEquals(followIcon, shadowOf(header().followButton.getDrawable()).getCreatedFromResId());
        assertEquals(followers, header().followersTextView.getText().toString());
    }

    /** Waits for the broadcast the profile sends once the server has answered. */
    private static void awaitFollowChanged(boolean followed) {
        // The fwd default is the opposite of followed, so a broadcast lacking that extra does not
        // match. For example, with followed true, a missing extra reads as false.
        Await.until(() -> Await.localBroadcasts()
                .anyMatch(i -> "follow_changed".equals(i.getStringExtra("type")) && "john".equals(i.getStringExtra("fwe"))
                        && i.getBooleanExtra("fwd", !followed) == followed));
    }

    @SuppressWarnings("unchecked")
    private static List<Object> petersFollows() {
        synchronized (BackendServer.class) {
            // Reads the following list of the fourth users entry, which these tests treat as the
            // logged-in follower.
            return (List<Object>) ((List<Map<String, Object>>) BackendServer.state().get("users")).get(3).get("following");
        }
    }
}
