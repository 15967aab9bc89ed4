/*
 * Shows a pre-match screen that pits the signed-in user against an opponent and then launches the
 * game. onCreate reads the match id, opponent id, invitation flag and match type from the Intent,
 * fills the user's own avatar and flag, and loads the match on the calling thread to show the game
 * icon, name and the user's high score. setMatch then reloads the match and the opponent on a
 * background thread and posts to the UI thread to fill the opponent panel and wire the start
 * button. A tap on that button records analytics, shows loading and after two seconds opens
 * WebviewActivity and finishes. Missing ids or a failed lookup close the screen.
 */
package io.alrerel.Activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.transition.ChangeBounds;
import android.transition.Scene;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.deltadna.android.sdk.DDNA;
import com.deltadna.android.sdk.Event;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import io.alrerel.ImageTools.ImageUtils;
import io.alrerel.Models.Game;
import io.alrerel.Models.GameScore;
import io.alrerel.Models.Match;
import io.alrerel.Models.User;
import io.alrerel.R;
import io.alrerel.Tracking.AppEvents;
import io.alrerel.Tracking.DeltaDNAEvents;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OpponentActivity extends BaseActivity {

    /**
     * Taken from the "opponent" extra and matched against a user's objectId; if it is null,
     * setMatch closes the screen.
     */
    private String opponentId;
    /**
     * Taken from the "match" extra; used as the objectId in both Match queries and forwarded to
     * the game as "matchId".
     */
    private String matchId;
    /**
     * Defaults to false when the extra is absent; it is only forwarded to WebviewActivity as
     * "invitation".
     */
    private boolean isInvitation;
    private User opponent;
    private Bitmap opponentBitmap;
    private Bitmap avatar;
    /**
     * First assigned in onCreate, then assigned again on the background thread in setMatch; the
     * start-button handler reads whichever value is current.
     */
    private Match match;
    private int imageRes;
    private int finalImageRes;
    /**
     * Holds the current user's country during onCreate, then is overwritten on the UI thread with
     * the opponent's country.
     */
    private String country;
    /**
     * May be null; the start handler uppercases it only when present before sending it to
     * DeltaDNA.
     */
    private String matchType;

    private Scene mSceneB;

    /**
     * Both animations are loaded in onCreate and started at once on the two glove views.
     */
    private Animation animMove;
    private Animation animMoveSx;

    /**
     * Default animation duration in milliseconds
     */
    private static final int DEFAULT_ANIMATION_TIME = 1800;

    private Runnable preSceneB;

    private Runnable postSceneB;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_challenge);
        // getActionBar returns null when the theme has no action bar, so the catch keeps that case
        // from ending onCreate.
        try {
            //Remove the Action Bar
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        animMove = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.move);

        animMoveSx = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.move_sx);

        findViewById(R.id.gloveLeft).startAnimation(animMove);
        findViewById(R.id.gloveRight).startAnimation(animMoveSx);

        findViewById(R.id.background_gloves).setVisibility(View.VISIBLE);

        // Both "match" and "opponent" must be present for anything to load; otherwise setMatch
        // finishes the activity.
        matchId = getIntent().getStringExtra("match");

        Log.d("OpponentActivity", "matchid " + matchId);

        opponentId = getIntent().getStringExtra("opponent");
        isInvitation = getIntent().getBooleanExtra("invitation", false);

        try {
            matchType = getIntent().getStringExtra("matchType");
        } catch (Exception ex) {

        }

        try {
            // The flag is shown with or without an avatar. A user without a country makes
            // toLowerCase throw, and the catch below swallows that.
            country = ((User) ParseUser.getCurrentUser()).getCountry();
            // The avatar file is read through getDataStream before decoding, and the decoded
            // bitmap is passed to ImageUtils together with its own width.
            if (((User) ParseUser.getCurrentUser()).getAvatar() != null) {
                InputStream ins = ((User) ParseUser.getCurrentUser()).getAvatar().getDataStream();
                avatar = BitmapFactory.decodeStream(ins);

                avatar = ImageUtils.getRoundedCornerBitmap(avatar, avatar.getWidth());

                ImageView myImage = (ImageView) findViewById(R.id.myphoto);
                myImage.setImageBitmap(avatar);
            }

            ImageView myFlag = (ImageView) findViewById(R.id.myFlag);
            // The drawable name is built from the lowercased country, so a country of "IT" looks
            // up "flag_it"; getIdentifier gives 0 when no such drawable exists.
            myFlag.setImageResource(
                    getBaseContext().getResources().getIdentifier("flag_" + country.toLowerCase(), "drawable",
                            getBaseContext().getPackageName())
            );
        } catch (Exception ex) {
        }

        // This query runs on the calling thread, so the game header and score are filled before
        // the first frame, ahead of setMatch's background load.
        if (matchId != null && opponentId != null) {
            //retrieve the match
            ParseQuery query = ParseQuery.getQuery("Match");
            query.whereEqualTo("objectId", matchId);
            query.include("game");
            query.include("opponent");
            query.include("challenger");

            try {
                // getFirst throws when no Match has this objectId; the outer catch then only shows
                // a toast and setMatch still runs.
                match = (Match) query.getFirst();

                Game game = match.getGame();
                ImageView logo = (ImageView) findViewById(R.id.gameIcon);
                // The game icon is the drawable named after the game label plus "_squared", e.g. a
                // label "chess" looks up "chess_squared".
                logo.setImageResource(getBaseContext().getResources().getIdentifier(

                        game.getLabel() + "_squared", "drawable", getBaseContext().getPackageName()));

                ((TextView) findViewById(R.id.gameName)).setText((game.getName().toUpperCase()));

                // The cloud function is keyed by the objectIds of the current user and of the
                // match's game.
                HashMap<String, Object> params = new HashMap<>();
                params.put("userId", ParseUser.getCurrentUser().getObjectId());
                params.put("gameId", game.getObjectId());

                // score stays null when the cloud call throws, which makes the label show "n/a"
                // rather than a number.
                GameScore score = null;
                try {
                    score = ParseCloud.callFunction("getGameHighScore", params);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (score != null) {
                    ((TextView) findViewById(R.id.your_game_score)).setText(String.valueOf(score.getScore()));
                } else {
                    ((TextView) findViewById(R.id.your_game_score)).setText("n/a");
                }
            } catch (Exception ex) {
                Toast.makeText(getBaseContext(), getString(R.string.parse_error_message) + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // Called whether or not the lookup above succeeded; it repeats the Match query on its own
        // thread and also loads the opponent.
        setMatch();
    }

    private void setMatch() {
        // All Parse queries here run off the UI thread; every view change is handed back through
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (matchId != null && opponentId != null) {
                    //retrieve the match
                    ParseQuery query = ParseQuery.getQuery("Match");
                    query.whereEqualTo("objectId", matchId);
                    query.include("game");
                    query.include("opponent");
                    query.include("challenger");

                    try {
                        match = (Match) query.getFirst();
                        final Game game = match.getGame();

                        Log.d("OpponentActivity", game.getLabel());


                        // The same variable is reused for a second query that loads the opponent
                        // user by objectId.
                        query = ParseUser.getQuery();
                        query.whereEqualTo("objectId", opponentId);
                        opponent = (User) query.getFirst();

                        // The data stream is obtained on the background thread, while decoding it
                        // into a bitmap happens later on the UI thread.
                        final InputStream ins = opponent.getAvatar() != null
                                ? opponent.getAvatar().getDataStream() : null;

                        //run on UI
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final ImageView profile = ((ImageView) findViewById(R.id.friendImage));
                                // Cleared before decoding so a missing avatar leaves no bitmap
                                // from an earlier run.
                                opponentBitmap = null;
                                country = opponent.getCountry();

                                // The opponent's flag is set only when the opponent has an avatar
                                // and a country. Without an avatar, only the name below is shown.
                                if (opponent.getAvatar() != null) {

                                    Bitmap bitmap = BitmapFactory.decodeStream(ins);
                                    opponentBitmap = ImageUtils.getRoundedCornerBitmap(bitmap, bitmap.getWidth());

                                    profile.setImageBitmap(opponentBitmap);

                                    ImageView opponentFlag = (ImageView) findViewById(R.id.yourFlag);
                                    if (country != null) opponentFlag.setImageResource(
                                            getBaseContext().getResources().getIdentifier("flag_" + country.toLowerCase(), "drawable",
                                                    getBaseContext().getPackageName())
                                    );
                                }

                                ((TextView) findViewById(R.id.yourName)).setText(opponent.getName());

                                // The listener is attached only after the opponent has loaded, so
                                // a tap before that does nothing.
                                findViewById(R.id.start_challenge).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // one start per screen: a second tap before it closes does nothing
                                        v.setEnabled(false);
                                        //MIXPANEL_ANALYTICS
                                        JSONObject properties = new JSONObject();
                                        try {
                                            // The opponent's robot flag goes to Mixpanel; a
                                            // JSONException is only printed and the event is still
                                            // tracked.
                                            properties.put("AgainstBOT", ((User) match.getOpponent()).isRobot());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        mixpanel.track(AppEvents.START_MATCH, properties);

                                        if (matchType != null)
                                            matchType = matchType.toUpperCase();

                                        //DELTA_DNA_ANALYTICS
                                        DDNA.instance().recordEvent(new Event(DeltaDNAEvents.startMatch).
                                                putParam("againstBOT", ((User) match.getOpponent()).isRobot()).
                                                putParam("matchType", matchType).
                                                putParam("gameName", match.getGame().getLabel()));

                                        // The loading display stays up for the 2000 ms delay below
                                        // before the game activity opens.
                                        displayLoading();
                                        // The Handler is created on the UI thread, so the delayed
                                        // launch also runs there.
                                        new Handler().postDelayed(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        final Intent newIntent = new Intent(getBaseContext(), WebviewActivity.class);
                                                        newIntent.putExtra("gameLabel", game.getLabel());
                                                        newIntent.putExtra("matchId", matchId);
                                                        // "challenger" is true only when the current user's
                                                        // username equals the match challenger's username.
                                                        newIntent.putExtra("challenger", match.getChallenger().getUsername().equals(
                                                                ParseUser.getCurrentUser().getUsername()));
                                                        newIntent.putExtra("endpoint", (match.getGame().getEndpoint()));
                                                        newIntent.putExtra("invitation", isInvitation);
                                                        startActivity(newIntent);
                                                        // Finishing removes this screen, so leaving the game
                                                        // does not return to the pre-match view.
                                                        finish();
                                                    }
                                                }
                                                , 2000);
                                    }
                                });
                            }
                        });
                    } catch (Exception ex) {
                        //run on Ui

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Any exception from either query or from reading the results ends
                                // here: a toast with the Parse message, then the screen closes.
                                Toast.makeText(getBaseContext(), getString(R.string.parse_error_message) + ex.getMessage(), Toast.LENGTH_LONG).show();
                                finish();
                            }
                        });
                    }
                } else {
                    // Without both ids the screen closes with no message.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }});
                }
            }
        }).start();
    }

    /**
     * Builds a ChangeBounds transition whose capture overrides only delegate to the superclass;
     * the listener runs the given runnable on the UI thread when the transition ends, and the
     * duration is time milliseconds.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @NonNull
    private Transition getTransition(final Runnable run, int time) {
        Transition transition = new ChangeBounds() {
            @Override
            public void captureStartValues(TransitionValues transitionValues) {
                super.captureStartValues(transitionValues);
            }

            @Override
            public void captureEndValues(TransitionValues transitionValues) {
                super.captureEndValues(transitionValues);
            }
        }

                .addListener(new Transition.TransitionListener() {

                    @Override
                    public void onTransitionStart(Transition transition) {
                    }

                    @Override
                    public void onTransitionEnd(Transition transition) {
                        // A null runnable means the end of the transition triggers nothing.
                        if (run != null) {
                            runOnUiThread(run);
                        }
                    }

                    @Override
                    public void onTransitionCancel(Transition transition) {
                    }

                    @Override
                    public void onTransitionPause(Transition transition) {
                    }

                    @Override
                    public void onTransitionResume(Transition transition) {
                    }
                });
        transition.setDuration(time);
        return transition;
    }

    /**
     * Get a Transition instance
     *
     * @param run The runnable to execute after the transition ends
     * @return A {@link Transition} instance with the default duration and a listener
     */
    private Transition getTransition(final Runnable run) {
        // Uses DEFAULT_ANIMATION_TIME, so the transition lasts 1800 ms.
        return getTransition(run, DEFAULT_ANIMATION_TIME);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
