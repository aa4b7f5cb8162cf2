/*
 * Tests how DataLayerListenerService answers the watch. Each test builds the service, hands it one
 * changed DataItem at a path, and reads the single PutDataRequest collected in puts. A "/quote"
 * request gets today's verse when a language is stored; otherwise the service answers at
 * "/set_language". A "/language_set" request stores the given language and then answers with the
 * verse in that language. setUp drops the shared database helper and clears puts so that every
 * test starts empty.
 */
package com.zenlerel.encouragingbible.common;

import static org.junit.Assert.*;

import android.app.Application;
import android.net.Uri;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.zenlerel.encouragingbible.model.Quotes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/** The watch asks through the data layer; the service answers with put items. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken once per test instance; the tests rely on this being the list that the service's puts
     * are added to.
     */
    private final List<PutDataRequest> puts = Wearable.DataApi.getPutItems();

    @Before
    public void setUp() throws Exception {
        // Reuses VerseTest's reset so that the helper is rebuilt with this test's context before
        // the service and assertTodaysVerse read from it.
        VerseTest.freshDatabase();
        puts.clear();
    }

    /** Hands the service one change from the watch; returns the map of the one item it put. */
    private DataMap change(String path, DataMap data) {
        DataLayerListenerService service = Robolectric.buildService(DataLayerListenerService.class).create().get();
        // Only the path part of the URI carries the request.
        DataItem item = new DataItem(Uri.parse("wear://watch" + path), data);
        service.onDataChanged(new DataEventBuffer(Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item))));
        // Every change must lead to exactly one put, and its data map is returned.
        assertEquals(1, puts.size());
        return DataMapItem.fromDataItem(puts.get(0)).getDataMap();
    }

    private void assertTodaysVerse(DataMap reply, String language) throws Exception {
        assertEquals("/show_quote", puts.get(0).getUri().getPath());
        // Compares against the shared helper's verse of the day, which the service is expected to
        // have sent.
        Quotes today = DataBaseHelper.getSharedDbHelper(app).getQuoteForTheDay();
        assertEquals(today.getQuoteText(), reply.getString("quote_text"));
        assertEquals(today.getAuthorName(), reply.getString("quote_auth"));
        assertEquals(language, reply.getString("lan"));
    }

    @Test
    public void quoteWithLanguageGetsTodaysVerse() throws Exception {
        new SessionManager(app).setAppLanguage("en");
        assertTodaysVerse(change("/quote", new DataMap()), "en");
    }

    @Test
    public void quoteWithoutLanguageAsksForOne() {
        // No language is stored in this test, so the service asks for one and sends no verse text.
        DataMap reply = change("/quote", new DataMap());
        assertEquals("/set_language", puts.get(0).getUri().getPath());
        assertNull(reply.getString("quote_text"));
    }

    @Test
    public void languageSetIsStoredAndAnsweredInIt() throws Exception {
        DataMap data = new DataMap();
        data.putString("lan", "es");
        DataMap reply = change("/language_set", data);
        // The "lan" value from the watch is saved in the session.
        assertEquals("es", new SessionManager(app).getAppLanguage());
        assertTodaysVerse(reply, "es");
    }
}
