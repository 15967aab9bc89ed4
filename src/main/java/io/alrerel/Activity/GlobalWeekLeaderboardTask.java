/*
 * Loads the global leaderboard for one week and shows it in GlobalRankingActivity's list.
 * doInBackground reads the cached duels and calls the getWeekLeaderboard cloud function with only
 * weekDelta, with no country. onPostExecute then locates the current user's row, writes the "YOUR
 * POSITION" header and wires the header and top button to scroll the list. Only after that does it
 * install a RankingGridAdapter and reveal the list. The activity's package-private views and its
 * cont counter are written directly, so they must be bound before onPostExecute runs.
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

class GlobalWeekLeaderboardTask extends AsyncTask<Object, Object, Object> {
    /**
     * Cached duels, handed to the adapter together with the users.
     */
    private List<Duel> duels;
    final GlobalRankingActivity activity;
    private List<User> users;
    /**
     * Row of the current user, or users.size()+1 when they are absent. The header click listener
     * reads it at click time.
     */
    public int selected;
    GlobalWeekLeaderboardTask(GlobalRankingActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Object doInBackground(Object... params) {
        try {
            this.duels = HomeControllerSingleton.getDuels(HomeControllerSingleton.Mode.CACHE);

            HashMap<String, Object> map = new HashMap<String, Object>();
            // Leaving out "country" is what makes this request global rather than per country.
            map.put("weekDelta",activity.weekDelta);

            Log.d("Leaderboard","getWeekLeaderboard global, "+ ": weekDelta" + activity.weekDelta);

            users =  ParseCloud.callFunction("getWeekLeaderboard", map);

        } catch (final Exception e) {
            e.printStackTrace();

            // Views and Toasts need the UI thread. This stops the spinner, shows the error
            // followed by the exception message, and closes the screen with the back slide
            // animation.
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
                // Valid indices run from 0 to size-1, so size+1 marks "not found". With 50 users
                // it stays 51 unless a username matches.
                selected = users.size()+1;
                // Reset here, on the UI thread, so rows are counted from 0 even when two tasks
                // are in flight.
                activity.cont = 0;

                for (User item : users) {
                    // The loop does not stop at a match, so a username listed twice leaves
                    // selected on the later row. TextUtils.equals also counts two nulls as equal.
                    if (TextUtils.equals(item.getUsername(), ParseUser.getCurrentUser().getUsername())) {
                        selected = activity.cont;
                    }
                    activity.cont++;
                }

                // The user was not found, so the header shows "-".
                if (selected==users.size()+1) {
                    String leaderboardText = "YOUR POSITION : ";
                    String position = "-";
                    String positionString =leaderboardText+position;
                    Spannable positionTextColored = new SpannableString(positionString);
                    // Only the part after the 16-character label is coloured yellow, for example
                    // 16 to 17 for "-".
                    positionTextColored.setSpan(new ForegroundColorSpan(Color.YELLOW), leaderboardText.length(), (leaderboardText+position).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    activity.leadearboardHeader.setText(positionTextColored, TextView.BufferType.SPANNABLE);
                }else{
                    String leaderboardText = "YOUR POSITION : ";
                    // The rank is 1-based: row index 0 shows "1".
                    String position = selected+1 +"";
                    String positionString =leaderboardText+position;
                    Spannable positionTextColored = new SpannableString(positionString);
                    positionTextColored.setSpan(new ForegroundColorSpan(Color.YELLOW), leaderboardText.length(), (leaderboardText+position).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    activity.leadearboardHeader.setText(positionTextColored, TextView.BufferType.SPANNABLE);
                }
                activity.leadearboardHeader.setOnClickListener( v->{
                    activity.listView.setSelection(selected);
                });

                activity.topPosition.setOnClickListener(v->{
                    activity.listView.setSelection(0);
                });



                // The adapter is installed after the header is set, so the rows appear together
                // with the updated position.
                activity.rankingGridAdapter = new RankingGridAdapter(activity, users, duels);
                activity.listView.setAdapter(activity.rankingGridAdapter);

                activity.swiperefresh.setVisibility(View.VISIBLE);
                activity.findViewById(R.id.empty).setVisibility(View.GONE);

                activity.listView.postDelayed(new Runnable() {
                    public void run() {
                    }
                }, 160);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Runs after every completion, so the pull-to-refresh spinner always stops.
        if (activity.swiperefresh.isRefreshing()) {
            activity.swiperefresh.setRefreshing(false);
        }
    }
}
