/*
 * Drives the app's push handling through Robolectric and checks where each push ends up. An opened
 * Parse push, handed straight to AlreRelPushReceiver, must start HomeActivity carrying the
 * unchanged payload. A received push first leaves a notification while the process reports
 * background importance, and a second one in the foreground must remove it. GCM broadcasts are
 * told apart by their data extra: a Bundle with an action starts no service, while a JSON string
 * is passed to Parse's PushService. Robolectric shadows collect the notifications and started
 * services that the assertions read.
 */
package io.alrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import io.alrerel.Activity.HomeActivity;
import io.alrerel.Receiver.AlreRelPushReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PushTest extends AppTestCase {

    /**
     * Parse-style push data with an alert, an action and its arguments; the open test also checks
     * that this exact string reaches the started activity.
     */
    private static final String PAYLOAD = "{\"alert\":\"Your turn\",\"action\":\"NEW_CHALLENGE\",\"args\":{\"match\":\"m1\"}}";

    @Test
    public void openedPushOpensHome() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> started = new ArrayList<>();
        // Wrapping the real application lets the receiver run against it, while the started
        // intents are only recorded, so the test can read them after onReceive returns.
        Context context = new ContextWrapper(app) {
            // TaskStackBuilder starts its activities through this hidden method
            public int startActivitiesAsUser(Intent[] intents, Bundle options, android.os.UserHandle user) {
                started.addAll(Arrays.asList(intents));
                return 0;
            }
        };
        // The receiver is called directly rather than through a broadcast, so its activity starts
        // reach only the wrapper above.
        new AlreRelPushReceiver().onReceive(context, new Intent("com.parse.push.intent.OPEN").putExtra("com.parse.Data", PAYLOAD));
        // In a TaskStackBuilder array the last intent is the activity on top of the stack, the one
        // the user sees; earlier entries are its parents.
        Intent home = started.get(started.size() - 1);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(PAYLOAD, home.getStringExtra("com.parse.Data"));
    }

    @Test
    public void pushInTheForegroundClearsItsNotification() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent push = new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", PAYLOAD);

        // The shadow ActivityManager reports this single process for the app's package. Background
        // importance makes the first push count as arriving in the background, which is expected
        // to post one notification.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, new String[]{app.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        app.sendBroadcast(push);
        waitFor("the notification", () -> shadowOf(notifications).size() == 1);

        // The second, identical push is sent while the process reports foreground. The wait
        // expects zero notifications afterwards rather than two.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        app.sendBroadcast(push);
        waitFor("the notifications to be cleared", () -> shadowOf(notifications).size() == 0);
    }

    @Test
    public void gcmPushWithoutAnActionGoesOnToParse() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle data = new Bundle();
        data.putString("action", "VIEW_RESULT");
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("data", data));
        // The condition is already true, so this call only orders the steps: the null check on the
        // started service runs after the broadcast has been handed over.
        waitFor("the broadcast", () -> true);
        assertNull(shadowOf(app).getNextStartedService());

        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("data", "{\"alert\":\"hi\"}"));
        // getNextStartedService removes each service it returns, so every poll moves past one
        // started service until PushService comes up.
        waitFor("Parse's push service", () -> {
            Intent service = shadowOf(app).getNextStartedService();
            return service != null && service.getComponent().getClassName().equals("com.parse.PushService");
        });
    }
}
