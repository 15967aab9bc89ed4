/*
 * Base of the app tests. Each test runs under Robolectric against a live Parse backend, with
 * helpers to sign up players, call cloud functions, launch activities, read their views and wait
 * for work done on background threads. Parse is reset after every test, so the next test's
 * application can initialise it again.
 */
package io.alrerel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.deltadna.android.sdk.DDNA;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;

import com.parse.ParseReset;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import io.alrerel.Models.User;
import io.alrerel.Preference.Settings;
import io.alrerel.Widget.InfiniteProgressView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against the backend stand-in (stubs/parse/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @After
    public void resetParse() {
        ParseReset.reset();
    }

    /**
     * Runs the main looper, its clock going on, until the condition holds while background work
     * goes on.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // A real-time deadline of 30 seconds. The failure message carries the latest toast, where
        // screens such as GameMatrix show backend errors.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Idling advances the looper's clock by 20 ms and runs what is due, while the real
            // sleep lets background threads finish and post their results; each turn costs 20 ms
            // of both.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever is still queued once the condition holds, so callers see a settled UI.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the activity to start another one, and returns that intent.
     */
    protected static Intent waitForStarted(Activity from, Class<? extends Activity> type) {
        return waitForStarted(from, type.getName());
    }

    /**
     * Waits for the activity to start an activity of that class name or intent action.
     */
    protected static Intent waitForStarted(Activity from, String classOrAction) {
        // A one-slot array, because the lambda can only capture effectively final locals.
        Intent[] started = new Intent[1];
        waitFor(classOrAction + " to start", () -> {
            Intent next;
            // Drains the queue of started intents; intents that do not match are consumed and are
            // gone for later calls.
            while ((next = shadowOf(from).getNextStartedActivity()) != null) {
                if (classOrAction.equals(next.getAction())
                        || next.getComponent() != null && next.getComponent().getClassName().equals(classOrAction)) {
                    started[0] = next;
                    return true;
                }
            }
            return false;
        });
        assertNotNull(started[0]);
        return started[0];
    }

    /**
     * Signs up a new player as OnBoarding does (username: this install's DeltaDNA id, a random
     * password, an avatar) and stores it in the app's settings.
     */
    protected static User newPlayer(String name, String country) throws ParseException {
        Context context = RuntimeEnvironment.getApplication();
        // The password is saved first and read back from Settings, so the account uses exactly
        // what the app has stored.
        Settings.setPassword(context, UUID.randomUUID().toString());
        // The username is the DeltaDNA user id, which needs DDNA initialised, as the application
        // does at start.
        User user = signUp(DDNA.instance().getUserId(), Settings.getPassword(context), name, country);
        Settings.setUsername(context, user.getUsername());
        Settings.setName(context, name);
        Settings.setCountry(context, country);
        return user;
    }

    /**
     * Another player, signed up and logged in instead of the current one.
     */
    protected static User otherPlayer(String name, String country) throws ParseException {
        return signUp("other-" + UUID.randomUUID(), "0000", name, country);
    }

    protected static User signUp(String username, String password, String name, String country) throws ParseException {
        User user = new User();
        user.setUsername(username);
        user.setPassword(password);
        user.setName(name);
        user.setCountry(country);
        // Signing up also logs the user in, so this player becomes the current user.
        user.signUp();
        // The avatar is set after sign-up and saved with a second request.
        user.setAvatar(avatar());
        user.save();
        return user;
    }

    private static ParseFile avatar() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.avatar_2)
                .compress(Bitmap.CompressFormat.PNG, 100, png);
        return new ParseFile("avatar.png", png.toByteArray());
    }

    protected static <T> T call(String function, Object... keysAndValues) throws ParseException {
        HashMap<String, Object> params = new HashMap<>();
        // Arguments come as key, value pairs, e.g. ("weekDelta", 0) gives the map {weekDelta=0}.
        // Keys must be strings, and an odd count fails on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return ParseCloud.callFunction(function, params);
    }

    /**
     * Whether the activity's loading overlay is showing.
     */
    protected static boolean loading(Activity activity) {
        // Checks only the direct children of the content frame, which is where addContentView
        // places the overlay.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof InfiniteProgressView && child.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup runs create, start and resume, and makes the activity visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
