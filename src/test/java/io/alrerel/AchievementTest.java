/*
 * Drives a new player to level 2 through the backend and checks that the result screen both opens
 * the level-2 achievement popup and shows the new level. It then opens that popup from the same
 * intent and checks its texts, its picture, the backend marking the achievement seen, and closing.
 */
package io.alrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import io.alrerel.Activity.AchievementPopUp;
import io.alrerel.Activity.ViewResult;
import io.alrerel.Models.Match;
import io.alrerel.Models.UserAchievement;

import org.junit.Test;

import java.util.List;

public class AchievementTest extends AppTestCase {

    @Test
    public void levelUpShowsItsAchievementWhichIsThenSeen() throws Exception {
        newPlayer("VERA", "fr");
        // three wins of 50 XP: level 2 (100 XP) and half of the way to level 3 (200 XP)
        Match last = null;
        for (int i = 0; i < 3; i++) {
            // Only the last match is kept, as the result screen is opened on it.
            last = call("createWelcomeMatch");
            call("setScoreForOpponent", "match", last.getObjectId(), "point", 1000);
        }

        ViewResult result = launch(ViewResult.class, new Intent().putExtra("matchId", last.getObjectId()));
        Intent popup = waitForStarted(result, AchievementPopUp.class);
        assertEquals("LEVEL 2", popup.getStringExtra("name"));
        assertEquals("New game: MEMORY", popup.getStringExtra("reward"));
        assertEquals("2", text(result, R.id.actual_level));
        assertEquals("3", text(result, R.id.next_level));
        // The bar and the title are polled rather than asserted, so updates that land later on the
        // main looper are allowed for.
        waitFor("the XP bar", () -> ((ProgressBar) result.findViewById(R.id.progressBar)).getProgress() == 25);
        waitFor("the result", () -> text(result, R.id.gameover_title).equals("YOU WON"));

        AchievementPopUp shown = launch(AchievementPopUp.class, popup);
        assertEquals("LEVEL 2", text(shown, R.id.achievement_name));
        assertEquals("You reached level 2!", text(shown, R.id.achievement_title));
        assertEquals("New game: MEMORY", text(shown, R.id.achievement_reward));
        waitFor("the reward's picture", () -> ((ImageView) shown.findViewById(R.id.achievement_thumbnail)).getDrawable() != null);
        // The popup marks the achievement seen on its own thread, so the unseen list is polled; a
        // failed call just counts as not yet.
        waitFor("the achievement to be seen", () -> {
            try {
                return ((List<UserAchievement>) call("getUnseenUserAchievement")).isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        shown.findViewById(R.id.achievement_close).performClick();
        assertTrue(shown.isFinishing());
    }
}
