/*
 * Shows the weekly leaderboard screen: a global tab, a country tab, a this-week/last-week switch,
 * and a countdown to the end of the week taken from GMT. onCreate binds the views and works out
 * the dates. It then starts a thread that loads the enabled games and their preview bitmaps, and
 * starts the global load. The tab listener, the week buttons and pull-to-refresh each start a new
 * GlobalWeekLeaderboardTask or CountryWeekLeaderboardTask. Those tasks read weekDelta and country
 * and write listView, leadearboardHeader, rankingGridAdapter and cont directly through package
 * access. refreshRanking is a separate monthly per-game leaderboard that depends on the loaded
 * game list and on position.
 */
package io.alrerel.Activity;

import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import io.alrerel.Adapter.GameRankingGridAdapter;
import io.alrerel.Adapter.RankingGridAdapter;
import io.alrerel.Controllers.HomeControllerSingleton;
import io.alrerel.Models.Duel;
import io.alrerel.Models.Game;
import io.alrerel.Models.GameScore;
import io.alrerel.Models.GameScoreHistory;
import io.alrerel.Models.User;
import io.alrerel.R;
import io.alrerel.Tracking.AppEvents;
import io.alrerel.Widget.SlidingTabLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("CanBeFinal")
public class GlobalRankingActivity extends BaseActivity{
    private int oldEngagedNum = 0;
    /**
     * Used as a 1-based index: refreshRanking reads games.get(position - 1) and stores the preview
     * under key position.
     */
    private int position = 0; // selected game
    private List<Game> games = new ArrayList<> ();
    ListView listView;
    HashMap<Integer, ImageView> imagesPreviewArray = new HashMap<>();
    /**
     * Keys start at 1, in the order the loader thread received the games. A game without a preview
     * maps to null.
     */
    HashMap<Integer, Bitmap> imagesBitmapArray = new HashMap<>();
    TextView leadearboardHeader;
    Button topPosition;

    private ToggleButton tab_country;
    private ToggleButton tab_global;
    private boolean isGlobalRanking;
    private SlidingTabLayout mSlidingTabLayout;
    RankingGridAdapter rankingGridAdapter;
    private GameRankingGridAdapter gameRankingGridAdapter;
    SwipeRefreshLayout swiperefresh;
    private LinearLayout layoutButtonNextMonth;
    /**
     * The user's country string. It is sent to the country leaderboard, used as a Locale region
     * code for the tab label, and used as a username prefix filter in refreshRanking.
     */
    String country;

    /**
     * 0 selects this week and 1 last week. The tasks read it in doInBackground, so a change
     * applies to the next load started.
     */
    int weekDelta = 0;

    // Monthly ranking management
    private int month;
    private int year;
    private int previousMonth;
    private int yearPreviousMonth;
    private TextView previousWeekText;
    private int nextMonth;
    private int yearNextMonth;
    private TextView nextWeekText;
    /**
     * Set to the GMT month in onCreate.
     */
    private int centralMonth = 0;
    private TextView currentWeekText;
    private TextView timeLeft;
    private String timeLeftText;
    private int gameCount;
    /**
     * Row counter shared with the leaderboard tasks. They reset it to 0 and count rows in
     * onPostExecute.
     */
    int cont;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leaderboard);
        try{
            // getActionBar() returns null when the theme has no action bar. The catch keeps that
            // from stopping onCreate.
            getActionBar().hide();
        }catch(Exception e){
            e.printStackTrace();
        }

        Log.d("GlobalRankingActivity", "leaderboard");

        leadearboardHeader = (TextView) findViewById(R.id.leaderboard_header_text);
        topPosition = (Button) findViewById(R.id.button_top_position);


        // Needs a logged-in user whose object is a User, because the cast and getCountry() are
        // applied to it directly.
        User user = (User) ParseUser.getCurrentUser();
        country = user.getCountry();



        tab_country = (ToggleButton) findViewById(R.id.tab_country);
        tab_global = (ToggleButton) findViewById(R.id.tab_global);

        // Set before setToggleButton so the flag already matches the tab that is checked there.
        isGlobalRanking = true;
        setToggleButton();





        // month comes from the device's default time zone, while the date fields below come from
        // GMT.
        this.month = Calendar.getInstance().get(Calendar.MONTH)+1;

        Log.d("GlobalRankingActivity","Local Time "+Calendar.getInstance().get(Calendar.HOUR_OF_DAY)+":"+Calendar.getInstance().get(Calendar.MINUTE));
        TimeZone timezoneGMT = TimeZone.getTimeZone("GMT");
        Log.d("GlobalRankingActivity","GMT Time "+Calendar.getInstance(timezoneGMT).get(Calendar.HOUR_OF_DAY)+":"+Calendar.getInstance(timezoneGMT).get(Calendar.MINUTE));

        Calendar calCurr = Calendar.getInstance(timezoneGMT);
        int currDay = calCurr.get(Calendar.DAY_OF_MONTH);
        int currMonth = calCurr.get(Calendar.MONTH)+1;
        int currHour = calCurr.get(Calendar.HOUR_OF_DAY);
        int currMinute = calCurr.get(Calendar.MINUTE);
        // DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, which is the scale getTimeLeft
        // expects.
        int currDayWeek = calCurr.get(Calendar.DAY_OF_WEEK);


        centralMonth = currMonth;
        int currYear = calCurr.get(Calendar.YEAR);
        this.year = currYear;
        // Both default to the current year. setPreviousMonth and setNextMonth change them only
        // across a year boundary, so they must run after year is set.
        yearNextMonth = year;
        yearPreviousMonth = year;


        setPreviousMonth(currMonth);
        setNextMonth(currMonth);

        currentWeekText = (TextView) findViewById(R.id.current_week_text);
        previousWeekText = (TextView) findViewById(R.id.previous_week_text);
        nextWeekText = (TextView) findViewById(R.id.next_week_text);
        timeLeft = (TextView) findViewById(R.id.time_left);

        // The countdown is worked out once, from the moment the screen opened, and is not updated
        // as time passes.
        timeLeftText = "time left: "+getTimeLeft(currDayWeek,currHour,currMinute);
        timeLeft.setText(timeLeftText);
        currentWeekText.setText("THIS WEEK");
        previousWeekText.setText("LAST WEEK");
        nextWeekText.setText("");


        Log.d("LeaderBoard", "date: " + currDay + " " + currMonth+ " "+ currYear);

        findViewById(R.id.backImage).setOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        // Switches to last week. It swaps which of the two week buttons is visible, so only one of
        // them can be pressed at a time, and reloads whichever tab is showing.
        findViewById(R.id.button_previous_week).setOnClickListener(v -> {
            weekDelta = 1;
            timeLeftText = "game over";
            currentWeekText.setText("LAST WEEK");
            nextWeekText.setText("THIS WEEK");
            findViewById(R.id.button_next_week).setVisibility(View.VISIBLE);
            findViewById(R.id.button_previous_week).setVisibility(View.INVISIBLE);

            timeLeft.setText(timeLeftText);
            if (isGlobalRanking){
                refreshGlobalRanking();
            } else{
                refreshCountryRanking();
            }


            Log.d("LeaderBoard","previous week "+weekDelta);
        });


        // Returns to this week. The countdown is rebuilt from the day, hour and minute captured in
        // onCreate, so it still counts from when the screen opened.
        findViewById(R.id.button_next_week).setOnClickListener(v -> {
            weekDelta = 0;
            currentWeekText.setText("THIS WEEK");
            previousWeekText.setText("LAST WEEK");
            findViewById(R.id.button_previous_week).setVisibility(View.VISIBLE);
            findViewById(R.id.button_next_week).setVisibility(View.INVISIBLE);

            timeLeftText = "time left: "+getTimeLeft(currDayWeek,currHour,currMinute);
            timeLeft.setText(timeLeftText);
            if (isGlobalRanking){
                refreshGlobalRanking();
            } else{
                refreshCountryRanking();
            }

            Log.d("LeaderBoard","next "+ month + " " + year);
        });

        listView = (ListView) findViewById(android.R.id.list);


        this.games = new ArrayList<Game>();
        // The games and their previews load off the UI thread.
        new Thread(() -> {
            try {
                // Only games with enabled true are loaded. find() blocks, which is why this runs
                // on a separate thread. A ParseException ends the loop, leaving games and the
                // bitmaps filled up to that point.
                List<ParseObject> gamesTmp = ParseQuery.getQuery("Game").whereEqualTo("enabled", true).find();
                int cont = 0;
                for (ParseObject gameItem : gamesTmp) {
                    this.games.add((Game) gameItem);
                    // A game without a preview keeps its key, with no bitmap.
                    Bitmap imageBitmap = ((Game) gameItem).getPreviewTrain() == null ? null
                            : BitmapFactory.decodeStream(((Game) gameItem).getPreviewTrain().getDataStream());
                    // The pre-increment makes the first key 1, matching the 1-based position used
                    // by refreshRanking.
                    this.imagesBitmapArray.put(++cont, imageBitmap);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }).start();

        swiperefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        // The list stays hidden behind the empty view until a task's onPostExecute swaps them.
        swiperefresh.setVisibility(View.GONE);
        findViewById(R.id.empty).setVisibility(View.VISIBLE);

        swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 0 reloads the global ranking, any other value the country ranking: the tab shown.
                refresh(isGlobalRanking ? 0 : 1, false);
            }
        });


        // The first load is global, which matches isGlobalRanking being true.
        refresh(0, true);
    }

    /**
     * January gives previousMonth 12 of year-1, and February gives 1 of the current year through
     * the explicit reset. For the other months previousMonth is currMonth-1, and yearPreviousMonth
     * keeps the value onCreate set, which is year.
     */
    private void setPreviousMonth(int currMonth) {
        if (currMonth==1){
            previousMonth = 12;
            yearPreviousMonth = year -1;
        } else{
            previousMonth = (currMonth-1);
        }


        if (currMonth==2){
            yearPreviousMonth = year;
        }
    }

    /**
     * December gives nextMonth 1 of year+1, and November gives 12 of the current year. For the
     * other months nextMonth is currMonth+1, and yearNextMonth keeps the value onCreate set.
     */
    private void setNextMonth(int currMonth) {
        if (currMonth==12){
            nextMonth = 1;
            yearNextMonth = year+1;
        } else{
            nextMonth = (currMonth+1);
        }


        if (currMonth==11){
            yearNextMonth = year;
        }
    }

    /**
     * Counts to the end of the Calendar week, which ends on Saturday. Example: Wednesday (4) at
     * 14:20 gives daysleft 8-4 = 4, minuteleft 40 and hoursleft 24-14-1 = 9, so the text is "4d 9h
     * 40m ".
     */
    private String getTimeLeft(int dayOfWeek, int currHour, int currMinute) {
        int daysleft = 7-dayOfWeek+1;
        Log.d("Leaderboard","lastDayofweek 7"+"dayOfWeek "+dayOfWeek+"currHour "+currHour+"currMinute "+currMinute);
        int minuteleft = 60-currMinute;
        int hoursleft = 24-currHour;
        // MINUTE is 0 to 59, so minuteleft is 1 to 60 and the hour is always reduced by one.
        if (minuteleft>0){
            hoursleft = hoursleft-1;
        }
        // Calendar.SUNDAY is 1, so without this case Sunday would give 7 days.
        if (dayOfWeek == Calendar.SUNDAY){
            daysleft = 0;
        }
        String timeLeft = daysleft + "d "+ hoursleft+ "h "+ minuteleft+ "m ";
        Log.d("Leaderboard","timeLeft "+ timeLeft);
        return timeLeft;
    }

    /* ---Implementation of button management --- */
    // Logic to manage click on tabs
    private void setToggleButton() {
        // country is used as a region code and the name comes out in the device language. Locale
        // rejects a null country, so a user without one gets an empty name.
        Locale loc = new Locale("", country == null ? "" : country);
        String countryName = loc.getDisplayCountry();
        tab_country.setText(countryName.toUpperCase());
        tab_country.setTextOff(countryName.toUpperCase());
        tab_country.setTextOn(countryName.toUpperCase());
        tab_country.setOnCheckedChangeListener(changeChecker);

        tab_global.setText("GLOBAL");
        tab_global.setTextOff("GLOBAL");
        tab_global.setTextOn("GLOBAL");
        tab_global.setOnCheckedChangeListener(changeChecker);
        // CompoundButton calls its listener when setChecked changes the state. If the layout
        // leaves this tab unchecked, this line runs changeChecker and so starts a global load.
        tab_global.setChecked(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears any loading indicator still showing when the screen returns to the foreground.
        dismissLoading();
    }

    /**
     * A field initializer, so the listener exists before onCreate passes it to the tabs. Checking
     * one tab unchecks the other, which comes back here with isChecked false and is ignored, so
     * each switch starts one load. isGlobalRanking is set after the load starts, and the tasks do
     * not read it.
     */
    CompoundButton.OnCheckedChangeListener changeChecker = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                if (buttonView == tab_country) {
                    tab_global.setChecked(false);
                    tab_country.setTextColor(getResources().getColor(R.color.white));
                    tab_global.setTextColor(getResources().getColor(R.color.white_60_opacity));
                    refreshCountryRanking();
                    mixpanel.track(AppEvents.LEADERBOARD_SWITCHED, null);
                    isGlobalRanking = false;
                }
                if (buttonView == tab_global) {
                    tab_country.setChecked(false);
                    tab_global.setTextColor(getResources().getColor(R.color.white));
                    tab_country.setTextColor(getResources().getColor(R.color.white_60_opacity));
                    refreshGlobalRanking();
                    mixpanel.track(AppEvents.LEADERBOARD_SWITCHED, null);
                    isGlobalRanking = true;
                }
            }
        }
    };


    /**
     * Placeholder with no rows, set while a load is in progress. With a count of 0 the list never
     * asks it for a view, and observers are ignored because its data never changes.
     */
    private class emptyAdapter implements ListAdapter{

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }
    }

    /**
     * Empties the list and shows the empty view before starting the load. A value of 0 loads the
     * global ranking, and any other value loads the country ranking.
     */
    private void refresh(int value, boolean preview) {
        swiperefresh.setVisibility(View.GONE);
        findViewById(R.id.empty).setVisibility(View.VISIBLE);
        listView.setAdapter(new emptyAdapter());

        switch (value) {
            case 0:
                refreshGlobalRanking();
                break;

            default:
                refreshCountryRanking();
                break;
        }
    }

    /**
     * Each call creates a new task because an AsyncTask can run only once.
     */
    private void refreshGlobalRanking(){
        new GlobalWeekLeaderboardTask(this).execute();
    }

    private void refreshCountryRanking(){
        new CountryWeekLeaderboardTask(this).execute();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Loads the monthly leaderboard for the game at position, for month and year. It needs the
     * loader thread to have filled games and needs position to be at least 1.
     */
    public void refreshRanking(final boolean previewAnim) {
        new AsyncTask<Object, Object, Object>() {
            Bitmap imageBitmap = null;
            private List gameScore;
            private List<Duel> duels;

            @Override
            protected Object doInBackground(Object... params) {
                try {
                    duels = HomeControllerSingleton.getDuels(HomeControllerSingleton.Mode.CACHE);
                    // A failure to decode the preview is ignored, so a missing bitmap does not
                    // stop the leaderboard call.
                    if ( games.get(position - 1).getPreviewTrain() != null) {
                        try {
                            imageBitmap = BitmapFactory.decodeStream(games.get(position -1).getPreviewTrain().getDataStream());
                            imagesBitmapArray.put(position, imageBitmap);
                        }catch (final Exception e) {

                        }
                    }
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("game",games.get(position -1).getObjectId());
                    map.put("month",month);
                    map.put("year",year);
                    Log.d("Leaderboard","refreshRanking getGameLeaderboard month:"+ month);

                    // The list returned can mix GameScore and GameScoreHistory objects.
                    // onPostExecute handles both.
                    gameScore =  ParseCloud.callFunction("getGameLeaderboard", map);

                } catch (final Exception e) {
                    e.printStackTrace();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (swiperefresh.isRefreshing()) {
                                swiperefresh.setRefreshing(false);
                            }
                            dismissLoading();
                            Toast.makeText(getBaseContext(), getString(R.string.parse_error_message) + e.getMessage(), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                    // false makes onPostExecute show a second error toast and close the screen.
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Object value) {
                boolean retValue = (boolean) value;
                if (retValue) {
                    try {
                        List<GameScore> scores = new ArrayList<GameScore>();
                        int selected = 0;
                        // Resets the shared counter here on the UI thread, the same way the week
                        // tasks do.
                        cont = 0;
                        for (Object itemTmp : gameScore ) {
                            GameScore item;
                            try {
                                // A failed cast sends the item to the history branch. If that
                                // second cast also fails, the exception reaches the outer catch
                                // and the list is left as it was.
                                item = (GameScore) itemTmp;
                            }catch(Exception e){
                                // Entries that are GameScoreHistory objects are copied into a GameScore
                                GameScoreHistory  tmpItem = (GameScoreHistory) itemTmp;
                                item = new GameScore();
                                item.setUser(tmpItem.getUser());
                                item.setGame(tmpItem.getGame());
                                item.setScore(tmpItem.getScore());
                                item.setCount(tmpItem.getCount());
                            }
                            // With a country set, only scores whose username begins with the
                            // country string are shown. With a null country, every score is shown.
                            if(country == null || item.getUser().getUsername().startsWith(country)) {
                                scores.add(item);
                            }

                            if (TextUtils.equals(item.getUser().getUsername(), ParseUser.getCurrentUser().getUsername())) {
                                selected = cont;
                            }
                            cont++;
                        }
                        // selected is only logged here and is not passed to the list.
                        Log.d("GlobalRanking","selected: "+selected+ " cont: "+cont);
                        gameRankingGridAdapter = new GameRankingGridAdapter(GlobalRankingActivity.this, scores, duels);
                        listView.setAdapter(gameRankingGridAdapter);

                        swiperefresh.setVisibility(View.VISIBLE);
                        findViewById(R.id.empty).setVisibility(View.GONE);

                        listView.postDelayed(new Runnable() {
                            public void run() {
                            }
                        }, 160);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Reached only when doInBackground returned false, meaning the cloud call or a
                    // game lookup failed.
                    Toast.makeText(getBaseContext(), getString(R.string.parse_error_message), Toast.LENGTH_LONG).show();
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }

                if (swiperefresh.isRefreshing()) {
                    swiperefresh.setRefreshing(false);
                }

                // Runs after every completion, success or failure, so the loading indicator is
                // always dismissed.
                dismissLoading();
            }
        }.execute();
    }

}
