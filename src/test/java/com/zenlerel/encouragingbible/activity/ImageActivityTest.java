/*
 * Robolectric tests for the full-screen picture viewer. setUp loads the daily picture sets from
 * the test backend and opens the viewer on the second set at the tapped picture. It keeps the
 * pager so each test can reach the page on screen through currentPage. Tests press that page's
 * buttons and use Await to wait until the buttons become visible or a toast appears. They then
 * check the started intents, written files, the wallpaper shadow and dialogs. The pager's adapter
 * holds three copies of the set, so pager positions are offset from picture indexes by one set
 * length.
 */
package com.zenlerel.encouragingbible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zenlerel.encouragingbible.Await;
import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.common.DataManager;
import com.zenlerel.encouragingbible.model.Photo;
import com.zenlerel.encouragingbible.model.ServiceException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperShadow.class)
public class ImageActivityTest {

    /**
     * The second picture set from the backend. It stays null until the getImages callback runs,
     * which setUp waits for.
     */
    private ArrayList<Photo> mSet;
    /**
     * The second daily picture; its index in mSet picks the page the viewer opens on.
     */
    private Photo mTapped;
    private ImageActivity mActivity;
    private ViewPager mPager;

    /** Opens the viewer on the second daily picture, with the extras MainFragment.openPicture passes. */
    @Before
    public void setUp() {
        Await.backend();
        DataManager.getImages(RuntimeEnvironment.getApplication(), new DataManager.OnGetImagesCompleteListener() {
            @Override
            public void OnGetImagesComplete(ArrayList<Photo> set1, ArrayList<Photo> set2, Photo picture1, Photo picture2, ServiceException error) {
                mSet = set2;
                mTapped = picture2;
            }
        });
        // getImages answers asynchronously, so the intent is built only after the callback has
        // stored the set; otherwise a null list would go into the extras and indexOf would throw.
        Await.until(() -> mSet != null);
        // The position extra is the index within the set, not the pager position; the viewer maps
        // it into the middle copy, as the first test checks.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class)
                .putExtra("photos", mSet)
                .putExtra("position", mSet.indexOf(mTapped))
                .putExtra("isQuote", false);
        // setup() runs create, start and resume, so the pager is laid out and its pages exist
        // before any test looks for them.
        mActivity = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        mPager = (ViewPager) mActivity.findViewById(R.id.pager);
    }

    /** The page on screen: the pager's child that starts where the pager has scrolled to. */
    private View currentPage() {
        // Several pages can be attached at once, so the loop compares each child's left edge with
        // the scroll offset instead of taking a fixed child index; if none matches, the test
        // fails.
        for (int i = 0; i < mPager.getChildCount(); i++) {
            if (mPager.getChildAt(i).getLeft() == mPager.getScrollX())
                return mPager.getChildAt(i);
        }
        throw new AssertionError("no page on screen");
    }

    @Test
    public void opensAtTheTappedPictureAndItsInfoOpensAbout() {
        // Worked example: with four pictures and the tapped one at index 2, the current item is 4
        // + 2 = 6, inside the middle copy.
        assertEquals(mSet.size() + mSet.indexOf(mTapped), mPager.getCurrentItem());
        // The set is repeated three times, so four pictures give 12 pages.
        assertEquals(3 * mSet.size(), mPager.getAdapter().getCount());

        currentPage().findViewById(R.id.info_button).performClick();
        Intent about = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // The about screen receives the tapped picture's credit page address in the uri extra.
        assertEquals(mTapped.FlickrUri(), about.getStringExtra("uri"));
    }

    @Test
    public void pagingPastTheFirstCopyWrapsToTheMiddleCopy() {
        // a drag that comes to rest on the last page of the first copy
        mPager.setCurrentItem(mSet.size() - 1, false);
        // A fake drag that starts and ends without moving lets the pager come to rest on the same
        // page the way a real swipe would.
        mPager.beginFakeDrag();
        mPager.endFakeDrag();
        // Worked example: with four pictures, resting on page 3 (the last of the first copy) moves
        // the pager to page 7, the same picture in the middle copy.
        assertEquals(2 * mSet.size() - 1, mPager.getCurrentItem());
    }

    @Test
    public void shareStartsAChooserWithTheJpegStream() {
        final View share = currentPage().findViewById(R.id.share_button);
        // The action buttons become visible only some time after the page is shown, so each test
        // waits for visibility before clicking.
        Await.until(() -> share.getVisibility() == View.VISIBLE);
        share.performClick();
        // The chooser is started asynchronously after the click, so it is awaited instead of read
        // straight away.
        Await.until(() -> shadowOf(mActivity).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(stream);
        // The stream is a content URI under the app's provider authority rather than a file path.
        assertEquals("content", stream.getScheme());
        assertEquals("com.zenlerel.encouragingbible.provider", stream.getAuthority());
        // The shared picture is written to the app-specific pictures directory under a fixed name
        // and must hold data.
        assertTrue(new File(mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "MWpShared.jpg").length() > 0);
    }

    @Test
    public void setAsWallpaperHandsThePictureToTheWallpaperService() {
        final View setAs = currentPage().findViewById(R.id.set_wp_button);
        Await.until(() -> setAs.getVisibility() == View.VISIBLE);
        setAs.performClick();
        final String done = mActivity.getString(R.string.set_wp_success);
        Await.until(() -> done.equals(ShadowToast.getTextOfLatestToast()));

        // WallpaperShadow, registered in @Config, keeps the bitmap handed to the wallpaper
        // manager; Shadow.extract returns it for the manager instance.
        WallpaperShadow wallpaper = Shadow.extract(WallpaperManager.getInstance(mActivity));
        assertEquals(64, wallpaper.bitmap.getWidth()); // the backend's picture, as Glide loaded it
        assertEquals(64, wallpaper.bitmap.getHeight());
    }

    @Test
    public void grantedStoragePermissionSavesToPictures() {
        // Granting the permission beforehand means the click saves straight away instead of
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final View download = currentPage().findViewById(R.id.download_button);
        Await.until(() -> download.getVisibility() == View.VISIBLE);
        download.performClick();
        // The file name is the last path segment of PhotoUri plus "_z.jpg"; for example, a URI
        // ending in "/abc" gives "abc_z.jpg".
        String name = mTapped.PhotoUri().substring(mTapped.PhotoUri().lastIndexOf('/') + 1) + "_z.jpg";
        final String saved = mActivity.getString(R.string.download_success_text, name);
        Await.until(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        // Downloads go to the public Pictures directory, not the app's own one.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name).length() > 0);
    }

    @Test
    public void pictureThatCannotBeWrittenShowsTheFailureMessage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String name = mTapped.PhotoUri().substring(mTapped.PhotoUri().lastIndexOf('/') + 1) + "_z.jpg";
        // A directory created at the target file's path stops the picture from being written
        // there; mkdirs returning true also shows the path was free before.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name).mkdirs());
        final View download = currentPage().findViewById(R.id.download_button);
        Await.until(() -> download.getVisibility() == View.VISIBLE);
        download.performClick();
        final String failed = mActivity.getString(R.string.download_failure_text);
        Await.until(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void interstitialIsDueNinePagesOnInASetShorterThanTheGap() {
        // PREMIUM_PURCHASED is static and shared by every test in the JVM, so the finally block
        // puts it back even when an assertion fails.
        BaseActivity.PREMIUM_PURCHASED = false; // unpaid, as the main screen's billing check leaves it
        try {
            // four pictures opened at the third (page 6): nine pages on is the middle copy's last page
            assertEquals(4, mSet.size());
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class)
                    .putExtra("photos", mSet).putExtra("position", 2).putExtra("isQuote", false);
            // A second viewer is built with its own extras; the one from setUp is left untouched,
            // and this viewer's own pager is used.
            ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle(); // the interstitial loads
            ((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(2 * mSet.size() - 1, false);
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        } finally {
            BaseActivity.PREMIUM_PURCHASED = true;
        }
    }

    @Test
    public void deniedStoragePermissionShowsTheFailureMessage() {
        final View download = currentPage().findViewById(R.id.download_button);
        Await.until(() -> download.getVisibility() == View.VISIBLE);
        download.performClick();

        // Without the permission granted, the click requests it instead of saving; the request is
        // read back from the shadow.
        String[] asked = shadowOf(mActivity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // The denial is delivered by calling the activity's callback with the same request code
        // and permissions it asked for.
        mActivity.onRequestPermissionsResult(shadowOf(mActivity).getLastRequestedPermission().requestCode,
                asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(mActivity.getString(R.string.download_failure_text), ShadowToast.getTextOfLatestToast());
    }
}
