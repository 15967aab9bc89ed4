/*
 * Fills a leaderboard list where each row shows a ranked player's name, score, position, flag and
 * avatar, plus a duel action picked from the signed-in user's duels. getView inflates the row and
 * starts a background avatar load. It then finds the duel whose opponent has the row's username
 * and calls a view* helper chosen by that duel's state. The helpers attach click listeners to
 * action methods, which open a game, result or opponent screen, some after a Parse cloud call. The
 * button and label fields are shared and are repointed at each new row, so the helpers act on the
 * row most recently built.
 */
package io.alrerel.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import io.alrerel.Activity.GlobalRankingActivity;
import io.alrerel.Activity.OpponentActivity;
import io.alrerel.Activity.ProfileActivity;
import io.alrerel.Activity.ViewResult;
import io.alrerel.Activity.WebviewActivity;
import io.alrerel.ImageTools.ImageUtils;
import io.alrerel.Models.Duel;
import io.alrerel.Models.GameScore;
import io.alrerel.Models.Match;
import io.alrerel.Models.User;
import io.alrerel.Preference.Settings;
import io.alrerel.R;
import io.alrerel.System.Contacts;
import io.alrerel.Tracking.AppEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GameRankingGridAdapter extends BaseAdapter {
    /**
     * Scores in display order, so a row's rank is its index plus one; setData replaces the whole
     * list.
     */
    private List<GameScore> data = new ArrayList<>();
    private Activity context;
    /**
     * Duels of the signed-in user; getView loops over this list outside any try, so it must be
     * non-null whenever rows are built.
     */
    private List<Duel> duels;
    /**
     * Views of the row currently being built; getView assigns them before it calls any view*
     * helper, and the helpers read them, so that order must be kept.
     */
    private Button button;

    private Button buttonPlay;
    private Button buttonRematch;
    private TextView buttonText;
    private TextView textStatus;
    private TextView textAction;
    private View viewBadge;

    public GameRankingGridAdapter(Activity ctxt, List<GameScore> data, List<Duel> duels) {
        context = ctxt;
        setData(data, duels);
    }

    /**
     * Stores the given lists themselves; nothing here tells the list view to redraw, so that is
     * left to the caller.
     */
    public void setData(List<GameScore> data, List<Duel> duels) {
        this.data = data;
        this.duels = duels;
    }

    /**
     * Appends to whichever list setData last stored, so the caller's list grows as well.
     */
    public void add(GameScore data) {
        this.data.add(data);
    }

    @Override
    public int getCount() {
        // A null list yields a count of 0 because the NullPointerException from size() is
        // swallowed.
        int dataSize = 0;
        try {
            dataSize = data.size();
        }catch(Exception e){

        }
        return dataSize;

    }

    @Override
    public GameScore getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable ids, so the position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // A new row is inflated on every call and convertView is ignored, so each row gets its own
        // listeners and its own avatar task.
        View v = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.leaderboard_item, null);
        final GameScore gameScore = getItem(position);
        // Each text is set inside its own try, so a missing user or view leaves only that field
        // empty.
        try {
            ((TextView) v.findViewById(R.id.rankingTextView)).setText(((User) gameScore.getUser()).getName());
        } catch (Exception e) {
        }
        try  {
            ((TextView) v.findViewById(R.id.score)).setText(gameScore.getScore() + "");
        }catch(Exception e){

        }

        // The rank is one-based: position 0 shows "1" and position 9 shows "10".
        try{
            ((TextView) v.findViewById(R.id.rankingPosition)).setText((position+1) + "");
        }catch(Exception e){

        }
        // Contacts derives a country string from the player's username; the flag drawable is
        // looked up as "flag_" plus that string in lower case.
        String country = Contacts.GetCountryFromZipCode(context, gameScore.getUser().getUsername());
        ImageView imageCountry = (ImageView) (v.findViewById(R.id.imageCountry));
        int resourceId = context.getResources().getIdentifier("flag_" + country.toLowerCase(), "drawable", context.getPackageName());
        imageCountry.setImageResource(resourceId);

        final ImageView profile = ((ImageView)v.findViewById(R.id.friendImage));
        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds and starts the profile intent from a new thread, passing the score
                // object's id under "opponent".
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(context, ProfileActivity.class);
                        i.putExtra("opponent", gameScore.getObjectId());
                        context.startActivity(i);
                    }
                }).start();

            }
        });

        //Configure opponent photo
        AsyncTask opponentThread = new AsyncTask() {
            // Starts null in every new task, so each row decodes its avatar afresh.
            Bitmap opponentBitmap = null;
            @Override
            protected Object doInBackground(Object[] objects) {
                if (opponentBitmap == null) {
                    if (((User) gameScore.getUser()).getAvatar() != null) {
                        try {
                            // Decoding runs on a pool thread; the decoded bitmap's width is passed
                            // as the second argument of the rounding helper.
                            Bitmap source = BitmapFactory.decodeStream(((User) gameScore.getUser()).getAvatar().getDataStream());
                            opponentBitmap = ImageUtils.getRoundedCornerBitmap(source, source.getWidth());
                        } catch (Exception e) {
                            // also data that does not decode: the row keeps no picture
                            e.printStackTrace();
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {

                try {
                    // The image starts fully transparent and fades in over 40 ms; when there is no
                    // avatar the bitmap is null and the view shows nothing.
                    profile.setAlpha(0f);
                    profile.setImageBitmap(opponentBitmap);
                    profile.animate().alpha(1).setDuration(40);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Uses the shared thread pool, so several rows can load avatars at the same time instead
        // of waiting on the serial default executor.
        opponentThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        //Button info generation

        //The action button
        button = (Button) v.findViewById(R.id.buttonHomeItem);
        buttonPlay = (Button) v.findViewById(R.id.buttonPlayHomeItem);
        buttonRematch = (Button) v.findViewById(R.id.buttonRematchHomeItem);
        // the action button carries its own label
        buttonText = button;
        textAction = (TextView) v.findViewById(R.id.home_item_status);
        viewBadge = v.findViewById(R.id.circle_red);
        // The badge is hidden at first; only viewResultButton shows it again.
        viewBadge.setVisibility(View.GONE);

        //Background
        LinearLayout mainLayout = (LinearLayout) v.findViewById(R.id.leaderboardItem);
        mainLayout.setBackground(null);

        //Setting view behavior for clicking actions
        Duel duel = null;
        // Takes the first duel whose opponent username equals this row's player; with no match,
        // duel stays null and the row offers a challenge.
        for (Duel tmpDuel : duels) {
            if (tmpDuel.getObject().getUsername().equals(gameScore.getUser().getUsername())) {
                duel = tmpDuel;
                break;
            }
        }

        try {

            // In both branches, the row whose username matches the stored Settings username gets
            // no action and no duel area.
            if (duel == null) {
                //Challenge opponent
                if (!gameScore.getUser().getUsername().equals(Settings.getUsername(context))) {
                    viewChallengeButton(gameScore);
                    v.findViewById(R.id.rankingButtonDuel).setVisibility(View.VISIBLE);
                }
            } else {
                //There is a current duel
                if (!gameScore.getUser().getUsername().equals(Settings.getUsername(context))) {
                    // Start lets the user play as challenger, Accept lets them accept and play as
                    // opponent, both Wait states only show a their-turn label, ViewResult opens
                    // the result and None offers a rematch.
                    switch (duel.getState()) {
                        case Start:
                                viewPlayButton(duel);
                            break;
                        case Accept:
                                viewPlayAsOpponentButton(duel);
                            break;
                        case WaitStart:
                        case WaitAccept:
                            textAction.setVisibility(View.VISIBLE);
                            button.setVisibility(View.GONE);
                            textAction.setText(R.string.duel_item_status_their_turn);
                            break;
                        case ViewResult:
                            viewResultButton(duel);
                            break;
                        case None:
                            viewRematchButton(duel);

                            break;
                        default:
                            break;
                    }
                    v.findViewById(R.id.rankingButtonDuel).setVisibility(View.VISIBLE);
                }
            }


            v.findViewById(R.id.rankingTextView).requestFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }


        v.findViewById(R.id.rankingTextView).requestFocus();


        return v;
    }


    /**
     * Opens the game web view as the non-challenger with the match's game label, match id and
     * endpoint, then finishes this screen. A NullPointerException, such as one from a duel without
     * a match or game, sends the duel id to the cleanDuel cloud function. Any other exception
     * shows a toast and reloads the ranking. Both catch paths cast the context to
     * GlobalRankingActivity, so they need that activity as host.
     */
    private void playActionAsOpponent(Duel finalDuel) {
        try {
            Intent i = new Intent(context, WebviewActivity.class);
            i.putExtra("gameLabel", finalDuel.getMatch().getGame().getLabel());
            i.putExtra("matchId", finalDuel.getMatch().getObjectId());
            i.putExtra("challenger", false);
            i.putExtra("endpoint", finalDuel.getMatch().getGame().getEndpoint());
            context.startActivity(i);
            context.finish();
        }catch(NullPointerException e1) {

            final HashMap params = new HashMap();
            params.put("duel", finalDuel.getObjectId());

            ParseCloud.callFunctionInBackground("cleanDuel", params, new FunctionCallback<Object>() {
                // The reload happens even if the cleanup call failed; the toast tells which.
                public void done(Object object, ParseException e) {
                    Toast.makeText(context, e == null ? "Inconsistent duel found, cleaned"
                            : context.getString(R.string.parse_error_message) + e.getMessage(), Toast.LENGTH_LONG).show();
                    ((GlobalRankingActivity)context).dismissLoading();
                    ((GlobalRankingActivity) context).refreshRanking(true);
                }
            });

        }catch(Exception e1){
            Toast.makeText(context, "New duel state, check the new state in the Home", Toast.LENGTH_LONG).show();
            ((GlobalRankingActivity)context).dismissLoading();
            ((GlobalRankingActivity) context).refreshRanking(true);
        }
    }

    /**
     * Puts the view-result label on the main button and shows the red badge; a click shows the
     * loading view and opens the result for the duel's match.
     */
    private void viewResultButton(final Duel finalDuel) {
        textAction.setVisibility(View.GONE);
        button.setVisibility(View.VISIBLE);
        buttonText.setText(R.string.duel_item_button_view_result);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity)context).displayLoading();

                viewResult(finalDuel.getMatch().getObjectId());
            }
        });


        viewBadge.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the main button and uses the separate rematch button; a click records a rematch event
     * through the activity's tracker, shows the loading view and requests a new match.
     */
    private void viewRematchButton(final Duel finalDuel) {
        textAction.setVisibility(View.GONE);
        button.setVisibility(View.GONE);
        buttonRematch.setVisibility(View.VISIBLE);
        buttonRematch.setText(R.string.duel_item_button_rematch);
        buttonRematch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //mixpanel
                ((BaseActivity)context).mixpanel.track(AppEvents.REMATCH, null);
                //clicks on the rematch button
                ((BaseActivity)context).displayLoading();
                rematchAction(finalDuel);
            }
        });
    }

    /**
     * No duel exists with this player, so the main button offers a new challenge against the row's
     * user.
     */
    private void viewChallengeButton(final GameScore user) {
        textAction.setVisibility(View.GONE);
        button.setVisibility(View.VISIBLE);
        buttonText.setText(R.string.page_new_challenge_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity)context).displayLoading();
                challengeAction((User) user.getUser());
            }
        });

    }

    /**
     * In the Start state the play button is used instead of the main button, and a click plays as
     * the challenger.
     */
    private void viewPlayButton(final Duel finalDuel) {
        textAction.setVisibility(View.GONE);
        buttonPlay.setVisibility(View.VISIBLE);
        buttonPlay.setText(R.string.duel_item_button_play);
        buttonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity)context).displayLoading();
                playAction(finalDuel);
            }
        });
    }

    /**
     * In the Accept state a click records an accepted challenge, shows the loading view and joins
     * the match as the opponent.
     */
    private void viewPlayAsOpponentButton(final Duel finalDuel) {
        textAction.setVisibility(View.GONE);
        buttonPlay.setVisibility(View.VISIBLE);
        buttonPlay.setText(R.string.duel_item_button_accept);
        buttonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity)context).mixpanel.track(AppEvents.CHALLENGE_ACCEPTED, null);
                ((BaseActivity)context).displayLoading();
                playActionAsOpponent(finalDuel);
            }
        });
    }

    /**
     * Makes the same launch as playActionAsOpponent except that challenger is true; here nothing
     * catches a duel that lacks a match or game.
     */
    public void playAction(Duel finalDuel) {
        Intent i = new Intent(context, WebviewActivity.class);
        i.putExtra("gameLabel", finalDuel.getMatch().getGame().getLabel());
        i.putExtra("matchId", finalDuel.getMatch().getObjectId());
        i.putExtra("challenger", true);
        i.putExtra("endpoint", finalDuel.getMatch().getGame().getEndpoint());
        context.startActivity(i);
        context.finish();
    }

    /**
     * Opens the result screen for the given match with a fade and finishes the current activity.
     */
    private void viewResult(String matchId) {
        Intent intent = new Intent(context, ViewResult.class);
        intent.putExtra("matchId", matchId);
        context.startActivity(intent);
        context.finish();
        context.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Asks the createMatch cloud function for a new match against the duel's opponent. An
     * exception while reading the opponent is only logged, and the call is made anyway. On success
     * the returned object is read as a Match, and the opponent screen opens with its id and its
     * opponent's id. On failure a toast shows the Parse error message.
     */
    private void rematchAction(Duel finalDuel) {
        HashMap<String,Object> hashObjs = null;
        ParseUser opponent = null;
        try {
            opponent = finalDuel.getObject();
            hashObjs = new HashMap<String,Object>();
            hashObjs.put("opponent", opponent.getObjectId());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        ParseCloud.callFunctionInBackground("createMatch", hashObjs, new FunctionCallback<Object>() {
            public void done(Object object, ParseException e) {
                if (e == null) {
        //Success, starting challenge

        Intent i = new Intent(context, OpponentActivity.class);
        i.putExtra("match", ((Match) object).getObjectId());
        i.putExtra("opponent", ((Match)object).getOpponent().getObjectId());
        context.startActivity(i);
        context.finish();
        context.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);


                } else {

                    Toast.makeText(context, context.getString(R.string.parse_error_message) + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Follows the same createMatch flow as rematchAction, with the opponent id taken from the
     * row's user.
     */
    private void challengeAction(User user) {
        HashMap<String,Object> hashObjs = null;
        try {
            hashObjs = new HashMap<String,Object>();
            hashObjs.put("opponent", user.getObjectId());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        ParseCloud.callFunctionInBackground("createMatch", hashObjs, new FunctionCallback<Object>() {
            public void done(Object object, ParseException e) {
                if (e == null) {
                    //Success, starting challenge

                    Intent i = new Intent(context, OpponentActivity.class);
                    i.putExtra("match", ((Match) object).getObjectId());
                    i.putExtra("opponent", ((Match)object).getOpponent().getObjectId());
                    context.startActivity(i);
                    context.finish();
                    context.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);


                } else {

                    Toast.makeText(context, context.getString(R.string.parse_error_message) + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

    }
}
