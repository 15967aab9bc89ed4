/*
 * Defines named string constants for tracked events, grouped under app, duel and gameplay
 * headings, with a last unheaded group for install, profile, achievement and match-state events.
 * The class holds no methods and no state beyond these fields.
 */
package io.alrerel.Tracking;

public class AppEvents
{

    // APP EVENTS
    public static String PICTURE_SAVED = "Picture Saved";
    public static String APP_OPENED = "App Opened";
    public static String NICK_ENTERED = "Nickname Entered";
    public static String COUNTRY_ENTERED = "Country Entered";
    public static String CHANGE_PICTURE = "Change Picture";

    // DUEL
    public static String CHALLENGES_SENT = "Challenges Sent";
    /**
     * This holds "Challenge Accepted" in the singular, a separate value from CHALLENGES_ACCEPTED
     * on the next line, so the two are never equal.
     */
    public static String CHALLENGE_ACCEPTED = "Challenge Accepted";
    public static String CHALLENGES_ACCEPTED = "Challenges Accepted";
    public static String CHALLENGES_WON = "Challenges Won";
    public static String CHALLENGES_LOST = "Challenges Lost";
    /**
     * Only these four push names are final, which makes them compile-time constants; every other
     * field here is a plain static assigned when the class loads.
     */
    public static final String PUSH_OPENED = "Push Opened";
    public static final String PUSH_RECEIVED = "Push Received";
    /**
     * The Parse-prefixed names are separate strings from the plain push names above, so the two
     * kinds of push event stay apart.
     */
    public static final String PARSE_PUSH_OPENED = "Parse Push Opened";
    public static final String PARSE_PUSH_RECEIVED = "Parse Push Received";

    // GAMEPLAY
    public static String START_MATCH = "Start Match";

    public static String GAMEOVER_WAITING = "Game Over Waiting";
    public static String DONE_GAMEOVER = "Done Game Over";
    public static String GAMEOVER_ACCEPTED = "Game Over Accepted";
    public static String GAMEOVER_VIEWRESULT = "Game Over View Result";
    public static String NEW_CHALLENGE = "New Challenge";
    public static String ONBOARDING_CHALLENGE = "Start OnBoarding Challenge";
    public static String REMATCH = "Rematch";
    public static String LEADERBOARD_OPENED = "Leaderboard Opened";
    public static String LEADERBOARD_SWITCHED = "Leaderboard Switched";
    public static String OPEN_GAME_MATRIX = "Game Matrix Opened";
    public static String OPEN_GAME_ZOOM = "Game Zoom Opened";
    /**
     * The value is plural ("Games Played") although the constant name is singular.
     */
    public static String GAME_PLAYED = "Games Played";
    public static String GAME_PLAYED_TRAINING = "Games Training Played";
    public static String TRAINING_STARTED = "Training Started";
    public static String TRAINING_ENDED = "Training Ended";
    public static String GAME_ZOOM_SWITCHED = "Game Zoom Switched";

    /**
     * From here on the events sit under no heading and cover install, profile views, achievements
     * and match state.
     */
    public static String APP_INSTALLED = "App Installed";
    public static String MY_PROFILE_OPENED = "My Profile Opened";
    public static String OTHER_PROFILE_OPENED = "Other Profile Opened";
    public static String ACHIEVEMENT_VIEW = "Achievement View";
    public static String ACHIEVEMENT_UNLOCKED = "Achievement Unlocked";
    public static String CLEAR_MATCH = "Clear Match";
    public static String INVALID_DUEL_STATE = "Invalid Duel State";
}
