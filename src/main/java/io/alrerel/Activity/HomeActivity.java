/*
 * Runs the home screen. onCreate first sums the user's play counts from the getGamesHighScores
 * cloud function to pick a coachmark, then handles any push payload: VIEW_RESULT opens a result
 * screen and NEW_CHALLENGE loads the match and may launch the game. It then wires the challenge,
 * leaderboard, game matrix and profile buttons and sets up a swipe-to-dismiss duel list.
 * refreshHome loads the avatar, level and duels off the UI thread, filters the duels against a
 * stored blacklist and hands them to the adapter; onCreate, onResume and pull-to-refresh all call
 * it. The counter field moves the coachmark clicks forward through onClick, and count also changes
 * what the back button does.
 */
package io.alrerel.Activity;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.deltadna.android.sdk.DDNA;
import com.deltadna.android.sdk.Event;
import com.github.amlcurran.showcaseview.ShowcaseDrawer;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import io.alrerel.Adapter.HomeGridAdapter;
import io.alrerel.Adapter.HomeRecyclerViewAdapter;
import io.alrerel.Controllers.HomeControllerSingleton;
import io.alrerel.ImageTools.ImageUtils;
import io.alrerel.Models.Duel;
import io.alrerel.Models.GameScore;
import io.alrerel.Models.Match;
import io.alrerel.Models.User;
import io.alrerel.Preference.Settings;
import io.alrerel.R;
import io.alrerel.Tracking.AppEvents;
import io.alrerel.Tracking.DeltaDNAEvents;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so the activity itself gets the clicks from the coachmarks built
 * with setOnClickListener(this).
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener {

    private ListView listView;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    private Dialog dialog;
    private HomeGridAdapter homeGridAdapter;
    private HomeRecyclerViewAdapter homeRecyclerViewAdapter;
    /**
     * Object id of the current Parse user, sent as the userId parameter of getGamesHighScores.
     */
    private String userId;
    /**
     * Filled by the cloud call in onCreate; it stays null when that call throws, and then the
     * whole coachmark block is skipped.
     */
    private List<GameScore> userGamesHighScores;
    /**
     * Number of coachmark clicks handled so far; onClick switches on it (steps 0, 1, 2) and
     * increments it after every click, never resetting it.
     */
    private int counter = 0;
    /**
     * Sum of getCount() over every high score entry, computed once in onCreate; the values 1 and 2
     * select a coachmark, and 1 also changes onBackPressed.
     */
    private int count = 0;

    /**
     * Static, so a coachmark reference survives into a later instance; onCreate hides showcaseView
     * before building coachmark 2, and onClick hides showcaseView1 and showcaseView2.
     */
    public static ShowcaseView showcaseView;
    public static ShowcaseView showcaseView1;
    public static ShowcaseView showcaseView2;
    private ShowcaseDrawer showCaseDrawer;

    /**
     * Pull-to-refresh container; refreshHome's onPostExecute turns its spinner off.
     */
    private SwipeRefreshLayout swiperefresh;

    /**
     * Sets sticky immersive mode again each time the window regains focus, for example after
     * returning from another activity.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    private void setAlpha(float alpha, View... views) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            for (View v : views) {
                v.setAlpha(alpha);
            }
        }
    }

    /**
     * The layout is set first because the coachmark ViewTargets and every findViewById below
     * depend on it. After that come the coachmarks, push handling, button wiring and list setup,
     * and finally the first refreshHome.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState) ;

        /**
         * Get user Highscore to manage coachmarks
         *
         */
        setContentView(R.layout.activity_new_home);
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Requires a logged-in user whose Parse object is the app's User subclass, since its
        // object id is read at once.
        User user = (User) ParseUser.getCurrentUser();
        userId = user.getObjectId();
        params.put("userId", userId);
        //Get Games Highscores
        try {
            // Synchronous cloud call on the calling thread; on ParseException the field keeps its
            // prior value, which is null for a freshly created activity.
            userGamesHighScores = ParseCloud.callFunction("getGamesHighScores", params);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (userGamesHighScores != null) {
            // Totals the counts across all games. For example, counts 1 and 0 give 1 and show
            // coachmark 1; counts 1 and 1 give 2 and show coachmark 2; a total of 0 or above 2
            // shows none.
            for(int i = 0; i < userGamesHighScores.size(); i++){
                count = count + userGamesHighScores.get(i).getCount();
            }
            Log.d("HomeActivity", "count "+count);
            if (count == 1){
                Log.d("HomeActivity", "show coachmark 1");
                //Coachmark 1
                showcaseView = new ShowcaseView.Builder(this)
                        .setStyle(R.style.CustomShowcaseTheme)
                        .setTarget(new ViewTarget(R.id.parzival_play,this))
                        .replaceParzivalButton(R.layout.coachmark_parzival)
                        .replaceTextParzivalButton(R.layout.coachmark_box_parzival)
                        .replaceArrowButton(R.layout.coachmark_parzival_next)
                        .build();
            }
            // Counts 1 and 2 exclude each other within one call, so a non-null showcaseView here
            // can only be a coachmark left from an earlier instance.
            if (count == 2){
                if(showcaseView != null){
                    showcaseView.hide();
                }
                // Coachmark 2 is built with this activity as its click listener, so its next
                // button leads into onClick step 0.
                Log.d("HomeActivity", "show coachmark 2");
                //Coachmark 2
                showcaseView1 = new ShowcaseView.Builder(this)
                        .setStyle(R.style.CustomShowcaseTheme)
                        .setTarget(new ViewTarget(R.id.imageYouHome,this))
                        .singleShot(42l)
                        .replaceTopButton(R.layout.coachmark4).replaceEndButton(R.layout.coachmark3)
                        .replaceNextButton(R.layout.coachmark_next)
                        .setOnClickListener(this)
                        .build();
            }
        }

        // Hide Action bar
        try {
            // getActionBar() can return null when the theme has no action bar; the catch absorbs
            // the exception so onCreate goes on.
            ActionBar actionBar = getActionBar();
            actionBar.hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // getExtras() is null when the activity was not opened from a push, and a payload without
        // "action" or "args.match" throws. Both cases skip the whole block, including
        // setIntent(new Intent()).
        try {
             /**
             * Handle Parse push notification data:
             *  { action: VIEW_RESULT | NEW_CHALLENGE, args: { match: objectID } }
             */

                JSONObject json = new JSONObject(getIntent().getExtras().get(ParsePushBroadcastReceiver.KEY_PUSH_DATA).toString());

                String action = json.getString("action");
                // Declared final because the NEW_CHALLENGE thread's anonymous Runnable captures
                // it.
                final String matchId = json.getJSONObject("args").getString("match");

                // An action other than VIEW_RESULT or NEW_CHALLENGE opens nothing; the intent is
                // still cleared below.
                if (action != null && action.equals("VIEW_RESULT")) {
                    Intent intent = new Intent(getBaseContext(), ViewResult.class);
                    intent.putExtra("matchId", json.getJSONObject("args").get("match").toString());
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else if (action != null && action.equals("NEW_CHALLENGE")) {
                    // If notification and action == NEW CHALLENGE
                    Thread task1 = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The match is fetched on its own thread because getFirst blocks on
                            // the network. include() loads challenger, opponent, opponent_point
                            // and game with the match, so the getters below read fetched data.
                            ParseQuery<Match> youMatchQuery = ParseQuery.getQuery("Match");
                            youMatchQuery.include("challenger");
                            youMatchQuery.include("opponent");
                            youMatchQuery.include("opponent_point");
                            youMatchQuery.include("game");
                            youMatchQuery.whereEqualTo("objectId", matchId);
                            try {
                                // A query with no result makes getFirst throw a ParseException,
                                // which lands in the catch below as a toast.
                                final Match match = youMatchQuery.getFirst();

                                JSONObject matchInfo = new JSONObject() ;
                                // A JSONException here is only logged, so tracking still runs,
                                // with an empty properties object.
                                try {
                                    matchInfo.put("AgainstBOT", ((User)match.getOpponent()).isRobot());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Mixpanel and deltaDNA both record the start of an ACCEPTED match
                                // before the code checks whether the game screen opens.
                                mixpanel.track(AppEvents.START_MATCH, matchInfo);

                                DDNA.instance().recordEvent(new Event(DeltaDNAEvents.startMatch)
                                        .putParam("againstBOT", ((User)match.getOpponent()).isRobot())
                                        .putParam("matchType", "ACCEPTED")
                                        .putParam("gameName", match.getGame().getLabel()));

                                // The game is launched only when the challenger has already scored.
                                // Otherwise no screen is opened and the user stays on the home
                                // list.
                                if (match.getChallengerPoint() != null) {
                                    // If you have a match pending for you, launch WebView directly
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // WebviewActivity gets the game label and endpoint
                                            // from the fetched game, the match id, and challenger
                                            // false for a user who is answering a challenge.
                                            Intent intent = new Intent(getBaseContext(), WebviewActivity.class);
                                            intent.putExtra("gameLabel", match.getGame().getLabel());
                                            intent.putExtra("matchId", matchId);
                                            intent.putExtra("challenger", false);
                                            intent.putExtra("endpoint", match.getGame().getEndpoint());
                                            startActivity(intent);
                                        }
                                    });
                                }
                            } catch (final Exception e) {
                                // Any failure, including one thrown inside the tracking calls,
                                // ends here; the toast must go through runOnUiThread because this
                                // is a worker thread.
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getBaseContext(), getString(R.string.parse_error_message) + e.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    });
                    // The thread is started and not joined, so onCreate carries on while the match
                    // loads.
                    task1.start();
                }
            // Replaces the launch intent with an empty one so the push is not handled again (not
            // null: Mixpanel reads the intent when the activity starts).
            setIntent(new Intent());
        } catch (Exception e){
            e.printStackTrace();
        }


        // Tracks the event, adds one to the user's sent-challenges count and shows the loading
        // indicator, then asks the createMatch cloud function, with no parameters, for a new
        // match.
        findViewById(R.id.buttonHomeNewChallenge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mixpanel.track(AppEvents.NEW_CHALLENGE, null);
                mixpanel.getPeople().increment(AppEvents.CHALLENGES_SENT, 1);

                displayLoading();

                Thread task1 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        displayLoading();
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        // callFunctionInBackground returns at once and calls done() later, so this
                        // thread only issues the request.
                        ParseCloud.callFunctionInBackground("createMatch", params, new FunctionCallback<Object>() {
                            public void done(final Object actionObject, ParseException e) {
                                if (e == null) {
                                    final Match result = (Match) actionObject;
                                    result.getOpponent().getUsername() ;
                                    result.getGame() ;

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // OpponentActivity receives the new match id, the
                                            // opponent's id and matchType new; refreshHome builds
                                            // the same extras after a login that came with a
                                            // challenge.
                                            Intent intent = new Intent(getBaseContext(), OpponentActivity.class);
                                            intent.putExtra("match", ((Match) actionObject).getObjectId());
                                            intent.putExtra("opponent", ((Match) actionObject).getOpponent().getObjectId());
                                            intent.putExtra("matchType", "new");
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                        }
                                    });
                                } else {
                                    // Error while creating
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The message shown is the generic error string
                                            // followed by the ParseException message.
                                            Toast.makeText(getBaseContext(), getString(R.string.parse_error_message) + e.getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
                task1.start();
            }
        });

        // Tracks the event, shows the loading indicator, then opens the global ranking with a
        // slide transition; onResume dismisses the indicator when the user comes back.
        findViewById(R.id.leaderboard_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mixpanel.track(AppEvents.LEADERBOARD_OPENED, null);
                displayLoading();
                Thread task = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        Intent intent = new Intent(getBaseContext(), GlobalRankingActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                    }
                });
                task.start();
            }
        });

        // Same pattern as the leaderboard button, opening GameMatrix instead.
        findViewById(R.id.game_matrix_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mixpanel.track(AppEvents.OPEN_GAME_MATRIX, null);
                displayLoading();
                Thread task = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        Intent intent = new Intent(getBaseContext(), GameMatrix.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                    }
                });
                task.start();
            }
        });


        // The avatar opens the profile and also serves as coachmark 2's target; unlike the other
        // buttons it shows no loading indicator.
        findViewById(R.id.imageYouHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Thread task = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getBaseContext(), ProfileActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                });
                task.start();
            }
        });


        // setHasFixedSize tells RecyclerView that the list's own size does not depend on its
        // content, so changes to the items do not relayout the list itself.
        mRecyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Duels reach this adapter only through setData in refreshHome.
        homeRecyclerViewAdapter = new HomeRecyclerViewAdapter(this);
        mRecyclerView.setAdapter(homeRecyclerViewAdapter);

        // Both helpers attach to mRecyclerView, so they must run after it is found and has its
        // adapter; onSwiped reads the adapter back from it.
        setUpItemTouchHelper();
        setUpAnimationDecoratorHelper();

        swiperefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        // A pull reruns refreshHome, whose onPostExecute stops the spinner.
        swiperefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshHome();
                    }
                }
        );

        // Lets Mixpanel display a pending survey for this user, if there is one.
        mixpanel.getPeople().showSurveyIfAvailable(this);

        // First load of the home data; onResume, which follows onCreate, starts a second one right
        // after.
        refreshHome();
    }

    /**
     * Each click on a coachmark built with this listener runs the step for the current counter and
     * then increments it. Step 0 replaces coachmark 2 with coachmark 3 on the friend image, step 1
     * hides both and clears coachmark 3's target, step 2 hides them again, and after that clicks
     * only raise counter.
     */
    @Override
    public void onClick(View v) {

        switch (counter){
            case 0:
                if(showcaseView1 != null){
                    showcaseView1.hide();
                }
                //Coachmark 3
                showcaseView2 = new ShowcaseView.Builder(this)
                        .setStyle(R.style.CustomShowcaseTheme)
                        .setTarget(new ViewTarget(R.id.friendImage,this))
                        .replaceTopButton(R.layout.coachmark4).replaceEndButton(R.layout.coachmark5)
                        .replaceNextButton(R.layout.coachmark_close)
                        .setOnClickListener(this)
                        .build();
                break;

            case 1:
                if(showcaseView1 != null){
                    showcaseView1.hide();
                }if(showcaseView2 != null){
                    showcaseView2.hide();
                }
                showcaseView2.setTarget(Target.NONE);
                break;

            case 2:
                if(showcaseView1 != null){
                    showcaseView1.hide();
                }if(showcaseView2 != null){
                showcaseView2.hide();
            }
                break;
        }
        counter++;
    }

    /**
     * Lets the user swipe a duel row to the left to dismiss it. The duel is recorded in the
     * adapter's blacklist and then removed, and refreshHome keeps it hidden until its state
     * changes.
     */
    private void setUpItemTouchHelper() {

        // No drag directions, and swipe to the left only.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            // we want to cache this and not allocate anything repeatedly in the onChildDraw method
            Drawable background;
            // Set by init(), which runs on the first onChildDraw and then never again.
            boolean initiated;

            private void init() {
                // R.color.trans fills the area uncovered behind the row being swiped.
                background = new ColorDrawable(getResources().getColor(R.color.trans));
                initiated = true;
            }

            // not important, we don't want drag & drop
            @Override
            public boolean onMove(RecyclerView recyclerView,
                                  RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // A row the adapter marks as pending removal while undo is on cannot be swiped
                // again; returning 0 turns off every direction for it.
                int position = viewHolder.getAdapterPosition();
                HomeRecyclerViewAdapter adapter = (HomeRecyclerViewAdapter)recyclerView.getAdapter();
                if (adapter.isUndoOn() && adapter.isPendingRemoval(position)) {
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public void onSwiped(final RecyclerView.ViewHolder viewHolder, int swipeDir) {
                int swipedPosition = viewHolder.getAdapterPosition();
                HomeRecyclerViewAdapter adapter = (HomeRecyclerViewAdapter)mRecyclerView.getAdapter();

                // Runs before remove with the same position, so both calls use the index at which
                // the swiped row sat.
                adapter.setBlacklistedDuel(swipedPosition);
                Log.d("HomeActivity","setBlackListedDuel "+swipedPosition);
                adapter.remove(swipedPosition);

            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder,
                                    float dX, float dY, int actionState, boolean isCurrentlyActive) {

                // NO_POSITION means the holder was already removed from the adapter.
                View itemView = viewHolder.itemView;

                // skip view holders that are already swiped away
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    // not interested in those
                    return;
                }

                // The drawable is created once here instead of on every frame.
                if (!initiated) {
                    init();
                }

                // draw background
                background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                // The bounds just set run from the row's right edge shifted by dX to the right
                // edge. A left swipe has a negative dX, so a row whose right edge is at 1080,
                // swiped by -300, fills x 780 to 1080.
                background.draw(c);

                // super draws the row itself, translated by dX, on top of the background drawn
                // just before.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    /**
     * While the item animator runs after a removal, paints the trans colour into the gap that the
     * neighbouring rows are sliding to close.
     */
    private void setUpAnimationDecoratorHelper() {
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            // we want to cache this and not allocate anything repeatedly in the onDraw method
            Drawable background;
            boolean initiated;

            private void init() {
                background = new ColorDrawable(getResources().getColor(R.color.trans));
                initiated = true;
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

                // The drawable is created on the first draw and then reused.
                if (!initiated) {
                    init();
                }

                // only if animation is in progress
                if (parent.getItemAnimator().isRunning()) {

                    // some items might be animating down and some items might be animating up to close the gap left by the removed item
                    // this is not exclusive, both movement can be happening at the same time

                    // find first child with translationY > 0
                    // and last one with translationY < 0
                    // we're after a rect that is not covered in recycler-view views at this point in time
                    View lastViewComingDown = null;
                    View firstViewComingUp = null;

                    // this is fixed
                    int left = 0;
                    int right = parent.getWidth();

                    // this we need to find out
                    int top = 0;
                    int bottom = 0;

                    // find relevant translating views
                    int childCount = parent.getLayoutManager().getChildCount();
                    // Children are walked in layout order. The last child with negative
                    // translationY and the first child with positive translationY mark the edges
                    // of the gap.
                    for (int i = 0; i < childCount; i++) {
                        View child = parent.getLayoutManager().getChildAt(i);
                        if (child.getTranslationY() < 0) {
                            // view is coming down
                            lastViewComingDown = child;
                        } else if (child.getTranslationY() > 0) {
                            // view is coming up
                            if (firstViewComingUp == null) {
                                firstViewComingUp = child;
                            }
                        }
                    }

                    // For example, a last row with bottom 400 and translationY -100 gives a top of
                    // 300, and a first row with top 600 and translationY 150 gives a bottom of
                    // 750.
                    if (lastViewComingDown != null && firstViewComingUp != null) {
                        // views are coming down AND going up to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    } else if (lastViewComingDown != null) {
                        // views are going down to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        // For example, bottom 400 with translationY -100 paints from 300 to 400.
                        bottom = lastViewComingDown.getBottom();
                    } else if (firstViewComingUp != null) {
                        // views are coming up to fill the void
                        top = firstViewComingUp.getTop();
                        // For example, top 600 with translationY 150 paints from 600 to 750.
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    }

                    // If no child is translated, top and bottom both stay 0 and the drawable gets
                    // empty bounds.
                    background.setBounds(left, top, right, bottom);
                    background.draw(c);

                }
                super.onDraw(c, parent, state);
            }

        });
    }


    /**
     * Reloads the home data each time the screen comes back and dismisses the loading indicator
     * the buttons showed before leaving; on first start this is the second refreshHome after
     * onCreate's.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshHome();
        dismissLoading();
        Log.d("HomeActivity", "dismissLoading");

    }


    /**
     * Sets the name on the UI thread right away, then loads the avatar, level and duels in an
     * AsyncTask and applies them in onPostExecute. Calls can overlap, as with onCreate followed by
     * onResume, and each task writes its own result when it finishes.
     */
    public void refreshHome(){

        final TextView username = ((TextView) findViewById(R.id.youName));
        username.setText(((User) ParseUser.getCurrentUser()).getName());


        new AsyncTask<Object, Object, Object>() {
            // Carry results from doInBackground to onPostExecute; youBitmap stays null when the
            // user has no avatar.
            Bitmap youBitmap = null;
            int myLevel = 0;
            private List<Duel> duels ;

            @Override
            protected Object doInBackground(Object... arg0) {
                try {
                    if (((User) ParseUser.getCurrentUser()).getAvatar() != null) {
                        // getDataStream blocks, which is why the avatar is read and decoded here,
                        // then passed with its width to ImageUtils.getRoundedCornerBitmap.
                        InputStream in = ((User) ParseUser.getCurrentUser()).getAvatar().getDataStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                         youBitmap = ImageUtils.getRoundedCornerBitmap(bitmap, bitmap.getWidth());

                    }
                    // A ParseException from the avatar or the level is only logged, and the duel
                    // load below still runs.
                    myLevel = (((User) ParseUser.getCurrentUser()).getLevel()) ;
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }




                // After a login that came with a challenge, OpponentActivity is opened for that
                // match as well, once: the intent is cleared below.
                if (getIntent() != null && getIntent().getStringExtra("from") != null && getIntent().getStringExtra("from").equals("LOGIN_CHALLENGE")) {
                    Intent intent = new Intent(getBaseContext(), OpponentActivity.class);
                    intent.putExtra("match", getIntent().getStringExtra("match"));
                    intent.putExtra("opponent", getIntent().getStringExtra("opponent"));
                    intent.putExtra("matchType", "new");
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }

                HomeControllerSingleton.Mode mode ;

                // A plain LOGIN start lets the controller use CACHE; every other start, including
                // LOGIN_CHALLENGE, uses FORCE_NO_CACHE.
                if (getIntent() != null && getIntent().getStringExtra("from") != null && getIntent().getStringExtra("from").equals("LOGIN")) {
                    mode = HomeControllerSingleton.Mode.CACHE ;
                } else {
                    mode = HomeControllerSingleton.Mode.FORCE_NO_CACHE ;
                }
                // "from" is read by this first refresh only; later ones fetch anew.
                setIntent(new Intent());

                try {
                    // getDuels blocks on this worker thread; returning true tells onPostExecute to
                    // apply the result.
                    duels = HomeControllerSingleton.getDuels(mode);
                    return true ;

                } catch (final Exception e) {
                    // On failure a toast is shown and the activity finishes; false makes
                    // onPostExecute skip the image, level and list updates.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(), getString(R.string.parse_error_message) + e.getMessage(), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                }
                return false;
            }

            @Override
            protected void onPostExecute(Object retValue) {
                if ((Boolean)retValue) {

                    // user image
                    final ImageView youView = ((ImageView) findViewById(R.id.imageYouHome));
                    youView.setImageBitmap(youBitmap);

                    // The level is set inside its own try, so an error there does not stop the
                    // list update.
                    try {
                        final TextView myLevelText = (TextView) findViewById(R.id.my_level);
                        myLevelText.setText("" + myLevel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // now filter by blacklisted duels
                    HashMap<String, Duel.State> blacklistedDuelMap = Settings.get_blacklist(getBaseContext());



                    ArrayList<Duel> filteredDuels = new ArrayList<Duel>() ;

                    // A duel is shown when its id is not in the stored blacklist, or when it is
                    // there with a state that differs from the duel's current one. In that second
                    // case the entry is removed and the map saved, so later refreshes treat the
                    // duel as never dismissed; a duel dismissed in one state comes back when the
                    // server reports another.
                    for(int i = 0; i < duels.size(); i++) {

                        /*We add the row if the duel is not in blacklisted map
                         *OR if the duel is in blacklisted map and if the knownStatus != currentStatus
                         */
                        if (!Settings.get_blacklist(getBaseContext()).containsKey(duels.get(i).getObjectId())
                                || Settings.get_blacklist(getBaseContext()).containsKey(duels.get(i).getObjectId()) && Settings.get_blacklist(getBaseContext()).get(duels.get(i).getObjectId()) != duels.get(i).getState()) {

                            if (Settings.get_blacklist(getBaseContext()).containsKey(duels.get(i).getObjectId()) && Settings.get_blacklist(getBaseContext()).get(duels.get(i).getObjectId()) != duels.get(i).getState()) {
                                // we put the item back since the status changed
                                blacklistedDuelMap.remove(duels.get(i).getObjectId());
                                // Saved right away for each entry removed, so the stored blacklist
                                // matches the rows being shown.
                                Settings.save_blacklist(getBaseContext(), blacklistedDuelMap);

                            }
                            //Set Duels with new status (status changed or First time)
                            filteredDuels.add(duels.get(i));


                        }
                    }
                    // The filtered list goes to the adapter, and notifyDataSetChanged rebinds
                    // every row.
                    homeRecyclerViewAdapter.setData(filteredDuels);
                    homeRecyclerViewAdapter.notifyDataSetChanged();
                }

                // Runs whether or not the load succeeded, so a pull-to-refresh spinner stops in
                // both cases.
                if (swiperefresh.isRefreshing()) {
                    swiperefresh.setRefreshing(false);
                }
            }
        }.execute();

    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * With a total play count of exactly 1, back finishes this activity directly; any other count
     * gets the default handling.
     */
    @Override
    public void onBackPressed() {
        if (count == 1) {
            finish();
        }else {
            super.onBackPressed();
        }
    }

}
