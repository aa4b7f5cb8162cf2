package com.zenlerel.encouragingbible.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenlerel.encouragingbible.Await;
import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.model.AppModel;
import com.zenlerel.encouragingbible.model.Comment;
import com.zenlerel.encouragingbible.model.Config;
import com.zenlerel.encouragingbible.model.Post;
import com.zenlerel.encouragingbible.model.ServiceException;
import com.zenlerel.encouragingbible.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** DataManager as the app calls it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** What a listener was called with. */
    private static final class Reply {
        Object value, extra;
        ServiceException error;
        boolean done;

        void set(Object value, ServiceException error) {
            set(value, null, error);
        }

        void set(Object value, Object extra, ServiceException error) {
            this.value = value;
            this.extra = extra;
            this.error = error;
            done = true;
        }
    }

    /** Starts one DataManager call and waits for its listener. */
    private static Reply call(Consumer<Reply> start) {
        Reply reply = new Reply();
        start.accept(reply);
        Await.until(() -> reply.done);
        return reply;
    }

    private Reply getPost(String id) {
        return call(r -> DataManager.getPost(app, id, "grace", (p, u, e) -> r.set(p, e)));
    }

    private List<?> comments(int skip) {
        return (List<?>) call(r -> DataManager.getComments(app, "p1", skip, (c, u, e) -> r.set(c, e))).value;
    }

    @SuppressWarnings("unchecked")
    private static List<User> users(Reply reply) {
        return (List<User>) reply.value;
    }

    private static List<String> names(Reply reply) {
        return users(reply).stream().map(User::getUserName).collect(Collectors.toList());
    }

    @Before
    public void setUp() {
        Await.backend();
    }

    @Test
    public void registerLogInWrongPasswordAndTakenName() {
        assertEquals("ruth", ((User) call(r -> DataManager.createUser(app, "ruth", "ruth123", "Ruth Hale", "ruth@mail.example",
                (u, up, e) -> r.set(u, e))).value).getUserName());
        User in = (User) call(r -> DataManager.loginUser(app, "ruth", "ruth123", (u, up, e) -> r.set(u, e))).value;
        assertEquals("Ruth Hale", in.getName());
        assertTrue(in.getLoggedIn());

        Reply wrong = call(r -> DataManager.loginUser(app, "ruth", "ruth999", (u, up, e) -> r.set(u, e)));
        assertNull(wrong.value);
        assertEquals(401, wrong.error.getCode());

        assertEquals(false, call(r -> DataManager.checkUserName(app, "Grace", (av, up, e) -> r.set(av, e))).value);
        Reply taken = call(r -> DataManager.createUser(app, "grace", "other123", "", "", (u, up, e) -> r.set(u, e)));
        assertNull(taken.value);
        assertEquals(409, taken.error.getCode());
    }

    @Test
    public void createGetAndDeletePost() {
        Post created = (Post) call(r -> DataManager.createPost(app, "Peace be with you", "", "grace", "Grace Miller", "en",
                (p, up, e) -> r.set(p, e))).value;
        Post fetched = (Post) getPost(created.getId()).value;
        assertEquals("Peace be with you", fetched.getPost());

        assertEquals(true, call(r -> DataManager.deletePost(app, created.getId(), "grace", (d, up, e) -> r.set(d, e))).value);
        assertEquals(404, getPost(created.getId()).error.getCode());
    }

    @Test
    public void likeAndUnlike() {
        assertEquals(true, call(r -> DataManager.likePost(app, false, "grace", "p7", (d, up, e) -> r.set(d, e))).value);
        Post liked = (Post) getPost("p7").value;
        assertTrue(liked.getUserLikedStatus());
        assertEquals(1, liked.getLikes());

        call(r -> DataManager.likePost(app, true, "grace", "p7", (d, up, e) -> r.set(d, e)));
        assertFalse(((Post) getPost("p7").value).getUserLikedStatus());
    }

    @Test
    public void addPageAndDeleteComments() {
        Comment reply = (Comment) call(r -> DataManager.createComment(app, "Amen to that", "grace", "peter", "Peter Cohen",
                "p1", "mary", "c2", (c, up, e) -> r.set(c, e))).value;
        assertEquals("c2", reply.getRepliedToCommentId());
        assertEquals(3, comments(0).size());
        assertEquals(Arrays.asList(reply), comments(2));

        assertEquals(true, call(r -> DataManager.deleteComment(app, reply.getCommentId(), "p1", "peter", false,
                (d, up, e) -> r.set(d, e))).value);
        assertEquals(2, comments(0).size());
    }

    @Test
    public void followThenFollowersFollowingAndLikers() {
        Await.loggedIn("john", "John Carter");
        assertEquals(true, call(r -> DataManager.followUser(app, "mary", true, (d, up, e) -> r.set(d, e))).value);

        Reply following = call(r -> DataManager.getFollowing(app, "john", 0, (u, up, e) -> r.set(u, e)));
        assertEquals(Arrays.asList("mary"), names(following));
        assertTrue(users(following).get(0).getUserFollowed());
        assertEquals(Arrays.asList("grace", "john"),
                names(call(r -> DataManager.getFollowers(app, "mary", 0, (u, up, e) -> r.set(u, e)))));

        Reply likers = call(r -> DataManager.getLikers(app, "p1", 0, (u, up, e) -> r.set(u, e)));
        assertEquals(Arrays.asList("john", "mary"), names(likers));
        assertTrue(users(likers).get(1).getUserFollowed()); // john follows mary now
    }

    @Test
    public void getAndEditProfile() {
        Await.loggedIn("peter", "Peter Cohen");
        User grace = (User) call(r -> DataManager.getProfile(app, "grace", (u, up, e) -> r.set(u, e))).value;
        assertEquals("Morning prayer and strong coffee.", grace.getBio());
        assertEquals(1, grace.getFollowersCount());
        assertTrue(grace.getUserFollowed());

        assertEquals(true, call(r -> DataManager.editProfile(app, "grace", "Grace M.", "New bio", "Austin",
                "https://pages.example/g.html", "grace@mail.example", (d, up, e) -> r.set(d, e))).value);
        User edited = (User) call(r -> DataManager.getProfile(app, "grace", (u, up, e) -> r.set(u, e))).value;
        assertEquals("Grace M.", edited.getName());
        assertEquals("Austin", edited.getLocation());
        assertEquals("https://pages.example/g.html", edited.getLink());
    }

    @Test
    public void pictureTokenUploadAndUpdateThenServed() throws Exception {
        Reply token = call(r -> DataManager.getImageToken(app, "grace", (uri, t, up, e) -> r.set(uri, t, e)));
        byte[] picture = new byte[4500];
        Arrays.fill(picture, (byte) 7);

        assertEquals(true, call(r -> DataManager.uploadPhoto(app, token.value + "?" + token.extra, picture,
                (ok, e) -> r.set(ok, e))).value);
        assertEquals(true, call(r -> DataManager.updateProfilePic(app, "grace", true, (d, up, e) -> r.set(d, e))).value);
        assertArrayEquals(picture, new URL("https://assets.example/bnuser/grace.jpg").openStream().readAllBytes());
    }

    @Test
    public void appStatusAndPromotedApp() {
        Config config = (Config) call(r -> DataManager.checkAppStatus(app, (c, e) -> r.set(c, e))).value;
        assertFalse(config.appMoved.boolValue);
        assertEquals("We have moved", config.movedAlertTitle.stringValue);
        assertEquals("A new version is available with improvements.", config.optionalUpdateAlertMessage.stringValue);
        assertTrue(config.showBannerAd.boolValue);

        Reply apps = call(r -> DataManager.getMoreApps(app, (list, promoted, e) -> r.set(list, promoted, e)));
        assertEquals(2, ((List<?>) apps.value).size());
        assertEquals("Daily Psalms", ((AppModel) apps.extra).appName);
    }

    @Test
    public void noNetworkGivesError1009() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity.getActiveNetworkInfo()).setConnectionStatus(NetworkInfo.State.DISCONNECTED);

        Reply login = call(r -> DataManager.loginUser(app, "grace", "grace123", (u, up, e) -> r.set(u, e)));
        assertNull(login.value);
        assertEquals(-1009, login.error.getCode());
        assertEquals(app.getString(R.string.no_intenet_connection), login.error.getMessage());
        assertEquals(-1009, call(r -> DataManager.checkAppStatus(app, (c, e) -> r.set(c, e))).error.getCode());
    }
}
