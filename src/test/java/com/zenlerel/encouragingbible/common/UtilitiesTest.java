/*
 * Checks the Utilities rules used by the feed, links and log-in: finding URLs in text and
 * normalising them, capitalising each word, short relative times built from ISO timestamps, and
 * email validation. The null input case is covered for each.
 */
package com.zenlerel.encouragingbible.common;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** The rules of Utilities that the feed, links and log-in rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Formats now minus millis in UTC with the app's own ISO pattern, so timeSince parses a
     * timestamp exactly that far in the past.
     */
    private static String isoAgo(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(Constants.ISO_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() - millis));
    }

    @Test
    public void urlsInTextAndTheirActualUrl() {
        assertEquals(Arrays.asList("www.site.com/hope", "https://pages.example/hope.html"),
                Utilities.getUrlFromText("Read www.site.com/hope and https://pages.example/hope.html today"));
        assertTrue(Utilities.getUrlFromText(null).isEmpty());
        assertEquals("http://www.site.com/hope", Utilities.getActualUrl(" www.site.com/hope "));
        assertEquals("https://pages.example/hope.html", Utilities.getActualUrl("https://pages.example/hope.html"));
    }

    @Test
    public void capitalizeByWord() {
        // Only the first letter of each word is raised; the rest of "mcLee" is left as it is.
        assertEquals("Ann McLee", Utilities.capitalizeByWord("ann mcLee"));
        assertNull(Utilities.capitalizeByWord(null));
    }

    @Test
    public void timeSince() {
        assertEquals("just now", Utilities.timeSince(context, null));
        // Values are rounded down to whole units: 310 s is 5.17 minutes, shown as 5m; 190 min is
        // 3.17 h, shown as 3h; 50 h is 2.08 days, shown as 2d.
        assertEquals("5m", Utilities.timeSince(context, isoAgo(TimeUnit.SECONDS.toMillis(310))));
        assertEquals("3h", Utilities.timeSince(context, isoAgo(TimeUnit.MINUTES.toMillis(190))));
        assertEquals("2d", Utilities.timeSince(context, isoAgo(TimeUnit.HOURS.toMillis(50))));
        // A timestamp far in the past is shown as a month, day and year instead of a relative
        // time.
        assertEquals("May 7, 2024", Utilities.timeSince(context, "2024-05-07T08:30:00.000Z"));
    }

    @Test
    public void emailCheck() {
        assertTrue(Utilities.isValidEmail("grace@mail.example"));
        assertFalse(Utilities.isValidEmail("grace@"));
        assertFalse(Utilities.isValidEmail(null));
    }
}
