/*
 * Checks ProfileActivity for both the player's own profile and another player's. The own profile
 * shows the name, a camera button and one best-score row per played game, and leads to
 * ChangePhotoProfile. There, picking an avatar does nothing while its file path is blocked and
 * saves once the path is clear, after which a new profile shows the picture. Another player's
 * profile offers CHALLENGE, and CONTINUE once a match exists, opening the opponent screen or the
 * game for that same match.
 */
package io.alrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import io.alrerel.Activity.ChangePhotoProfile;
import io.alrerel.Activity.OpponentActivity;
import io.alrerel.Activity.ProfileActivity;
import io.alrerel.Activity.WebviewActivity;
import io.alrerel.Models.Match;
import io.alrerel.Models.User;

import org.junit.Test;

import java.io.File;

public class ProfileTest extends AppTestCase {

    @Test
    public void ownProfileShowsLevelAndBestScoresAndChangesThePhoto() throws Exception {
        newPlayer("ZOE", "it");
        Match match = call("createWelcomeMatch");
        // Setting the opponent's score to 77 on the welcome match gives one played game, and so
        // one best-score row.
        call("setScoreForOpponent", "match", match.getObjectId(), "point", 77);

        ProfileActivity profile = launch(ProfileActivity.class, new Intent());
        assertEquals("ZOE", text(profile, R.id.profile_title));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.camera_button).getVisibility());
        ListView scores = profile.findViewById(R.id.list_profile);
        waitFor("the best scores", () -> scores.getChildCount() == 1);
        // The row shows the game's name upper-cased, with 77 beside it.
        assertEquals(match.getGame().getName().toUpperCase(), ((android.widget.TextView) scores.getChildAt(0).findViewById(R.id.game_profile)).getText().toString());
        assertEquals("77", ((android.widget.TextView) scores.getChildAt(0).findViewById(R.id.highscore_profile)).getText().toString());

        profile.findViewById(R.id.myphoto_profile).performClick();
        ChangePhotoProfile change = launch(ChangePhotoProfile.class, waitForStarted(profile, ChangePhotoProfile.class));
        ViewPager avatars = change.findViewById(R.id.avatar_pager);
        // the picture's file cannot be written: nothing is saved and the screen stays
        File cached = new File(change.getFilesDir(), "avatar_" + User.getCurrentUser().getObjectId() + ".png");
        assertTrue(cached.mkdirs());
        avatars.getChildAt(0).findViewById(R.id.avatar).performClick();
        assertFalse(change.isFinishing());
        assertFalse(loading(change));
        // Removing the directory frees the path, so the second tap can save the picture.
        assertTrue(cached.delete());
        avatars.getChildAt(0).findViewById(R.id.avatar).performClick();
        // The save is asynchronous; the screen finishes when it is done, and the avatar then has a
        // URL.
        waitFor("the photo to be saved", change::isFinishing);
        assertNotNull(User.getCurrentUser().getAvatar().getUrl());

        ProfileActivity back = launch(ProfileActivity.class, new Intent());
        // A fresh profile shows the saved picture.
        assertNotNull(((ImageView) back.findViewById(R.id.myphoto_profile)).getDrawable());
    }

    @Test
    public void otherPlayersProfileOffersTheDuelAction() throws Exception {
        User other = otherPlayer("ADAM", "us");
        newPlayer("BEA", "fr");

        ProfileActivity stranger = launch(ProfileActivity.class, new Intent().putExtra("opponent", other.getObjectId()));
        assertEquals("ADAM", text(stranger, R.id.profile_title));
        assertEquals(View.VISIBLE, stranger.findViewById(R.id.others_challenge).getVisibility());
        assertEquals("CHALLENGE", text(stranger, R.id.buttonChallengeText));
        // The challenge tap leads to the opponent screen, whose Intent carries the new match id
        // and the opponent's id.
        stranger.findViewById(R.id.buttonChallenge).performClick();
        Intent opponent = waitForStarted(stranger, OpponentActivity.class);
        assertEquals(other.getObjectId(), opponent.getStringExtra("opponent"));

        // With a match now pending against ADAM, the same button reads CONTINUE and opens the game
        // for that match.
        ProfileActivity challenged = launch(ProfileActivity.class, new Intent().putExtra("opponent", other.getObjectId()));
        assertEquals("CONTINUE", text(challenged, R.id.buttonChallengeText));
        challenged.findViewById(R.id.buttonChallenge).performClick();
        Intent game = waitForStarted(challenged, WebviewActivity.class);
        assertEquals(opponent.getStringExtra("match"), game.getStringExtra("matchId"));
    }
}
