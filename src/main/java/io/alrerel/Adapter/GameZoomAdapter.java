/*
 * Fills a leaderboard for a single game, where each row shows the rank, player name, score, level,
 * flag and an avatar decoded in the background. Rows at the first three positions get a yellow
 * highlight. Rows carry no actions; getView only reads the score list given to the constructor.
 */
package io.alrerel.Adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.ParseException;

import io.alrerel.ImageTools.ImageUtils;
import io.alrerel.Models.GameScore;
import io.alrerel.Models.User;
import io.alrerel.R;

import java.util.ArrayList;
import java.util.List;

public class GameZoomAdapter extends BaseAdapter {
    /**
     * Scores in display order; the constructor replaces this empty list with the caller's list
     * itself.
     */
    private List<GameScore> data = new ArrayList<>();
    private final Activity activity;

    public GameZoomAdapter(Activity value, List<GameScore> ranking){
        this.activity = value;
        this.data = ranking;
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

        // A new row is inflated on every call and convertView is ignored.
        View v = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.leaderboard_item, null);
        final User opponent = (User) getItem(position).getUser();
        //Background
        LinearLayout mainLayout = (LinearLayout) v.findViewById(R.id.leaderboardItem);
        try {
            // Positions 0, 1 and 2, shown as ranks 1 to 3, get the yellow background and yellow
            // rank and score text at size 30; position 3, shown as rank 4, and later rows get the
            // plain background.
            if (position < 3) {
                mainLayout.setBackgroundResource(R.drawable.bg_element_yellow);
                ((TextView) v.findViewById(R.id.rankingPosition)).setTextColor(activity.getResources().getColor(R.color.yellow));
                ((TextView) v.findViewById(R.id.score)).setTextColor(activity.getResources().getColor(R.color.yellow));
                ((TextView) v.findViewById(R.id.rankingPosition)).setTextSize(30);
                ((TextView) v.findViewById(R.id.score)).setTextSize(30);
            } else {
                mainLayout.setBackgroundResource(R.drawable.bg_element);
            }
        } catch (Exception e) {
            
        }
        try {
            ((TextView) v.findViewById(R.id.rankingTextView)).setText(opponent.getName());
        } catch (Exception e) {
        }
        try {
                ((TextView) v.findViewById(R.id.score)).setText(getItem(position).getScore() + "");

            // The log line also reads the score's game; if that throws, the catch logs the user's
            // own score instead, and the score text may already be set by then.
            Log.d("GameZoomAdapter", opponent.getName() + " " + getItem(position).getGame().getName() + " " + getItem(position).getScore() + "");
        }catch(Exception e){
            Log.d("GameZoomAdapter", opponent.getName() + " " + opponent.getScore()+"");
        }

        try{
            ((TextView) v.findViewById(R.id.rankingPosition)).setText((position+1) + "");
        }catch(Exception e){

        }

        // The player's level goes into its own field; if it cannot be read, the field keeps its
        // layout text.
        try  {
                ((TextView) v.findViewById(R.id.myLevel)).setText(opponent.getLevel()+"");

        }catch(Exception e){

        }
        String country = opponent.getCountry();
        ImageView imageCountry = (ImageView) (v.findViewById(R.id.imageCountry));
        // The drawable name is built from the country, e.g. "FR" becomes "flag_fr". getIdentifier
        // returns 0 when no such drawable exists; a user without a country gets 0 too.
        int resourceId = country == null ? 0 : activity.getResources().getIdentifier("flag_" + country.toLowerCase(), "drawable", activity.getPackageName());
        imageCountry.setImageResource(resourceId);

        final ImageView profile = ((ImageView)v.findViewById(R.id.friendImage));

        //Configure opponent photo
        AsyncTask opponentThread = new AsyncTask() {
            // Starts null in every new task, so each row decodes its avatar afresh.
            Bitmap opponentBitmap = null;
            @Override
            protected Object doInBackground(Object[] objects) {
                if (opponentBitmap == null) {
                    if (opponent.getAvatar() != null) {
                        try {
                            // Decoding runs on a pool thread; the decoded bitmap's width is passed
                            // as the second argument of the rounding helper.
                            Bitmap source = BitmapFactory.decodeStream(opponent.getAvatar().getDataStream());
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
                    // The image starts fully transparent and fades in over 40 ms; with no avatar
                    // the bitmap is null and the view shows nothing.
                    profile.setAlpha(0f);
                    profile.setImageBitmap(opponentBitmap);
                    profile.animate().alpha(1).setDuration(40);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Uses the shared thread pool, so several rows can load avatars at the same time.
        opponentThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return v;
    }
}
