/*
 * Edits are made through EditProfileActivity as grace and checked in three places: the backend's
 * users record, the session, and, after the result is handed back, the profile header. The second
 * test opens the editor directly with a User and checks that a malformed email is refused at once,
 * leaving the server record untouched.
 */
package com.zenlerel.encouragingbible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.zenlerel.encouragingbible.Await;
import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.common.SessionManager;
import com.zenlerel.encouragingbible.model.User;
import com.zenlerel.encouragingbible.viewholder.ProfileViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import example.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {

    @Before
    public void setUp() {
        Await.backend();
        Await.loggedIn("grace", "Grace Miller");
    }

    @Test
    public void editedNameAndBioAreStoredAndShownOnTheProfile() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("username", "grace");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // Waits until the header shows grace's name, meaning her profile has loaded.
        Await.until(() -> "Grace Miller".equals(header(profile).nameTextView.getText().toString()));

        // On her own profile the header's follow button is what starts the editor, for a result.
        header(profile).followButton.performClick();
        Intent started = shadowOf(profile).getNextStartedActivityForResult().intent;
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, started).setup().get();
        assertEquals("Grace Miller", text(edit, R.id.name_edit_text).getText().toString());
        text(edit, R.id.name_edit_text).setText("Grace Hopper");
        text(edit, R.id.bio_edit_text).setText("Strength for today.");
        edit.findViewById(R.id.save_button).performClick();
        Await.until(edit::isFinishing);

        Map<String, Object> grace = serverGrace();
        assertEquals("Grace Hopper", grace.get("nm"));
        assertEquals("Strength for today.", grace.get("bio"));
        // The email field was not touched, so the seeded address must survive the save.
        assertEquals("grace@mail.example", grace.get("em"));
        assertEquals("Grace Hopper", new SessionManager(edit).getName());

        // Robolectric does not forward results between separately built activities, so the
        // editor's result code and intent are handed to the profile by hand.
        shadowOf(profile).receiveResult(started, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("Grace Hopper", header(profile).nameTextView.getText().toString());
        assertEquals("Strength for today.", header(profile).bioTextView.getText().toString());
    }

    @Test
    public void invalidEmailIsRefused() {
        User user = new User("u1", "grace", "Grace Miller", "grace@mail.example", "", 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditProfileActivity.class)
                .putExtra("user", user).putExtra("flag", 102);
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();
        assertTrue(text(edit, R.id.location_edit_text).hasFocus());

        // An address with nothing after the @ is refused with a toast right away, so no wait is
        // needed.
        text(edit, R.id.email_edit_text).setText("grace@");
        edit.findViewById(R.id.save_button).performClick();

        assertEquals(edit.getString(R.string.email_not_valid), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertEquals("grace@mail.example", serverGrace().get("em"));
    }

    private static EditText text(EditProfileActivity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    static ProfileViewHolder header(ProfileActivity profile) {
        RecyclerView list = (RecyclerView) profile.findViewById(R.id.post_recycler_view);
        // Same tall-layout step as rows in DetailActivityTest, here 1080 by 4000, so the header at
        // position 0 is bound; package-private so other tests can reuse it.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return (ProfileViewHolder) list.findViewHolderForAdapterPosition(0);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> serverGrace() {
        synchronized (BackendServer.class) {
            // Takes the first entry of the users list, which these assertions expect to be grace's
            // record.
            return (Map<String, Object>) ((List<Object>) BackendServer.state().get("users")).get(0);
        }
    }
}
