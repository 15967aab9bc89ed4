package io.alrerel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.parse.ParseReset;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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
     * Runs the main looper until the condition holds, while background work goes on.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the activity to start another one, and returns that intent.
     */
    protected static Intent waitForStarted(Activity from, Class<? extends Activity> type) {
        Intent[] started = new Intent[1];
        waitFor(type.getSimpleName() + " to start", () -> {
            Intent next;
            while ((next = shadowOf(from).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    started[0] = next;
                    return true;
                }
            }
            return false;
        });
        assertNotNull(started[0]);
        return started[0];
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
