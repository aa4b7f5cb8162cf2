/*
 * Robolectric tests of the user list screen in its liked-by, followers and following modes. They
 * cover following from a row, follow_changed broadcasts updating a row, and paging ten users at a
 * time with an error row that retries. open builds the screen from a type and one extra, then
 * waits until the loading row is gone. The tests read rows through DetailActivityTest.rows. They
 * change the backend's users list under a lock on BackendServer.class to add followers or make a
 * page fail.
 */
package com.zenlerel.encouragingbible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageButton;

import com.zenlerel.encouragingbible.Await;
import com.zenlerel.encouragingbible.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import example.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class UsersActivityTest {

    private UsersActivity activity;

    @Before
    public void setUp() {
        Await.backend();
        // A device always has one; UsersAdapter compares each row with it when logged out
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
    }

    private RecyclerView open(int type, String key, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UsersActivity.class)
                .putExtra("type", type).putExtra(key, value);
        activity = Robolectric.buildActivity(UsersActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.users_recycler_view);
        Await.until(() -> list.getAdapter().getItemViewType(0) != 1); // the loading row has gone
        return list;
    }

    private static int followIcon(RecyclerView list, int position) {
        // This call is made only for its effect before the holder lookup; its returned text is
        // discarded.
        DetailActivityTest.rows(list);
        ImageButton button = (ImageButton) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.follow_button);
        // Icons are compared by the resource id their drawable was created from.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> serverUser(String username) {
        synchronized (BackendServer.class) {
            for (Map<String, Object> user : (List<Map<String, Object>>) BackendServer.state().get("users")) {
                // Matches on un and returns null when no user has that name.
                if (username.equals(user.get("un"))) {
                    return user;
                }
            }
            return null;
        }
    }

    @Test
    public void listsThoseWhoLikedThePost() {
        // Post p1's likers include the two users named here and neither of the other two.
        String rows = DetailActivityTest.rows(open(UsersActivity.VIEW_LIKED_USERS, "post", "p1"));
        assertTrue(rows, rows.contains("@john") && rows.contains("@mary"));
        assertFalse(rows, rows.contains("@grace") || rows.contains("@peter"));
        assertEquals(activity.getString(R.string.title_liked_users), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void listsFollowersOfTheUser() {
        String rows = DetailActivityTest.rows(open(UsersActivity.VIEW_FOLLOWERS, "username", "grace"));
        assertTrue(rows, rows.contains("@peter"));
        assertFalse(rows, rows.contains("@john") || rows.contains("@mary"));
    }

    @Test
    public void listsWhomTheUserFollows() {
        String rows = DetailActivityTest.rows(open(UsersActivity.VIEW_FOLLOWING, "username", "grace"));
        assertTrue(rows, rows.contains("@john") && rows.contains("@mary"));
        assertFalse(rows, rows.contains("@peter"));
    }

    @Test
    public void followingFromTheListIsStored() {
        Await.loggedIn("peter", "Peter Cohen");
        RecyclerView list = open(UsersActivity.VIEW_LIKED_USERS, "post", "p1");
        assertEquals(R.drawable.ic_follow, followIcon(list, 0));
        // Row 0 is the first liker, and clicking its follow button acts as the logged-in user.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.follow_button).performClick();
        // The following list is read under the BackendServer.class lock, like every other state
        // access here.
        Await.until(() -> {
            synchronized (BackendServer.class) {
                return ((List<?>) serverUser("peter").get("following")).contains("john");
            }
        });
        Await.until(() -> Await.localBroadcasts()
                .anyMatch(i -> "follow_changed".equals(i.getStringExtra("type")) && "john".equals(i.getStringExtra("fwe"))));
        // The icon is checked only after both the server change and the broadcast have been seen.
        assertEquals(R.drawable.ic_followed, followIcon(list, 0));
    }

    @Test
    public void followChangedBroadcastUpdatesTheMatchingRow() {
        Await.loggedIn("peter", "Peter Cohen");
        RecyclerView list = open(UsersActivity.VIEW_LIKED_USERS, "post", "p1");
        // This is sent as a local broadcast that names the user on row 1 as followed.
        Await.sendLocal(new Intent("local_broadcast").putExtra("type", "follow_changed")
                .putExtra("fwe", "mary").putExtra("fwd", true));
        Await.until(() -> true);
        // Row 0 keeps the follow icon, because only the row whose user the broadcast names
        // changes.
        assertEquals(R.drawable.ic_follow, followIcon(list, 0));
        assertEquals(R.drawable.ic_followed, followIcon(list, 1));
    }

    /** Eleven more followers for grace: twelve in all, after peter. */
    @SuppressWarnings("unchecked")
    private static void addFollowers() {
        synchronized (BackendServer.class) {
            // i runs from 10 to 20, giving fan10 to fan20, and each of them follows the same user.
            for (int i = 10; i < 21; i++) {
                Map<String, Object> fan = new HashMap<>();
                fan.put("un", "fan" + i);
                fan.put("following", new ArrayList<>(List.of("grace")));
                ((List<Map<String, Object>>) BackendServer.state().get("users")).add(fan);
            }
        }
    }

    @Test
    public void scrollingToTheEndLoadsTheNextTen() {
        addFollowers();
        RecyclerView list = open(UsersActivity.VIEW_FOLLOWERS, "username", "grace");
        // The first page holds ten of the twelve followers.
        assertEquals(10, list.getAdapter().getItemCount());
        list.scrollBy(0, 10000);
        // Scrolling to the end loads the rest. Ten plus two gives twelve rows, and the last is a
        // user row of type 0.
        Await.until(() -> list.getAdapter().getItemCount() == 12 && list.getAdapter().getItemViewType(11) == 0);
        String rows = DetailActivityTest.rows(list);
        assertTrue(rows, rows.contains("@peter") && rows.contains("@fan20"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void failedNextPageShowsErrorRowThatRetries() {
        addFollowers();
        RecyclerView list = open(UsersActivity.VIEW_FOLLOWERS, "username", "grace");
        Map<String, Object> grace = serverUser("grace");
        // Removing the followed user from the server makes the next page request fail.
        synchronized (BackendServer.class) {
            ((List<Map<String, Object>>) BackendServer.state().get("users")).remove(grace);
        }
        list.scrollBy(0, 10000);
        // Ten user rows plus the error row of type 2 at position 10 give eleven.
        Await.until(() -> list.getAdapter().getItemCount() == 11 && list.getAdapter().getItemViewType(10) == 2);
        String rows = DetailActivityTest.rows(list); // every row, the first user's too, beside the error row
        // The first page is the earlier follower plus fan10 to fan18, ten rows in all.
        assertTrue(rows, rows.startsWith("P|Peter Cohen|@peter|") && rows.contains("@fan18"));
        // Putting the user back at the front of the list lets the retry succeed.
        synchronized (BackendServer.class) {
            ((List<Map<String, Object>>) BackendServer.state().get("users")).add(0, grace);
        }
        // Clicking the error row retries the page, which then brings the count to twelve as a
        // normal load would.
        list.findViewHolderForAdapterPosition(10).itemView.performClick();
        Await.until(() -> list.getAdapter().getItemCount() == 12 && list.getAdapter().getItemViewType(11) == 0);
    }
}
