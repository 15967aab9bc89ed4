/*
 * Resolves the package's launcher intent to its Activity class and runs that activity through
 * Robolectric's lifecycle. It then walks the visible view tree and writes down every non-empty
 * text. The test passes when some text contains "START".
 */
package io.alrerel;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as the launcher does and prints the screen that comes up; the README's start
 * command runs this test alone.
 */
public class StartAppTest extends AppTestCase {

    @Test
    public void launcherOpensTheIntroOnFirstRun() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher component is known only by its class name. asSubclass throws
        // ClassCastException if that class is not an Activity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // decor view holds the laid-out screen.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        waitFor("the first screen", () -> true);

        StringBuilder screen = new StringBuilder("SCREEN " + type.getSimpleName() + "\n");
        describe(activity.getWindow().getDecorView(), screen);
        System.out.println(screen);
        // The whole screen text is the failure message, so a failing run shows what came up
        // instead.
        assertTrue(screen.toString(), screen.toString().contains("START"));
    }

    /**
     * Depth-first and parent before children. A view that is not VISIBLE is skipped together with
     * its whole subtree. Only TextView subclasses with text are listed, which includes buttons and
     * edit fields.
     */
    private static void describe(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append("  ").append(view.getClass().getSimpleName()).append(": ")
                    .append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
