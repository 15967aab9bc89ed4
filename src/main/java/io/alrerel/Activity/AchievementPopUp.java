/*
 * Shows an achievement described by the launching intent's extras: name, title, reward text and a
 * thumbnail URL. It records the view with Mixpanel and, on a background thread, asks the
 * achievement controller to mark the user achievement named by the "achievement" extra as seen.
 * The close button only finishes the screen.
 */
package io.alrerel.Activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseException;

import io.alrerel.Controllers.AchievementControllerSingleton;
import io.alrerel.ImageTools.RemoteImage;
import io.alrerel.R;
import io.alrerel.Tracking.AppEvents;

/**
 * Shows one new achievement with its reward, and marks it seen.
 */
public class AchievementPopUp extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come first, as the base class creates the mixpanel tracker used further down.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.achievement_popup);
        final Bundle extras = getIntent().getExtras();

        ((TextView) findViewById(R.id.achievement_name)).setText(extras.getString("name"));
        ((TextView) findViewById(R.id.achievement_title)).setText(extras.getString("title"));
        ((TextView) findViewById(R.id.achievement_reward)).setText(extras.getString("reward"));
        new RemoteImage(this, extras.getString("thumbnail"), (ImageView) findViewById(R.id.achievement_thumbnail)) {
            @Override
            public void onPostDownload(boolean success) {
            }
        }.execute();
        findViewById(R.id.achievement_close).setOnClickListener(v -> finish());

        mixpanel.track(AppEvents.ACHIEVEMENT_VIEW, null);
        // Marking the achievement seen is a blocking Parse call, so it runs off the UI thread; a
        // failure is only logged, and the popup stays shown.
        new Thread(() -> {
            try {
                AchievementControllerSingleton.getInstance().setSeenUserAchievement(extras.getString("achievement"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }).start();
    }
}
