/*
 * Tests call DataManager's static methods with the application context after Await.backend has
 * prepared the backend, and check what their listeners receive. Each call goes through call, which
 * passes a fresh Reply to a lambda that starts the request. The lambda's listener copies the
 * result and the ServiceException into that Reply, and Await.until blocks until done is set. The
 * last two tests drive ConnectionManager directly. One checks that a request made after
 * stopServices is still answered; the other checks that having no network gives code -1009 before
 * any answer.
 */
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.Consumer;

/** DataManager as the app calls it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    /**
     * Passed as the context to every DataManager and ConnectionManager call.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** What a listener was called with. */
    private static final class Reply {
        /**
         * extra is used only by getMoreApps, for the promoted app that its listener passes beside
         * the list; value and error may both be null.
         */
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
            // done is the only sign that a listener ran, because a failed call leaves value null
            // and a successful one leaves error null.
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

    private Post p2(String viewer) {
        // The viewer decides the liked status; the listener's middle argument is ignored.
        return (Post) call(r -> DataManager.getPost(app, "p2", viewer, (p, u, e) -> r.set(p, e))).value;
    }

    private List<?> comments() {
        // Reads the comments of post p1 starting at offset 0.
        return (List<?>) call(r -> DataManager.getComments(app, "p1", 0, (c, u, e) -> r.set(c, e))).value;
    }

    @Before
    public void setUp() {
        Await.backend();
    }

    @Test
    public void takenUserNameIsRefused() {
        // The name differs from a stored one only in case, yet it is reported as unavailable.
        assertEquals(false, call(r -> DataManager.checkUserName(app, "Grace", (av, up, e) -> r.set(av, e))).value);
        Reply taken = call(r -> DataManager.createUser(app, "grace", "other123", "", "", (u, up, e) -> r.set(u, e)));
        assertNull(taken.value);
        // The HTTP conflict status reaches the listener as the exception's code.
        assertEquals(409, taken.error.getCode());
    }

    @Test
    public void getPostCarriesTheViewersLike() {
        assertTrue(p2("grace").getUserLikedStatus()); // grace likes p2
        Post p2 = p2("peter");
        assertFalse(p2.getUserLikedStatus());
        // The like count does not depend on the viewer, unlike the liked status.
        assertEquals(1, p2.getLikes());
    }

    @Test
    public void replyIsStoredWithItsFieldsAndDeleted() {
        // The two strings just before the listener come back from the returned Comment as the
        // replied-to user and the replied-to comment id.
        Comment reply = (Comment) call(r -> DataManager.createComment(app, "Amen to that", "grace", "peter", "Peter Cohen",
                "p1", "mary", "c2", (c, up, e) -> r.set(c, e))).value;
        assertEquals("c2", reply.getRepliedToCommentId());
        assertEquals("mary", reply.getRepliedTo());
        // Three comments after adding one means p1 had two before, and 249 checks it is back to
        // two.
        assertEquals(3, comments().size());

        assertEquals(true, call(r -> DataManager.deleteComment(app, reply.getCommentId(), "p1", "peter", false,
                (d, up, e) -> r.set(d, e))).value);
        assertEquals(2, comments().size());
    }

    @Test
    public void appStatusAndPromotedApp() {
        // Config wraps each value, so a test reads boolValue or stringValue.
        Config config = (Config) call(r -> DataManager.checkAppStatus(app, (c, e) -> r.set(c, e))).value;
        assertFalse(config.appMoved.boolValue);
        assertEquals("We have moved", config.movedAlertTitle.stringValue);
        assertEquals("A new version is available with improvements.", config.optionalUpdateAlertMessage.stringValue);
        assertTrue(config.showBannerAd.boolValue);

        // getMoreApps hands the list and the promoted app to the listener as separate arguments,
        // so the three-argument set keeps both.
        Reply apps = call(r -> DataManager.getMoreApps(app, (list, promoted, e) -> r.set(list, promoted, e)));
        assertEquals(2, ((List<?>) apps.value).size());
        assertEquals("Daily Psalms", ((AppModel) apps.extra).appName);
    }

    @Test
    public void requestStartedAfterStopServicesIsAnswered() throws InterruptedException {
        ConnectionManager connection = new ConnectionManager(app);
        String uri = app.getString(R.string.apps_uri);
        Reply stopped = new Reply(), next = new Reply();
        connection.createGetHttpConnection(null, uri, (json, u, e) -> stopped.set(json, e));
        connection.stopServices();
        Thread.sleep(500); // the stopped request ends; its cancellation waits on the main looper
        connection.createGetHttpConnection(null, uri, (json, u, e) -> next.set(json, e));
        Await.until(() -> next.done);
        assertNull(next.error);
        // The request made before stopServices never reaches its listener, while the later one
        // gets an answer without error.
        assertFalse(stopped.done);
    }

    @Test
    public void noNetworkGivesError1009() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks the active network as disconnected, so DataManager reports the failure itself.
        shadowOf(connectivity.getActiveNetworkInfo()).setConnectionStatus(NetworkInfo.State.DISCONNECTED);

        Reply login = call(r -> DataManager.loginUser(app, "grace", "grace123", (u, up, e) -> r.set(u, e)));
        assertNull(login.value);
        // The message is the app's no_intenet_connection string resource.
        assertEquals(-1009, login.error.getCode());
        assertEquals(app.getString(R.string.no_intenet_connection), login.error.getMessage());
        // checkAppStatus gives the same code when there is no network.
        assertEquals(-1009, call(r -> DataManager.checkAppStatus(app, (c, e) -> r.set(c, e))).error.getCode());
    }
}
