/*
 * Builds each screen from the intent the previous one started, read from its Robolectric shadow,
 * so the walk follows whatever the app actually launches rather than a fixed list. Between steps
 * the main looper is drained through Await.until, because backend answers arrive on background
 * threads and are posted back to it. show then prints every visible label of the window and, when
 * the window has a size, draws it into a PNG.
 */
package com.zenlerel.encouragingbible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlerel.encouragingbible.activity.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts the app's LaunchActivity under Robolectric (the app's host here) with the
 * backend stand-in running, walks first start (terms, language) into the main screen, and prints what each screen
 * shows, with a screenshot of each in target/screens. Not a test: run it with
 * mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Runs before LaunchActivity is built, so screens that reach the backend during setup find
        // it started with its seed data.
        Await.backend();
        Activity launch = Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Activity accept = follow(launch);
        show(accept);
        accept.findViewById(R.id.continue_button).performClick();
        Activity language = follow(accept);
        show(language);
        language.findViewById(R.id.done_button).performClick();
        Activity main = follow(language);
        Await.until(() -> texts(main.getWindow().getDecorView(), new StringBuilder()).length() > 0);
        // A fixed pause for background work that no condition tracks; the next line then idles the
        // main looper once, because until with an always-true condition skips its loop and only
        // runs its final idle.
        Thread.sleep(1500);
        Await.until(() -> true);
        show(main);
    }

    private static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        // The component name is turned into a class so the very same intent, extras included,
        // builds the next activity; asSubclass throws if that class is not an Activity.
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, next).setup().get();
        Await.until(() -> true);
        return activity;
    }

    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        System.out.println(texts(root, new StringBuilder()));
        // A window that was never laid out has zero size, which createBitmap rejects, so in that
        // case only the text is printed.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   screenshot: " + file.getAbsolutePath());
        }
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        // A hidden view prunes its whole subtree, so text inside a gone container is never
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("   ").append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
        return out;
    }
}
