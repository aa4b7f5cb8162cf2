/*
 * Tests the language list. LanguageActivity turns the raw list into radio buttons and checks the
 * one stored in SessionManager. DataManager.getLanguages drops Hebrew when the hebrew_enabled bool
 * reads false through the context it is given.
 */
package com.zenlerel.encouragingbible.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.common.DataManager;
import com.zenlerel.encouragingbible.common.SessionManager;
import com.zenlerel.encouragingbible.model.Language;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The language list from res/raw/lan_lw. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listWithStoredLanguageChecked() {
        // The language is stored before the activity is built, so the screen finds it already set
        // when it starts.
        new SessionManager(app).setAppLanguage("es");
        LanguageActivity activity = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        // Idling the main looper runs any work the activity posted before the group is read.
        shadowOf(Looper.getMainLooper()).idle();

        RadioGroup group = activity.findViewById(R.id.radio_group);
        // Three languages are listed; Spanish is the second, at child index 1, and is the checked
        // one.
        assertEquals(3, group.getChildCount());
        assertEquals("Español", ((RadioButton) group.getChildAt(1)).getText().toString());
        assertEquals(group.getChildAt(1).getId(), group.getCheckedRadioButtonId());
    }

    /**
     * The bool has a single value (res/values) and no qualifier switches it, so DataManager gets a
     * context whose resources answer false for it, as a build with hebrew_enabled false would.
     */
    @Test
    public void hebrewDroppedWhenDisabled() {
        Resources base = app.getResources();
        Resources hebrewOff = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                // The hebrew_enabled id always answers false; any other id falls through && to the
                // real resource value.
                return id != R.bool.hebrew_enabled && super.getBoolean(id);
            }
        };
        List<String> codes = new ArrayList<>();
        // Only getResources is overridden, so everything else the call needs comes from the
        // application.
        DataManager.getLanguages(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return hebrewOff;
            }
        }, (languages, error) -> {
            for (Language language : languages) {
                codes.add(language.getLanguageCode());
            }
        });
        // The list is checked right after the call, so this relies on getLanguages running the
        // callback before it returns; otherwise codes would still be empty.
        assertEquals(Arrays.asList("en", "es"), codes);
    }
}
