/*
 * Binds a list of duels to rows on the home screen, one row per duel, with the opponent's name,
 * level, win and loss counts, flag and avatar. getView fills a recycled or newly inflated row,
 * then switches on the duel's state to pick which row buttons are visible and what each click
 * does. The button fields are reassigned on every bind, and the view…Button helpers configure
 * those fields, so they must run inside getView after the fields are set. Clicks open the game web
 * view, the result screen or the profile, or call Parse cloud functions to clean a broken duel or
 * create a rematch. The activity given to the constructor is cast to BaseActivity and HomeActivity
 * for the loading indicator, event tracking and refreshing the home list.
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
import io.alrerel.R;
import io.alrerel.System.Contacts;
import io.alrerel.Tracking.AppEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeGridAdapter extends BaseAdapter {


    /**
     * Used both to start activities and, after casts, to reach BaseActivity and HomeActivity
     * members.
     */
    private final Activity context;
    /**
     * Starts as an empty list, so getCount gives 0 before setData is called.
     */
    private List<Duel> data = new ArrayList<Duel>();
    /**
     * Holds the row view from the latest getView call; rematchAction reads its context when the
     * cloud call returns, which may be after other rows were bound.
     */
    private View finalConvertView;


    /**
     * Only swaps the list reference; the list redraws after notifyDataSetChanged is called. A null
     * list is tolerated by getCount.
     */
    public void setData(List<Duel> data) {
        this.data = data;
    }

    /**
     * These point at the buttons of the row being bound in the current getView call and are
     * overwritten by every later bind.
     */
    private Button button;
    private Button buttonPlay;
    private Button buttonRematch;
    private Button buttonTheirTurn;
    private TextView textStatus;

    public HomeGridAdapter(Activity context) {
        this.context = context;
    }

    public int getCount() {
        try {
            // A null list throws here, is caught, and the adapter reports 0 rows.
            return this.data.size();
        } catch (Exception e) {
            return 0;
        }
    }

    public Duel getItem(int position) {
        return this.data.get(position);
    }

    public long getItemId(int position) {
        // The id is the position, so one duel gets a different id whenever the list order changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // A recycled row keeps the previous duel's visibility and listeners, which is why every
        // switch branch below sets the visibility of every button.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.challenger_home_item, null);

        }


        final Duel duel = getItem(position);

        final User opponent = duel.getObject();

        // Each field has its own try block, so a failure in one field does not stop the others
        // from being filled.
        try {
            ((TextView) convertView.findViewById(R.id.home_item_name)).setText(duel.getObject().getName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ((TextView) convertView.findViewById(R.id.home_item_status)).setText(duel.getState().toString());

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ((TextView) convertView.findViewById(R.id.home_item_won_count)).setText("" + duel.getWon());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ((TextView) convertView.findViewById(R.id.home_item_lose_count)).setText("" + duel.getLost());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ((TextView) convertView.findViewById(R.id.challenger_level)).setText("" + opponent.getLevel());

        } catch (Exception e) {
            e.printStackTrace();
        }


        ImageView profile;
        HomeGridAdapter.this.button = (Button) convertView.findViewById(R.id.buttonHomeItem);

        HomeGridAdapter.this.buttonPlay = (Button) convertView.findViewById(R.id.buttonPlayHomeItem);
        // circle_red is shown only for the ViewResult state and is hidden again when the result
        // button is clicked.
        final Button circle_red = (Button) convertView.findViewById(R.id.circle_red);
        HomeGridAdapter.this.buttonTheirTurn = (Button) convertView.findViewById(R.id.buttonTheirTurn);
        HomeGridAdapter.this.buttonRematch = (Button) convertView.findViewById(R.id.buttonRematchHomeItem);
        HomeGridAdapter.this.textStatus = (TextView) convertView.findViewById(R.id.home_item_status);


        try {
            convertView.findViewById(R.id.home_item_name).requestFocus();
            finalConvertView = convertView;
            // Example: a duel in WaitStart or WaitAccept shows only buttonTheirTurn, labelled with
            // the their-turn string, and no click listener is set for it here.
            switch (duel.getState()) {
                case Start:
                    // viewPlayButton makes button visible and attaches the play listener; the
                    // lines after it hide the other three buttons.
                    viewPlayButton(duel);
                    HomeGridAdapter.this.buttonTheirTurn.setVisibility(View.GONE);
                    HomeGridAdapter.this.buttonPlay.setVisibility(View.GONE);
                    HomeGridAdapter.this.button.setVisibility(View.VISIBLE);
                    HomeGridAdapter.this.buttonRematch.setVisibility(View.GONE);
                    circle_red.setVisibility(View.GONE);
                    HomeGridAdapter.this.textStatus.setText("is waiting for you");
                    break;
                case Accept:

                    // Sets the accept label and listener on buttonPlay, which the next lines keep
                    // visible.
                    viewPlayAsOpponentButton(duel);
                    HomeGridAdapter.this.buttonTheirTurn.setVisibility(View.GONE);
                    HomeGridAdapter.this.buttonPlay.setVisibility(View.VISIBLE);
                    HomeGridAdapter.this.buttonRematch.setVisibility(View.GONE);
                    HomeGridAdapter.this.button.setVisibility(View.GONE);
                    circle_red.setVisibility(View.GONE);
                    HomeGridAdapter.this.textStatus.setText("has challenged you");

                    break;
                case WaitStart:
                case WaitAccept:
                    HomeGridAdapter.this.textStatus.setText("has received your challenge");

                    HomeGridAdapter.this.button.setVisibility(View.GONE);
                    HomeGridAdapter.this.buttonTheirTurn.setVisibility(View.VISIBLE);
                    HomeGridAdapter.this.buttonPlay.setVisibility(View.GONE);
                    circle_red.setVisibility(View.GONE);
                    HomeGridAdapter.this.buttonRematch.setVisibility(View.GONE);
                    HomeGridAdapter.this.buttonTheirTurn.setText(R.string.duel_item_status_their_turn);
                    break;
                case ViewResult:
                    HomeGridAdapter.this.textStatus.setText("completed the challenge");
                    HomeGridAdapter.this.buttonTheirTurn.setVisibility(View.GONE);
                    HomeGridAdapter.this.button.setVisibility(View.VISIBLE);
                    HomeGridAdapter.this.buttonPlay.setVisibility(View.GONE);
                    HomeGridAdapter.this.buttonRematch.setVisibility(View.GONE);
                    circle_red.setVisibility(View.VISIBLE);
                    // circle_red is passed in so the click listener can hide it.
                    viewResultButton(duel, circle_red);
                    break;
                case None:
                    HomeGridAdapter.this.textStatus.setText("is ready for a new challenge");
                    HomeGridAdapter.this.buttonTheirTurn.setVisibility(View.GONE);
                    circle_red.setVisibility(View.GONE);
                    HomeGridAdapter.this.button.setVisibility(View.GONE);
                    HomeGridAdapter.this.buttonPlay.setVisibility(View.GONE);
                    HomeGridAdapter.this.buttonRematch.setVisibility(View.VISIBLE);
                    viewRematchButton(duel);
                    break;
            }

            // finalConvertView equals convertView at this point, so this is the current row's
            // avatar view.
            profile = (ImageView) finalConvertView.findViewById(R.id.friendImage);


            profile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The profile intent carries the opponent's object id; if reading it fails,
                    // the profile screen is started without that extra.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(context, ProfileActivity.class);
                            try {
                                intent.putExtra("opponent", opponent.getObjectId());
                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                            context.startActivity(intent);
                        }
                    }).start();
                }

            });


            // Neither call's result is used in this method.
            Contacts.GetCountryFromZipCode(context, opponent.getUsername());
            User.getCurrentUser();

            // A null country throws at toLowerCase, is caught at the end of this block, and the
            // avatar load below is skipped.
            String countryISO = (opponent.getCountry());
            ((ImageView) finalConvertView.findViewById(R.id.flag)).setImageResource(context.getResources().getIdentifier("flag_" + countryISO.toLowerCase(), "drawable", context.getPackageName()));

            // The avatar is decoded on the thread pool, not the serial executor, so several rows
            // can load at the same time. The tag tells a late task that the row was reused.
            profile.setTag(opponent.getObjectId());
            new AsyncTask<Object, Object, Object>() {

                Bitmap opponentBitmap = null;


                @Override
                protected Object doInBackground(Object... params) {


                    // The field starts null for each new task, so every bind decodes the avatar
                    // again.
                    if (opponentBitmap == null) {
                        if (opponent.getAvatar() != null) {
                            Bitmap avatar = null;
                            try {
                                avatar = BitmapFactory.decodeStream(opponent.getAvatar().getDataStream());
                                // The rounding radius passed is the bitmap's full width.
                                opponentBitmap = ImageUtils.getRoundedCornerBitmap(avatar, avatar.getWidth());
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
                        // Example: a row bound to opponent A is rebound to opponent B before A's
                        // decode finishes; the tag now holds B's id, so A's bitmap is dropped.
                        if (!opponent.getObjectId().equals(profile.getTag())) return;
                        // Fades the new picture in from fully transparent over 40 ms.
                        profile.setAlpha(0.0f);
                        profile.setImageBitmap(opponentBitmap);
                        profile.animate().alpha(1.0f).setDuration(40);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }


        return convertView;
    }


    /**
     * Used for the Accept state; opens the game with challenger set to false, the reverse of
     * playAction.
     */
    private void playActionAsOpponent(Duel finalDuel) {
        try {
            final Intent intent = new Intent(context, WebviewActivity.class);
            intent.putExtra("gameLabel", finalDuel.getMatch().getGame().getLabel());/*juego*/
            intent.putExtra("matchId", finalDuel.getMatch().getObjectId());
            intent.putExtra("challenger", false);
            intent.putExtra("endpoint", finalDuel.getMatch().getGame().getEndpoint());
            context.startActivity(intent);
        } catch (NullPointerException npe) {
            final HashMap<String, Object> hashObjs = new HashMap<String, Object>();
            hashObjs.put("duel", finalDuel.getObjectId());
            ParseCloud.callFunctionInBackground("cleanDuel", hashObjs, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e) {
                    Toast.makeText(context, e == null ? "Inconsistent duel found, cleaned"
                            : context.getString(R.string.parse_error_message) + e.getMessage(), Toast.LENGTH_LONG).show();

                    ((HomeActivity) context).dismissLoading();
                    ((HomeActivity) context).refreshHome();
                }
            });
        } catch (Exception e) {

            // Any other failure only shows a message and reloads the home list, without calling
            // the server.
            Toast.makeText(context, "New duel state, check the new state in the Home", Toast.LENGTH_LONG).show();


            ((HomeActivity) context).dismissLoading();
            ((HomeActivity) context).refreshHome();
        }
    }

    /**
     * Shown for the ViewResult state; a click tracks the event, shows loading, hides the red
     * marker and opens the result screen.
     */
    private void viewResultButton(final Duel finalDuel, final Button circle_red) {
        HomeGridAdapter.this.button.setVisibility(View.VISIBLE);
        HomeGridAdapter.this.button.setText(R.string.duel_item_button_view_result);
        HomeGridAdapter.this.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject props = new JSONObject();
                try {
                    // The opponent is cast to User to read whether it is a robot; only
                    // JSONException is caught around this put.
                    props.put("AgainstBOT", ((User)finalDuel.getMatch().getOpponent()).isRobot());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ((BaseActivity)context).mixpanel.track(AppEvents.GAMEOVER_VIEWRESULT, props);
                ((BaseActivity)context).displayLoading();
                // The marker is hidden before the result screen opens.
                circle_red.setVisibility(View.GONE);

                try {
                    // Failures reading the match or game are caught and printed, so no result
                    // screen starts.
                    viewResult(finalDuel.getMatch().getObjectId(), finalDuel.getMatch().getGame().getLabel());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shown for the None state; a click tracks a rematch, shows loading and asks the server for a
     * new match.
     */
    private void viewRematchButton(final Duel finalDuel) {
        HomeGridAdapter.this.buttonRematch.setVisibility(View.VISIBLE);
        HomeGridAdapter.this.buttonRematch.setText(R.string.duel_item_button_rematch);
        HomeGridAdapter.this.buttonRematch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity)context).mixpanel.track(AppEvents.REMATCH, null);
                ((BaseActivity)context).displayLoading();

                // rematchAction starts the opponent screen once the server replies.
                rematchAction(finalDuel);
            }
        });
    }

    /**
     * Shown for the Start state; a click shows loading and opens the game as challenger.
     */
    private void viewPlayButton(final Duel finalDuel) {
        HomeGridAdapter.this.button.setVisibility(View.VISIBLE);
        HomeGridAdapter.this.button.setText(R.string.duel_item_button_play);
        HomeGridAdapter.this.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity)context).displayLoading();

                playAction(finalDuel);
            }
        });
    }


    /**
     * Shown for the Accept state; loading is shown before tracking and opening the game.
     */
    private void viewPlayAsOpponentButton(final Duel finalDuel) {
        HomeGridAdapter.this.buttonPlay.setVisibility(View.VISIBLE);
        HomeGridAdapter.this.buttonPlay.setText(R.string.duel_item_button_accept);
        HomeGridAdapter.this.buttonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity)context).displayLoading();
                ((BaseActivity)context).mixpanel.track(AppEvents.CHALLENGE_ACCEPTED, null);

                playActionAsOpponent(finalDuel);
            }
        });
    }

    /**
     * Public, and unlike playActionAsOpponent it catches nothing, so a missing match or game
     * throws out of the click.
     */
    public void playAction(Duel finalDuel) {
        final Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra("gameLabel", finalDuel.getMatch().getGame().getLabel());/*juego*/
        intent.putExtra("matchId", finalDuel.getMatch().getObjectId());
        intent.putExtra("challenger", true);
        intent.putExtra("endpoint", finalDuel.getMatch().getGame().getEndpoint());
        context.startActivity(intent);
    }


    /**
     * The fade transition is set after startActivity so it applies to this launch.
     */
    private void viewResult(String match, String game) {
        final Intent intent = new Intent(context, ViewResult.class);
        intent.putExtra("matchId", match);
        intent.putExtra("game", game);/*juego*/
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Create a new match with selected opponent and open the opponent screen for it
     *
     * @param finalDuel
     */
    private void rematchAction(Duel finalDuel) {
        // hashObjs stays null if reading the opponent fails, and the cloud call below is still
        // made.
        HashMap<String, Object> hashObjs = null;
        try {
            ParseUser opponent = finalDuel.getObject();
            hashObjs = new HashMap<String, Object>();
            hashObjs.put("opponent", opponent.getObjectId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On success the result is cast to Match and its id and opponent id go to
        // OpponentActivity.
        ParseCloud.callFunctionInBackground("createMatch", hashObjs, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException parseException) {
                if (parseException == null) {
                    // The context comes from the most recently bound row, not necessarily the row
                    // that was clicked.
                    final Intent intent = new Intent(finalConvertView.getContext(), OpponentActivity.class);
                    intent.putExtra("match", ((Match) object).getObjectId());
                    intent.putExtra("opponent", ((Match) object).getOpponent().getObjectId());
                    finalConvertView.getContext().startActivity(intent);
                    context.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else {
                    // On failure the Parse error message is appended to the app's generic error
                    // text.
                    Toast.makeText(finalConvertView.getContext(), context.getString(R.string.parse_error_message) + parseException.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }


}
