/*
 * Robolectric test of changing a profile picture. The change button is hidden on another user's
 * picture screen. On the logged-in user's own profile, the initial opens the picture screen, whose
 * change button asks for an image. A generated noisy PNG is handed back as the picked result.
 * After the dp_changed local broadcast, the test fetches the stored image from its blob URL and
 * checks its size limit, JPEG header and width, the server's dp flag and the session's refresh
 * state.
 */
package com.zenlerel.encouragingbible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import com.zenlerel.encouragingbible.Await;
import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.common.Constants;
import com.zenlerel.encouragingbible.common.SessionManager;
import com.zenlerel.encouragingbible.viewholder.ProfileViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Random;

import example.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ProfilePictureActivityTest {

    @Test
    public void changedPictureIsUploadedAsSmallJpegAndAnnounced() throws Exception {
        Await.backend();
        Await.loggedIn("grace", "Grace Miller");
        assertEquals(View.GONE, open("john").findViewById(R.id.change_button).getVisibility());

        // grace has no picture yet: her own profile shows the initial, which opens the picture screen
        Intent profile = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("username", "grace");
        ProfileActivity profileActivity = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
        // the header holder is there while the profile loads; its initial is tappable once profile_layout shows
        Await.until(() -> {
            ProfileViewHolder header = EditProfileActivityTest.header(profileActivity);
            return header != null && header.profileLyt.getVisibility() == View.VISIBLE;
        });
        View initial = EditProfileActivityTest.header(profileActivity).identifierTextView;
        assertEquals(View.VISIBLE, initial.getVisibility());
        initial.performClick();
        // Robolectric records the started intent instead of launching it, so the test checks that
        // it targets the picture screen with the username under un.
        Intent opened = shadowOf(profileActivity).getNextStartedActivity();
        assertNotNull("the tap started nothing", opened);
        assertEquals(ProfilePictureActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("grace", opened.getStringExtra("un"));
        ProfilePictureActivity activity = Robolectric.buildActivity(ProfilePictureActivity.class, opened).setup().get();
        activity.findViewById(R.id.change_button).performClick();
        // The pick is a get-content request for any image type, answered below with receiveResult.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // a noisy photo, so the first JPEG is too big and the quality has to come down
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        // A fixed seed gives the same pixels, and so the same file size, on every run.
        Random random = new Random(7);
        for (int y = 0; y < 480; y++)
            for (int x = 0; x < 640; x++)
                photo.setPixel(x, y, 0xFF000000 | random.nextInt(0xFFFFFF));
        // The photo is saved as a PNG in the activity's cache dir and returned as a file Uri.
        File file = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        Await.until(() -> Await.localBroadcasts()
                .anyMatch(i -> "dp_changed".equals(i.getStringExtra("type"))));
        byte[] served;
        // The upload is read back from the URL made of BASE_BLOB_URI, the username and
        // IMAGE_SUFFIX.
        try (InputStream in = new URL(Constants.BASE_BLOB_URI + "grace" + Constants.IMAGE_SUFFIX).openStream()) {
            served = in.readAllBytes();
        }
        assertTrue(served.length <= Constants.DESIRED_SIZE);
        // The first two bytes must be the JPEG start-of-image marker, FF D8.
        assertEquals(0xFFD8, ((served[0] & 0xFF) << 8) | (served[1] & 0xFF));
        // Decoding the bytes shows they form an image scaled to DESIRED_WIDTH.
        assertEquals(Constants.DESIRED_WIDTH, BitmapFactory.decodeByteArray(served, 0, served.length).getWidth());
        assertEquals(true, serverGrace().get("dp"));
        // The session must record a refresh time above zero and report that the picture needs
        // refreshing.
        assertTrue(new SessionManager(activity).getDpRefreshTime() > 0);
        assertTrue(new SessionManager(activity).isDisplayPictureRefreshNeeded());
    }

    private static ProfilePictureActivity open(String username) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfilePictureActivity.class).putExtra("un", username);
        return Robolectric.buildActivity(ProfilePictureActivity.class, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> serverGrace() {
        synchronized (BackendServer.class) {
            // Takes the first users entry, which this test treats as the user whose picture
            // changed.
            return (Map<String, Object>) ((List<Object>) BackendServer.state().get("users")).get(0);
        }
    }
}
