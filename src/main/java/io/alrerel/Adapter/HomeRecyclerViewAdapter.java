/*
 * Binds a list of duels to home-screen rows, showing each opponent's name, level, win and loss
 * counts, country flag and an avatar loaded on a background executor, plus the one action button
 * that fits the duel's state. Every action button goes through whenValid, which asks the
 * validateDuel cloud function on a worker thread. A non-null answer runs the action on the UI
 * thread. A null answer blacklists the duel, saves the blacklist, flags it for backup and
 * refreshes the home screen. Actions then open the game web view or the result screen, or request
 * a rematch through createMatch. The hosting activity is cast to BaseActivity for tracking and
 * loading, and to HomeActivity for dismissing and refreshing.
 */
package io.alrerel.Adapter;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import io.alrerel.Activity.BaseActivity;
import io.alrerel.Activity.HomeActivity;
import io.alrerel.Activity.OpponentActivity;
import io.alrerel.Activity.ProfileActivity;
import io.alrerel.Activity.ViewResult;
import io.alrerel.Activity.WebviewActivity;
import io.alrerel.ImageTools.ImageUtils;
import io.alrerel.Models.Duel;
import io.alrerel.Models.Match;
import io.alrerel.Models.User;
import io.alrerel.Preference.Settings;
import io.alrerel.R;
import io.alrerel.Tracking.AppEvents;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeRecyclerViewAdapter extends RecyclerView.Adapter {

    /**
     * Hosting activity, used to start screens, post work to the UI thread, look up resources, and
     * cast to BaseActivity or HomeActivity.
     */
    private final Activity context;
    /**
     * Adapter positions index into this list; setData swaps in the caller's list by reference.
     */
    private List<Duel> items;
    /**
     * Duels marked for removal; isPendingRemoval tests membership and remove drops the entry
     * before the row itself goes.
     */
    private List<Duel> itemsPendingRemoval;
    private static final int PENDING_REMOVAL_TIMEOUT = 3000; // 3sec
    private String TAG = "HomeRecyclerViewAdapter";
    private Handler handler = new Handler(); // handler for running delayed runnables
    HashMap<Duel, Runnable> pendingRunnables = new HashMap<>(); // map of items to pending runnables, so we can cancel a removal if need be
    boolean undoOn;
    /**
     * Maps a duel object id to the state it had when blacklisted; a second entry for the same id
     * overwrites the stored state.
     */
    private HashMap<String,  Duel.State> blacklistedDuelMap;
    /**
     * Each save of the blacklist is followed by dataChanged so Android's backup service schedules
     * a new backup of the app data.
     */
    private BackupManager bm;

    public HomeRecyclerViewAdapter(Activity ctx) {
        context = ctx;
        items = new ArrayList<Duel>();
        itemsPendingRemoval = new ArrayList<Duel>();
        // Loads the saved blacklist once, so callValidateDuel adds to what was stored before this
        // adapter existed.
        blacklistedDuelMap = Settings.get_blacklist(context);
        this.bm = new BackupManager(context);
    }

    /**
     * Does not notify the RecyclerView, so the caller must trigger a notify call for rows to
     * redraw; later edits to the passed list show through here because it is not copied.
     */
    public void setData(ArrayList<Duel> newData){
        this.items = newData;
    }

    /**
     * viewType is ignored: every row inflates the same layout.
     */
    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TestViewHolder(parent);
    }

    /**
     * Records the duel at swipedPosition in the blacklist under its current state. It neither
     * removes the duel from items nor notifies the view, and a position outside the list throws.
     */
    public void setBlacklistedDuel(int swipedPosition) {
        Duel duel = items.get(swipedPosition);
        String duel_id = duel.getObjectId();
        Duel.State status = duel.getState();

        // Track the clear_match event
        JSONObject props = new JSONObject();
        try {
            props.put("rowType", status.toString()); // Start, Accept, WaitStart, WaitAccept, ViewResult, None
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((BaseActivity) context).mixpanel.track(AppEvents.CLEAR_MATCH, props);

        // Reloads the map from Settings before writing, so entries saved by other code since
        // construction are kept rather than overwritten.
        blacklistedDuelMap = Settings.get_blacklist(context);
        blacklistedDuelMap.put(duel_id, status);
        Settings.save_blacklist(context, blacklistedDuelMap);
        bm.dataChanged();
    }

    /**
     * Rows are recycled, so every bind resets the undo button, the listener and all five action
     * views for the new duel, leaving nothing from the view's previous duel on screen.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        Log.d(TAG, "items size: " + items.size());

        final TestViewHolder viewHolder = (TestViewHolder) holder;
        Duel duel = items.get(position);

        final String duel_id = duel.getObjectId();
        final Duel.State status = duel.getState();

        viewHolder.row.setVisibility(View.VISIBLE);

        // Get current opponent of the duel
        final User opponent = duel.getObject();

        // An opponent whose name cannot be read leaves the name blank; the catch only logs.
        String name = "";
        try {
            name = (opponent.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set parameters of the item regardless of the state
        viewHolder.opponentName.setText(""+name);
        // The raw state text is a fallback; each case of the switch below replaces it with a
        // sentence.
        viewHolder.status.setText(duel.getState().toString());
        viewHolder.winCount.setText(""+duel.getWon());
        viewHolder.loseCount.setText(""+duel.getLost());
        // Level shows 0 when the opponent cannot supply one.
        int level = 0;
        try {
            level = opponent.getLevel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        viewHolder.challengerLevel.setText(""+level);

        // Hide/Display buttons state based
        viewHolder.undoButton.setVisibility(View.GONE);
        // Clearing the listener keeps a recycled row from acting on the duel it showed before.
        viewHolder.undoButton.setOnClickListener(null);
        try {
            // A duel with no update time throws here, and the outer catch then skips the buttons,
            // flag and avatar for this row.
            String remainingTime = getRemaingTime(duel);

            // important to avoid auto-focus
            viewHolder.opponentName.requestFocus();

            // Each case sets the visibility of all five buttons, so a recycled row shows only this
            // state's controls; a state without a case keeps the visibilities from the row's
            // previous binding.
            switch (duel.getState())
            {
                // Start: the main button plays the duel as challenger.
                case Start:
                    viewPlayButton(duel, viewHolder.button);
                    viewHolder.buttonTheirTurn.setVisibility(View.GONE);
                    viewHolder.buttonPlay.setVisibility(View.GONE);
                    viewHolder.button.setVisibility(View.VISIBLE);
                    viewHolder.buttonRematch.setVisibility(View.GONE);
                    viewHolder.circle_red.setVisibility(View.GONE);
                    viewHolder.status.setText("is waiting for you");
                    break;
                // Accept: buttonPlay accepts the challenge and plays as the opponent.
                case Accept:
                    viewPlayAsOpponentButton(duel, viewHolder.buttonPlay);
                    viewHolder.buttonTheirTurn.setVisibility(View.GONE);
                    viewHolder.buttonPlay.setVisibility(View.VISIBLE);
                    viewHolder.buttonRematch.setVisibility(View.GONE);
                    viewHolder.button.setVisibility(View.GONE);
                    viewHolder.circle_red.setVisibility(View.GONE);
                    viewHolder.status.setText("has challenged you");
                    break;
                // In both waiting states buttonTheirTurn is only a label; no click listener is set
                // on it here.
                case WaitStart:
                    viewHolder.status.setText("is challenging you");
                    viewHolder.button.setVisibility(View.GONE);
                    viewHolder.buttonTheirTurn.setVisibility(View.VISIBLE);
                    viewHolder.buttonPlay.setVisibility(View.GONE);
                    viewHolder.circle_red.setVisibility(View.GONE);
                    viewHolder.buttonRematch.setVisibility(View.GONE);
                    viewHolder.buttonTheirTurn.setText(R.string.duel_item_status_their_turn);
                    break;
                case WaitAccept:
                    viewHolder.status.setText("has received your challenge");
                    viewHolder.button.setVisibility(View.GONE);
                    viewHolder.buttonTheirTurn.setVisibility(View.VISIBLE);
                    viewHolder.buttonPlay.setVisibility(View.GONE);
                    viewHolder.circle_red.setVisibility(View.GONE);
                    viewHolder.buttonRematch.setVisibility(View.GONE);
                    viewHolder.buttonTheirTurn.setText(R.string.duel_item_status_their_turn);
                    break;
                // ViewResult: circle_red marks an unseen result and is hidden once a validated
                // click opens it.
                case ViewResult:
                    viewHolder.status.setText("completed the challenge");
                    viewHolder.buttonTheirTurn.setVisibility(View.GONE);
                    viewHolder.button.setVisibility(View.VISIBLE);
                    viewHolder.buttonPlay.setVisibility(View.GONE);
                    viewHolder.buttonRematch.setVisibility(View.GONE);
                    viewHolder.circle_red.setVisibility(View.VISIBLE);
                    viewResultButton(duel, viewHolder.circle_red, viewHolder.button);
                    break;
                // None: only the rematch button shows, and it asks createMatch for a new match
                // against the same opponent.
                case None:
                    viewHolder.status.setText("is ready for a new challenge");
                    viewHolder.buttonTheirTurn.setVisibility(View.GONE);
                    viewHolder.circle_red.setVisibility(View.GONE);
                    viewHolder.button.setVisibility(View.GONE);
                    viewHolder.buttonPlay.setVisibility(View.GONE);
                    viewHolder.buttonRematch.setVisibility(View.VISIBLE);
                    viewRematchButton(duel, viewHolder.buttonRematch);
                    break;
            }

            // Display Profile on picture click
            viewHolder.opponentImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // ProfileActivity receives the opponent's object id under the extra
                            // "opponent".
                            Intent intent = new Intent(context, ProfileActivity.class);
                            intent.putExtra("opponent", opponent.getObjectId());
                            context.startActivity(intent);
                        }
                    }).start();
                }
            });

            // Setup the user country flag
            String countryISO = opponent.getCountry();

            // Builds a drawable name from the lowercased ISO code, for example "US" becomes
            // flag_us; getIdentifier returns 0 when no drawable has that name. A null country
            // throws here and skips the avatar load.
            viewHolder.flag.setImageResource(context.getResources().getIdentifier("flag_"+countryISO.toLowerCase(), "drawable", context.getPackageName()));

            // Setup the user picture. The tag tells a late task that the row was rebound.
            viewHolder.opponentImage.setTag(opponent.getObjectId());
            // Each bind starts its own task, so opponentBitmap begins null and doInBackground only
            // has to check for an avatar.
            AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

                Bitmap opponentBitmap = null;
                protected Object doInBackground(Object... arg0) {

                    if (opponentBitmap == null && opponent.getAvatar() != null) {
                        try {
                            // Reads the avatar's data stream and decodes it off the UI thread,
                            // then rounds the corners with the bitmap's width as the radius.
                            Bitmap avatar = BitmapFactory.decodeStream(opponent.getAvatar().getDataStream());
                            opponentBitmap = ImageUtils.getRoundedCornerBitmap(avatar, avatar.getWidth());

                        } catch (Exception e) {
                            // also data that does not decode: the row keeps no picture
                            e.printStackTrace();
                        }
                    }

                    return null;
                }

                protected void onPostExecute(Object obj) {
                    try {
                        // If the row has since been rebound to a different opponent, the tag no
                        // longer matches and the late bitmap is dropped.
                        if (!opponent.getObjectId().equals(viewHolder.opponentImage.getTag())) return;
                        // Starts the picture transparent and fades it in over 40 ms.
                        viewHolder.opponentImage.setAlpha(0f);
                        viewHolder.opponentImage.setImageBitmap(opponentBitmap);
                        viewHolder.opponentImage.animate().alpha(1f).setDuration(40);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            // THREAD_POOL_EXECUTOR lets avatars for several rows load in parallel instead of one
            // after another on AsyncTask's default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override public int getItemCount() {
        return items.size();
    }
    /**
     * Ids equal positions, so a row's id changes whenever rows before it are removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Holds one row's views. The field initializers run after the super constructor has set
     * itemView, so each lookup happens once per inflated row.
     */
    static class TestViewHolder extends RecyclerView.ViewHolder  {

        Button undoButton = (Button)this.itemView.findViewById(R.id.undo_button);
        TextView opponentName = (TextView) this.itemView.findViewById(R.id.home_item_name);
        TextView status = (TextView) this.itemView.findViewById(R.id.home_item_status);
        TextView winCount = (TextView) this.itemView.findViewById(R.id.home_item_won_count);
        TextView loseCount = (TextView) this.itemView.findViewById(R.id.home_item_lose_count);
        TextView challengerLevel = (TextView) this.itemView.findViewById(R.id.challenger_level);
        Button button = (Button) this.itemView.findViewById(R.id.buttonHomeItem);
        Button buttonPlay = (Button) this.itemView.findViewById(R.id.buttonPlayHomeItem);
        Button circle_red = (Button) this.itemView.findViewById(R.id.circle_red);
        Button buttonTheirTurn = (Button) this.itemView.findViewById(R.id.buttonTheirTurn);
        Button buttonRematch = (Button) this.itemView.findViewById(R.id.buttonRematchHomeItem);
        ImageView opponentImage = (ImageView) this.itemView.findViewById(R.id.friendImage);
        ImageView flag = (ImageView) this.itemView.findViewById(R.id.flag);

        LinearLayout row = (LinearLayout)this.itemView.findViewById(R.id.layout_row);

        /**
         * Inflates without attaching to parent, because the RecyclerView attaches rows itself.
         */
        public TestViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.challenger_home_item, parent, false));
        }
    }

    public boolean isUndoOn() {
        return undoOn;
    }

    /**
     * Clears the pending mark first, then removes by index and notifies so the row animates out.
     * An index outside the list throws from the first get.
     */
    public void remove(int position) {
        Duel item = items.get(position);
        // List.remove(Object) drops only the first equal entry, so a duel marked twice would stay
        // marked once.
        if (itemsPendingRemoval.contains(item)) {
            itemsPendingRemoval.remove(item);
        }

        if (items.contains(item)) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Compares by Duel.equals, so an equal duel object elsewhere in the list also counts as
     * pending.
     */
    public boolean isPendingRemoval(int position) {
        Duel item = items.get(position);
        return itemsPendingRemoval.contains(item);
    }

    /**
     * Returns the time left until two days after the duel's last update. A duel updated 47h30m ago
     * gives 30 minutes, "0d 0h 30m"; one hour past the deadline gives -1 hour, "0d -1h 0m".
     */
    private String getRemaingTime(Duel duel) {

        // Get current data
        Date d = new Date();
        long now = d.getTime();
        long t = duel.getUpdatedAt().getTime();

        Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = formatter.format(duel.getUpdatedAt());
        String currentDate = formatter.format(d);
        // Time left until two days after the last update
        String intervalTime = getDifference(duel.getUpdatedAt().getTime() + AlarmManager.INTERVAL_DAY * 2 - d.getTime());
        Log.d(TAG, "difference " + intervalTime);
        return intervalTime;
    }

    /**
     * Splits a millisecond span with integer division and remainder into days, hours and minutes,
     * dropping leftover seconds from the text. For example 93,784,000 ms is 1 day, 2 hours, 3
     * minutes and 4 seconds, giving "1d 2h 3m". Negative spans give negative parts.
     */
    public String getDifference(long different) {

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;

        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;

        long elapsedMinutes = different / minutesInMilli;
        different = different % minutesInMilli;

        long elapsedSeconds = different / secondsInMilli;
        String diff = "" + elapsedDays + "d " + elapsedHours + "h " + elapsedMinutes + "m";
        return  diff;
    }

    /**
     * Asks the validateDuel cloud function about this duel and blocks the calling thread, the worker
     * of whenValid, until it returns. Returns the duel id when the result is non-null. A null result means the duel is
     * invalid: it is tracked, blacklisted with its current state, saved, flagged for backup, and
     * the home screen refreshes, all before null is returned. A ParseException reaches the caller
     * with none of this done.
     */
    private String callValidateDuel(Duel duel) throws ParseException {
        String duelId = duel.getObjectId();
        Duel.State state = duel.getState();
        String result;

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("duelId", duelId);

        // The synchronous callFunction waits on the network, which is why whenValid runs this off
        // the UI thread.
        Object duelValidate = ParseCloud.callFunction("validateDuel", params);

        if (duelValidate == null) {

            // Track the invalid send
            JSONObject props = new JSONObject();
            try {
                props.put("duelId", duelId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ((BaseActivity) context).mixpanel.track(AppEvents.INVALID_DUEL_STATE, props);

            // Add the duel into a blacklist
            blacklistedDuelMap.put(duelId, state);

            Settings.save_blacklist(context, blacklistedDuelMap);
            bm.dataChanged();
            ((HomeActivity) context).dismissLoading();
            // refreshHome touches views, so it is posted to the UI thread from this worker.
            context.runOnUiThread(((HomeActivity) context)::refreshHome);
            result =null;

        } else {
            result =  duelId;
        }

        return result;
    }

    /**
     * Opens the game web view as the accepting player. A missing match or game raises
     * NullPointerException, which asks cleanDuel to repair the duel; any other failure only shows
     * a toast. Both paths end by dismissing loading and reloading the home screen.
     */
    public void playActionAsOpponent(Duel finalDuel) {

        try {
            // Start the play
            Intent intent = new Intent(context, WebviewActivity.class);
            // Any null along getMatch().getGame() throws here, before startActivity, so the
            // failure paths never start the web view.
            intent.putExtra("gameLabel", finalDuel.getMatch().getGame().getLabel());
            intent.putExtra("matchId", finalDuel.getMatch().getObjectId());
            // challenger false tells the web view that this user accepted rather than started the
            // duel.
            intent.putExtra("challenger", false);
            intent.putExtra("endpoint", finalDuel.getMatch().getGame().getEndpoint());

            context.startActivity(intent);
        } catch (NullPointerException e) {
            // cleanDuel is keyed by the duel's object id under "duel".
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("duel", finalDuel.getObjectId());
            // The reload runs whether or not cleanDuel failed; the toast tells which.
            ParseCloud.callFunctionInBackground("cleanDuel", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e) {
                    Toast.makeText(context, e == null ? "Inconsistent duel found, cleaned"
                            : context.getString(R.string.parse_error_message) + e.getMessage(), Toast.LENGTH_LONG).show();
                    ((HomeActivity) context).dismissLoading();
                    ((HomeActivity) context).refreshHome();
                }
            });

        } catch (Exception e) {
            Toast.makeText(context, "New duel state, check the new state in the Home", Toast.LENGTH_LONG).show();
            ((HomeActivity) context).dismissLoading();
            ((HomeActivity) context).refreshHome();

        }

    }

    /**
     * Validates the duel off the UI thread, as callValidateDuel blocks, and runs onValid back on
     * the UI thread when the duel is valid.
     */
    private void whenValid(final Duel duel, final Runnable onValid) {
        new Thread(() -> {
            // The duel we just clicked
            String validate_duel = null;
            try {
                // A ParseException is only logged: onValid does not run and nothing is
                // blacklisted. Each onValid shows loading itself, so a failed check leaves no
                // spinner behind.
                validate_duel = callValidateDuel(duel);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // validate the duel
            if (validate_duel != null) {
                // onValid touches views and starts activities, so it goes back to the UI thread.
                context.runOnUiThread(onValid);
            }
        }).start();
    }

    /**
     * Labels the main button as view result; a validated click records whether the match opponent
     * is a robot, shows loading, hides the red marker and opens the result screen.
     */
    private void viewResultButton(final Duel finalDuel, final Button circle_red, Button button) {
        button.setVisibility(View.VISIBLE);
        button.setText(R.string.duel_item_button_view_result);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                whenValid(finalDuel, () -> {
                    JSONObject props = new JSONObject();
                    try {
                        User opponent = ((User) finalDuel.getMatch().getOpponent());
                        if ( opponent!= null) {
                            // AgainstBOT is only added when the match has an opponent.
                            props.put("AgainstBOT", opponent.isRobot());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ((BaseActivity) context).mixpanel.track(AppEvents.GAMEOVER_VIEWRESULT, props);
                    ((BaseActivity) context).displayLoading();
                    circle_red.setVisibility(View.GONE);
                    viewResult(finalDuel.getMatch().getObjectId(), finalDuel.getMatch().getGame().getLabel());
                });
            }
        });
    }


    /**
     * On a validated click, counts a sent challenge on the user's profile and tracks the rematch
     * before asking for the new match, so the count rises even when createMatch later fails.
     */
    private void viewRematchButton(final Duel finalDuel, Button buttonRematch) {
        buttonRematch.setVisibility(View.VISIBLE);
        buttonRematch.setText(R.string.duel_item_button_rematch);
        buttonRematch.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                whenValid(finalDuel, () -> {
                    // If validated, proceed with a normal flow
                    ((BaseActivity)context).mixpanel.getPeople().increment(AppEvents.CHALLENGES_SENT, 1);
                    ((BaseActivity)context).mixpanel.track(AppEvents.REMATCH, null);
                    ((BaseActivity) context).displayLoading();

                    // Call the rematch action
                    rematchAction(finalDuel);
                });
            }
        });
    }



    /**
     * On a validated click, shows loading and starts the game as challenger.
     */
    public void viewPlayButton(final Duel finalDuel, Button button) {
        button.setVisibility(View.VISIBLE);
        button.setText(R.string.duel_item_button_play);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                whenValid(finalDuel, () -> {
                    // If validated, proceed with a normal flow
                    ((BaseActivity) context).displayLoading();
                    playAction(finalDuel);
                });
            }
        });
    }

    /**
     * On a validated click, shows loading, tracks the acceptance, raises the user's accepted
     * count, then opens the game as the opponent.
     */
    private void viewPlayAsOpponentButton(final Duel finalDuel, Button buttonPlay) {
        buttonPlay.setVisibility(View.VISIBLE);
        buttonPlay.setText(R.string.duel_item_button_accept);
        buttonPlay.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                whenValid(finalDuel, () -> {
                    // If validated, proceed with a normal flow
                    ((BaseActivity) context).displayLoading();
                    ((BaseActivity)context).mixpanel.track(AppEvents.CHALLENGE_ACCEPTED ,null);
                    ((BaseActivity)context).mixpanel.getPeople().increment(AppEvents.CHALLENGES_ACCEPTED, 1);
                    // Call the play as opponent action
                    playActionAsOpponent(finalDuel);
                });
            }
        });
    }

    /**
     * Passes the same extras as playActionAsOpponent with challenger true, and has no catch, so a
     * missing match or game throws to the click's caller.
     */
    public void playAction(Duel finalDuel) {
        // Start the play
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra("gameLabel", finalDuel.getMatch().getGame().getLabel());
        intent.putExtra("matchId", finalDuel.getMatch().getObjectId());
        intent.putExtra("challenger", true);
        intent.putExtra("endpoint", finalDuel.getMatch().getGame().getEndpoint());
        context.startActivity(intent);
    }

    /**
     * The result screen reads the match id under "matchId" and the game label under "game"; fade
     * animations replace the default transition.
     */
    private void viewResult(String matchId, String game) {

        Intent intent = new Intent(context, ViewResult.class);

        // Pass the parameters for next activity
        intent.putExtra("matchId", matchId);
        intent.putExtra("game", game);

        // Now open the next activity
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    // Rematch Action
    public void rematchAction(Duel finalDuel) {

        // Holds the createMatch parameters; it stays null only on the early-return path below.
        HashMap<String, Object> hashObjs = null;
        try {
            // The duel's opponent; a null opponent throws at getObjectId and takes the catch
            // below.
            ParseUser opponent = finalDuel.getObject();

            hashObjs = new HashMap<String, Object>();
            hashObjs.put("opponent", opponent.getObjectId());
        } catch (Exception e) {
            e.printStackTrace();
            // without its opponent the duel asks for no match
            ((BaseActivity) context).dismissLoading();
            Toast.makeText(context, context.getString(R.string.errorWhileCreatingAChallenge) + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        // Requests a new match against the opponent's id; the callback casts the result to Match,
        // so success assumes the function returns one.
        ParseCloud.callFunctionInBackground("createMatch", hashObjs, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (e == null) {

                    // Build the rematch event properties
                    JSONObject props = new JSONObject();
                    try {
                        props.put("Rematch", false);
                        props.put("AgainstBOT", ((User)(((Match) object).getOpponent())).isRobot());
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }

                    // Open the opponent screen
                    Intent intent = new Intent(context, OpponentActivity.class);
                    // OpponentActivity gets the new match id, its opponent's id and matchType
                    // "Rematch"; this success path does not dismiss loading.
                    intent.putExtra("match", ((Match) object).getObjectId());
                    intent.putExtra("opponent", ((Match) object).getOpponent().getObjectId());
                    intent.putExtra("matchType", "Rematch");
                    context.startActivity(intent);
                    context.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else {
                    ((BaseActivity) context).dismissLoading();
                    Toast.makeText(context, context.getString(R.string.errorWhileCreatingAChallenge) + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
