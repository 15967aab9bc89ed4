/*
 * Builds leaderboard rows, where the list order gives the rank, with position 0 shown as rank 1.
 * Each row shows the name, score, level, country flag and an avatar decoded on a background task.
 * It also opens the profile on tap, and for users other than the current one it shows a duel
 * button. setData supplies the user and duel lists together; getView searches the duels for one
 * whose getObject username matches the row's user. Most field assignments sit in their own try
 * block, so a failure in one leaves the others filled in.
 */
package io.alrerel.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.ParseException;

import io.alrerel.Activity.ProfileActivity;
import io.alrerel.ImageTools.ImageUtils;
import io.alrerel.Models.Duel;
import io.alrerel.Models.User;
import io.alrerel.Preference.Settings;
import io.alrerel.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the rankings list (leaderboard)
 */
public class RankingGridAdapter extends BaseAdapter {

    private Activity context;
    /**
     * The empty list is replaced by setData in the constructor, so add appends to the list the
     * caller supplied.
     */
    private List<User> data = new ArrayList<>();
    private Button button;
    private TextView textAction;
    private TextView textStatus;
    private View viewBadge;
    private TextView buttonText;
    /**
     * getView loops over this list, so it must not be null by the time rows are drawn.
     */
    private List<Duel> duels;

    public RankingGridAdapter(Activity ctx, List<User> users, List<Duel> duels) {

        this.context = ctx;
        setData(users, duels);

    }


    /**
     * Both lists are replaced together; the caller still has to notify the view for rows to
     * redraw.
     */
    public void setData(List<User> newData, List<Duel> newDuels) {

        this.data = newData;
        this.duels = newDuels;

    }

    /**
     * Appending goes into the shared list; it throws if setData was given null.
     */
    public void add(User newData) {

        this.data.add(newData);

    }


    /**
     *
     * Gets the size of the list of users
     *
     */
    @Override
    public int getCount() {

        int count = 0;

        try {

            // A null user list makes size() throw, and the catch leaves the count at 0.
            count = data.size();

        } catch (Exception e) {

        }

        return count;

    }

    /**
     *
     * Gets the user at given position
     *
     */
    @Override
    public User getItem(int position) {

        // Because the list order is the ranking, a caller wanting correct ranks must pass users
        // already sorted.
        return data.get(position);

    }

    @Override
    public long getItemId(int position) {

        return position;

    }

    /**
     *
     * Returns the view given position in list of users
     *
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        // Each call inflates a new row, so all styling below starts from the layout defaults.
        View vi = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.leaderboard_item, null);

        final User opponent = getItem(position);

        LinearLayout myBackground = (LinearLayout) vi.findViewById(R.id.leaderboardItem);

        try {

            // Highlights the top 3 users
            if (position < 3) {

                // Positions 0, 1 and 2, that is ranks 1 to 3, get the yellow background and larger
                // yellow rank and score text.
                myBackground.setBackgroundResource(R.drawable.bg_element_yellow);

                ((TextView) vi.findViewById(R.id.rankingPosition)).setTextColor(context.getResources().getColor(R.color.yellow));
                ((TextView) vi.findViewById(R.id.score)).setTextColor(context.getResources().getColor(R.color.yellow));

                ((TextView) vi.findViewById(R.id.rankingPosition)).setTextSize(30);
                ((TextView) vi.findViewById(R.id.score)).setTextSize(30);

            } else {

                // Every row from rank 4 down gets the plain background.
                myBackground.setBackgroundResource(R.drawable.bg_element);

            }
        } catch (Exception e) {

        }

        try {

            ((TextView) vi.findViewById(R.id.rankingTextView)).setText(opponent.getName());

        } catch (Exception e) {

        }

        try {

            ((TextView) vi.findViewById(R.id.score)).setText("" + opponent.getScore());

            // Logs each row's name and score for debugging.
            Log.d("RankingGridAdapter", opponent.getName() + " " + opponent.getScore());

        } catch (Exception e) {

            Log.d("RankingGridAdapterCatch", opponent.getName() + " " + opponent.getScore());

        }

        // Rank is position plus one, so position 0 shows "1".
        try {

            ((TextView) vi.findViewById(R.id.rankingPosition)).setText("" + (position + 1));

        } catch (Exception e) {

        }

        try {

            ((TextView) vi.findViewById(R.id.myLevel)).setText("" + opponent.getLevel());

        } catch (Exception e) {

        }


        String country = opponent.getCountry();

        ImageView imageFlag = (ImageView) vi.findViewById(R.id.imageCountry);
        // The drawable name is "flag_" plus the lowercased country, for example "US" becomes
        // flag_us. getIdentifier returns 0 when no such drawable exists.
        // A user without a country gets no flag.
        if (country != null) imageFlag.setImageResource(context.getResources().getIdentifier("flag_" + country.toLowerCase(), "drawable",
                context.getPackageName()));

        // Button to see the users profile
        final ImageView profile = (ImageView) vi.findViewById(R.id.friendImage);
        // The tap on the avatar image opens the profile of this row's user.
        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The intent is built and the activity started from a new thread, outside the
                // click callback.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        Intent intent = new Intent(context, ProfileActivity.class);

                        // If looked at own profile, doesn't put extra and so will see own profile
                        if (!opponent.getUsername().equals(Settings.getUsername(context))) {

                            // The opponent's objectId travels under the key "opponent".
                            intent.putExtra("opponent", opponent.getObjectId());

                        }

                        context.startActivity(intent);

                    }
                }).start();
            }
        });

        /**
         * AsyncTask loading avatar with each user
         */
        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
            // Each row creates a new task, so this starts null and the decode runs whenever the
            // user has an avatar.
            Bitmap opponentBitmap = null;

            @Override
            protected Object doInBackground(Object... params) {

                if (opponentBitmap == null && opponent.getAvatar() != null) {
                    {
                        try {

                            // Reading and decoding the avatar stream happens in doInBackground,
                            // off the UI thread.
                            Bitmap avatar = BitmapFactory.decodeStream(opponent.getAvatar().getDataStream());

                            // Passing the bitmap width as the radius argument gives the rounding
                            // used for the avatar.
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

                    // onPostExecute runs on the UI thread; if decoding failed or no avatar exists,
                    // a null bitmap is set.
                    profile.setImageBitmap(opponentBitmap);

                } catch (Exception e) {

                    e.printStackTrace();

                }
            }
        };
        // The thread pool executor lets several rows load avatars in parallel rather than one
        // after another.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        // Duel button : shown for other users
        Duel myDuel = null;

        // The first duel whose getObject username equals the row's username is chosen; a duel that
        // throws while being read is logged and skipped.
        for (Duel duel : duels) {

            try {

                if (duel.getObject().getUsername().equals(opponent.getUsername())) {

                    myDuel = duel;
                    break;

                }
            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        try {

            // With no matching duel, the button is made visible for every user except the current
            // one.
            if (myDuel == null) {

                if (!opponent.getUsername().equals(Settings.getUsername(context))) {

                    vi.findViewById(R.id.rankingButtonDuel).setVisibility(View.VISIBLE);

                }
            }

            else if (!opponent.getUsername().equals(Settings.getUsername(context))){

                // The switch has only a default branch, so a duel in any state also shows the
                // button.
                switch (myDuel.getState()) {
                    default:
                        vi.findViewById(R.id.rankingButtonDuel).setVisibility(View.VISIBLE);
                        break;
                }

            }

            vi.findViewById(R.id.rankingTextView).requestFocus();

        } catch (Exception e) {

            e.printStackTrace();

        }

        // Focus is requested again after the try block so that it still happens if the block above
        // threw early.
        vi.findViewById(R.id.rankingTextView).requestFocus();

        return vi;

    }
}
