/*
 * Builds one grid cell per UserGame, showing the game's title and squared icon. A locked game also
 * gets a dimmed icon, a lock and the name of the achievement that unlocks it. Each cell pins its
 * UserGame to the Parse local datastore when drawn. Tapping the icon area or the title logs a
 * Mixpanel event on a new thread and opens GameZoom with the game's id, name, label, endpoint,
 * lock state and owning user, plus the achievement name when locked. The activity must be a
 * BaseActivity, since its mixpanel field is used on click.
 */
package io.alrerel.Adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseException;

import io.alrerel.Activity.BaseActivity;
import io.alrerel.Activity.GameZoom;
import io.alrerel.Models.UserGame;
import io.alrerel.R;
import io.alrerel.Tracking.AppEvents;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GameMatrixAdapter extends BaseAdapter {
    private final android.app.Activity activity;
    /**
     * The constructor replaces this empty list with the caller's list reference.
     */
    private List<UserGame> data = new ArrayList<>();

    public GameMatrixAdapter(Activity a, List<UserGame> userGames) {
        super();
        activity = a;
        data = userGames;
    }

    @Override
    public int getCount() {
        int size = 0;

        // A null list throws here and is reported as zero cells instead of failing the grid.
        try {
            size = data.size();
        } catch (Exception e) {
        }
        return size;
    }

    @Override
    public UserGame getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever items before them are added or removed.
        return position;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new cell is inflated on every call and convertView is not reused, so each redraw
        // rebuilds the cell and repeats the pin below.
        final View view = activity.getLayoutInflater().inflate(R.layout.game_matrix_item, null);
        final UserGame userGame = getItem(position);

        try {
            // pin() runs synchronously, storing the object in the local datastore each time the
            // cell is drawn; a failure is only logged.
            userGame.pin(); // cache locally
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (userGame.isUnlocked()){
            Log.d("GameMatrixAdapter", "true");
        }

        if (!userGame.isUnlocked()) {
            // The achievement name is shown in capitals, so First Win appears as FIRST WIN. The
            // deprecated setAlpha(int) takes 0 to 255, so 80 leaves the images about 31 percent
            // opaque. An exception, such as a missing achievement, is logged, and steps already
            // run stay applied.
            try {
                ((TextView) view.findViewById(R.id.achievement_text))
                        .setText(userGame.getAchievement().getName().toUpperCase());
                ((ImageView) view.findViewById(R.id.matrix_arcade)).setAlpha(80);
                ((ImageView) view.findViewById(R.id.matrix_icon)).setAlpha(80);
                view.findViewById(R.id.achievement_text).setVisibility(View.VISIBLE);
                view.findViewById(R.id.matrix_lock).setVisibility(View.VISIBLE);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        ((Button) view.findViewById(R.id.matrix_title)).setText(userGame.getGame().getName().toUpperCase());
        ((ImageView) view.findViewById(R.id.matrix_icon)).setImageResource(activity.getResources().getIdentifier(userGame.getGame().getLabel()+"_squared", "drawable", activity.getPackageName()));
        // The arcade image and the title get identical handlers, so a change to what is tracked or
        // sent to GameZoom has to be made in both.
        view.findViewById(R.id.matrix_arcade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap starts its own thread, which builds the tracking event and the intent
                // from the userGame captured for this position.
                new Thread(new Runnable(){
                    @Override
                    public void run() {
                        String gameName = userGame.getGame().getName();
                        JSONObject arg = new JSONObject();
                        try {
                            arg.put("Game Title", gameName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ((BaseActivity) activity).mixpanel.track(AppEvents.OPEN_GAME_ZOOM, arg);

                        Intent intent = new Intent(activity, GameZoom.class);
                        intent.putExtra("gameId", userGame.getGame().getObjectId());
                        intent.putExtra("gameName", userGame.getGame().getName());
                        intent.putExtra("gameLabel", userGame.getGame().getLabel());
                        intent.putExtra("endpoint", userGame.getGame().getEndpoint());
                        // gameAchievement is put only for locked games; unlocked ones open
                        // GameZoom without that extra.
                        if (!userGame.isUnlocked()) {
                            intent.putExtra("gameAchievement", userGame.getAchievement().getName());
                        }
                        intent.putExtra("isUnlocked", userGame.isUnlocked());
                        intent.putExtra("user", userGame.getUser().getObjectId());
                        activity.startActivity(intent);
                    }
                }).start();
            }
        });
        // Same flow as the arcade handler: track OPEN_GAME_ZOOM, then open GameZoom with the same
        // extras.
        view.findViewById(R.id.matrix_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Thread(new Runnable(){
                    @Override
                    public void run() {
                        String gameName = userGame.getGame().getName();
                        JSONObject arg = new JSONObject();
                        try {
                            arg.put("Game Title", gameName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ((BaseActivity) activity).mixpanel.track(AppEvents.OPEN_GAME_ZOOM, arg);

                        Intent intent = new Intent(activity, GameZoom.class);
                        intent.putExtra("gameId", userGame.getGame().getObjectId());
                        intent.putExtra("gameName", userGame.getGame().getName());
                        intent.putExtra("gameLabel", userGame.getGame().getLabel());
                        intent.putExtra("endpoint", userGame.getGame().getEndpoint());
                        if (!userGame.isUnlocked()) {
                            intent.putExtra("gameAchievement", userGame.getAchievement().getName());
                        }
                        intent.putExtra("isUnlocked", userGame.isUnlocked());
                        intent.putExtra("user", userGame.getUser().getObjectId());
                        activity.startActivity(intent);
                    }
                }).start();
            }
        });
        return view;
    }
}
