/*
 * Checks two static info screens. The info screen shows the version text, hides its continue
 * button and opens the privacy policy. The about screen loads the address passed in its uri extra
 * into its WebView.
 */
package com.zenlerel.encouragingbible.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenlerel.encouragingbible.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Test
    public void showsTheVersionWithoutContinueAndOpensThePrivacyPolicy() {
        InfoActivity activity = Robolectric.setupActivity(InfoActivity.class);

        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.version_text)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.continue_button).getVisibility());

        activity.findViewById(R.id.terms_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The privacy button starts an intent whose data is the URI kept in the string resources.
        assertEquals(activity.getString(R.string.privacy_policy_uri), intent.getDataString());
    }

    @Test
    public void aboutShowsTheCreditPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class)
                .putExtra("uri", "https://www.flickr.com/photos/owner3/2001");
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();

        WebView webView = (WebView) activity.findViewById(R.id.web_view);
        // The WebView shadow records the last URL passed to it, so the check needs no network.
        assertEquals("https://www.flickr.com/photos/owner3/2001", shadowOf(webView).getLastLoadedUrl());
    }
}
