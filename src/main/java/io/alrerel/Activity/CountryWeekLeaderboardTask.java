/*
 * Loads the current user's country leaderboard for one week and shows it in
 * GlobalRankingActivity's list. doInBackground reads the cached duels and calls the
 * getWeekLeaderboard cloud function with the activity's country and weekDelta. onPostExecute then
 * runs on the UI thread: it finds the current user's row, installs a RankingGridAdapter, writes
 * the "YOUR POSITION" header and makes the header and top button scroll the list. The task reads
 * and writes the activity's package-private fields directly, so those views must be bound by the
 * time onPostExecute runs.
 */
package io.alrerel.Activity;

import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseCloud;
import com.parse.ParseUser;

import io.alrerel.Adapter.RankingGridAdapter;
import io.alrerel.Controllers.HomeControllerSingleton;
import io.alrerel.Models.Duel;
import io.alrerel.Models.User;
import io.alrerel.R;

import java.util.HashMap;
import java.util.List;

class CountryWeekLeaderboardTask extends AsyncTask<Object, Object, Object> {
    /**
     * Cached duels, passed to the adapter together with the users.
     */
    private List<Duel> duels;
    final GlobalRankingActivity activity;
    private List<User> users;
    /**
     * Index of the current user's row in users, or the sentinel users.size()+1 when they are not
     * listed. The header click listener reads it later.
     */
    public int selected;
    CountryWeekLeaderboardTask(GlobalRankingActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Object doInBackground(Object... params) {
        try {
            // Duels are taken in the controller's CACHE mode. They are only handed to the adapter,
            // not used in the request.
            this.duels = HomeControllerSingleton.getDuels(HomeControllerSingleton.Mode.CACHE);
            HashMap<String, Object> map = new HashMap<String, Object>();

            // country is put in the map as it stands, null included when the user has no country.
            map.put("country",activity.country);
            map.put("weekDelta",activity.weekDelta);

            Log.d("Leaderboard","getWeekLeaderboard country:"+ activity.country
                    + " week" + activity.weekDelta);

            users =  ParseCloud.callFunction("getWeekLeaderboard", map);
        } catch (final Exception e) {
            e.printStackTrace();

            // The Runnable goes to the UI thread because views and Toasts can't be touched from
            // doInBackground. It stops the spinner, shows the error text followed by the exception
            // message, and closes the screen with the back slide animation.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.swiperefresh.isRefreshing()) {
                        activity.swiperefresh.setRefreshing(false);
                    }
                    activity.dismissLoading();
                    Toast.makeText(activity.getBaseContext(), activity.getString(R.string.parse_error_message) + e.getMessage(), Toast.LENGTH_LONG).show();
                    activity.finish();
                    activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            });

        }

        // Both paths return true. A failure is reported only through the Runnable posted above.
        return true;
    }

    @Override
    protected void onPostExecute(Object value) {
        boolean retValue = (boolean) value;
        if (retValue) {

            try {
                // Row indices run from 0 to size-1, so size+1 can never match one and marks "not
                // found". With 20 users, selected stays 21 unless a username matches.
                selected = users.size()+1;
                // Reset here, on the UI thread, so rows are counted from 0 even when two tasks
                // are in flight.
                activity.cont = 0;

                for (User item : users) {
                    // TextUtils.equals also treats two nulls as equal. The loop does not stop at a
                    // match, so if the username appears twice the later row wins.
                    if (TextUtils.equals(item.getUsername(), ParseUser.getCurrentUser().getUsername())) {
                        selected = activity.cont;
                    }
                    activity.cont++;
                }
                activity.rankingGridAdapter = new RankingGridAdapter(activity, users, duels);
                activity.listView.setAdapter(activity.rankingGridAdapter);

                activity.swiperefresh.setVisibility(View.VISIBLE);
                activity.findViewById(R.id.empty).setVisibility(View.GONE);

                // The sentinel is still in place, so the header shows "-" instead of a rank.
                if (selected==users.size()+1) {
                    String leaderboardText = "YOUR POSITION : ";
                    String position = "-";
                    String positionString =leaderboardText+position;
                    Spannable positionTextColored = new SpannableString(positionString);
                    // The span starts where the label ends, so only the position is coloured. The
                    // label is 16 characters, so "-" is coloured from 16 to 17.
                    positionTextColored.setSpan(new ForegroundColorSpan(Color.YELLOW), leaderboardText.length(), (leaderboardText+position).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    activity.leadearboardHeader.setText(positionTextColored, TextView.BufferType.SPANNABLE);
                }else{
                    String leaderboardText = "YOUR POSITION : ";
                    // The rank is 1-based: row index 4 shows "5".
                    String position = selected+1 +"";
                    String positionString =leaderboardText+position;
                    Spannable positionTextColored = new SpannableString(positionString);
                    positionTextColored.setSpan(new ForegroundColorSpan(Color.YELLOW), leaderboardText.length(), (leaderboardText+position).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    activity.leadearboardHeader.setText(positionTextColored, TextView.BufferType.SPANNABLE);
                }

                activity.leadearboardHeader.setOnClickListener( v->{
                    // selected is read at click time, so the listener uses this task's last value.
                    activity.listView.setSelection(selected);
                });

                activity.topPosition.setOnClickListener(v->{
                    activity.listView.setSelection(0);
                });
                activity.listView.postDelayed(new Runnable() {
                    public void run() {
                    }
                }, 160);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // This runs whether or not the load succeeded, so the pull-to-refresh spinner stops after
        // every completion.
        if (activity.swiperefresh.isRefreshing()) {
            activity.swiperefresh.setRefreshing(false);
        }
    }
}
