/*
 * Runs once per process before any screen. It registers each Parse model subclass, then
 * initialises Parse with the application id, client key and server URL from string resources, with
 * the local datastore on. It starts DeltaDNA last.
 */
package io.alrerel;

import android.app.Application;

import com.deltadna.android.sdk.DDNA;
import com.parse.Parse;
import com.parse.ParseObject;

import io.alrerel.Models.Achievement;
import io.alrerel.Models.AchievementReward;
import io.alrerel.Models.Duel;
import io.alrerel.Models.Game;
import io.alrerel.Models.GameScore;
import io.alrerel.Models.GameScoreHistory;
import io.alrerel.Models.Level;
import io.alrerel.Models.Match;
import io.alrerel.Models.User;
import io.alrerel.Models.UserAchievement;
import io.alrerel.Models.UserGame;

/**
 * Starts Parse against the server named in the resources, with every model registered and the
 * local datastore on, and the analytics that need a context.
 */
public class AlreRelApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration comes before Parse.initialize, as the Parse SDK requires, so that objects
        // of these class names are built as the typed subclasses.
        ParseObject.registerSubclass(Achievement.class);
        ParseObject.registerSubclass(AchievementReward.class);
        ParseObject.registerSubclass(Duel.class);
        ParseObject.registerSubclass(Game.class);
        ParseObject.registerSubclass(GameScore.class);
        ParseObject.registerSubclass(GameScoreHistory.class);
        ParseObject.registerSubclass(Level.class);
        ParseObject.registerSubclass(Match.class);
        ParseObject.registerSubclass(User.class);
        ParseObject.registerSubclass(UserAchievement.class);
        ParseObject.registerSubclass(UserGame.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());
        // The test helpers read DDNA.instance().getUserId() as a username, which needs this call
        // to have run first.
        DDNA.initialise(this);
    }
}
