/*
 * Shows a player profile: another user's when the launching intent has an "opponent" extra,
 * otherwise the signed-in user's. onCreate waits on Parse queries and cloud functions to load the
 * profile fields, the duel state with that opponent and the game high scores. It then fills the
 * views and wires the challenge button to the matching action. The XP bar is animated by a
 * Runnable posted on mHandler, which raises the shared progress field one step at a time up to a
 * target percentage; onDestroy removes it. onResume re-reads the own avatar whenever no opponent
 * is shown.
 */
package io.alrerel.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import io.alrerel.Adapter.HomeRecyclerViewAdapter;
import io.alrerel.Adapter.ProfileAdapter;
import io.alrerel.ImageTools.ImageUtils;
import io.alrerel.Models.Duel;
import io.alrerel.Models.GameScore;
import io.alrerel.Models.Level;
import io.alrerel.Models.Match;
import io.alrerel.Models.User;
import io.alrerel.Models.UserGame;
import io.alrerel.R;
import io.alrerel.Tracking.AppEvents;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProfileActivity extends BaseActivity {

    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private TextView name;
    private Bitmap user_photo;
    private ParseFile profileAvatar;
    private String profileName;
    private String profileCountry;
    private Level profileLevelPointer;
    private int profileXP;
    private String userId;
    private HomeRecyclerViewAdapter homeRecyclerViewAdapter;
    private List<UserGame> userGames = new ArrayList<>();
    private List<GameScore> userHighScores = new ArrayList<>();
    private ImageView photo;
    private ImageView flag;
    private TextView level;
    private TextView profile_name;
    private int profileLevel;
    private String opponentId;
    private ProgressBar profileXpBar;
    private Handler mHandler;
    private Runnable mTimer;
    /**
     * Shared step counter for the XP bar animation; it starts at 0 and is only raised by the timer
     * Runnable, so the animation runs once per activity instance.
     */
    protected int progress;
    private ProfileAdapter profileAdapter;
    private ListView listView;
    private User opponent;
    private Duel duel;
    private HashMap<String, Object> param = new HashMap<>();
    private GameScore gameScore;
    private int gameHighScore;

    @Override
    protected void onResume() {
        super.onResume();
        User user = (User) ParseUser.getCurrentUser();
        Log.d("ProfileActivity","OnResume");

        // Only the own profile re-reads its avatar here, so returning from ChangePhotoProfile
        // redraws the photo. Any failure, such as a missing avatar, is printed and leaves the
        // current image as it is.
        if (opponentId == null) {
            try{
                profileAvatar = user.getAvatar();
                InputStream ins = profileAvatar.getDataStream();
                Bitmap avatar = BitmapFactory.decodeStream(ins);
                ins.close();
                // The corner radius equals the bitmap width.
                user_photo = ImageUtils.getRoundedCornerBitmap(avatar, avatar.getWidth());
                photo.setImageBitmap(user_photo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ProfileActivity","OnCreate");
        setContentView(R.layout.profile_activity);
        profile_name = (TextView) findViewById(R.id.profile_title);

        Bundle extras = getIntent().getExtras();
        // Without this key the else branch loads the signed-in user instead.
        if (extras != null && extras.containsKey("opponent")) {
            opponentId = extras.getString("opponent");
            homeRecyclerViewAdapter = new HomeRecyclerViewAdapter(this);

            if (opponentId != null){
                mixpanel.track(AppEvents.OTHER_PROFILE_OPENED,null);

                // The query is only built here; it runs further down with getFirst, after the duel
                // state has been handled.
                ParseQuery<ParseObject> query = ParseQuery.getQuery("_User");
                query.whereEqualTo("objectId", opponentId);

                param = new HashMap<>();
                param.put("opponent", opponentId);
                try {
                    // This call waits for the cloud result. If it throws, duel stays null and the
                    // button falls through to the create-match branch below.
                    duel = ParseCloud.callFunction("getDuelBetweenUsers", param);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (duel != null) {
                    TextView textView = (TextView) findViewById(R.id.buttonChallengeText);
                    // ViewResult, WaitAccept and WaitStart show PENDING and attach no listener, so
                    // the button does nothing in those states.
                    switch (duel.getState()) {
                        case ViewResult:
                            textView.setText("PENDING");
                            break;
                        case None:
                            textView.setText("CHALLENGE");
                            findViewById(R.id.buttonChallenge).setOnClickListener(v -> homeRecyclerViewAdapter.rematchAction(duel));
                            break;
                        case Start:
                            textView.setText("CONTINUE");
                            findViewById(R.id.buttonChallenge).setOnClickListener(v -> homeRecyclerViewAdapter.playAction(duel));
                            break;
                        case Accept:
                            textView.setText("ACCEPT");
                            findViewById(R.id.buttonChallenge).setOnClickListener(v -> homeRecyclerViewAdapter.playActionAsOpponent(duel));
                            break;
                        case WaitAccept:
                            textView.setText("PENDING");
                            break;
                        case WaitStart:
                            textView.setText("PENDING");
                            break;
                    }
                } else {
                    // When no duel exists, a tap asks the cloud function to create a match with
                    // this opponent.
                    findViewById(R.id.buttonChallenge).setOnClickListener(v -> {
                        HashMap<String, Object> hashObjs = null;
                        try {
                            hashObjs = new HashMap<>();
                            hashObjs.put("opponent", opponentId);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        ParseCloud.callFunctionInBackground("createMatch", hashObjs, new FunctionCallback<Object>() {
                            @Override
                            public void done(Object object, ParseException e) {
                                if (e == null) {
                                    Intent intent = new Intent(getApplicationContext(), OpponentActivity.class);
                                    intent.putExtra("match", ((Match) object).getObjectId());
                                    intent.putExtra("opponent", ((Match) object).getOpponent().getObjectId());
                                    intent.putExtra("matchType", "Profile");
                                    startActivity(intent); // pass here matchID and opponentId
                                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                } else {
                                    // On failure only the error message is shown; the user stays
                                    // on the profile.
                                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    });
                }
                try {
                    // userId is set before the fetch, so the high-score call below still uses the
                    // opponent's id even if the fetch fails.
                    userId = opponentId;
                    opponent = (User) query.getFirst();

                    profileName = opponent.getName();
                    profileAvatar = opponent.getAvatar();
                    profileCountry = opponent.getCountry();
                    profileLevel = opponent.getLevel();
                    profileXP = opponent.getXP();
                    // The level object is fetched only if its data is not already present; its max
                    // XP is used for the progress percentage.
                    profileLevelPointer = opponent.getLevelPointer().fetchIfNeeded();
                    profile_name.setText(profileName);
                    findViewById(R.id.others_challenge).setVisibility(View.VISIBLE);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Own profile: the fields come from the cached current user rather than from a query.
            mixpanel.track(AppEvents.MY_PROFILE_OPENED,null);
            User currentUser = (User) ParseUser.getCurrentUser();
            userId = currentUser.getObjectId();

            profileName = currentUser.getName();
            profileAvatar = currentUser.getAvatar();
            profileCountry = currentUser.getCountry();
            profileLevel = currentUser.getLevel();
            profileXP = currentUser.getXP();
            findViewById(R.id.my_profile).setVisibility(View.VISIBLE);
            try {
                profileLevelPointer = currentUser.getLevelPointer().fetchIfNeeded();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        try {
            // If getActionBar returns null, the exception is caught and the layout is shown as is.
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        photo = (ImageView) findViewById(R.id.myphoto_profile);
        flag = (ImageView) findViewById(R.id.flag_profile);
        level = (TextView) findViewById(R.id.level_profile);

        profileXpBar = (ProgressBar) findViewById(R.id.profile_progressBar);
        profileXpBar.setProgress(0);
        mHandler = new Handler();

        try {
            // Every step below shares one try block, so a failure at any point, such as a null
            // avatar, leaves the later views and the XP animation unset.
            InputStream ins = profileAvatar.getDataStream();
            Bitmap avatar = BitmapFactory.decodeStream(ins);
            ins.close();
            user_photo = ImageUtils.getRoundedCornerBitmap(avatar, avatar.getWidth());

            level.setText("" + profileLevel);
            profile_name.setText(profileName);
            photo.setImageBitmap(user_photo);
            // The flag drawable is looked up by name, "flag_" plus the lower-cased country code.
            // getIdentifier returns 0 when no such drawable exists.
            flag.setImageResource(
                    getResources().getIdentifier("flag_" + profileCountry.toLowerCase(), "drawable", getPackageName()));

            int max = profileLevelPointer.getMaxXP();
            // Integer percentage of the level's XP range. For example, 150 XP with a max of 400
            // gives 15000 / 400 = 37. A max of 0 throws and is caught below.
            int progress = profileXP * 100 / max;
            setTimer(progress);
        } catch (Exception e) {
            // also a profile whose user or level could not be fetched: the rest stays empty
            e.printStackTrace();
        }

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        try {
            // The list is replaced by the cloud result. If the call throws, the adapter gets the
            // empty list it was initialised with.
            userHighScores = ParseCloud.callFunction("getGamesHighScores", map);
            Log.d("Profile", "size " + userHighScores.size());

        } catch (ParseException e) {
            e.printStackTrace();
        }
        listView = (ListView) findViewById(R.id.list_profile);

        profileAdapter = new ProfileAdapter(ProfileActivity.this, userHighScores);

        listView.setAdapter(profileAdapter);


        // The camera button and photo tap only appear when the shown profile is the signed-in
        // user's, whether opened directly or with the user's own id as opponent.
        if (userId.equalsIgnoreCase(ParseUser.getCurrentUser().getObjectId())) {
            findViewById(R.id.camera_button).setVisibility(View.VISIBLE);
            findViewById(R.id.myphoto_profile).setOnClickListener((view) -> {
                    Intent intent = new Intent(getBaseContext(), ChangePhotoProfile.class);
                    startActivity(intent);
            });

        }

        // Back closes the screen with a slide animation.
        findViewById(R.id.back_profile).setOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

    }

    /**
     * Builds the step Runnable and starts it one second after creation, so the bar stays at 0 for
     * the first second.
     */
    private void setTimer(int value) {

        //gradually increase the progress bar
        setTimerWithValue(value);
        mHandler.postDelayed(mTimer, 1000);
    }

    private void setTimerWithValue(final int value) {
        mTimer = new Runnable() {
            @Override
            public void run() {
                // The counter is raised before the check. For a target of 37, ticks 1 to 37 update
                // the bar, and the 38th tick stops without re-posting.
                progress++;
                if (progress <= value) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The counter is read when this inner Runnable runs, not when it was
                            // created.
                            profileXpBar.setProgress(progress);
                        }
                    });
                    // The Runnable re-posts itself with no delay, so each step runs on a later
                    // turn of the handler's message loop rather than all at once.
                    mHandler.postDelayed(this, 0);
                }
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This stops a still-running animation from posting to a destroyed activity. The null
        // checks cover an onCreate that failed before the handler or timer was created.
        if (mHandler != null && mTimer != null) {
            mHandler.removeCallbacks(mTimer);
        }
    }


    @Override
    public void displayLoading() {
        super.displayLoading();
    }

    @Override
    public void dismissLoading() {
        super.dismissLoading();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish follows the default back handling.
        finish();
    }
}
