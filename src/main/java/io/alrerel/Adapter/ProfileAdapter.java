/*
 * Shows a user's high scores in a list, one row per GameScore, with the game name in upper case
 * and the score beside it. Row positions map directly to indexes in the list supplied at
 * construction.
 */
package io.alrerel.Adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.alrerel.Models.GameScore;
import io.alrerel.R;

import java.util.List;

/**
 * Adapter for the highscore of a user
 */
public class ProfileAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * The reference passed by the caller is kept, and getView and getCount read it on every call.
     */
    private List<GameScore> highScores;

    public ProfileAdapter(Activity value, List<GameScore> userHighScores) {

        this.activity = value;
        this.highScores = userHighScores;

    }

    public Object getItem(int position) {

        return highScores.get(position);

    }

    @Override
    public long getItemId(int position) {

        // The id is the position itself, so ids are not stable across changes to the list.
        return position;

    }

    public View getView(int pos, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is not reused.
        View vi = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.profile_highscore_item, null);

        GameScore gameScore = (GameScore) getItem(pos);
        String game_title = gameScore.getGame().getName();
        // String concatenation turns the numeric score into text, for example 1200 becomes "1200".
        String highscore = "" + gameScore.getScore();

        ((TextView) vi.findViewById(R.id.game_profile)).setText(game_title.toUpperCase());
        ((TextView) vi.findViewById(R.id.highscore_profile)).setText(highscore);

        return vi;

    }

    @Override
    public int getCount() {

        // If the list is null, size() throws, and the empty catch leaves count at 0 so the list
        // shows no rows.
        int count = 0;

        try {

            count = highScores.size();

        } catch (Exception e) {

        }

        return count;

    }

}
