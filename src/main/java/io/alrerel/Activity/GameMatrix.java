/*
 * Shows the current user's games. A background thread calls the getUserGames cloud function with
 * the user's object id, then builds the grid adapter on the UI thread, while the base class's
 * loading overlay covers the wait. On a Parse error it shows a toast with the message and closes
 * the screen. The back arrow and the system back both finish with a slide to the right.
 */
package io.alrerel.Activity;

import android.os.Bundle;
import android.widget.GridView;
import android.widget.Toast;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import io.alrerel.Adapter.GameMatrixAdapter;
import io.alrerel.Models.UserGame;
import io.alrerel.R;

import java.util.HashMap;
import java.util.List;

/**
 * The player's games in a grid, locked ones dimmed; a tap opens GameZoom.
 */
public class GameMatrix extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_matrix);
        findViewById(R.id.back_matrix).setOnClickListener(v -> {
            finish();
            // Called after finish so the exit uses these animations instead of the default ones.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        displayLoading();
        new Thread(() -> {
            HashMap<String, Object> params = new HashMap<>();
            params.put("user", ParseUser.getCurrentUser().getObjectId());
            try {
                final List<UserGame> userGames = ParseCloud.callFunction("getUserGames", params);
                runOnUiThread(() -> ((GridView) findViewById(R.id.matrix_grid))
                        .setAdapter(new GameMatrixAdapter(GameMatrix.this, userGames)));
            } catch (final ParseException e) {
                // Finishing here means a failed load does not leave an empty grid on screen.
                runOnUiThread(() -> {
                    Toast.makeText(getBaseContext(), getString(R.string.parse_error_message) + e.getMessage(), Toast.LENGTH_LONG).show();
                    finish();
                });
            }
            // Reached on both the success and the error path; dismissLoading itself posts to the
            // UI thread.
            dismissLoading();
        }).start();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
