/*
 * Shows a game's detail screen: a header with banner, title and a training button, above a
 * horizontal pager with one page per game the current user has, each page listing scores fetched
 * from a Parse cloud function. The launching intent supplies the starting game. A background
 * thread then fetches the user's games into a list that the pager adapter reads for its page
 * count, and when they arrive the pager jumps to the game matching the launch name. Each page
 * loads all-time scores first, switches between all-time and current-month through two toggle
 * tabs, and reloads on swipe. Selecting a page rewrites the header and rewires the training button
 * for that game.
 */
package io.alrerel.Activity;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.alrerel.Adapter.GameZoomAdapter;
import io.alrerel.Models.GameScore;
import io.alrerel.Models.UserGame;
import io.alrerel.R;
import io.alrerel.Tracking.AppEvents;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Extends the app's base activity, whose displayLoading, dismissLoading and event tracker field
 * are used here.
 */
public class GameZoom extends BaseActivity {

    /**
     * Values from the launching intent; gameLabel builds the banner drawable name and gameName
     * picks the starting page.
     */
    private String gameName, gameLabel, gameAchievement, gameId, userId;
	/**
	 * Games of the current user in server order; the pager's page count and every page index refer
	 * to this list, which is filled on the UI thread after the fetch.
	 */
	private List<UserGame> userGames = new ArrayList<>();
	private GameZoomAdapter gameZoomAdapter;
	/**
	 * Holds the views of whichever page was built or refreshed last, not necessarily the page on
	 * screen, because every page writes into these fields.
	 */
	private ListView listView;
    private int cont;
    /**
     * Overwritten both by page construction and by page selection, so it ends up as whichever
     * happened last.
     */
    private int position = 0;
    private SwipeRefreshLayout swiperefresh;
    /**
     * Lock state from the intent; only the initial training button state reads it.
     */
    private boolean isUnlocked;
    private String endPoint;
    /**
     * Index in userGames of the game named by the intent; stays 0 until the fetch finds a match,
     * and stays 0 if none matches.
     */
    private int zoomGameIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing extras leave every string field null and isUnlocked false.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try{
                gameId = extras.getString("gameId");
                gameName = extras.getString("gameName");
                gameLabel = extras.getString("gameLabel");
                gameAchievement = extras.getString("gameAchievement");
                endPoint = extras.getString("endpoint");
                isUnlocked = extras.getBoolean("isUnlocked",false);
                userId = extras.getString("user");
            }catch(Exception e){

            }
        }

        setContentView(R.layout.game_zoom);

        try{
            getActionBar().hide();
        }catch (Exception e){
            e.printStackTrace();
        }

        // getIdentifier returns 0 when no drawable is named label plus "_banner", and a resource
        // id of 0 clears the background instead of failing.
        findViewById(R.id.game_zoom_icon_background).setBackgroundResource(getBaseContext().getResources().getIdentifier(gameLabel + "_banner", "drawable", getBaseContext().getPackageName()));
        Log.d("GameZoom",gameLabel+"_banner");

        ((TextView) findViewById(R.id.game_zoom_title)).setText(gameName.toUpperCase());


        // Locked or not as the extras say, until a selected page says otherwise.
        findViewById(R.id.training_button).setAlpha(isUnlocked ? 1f : 0.5f);
        // This listener uses the intent's label and endpoint; onPageSelected replaces it with one
        // for the selected game whenever that game is unlocked.
        findViewById(R.id.training_button).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // The loading indicator stays up until onResume dismisses it when the user comes
                // back from the training screen.
                displayLoading();

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        mixpanel.track(AppEvents.TRAINING_STARTED, null);
                        Intent intent = new Intent(getBaseContext(),WebviewActivity.class);
                        intent.putExtra("gameLabel",gameLabel );
                        intent.putExtra("isInvitation", false);
                        intent.putExtra("training", true);
                        intent.putExtra("endpoint",endPoint);
                        startActivity(intent);
                    }
                }).start();
            }
        });
        // setOnClickListener makes a view clickable, so this call has to come after it for a
        // locked game's button to stay unclickable.
        findViewById(R.id.training_button).setClickable(isUnlocked);



        Log.d("GameZoom","gamel label 1: " + gameLabel);



        //Games
        // fetched off the UI thread; the pager gets its pages when they arrive
        userGames = new ArrayList<UserGame>();
        // The cloud function receives only the current user's object id, so a signed-in ParseUser
        // is a precondition here.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("user", ParseUser.getCurrentUser().getObjectId());
        new Thread(() -> {
            List<ParseObject> userGamesTmp = null;
            try {
                // On a ParseException the result stays null, the pager gets no pages and no error
                // is shown.
                userGamesTmp = ParseCloud.callFunction("getUserGames", map);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            final List<ParseObject> fetched = userGamesTmp;
            runOnUiThread(() -> {
                int cont =0;
                if(fetched != null){
                    for(ParseObject o: fetched) {
                        // Each returned object has to be a UserGame instance, or the cast throws
                        // and the loop stops.
                        userGames.add((UserGame) o);
                        // Names compare ignoring case and the loop keeps going, so with duplicates
                        // the last match wins; e.g. games [A, B, b] with gameName "B" give index
                        // 2.
                        if(((UserGame) o).getGame().getName().equalsIgnoreCase(gameName)){
                            zoomGameIndex = cont;
                            Log.d("GameZoom", "zoom index" + zoomGameIndex);
                        }
                        cont++;
                    }
                }
                ViewPager pager = (ViewPager) findViewById(R.id.viewPager);
                // The adapter counts userGames directly, so this notification is what makes the
                // pager build pages for the new entries.
                pager.getAdapter().notifyDataSetChanged();
                pager.setCurrentItem(zoomGameIndex);
            });
        }).start();


        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);

        viewPager.setAdapter(new PagerAdapter() {
            // Per page index, true means the all-time tab is selected and false the month tab;
            // swipe refresh reads it to reload the same range.
            HashMap<Integer, Boolean>toggleState = new HashMap<Integer, Boolean>();


            @Override
            public int getCount() {
                // Zero until the fetch completes.
                return userGames.size();
            }


            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((LinearLayout) object);
            }



            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The page object returned by instantiateItem is its root view, so identity
                // comparison is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int page) {
                // Inflated without a parent; container.addView at the end attaches it.
                final View layout = ((LayoutInflater) container.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.game_zoom_list, null);

                LinearLayout empty_layout = (LinearLayout) layout.findViewById(R.id.empty);


                    listView = (ListView) layout.findViewById(R.id.list_zoom);
                    listView.setVisibility(View.VISIBLE);
                    empty_layout.setVisibility(View.GONE);
                    swiperefresh = (SwipeRefreshLayout)layout.findViewById(R.id.swiperefresh);
                    swiperefresh.setVisibility(View.VISIBLE);

                // ViewPager also builds neighbouring pages ahead of time, so this records the page
                // just built, which can differ from the one on screen.
                position= page;
                toggleState.put(page, true);


                Calendar calCurr = Calendar.getInstance();
                // Calendar.MONTH is zero-based, so adding 1 turns January into 1, the range
                // getMonthText expects.
                int currMonth = calCurr.get(Calendar.MONTH) + 1;
                int currYear = calCurr.get(Calendar.YEAR);

                Log.d("GameZoom", "" + getMonthText(currMonth, currYear));
                final String monthText = getMonthText(currMonth, currYear);
                final ToggleButton tab_month = (ToggleButton) layout.findViewById(R.id.tab_month);
                final ToggleButton tab_all_time = (ToggleButton) layout.findViewById(R.id.tab_all_time);
                tab_month.setText(monthText);
                tab_month.setTextOff(monthText);
                tab_month.setTextOn(monthText);
                tab_all_time.setText(getResources().getString(R.string.all_time));
                tab_all_time.setTextOff(getResources().getString(R.string.all_time));
                tab_all_time.setTextOn(getResources().getString(R.string.all_time));
                // Checked before the listeners exist, so this call starts no load.
                tab_all_time.setChecked(true);


                //TOGGLE
                CompoundButton.OnCheckedChangeListener changeChecker = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Only the tab being turned on acts; unchecking the other tab from inside
                        // fires the listener again with false, which is ignored, so the two tabs
                        // cannot bounce each other.
                        if (isChecked) {
                            // the toggle is on
                            if (buttonView.getId() == tab_all_time.getId()) {
                                tab_month.setChecked(false);
                                tab_all_time.setTextColor(getResources().getColor(R.color.white));
                                tab_month.setTextColor(getResources().getColor(R.color.white_60_opacity));
                                // page and layout are captured per page, so this reloads the
                                // all-time list into the views of the page that owns these tabs.
                                refreshGameScore(true, userGames.get(page), layout);
                                toggleState.put(page, true);
                            } else {

                                tab_all_time.setChecked(false);
                                tab_month.setTextColor(getResources().getColor(R.color.white));
                                tab_all_time.setTextColor(getResources().getColor(R.color.white_60_opacity));
                                refreshGameScore(false, userGames.get(page), layout);

                                mixpanel.track(AppEvents.GAME_ZOOM_SWITCHED, null);
                                toggleState.put(page, false);
                            }

                        }
                    }
                };
                tab_month.setOnCheckedChangeListener(changeChecker);
                tab_all_time.setOnCheckedChangeListener(changeChecker);

                // Runs after the listeners are attached but only unchecks, which the listener
                // ignores; the tab colours below are therefore set by hand.
                tab_month.setChecked(false);
                tab_all_time.setTextColor(getResources().getColor(R.color.white));
                tab_month.setTextColor(getResources().getColor(R.color.white_60_opacity));

                // Resolves to the adapter's own refresh, not the activity's; true loads all-time
                // scores to match the checked tab.
                refresh(0, true, userGames.get(page), layout);
                toggleState.put(page, true);
                Log.d("GameZoom", "refresh layout inside");
                swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Reloads whichever range this page's tabs last selected, using the
                        // captured page index.
                        refresh(page, toggleState.get(page), userGames.get(page), layout);
                    }
                });
                container.addView(layout);
                return layout;

            }

            // Shows the refresh container and starts the score load, passing preview on as the
            // all-time flag.
            private void refresh(int page, boolean preview, UserGame userGame, View layout) {
                layout.findViewById(R.id.swiperefresh).setVisibility(View.VISIBLE);
                refreshGameScore(preview,userGame, layout);
            }


            // Calls getGameScore off the UI thread with the game's object id and the all-time
            // flag, then binds the result to this page's list on the UI thread.
            private void refreshGameScore(final boolean alltime, final UserGame userGame, final View layout){
                new AsyncTask<Object, Object, Object>(){
                    public int selected;
                    private List<GameScore> gameScores;

                    @Override
                    protected Object doInBackground(final Object... params) {

                        try {
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("gameId", userGame.getGame().getObjectId());
                            Log.d("GameZoom","gameName "+ userGame.getGame().getName());
                            map.put("allTime", alltime);
                            // The cloud result is assigned straight into a List<GameScore>, so its
                            // elements have to be GameScore instances for the adapter.
                            gameScores = ParseCloud.callFunction("getGameScore", map);
                            Log.d("GameZoom","size " + gameScores.size());


                        } catch (final Exception e) {
                            e.printStackTrace();
                            // Any failure ends the whole screen: the spinner stops, the loading
                            // indicator is dismissed, a toast shows the message and the activity
                            // finishes with the back slide.
                            runOnUiThread(new Runnable(){
                                @Override
                                public void run(){
                                    swiperefresh = (SwipeRefreshLayout)layout.findViewById(R.id.swiperefresh);
                                    if (swiperefresh.isRefreshing()) {
                                        swiperefresh.setRefreshing(false);
                                    }
                                    dismissLoading();
                                    Toast.makeText(getBaseContext(), getString(R.string.parse_error_message) + e.getMessage(), Toast.LENGTH_LONG).show();
                                    GameZoom.this.finish();
                                    GameZoom.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

                                }
                            });

                        }

                        // Returned on failure too, so onPostExecute always enters its block, whose
                        // catch absorbs any error from binding the list.
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Object value) {
                        final boolean retValue = (Boolean) value;
                        if(retValue){
                            try{
                                // A new adapter per load replaces the page's list contents rather
                                // than updating the previous adapter.
                                gameZoomAdapter = new GameZoomAdapter(GameZoom.this,gameScores);
                                listView = (ListView) layout.findViewById(R.id.list_zoom);
                                listView.setAdapter(gameZoomAdapter);
                                swiperefresh = (SwipeRefreshLayout)layout.findViewById(R.id.swiperefresh);
                                swiperefresh.setVisibility(View.VISIBLE);
                                // The empty view is hidden once a result is bound.
                                layout.findViewById(R.id.empty).setVisibility(View.GONE);

                                gameZoomAdapter.notifyDataSetChanged();
                                listView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                }, 160L);

                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                        // Stops the pull-to-refresh spinner whether or not the list was bound.
                        if (swiperefresh.isRefreshing()) {
                            swiperefresh.setRefreshing(false);
                        }
                    }
                }.execute();

            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int page) {
                // Unlike page construction, selection reflects the page actually on screen.
                position = page;
                Log.d("GameZoom", "position " + page);
                // Header banner and title switch to the selected game; a missing banner drawable
                // clears the background as in onCreate.
                findViewById(R.id.game_zoom_icon_background).setBackgroundResource(getBaseContext().getResources().getIdentifier(userGames.get(page).getGame().getLabel() + "_banner", "drawable", getBaseContext().getPackageName()));
                ((TextView) findViewById(R.id.game_zoom_title)).setText(userGames.get(page).getGame().getName().toUpperCase());

                // Locked games show the achievement name, lock icon and locked gradient, and the
                // training button is dimmed and made unclickable, so its existing listener cannot
                // fire.
                if(!userGames.get(page).isUnlocked()){
                    findViewById(R.id.zoom_achievement_text).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.zoom_achievement_text)).setText(userGames.get(page).getAchievement().getName().toUpperCase());
                    findViewById(R.id.zoom_lock).setVisibility(View.VISIBLE);
                    findViewById(R.id.gradient_zoom).setVisibility(View.GONE);
                    findViewById(R.id.gradient_zoom_locked).setVisibility(View.VISIBLE);
                    findViewById(R.id.training_button).setAlpha(0.5f);
                    findViewById(R.id.training_button).setClickable(false);
                }else{
                    findViewById(R.id.zoom_lock).setVisibility(View.GONE);
                    findViewById(R.id.zoom_achievement_text).setVisibility(View.GONE);
                    findViewById(R.id.gradient_zoom).setVisibility(View.VISIBLE);
                    findViewById(R.id.gradient_zoom_locked).setVisibility(View.GONE);
                    findViewById(R.id.training_button).setClickable(true);
                    findViewById(R.id.training_button).setAlpha(1f);
                    // A fresh listener per selection reads label and endpoint from the captured
                    // page, so training opens the selected game rather than the one from the
                    // intent.
                    findViewById(R.id.training_button).setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View view){
                            displayLoading();

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    mixpanel.track(AppEvents.TRAINING_STARTED, null);
                                    Intent intent = new Intent(getBaseContext(),WebviewActivity.class);
                                    intent.putExtra("gameLabel",userGames.get(page).getGame().getLabel() );
                                    Log.d("GameZoom",userGames.get(page).getGame().getLabel()+ " " + userGames.get(page).getGame().getEndpoint() );
                                    intent.putExtra("isInvitation", false);
                                    intent.putExtra("training", true);
                                    intent.putExtra("endpoint",userGames.get(page).getGame().getEndpoint());
                                    startActivity(intent);
                                }
                            }).start();
                        }
                    });
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Back closes the screen with the same slide animation used when a score load fails.
        findViewById(R.id.back_zoom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                GameZoom.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
        // The pager has no pages until the games arrive; setCurrentItem is called again then, after
        // the listener is registered, so the header updates for the start page. ViewPager only
        // reports a selection when the item changes, so for index 0 the header keeps the values
        // from the extras.
        viewPager.setCurrentItem(zoomGameIndex);
        Log.d("GameZoom","set position "+ zoomGameIndex);
    }
    /**
     * Maps a tab index to a score range: 0 loads all-time scores and any other value the current
     * month, e.g. 1 gives allTime false. The empty view is shown until a bound result hides it.
     */
    private void refresh(int value, boolean preview, UserGame userGame, View layout ) {
        layout.findViewById(R.id.swiperefresh).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.empty).setVisibility(View.VISIBLE);
        switch (value) {
            case 0:
                refreshGameScore(true,userGame, layout);
                break;

            default:
                refreshGameScore(false,userGame, layout);
                break;
        }
    }

    /**
     * Same load as the adapter's version; calls made inside the adapter resolve to that one
     * because the inner class's method of the same name shadows this.
     */
    private void refreshGameScore(final boolean alltime, final UserGame userGame, final View layout){
        new AsyncTask<Object, Object, Object>(){
            public int selected;
            private List<GameScore> gameScores;

            @Override
            protected Object doInBackground(final Object... params) {

                try {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("gameId", userGame.getGame().getObjectId());
                    Log.d("GameZoom","gameName "+ userGame.getGame().getName());
                    map.put("allTime", alltime);
                    gameScores = ParseCloud.callFunction("getGameScore", map);
                    Log.d("GameZoom","size " + gameScores.size());


                } catch (final Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            swiperefresh = (SwipeRefreshLayout)layout.findViewById(R.id.swiperefresh);
                            if (swiperefresh.isRefreshing()) {
                                swiperefresh.setRefreshing(false);
                            }
                            dismissLoading();
                            Toast.makeText(getBaseContext(), getString(R.string.parse_error_message) + e.getMessage(), Toast.LENGTH_LONG).show();
                            GameZoom.this.finish();
                            GameZoom.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

                        }
                    });

                }

                return true;
            }

            @Override
            protected void onPostExecute(Object value) {
                final boolean retValue = (Boolean) value;
                if(retValue){
                    try{
                        gameZoomAdapter = new GameZoomAdapter(GameZoom.this,gameScores);
                        listView = (ListView) layout.findViewById(R.id.list_zoom);
                        listView.setAdapter(gameZoomAdapter);
                        swiperefresh = (SwipeRefreshLayout)layout.findViewById(R.id.swiperefresh);
                        swiperefresh.setVisibility(View.VISIBLE);
                        layout.findViewById(R.id.empty).setVisibility(View.GONE);

                        gameZoomAdapter.notifyDataSetChanged();
                        listView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                            }
                        }, 160L);

                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                if (swiperefresh.isRefreshing()) {
                    swiperefresh.setRefreshing(false);
                }
            }
        }.execute();

    }

    // Short English month plus two-digit year, e.g. "Jan '16"
    private String getMonthText(int month, int year)
    {
        String yearSub = "" + year;
        // month must be 1 to 12 and year four digits; e.g. (3, 2016) takes months[2], "March",
        // cuts it to "Mar", then appends " '" and "16" for "Mar '16". Locale.ENGLISH fixes the
        // month names whatever the device language.
        return new DateFormatSymbols(Locale.ENGLISH).getMonths()[month-1].substring(0, 3) + " '" + yearSub.substring(2,4);

    }

    private void refreshCurrentGameScore() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dismisses the indicator shown when training was started, once this screen is back in
        // front.
        dismissLoading();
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
    }
    @Override
    public void displayLoading() {
        super.displayLoading();
    }
    @Override
    public void dismissLoading() {
        super.dismissLoading();
    }

    /**
     * A list adapter that reports zero rows and keeps no reference to the observers it is given.
     */
    private class emptyAdapter implements ListAdapter{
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

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }



}
