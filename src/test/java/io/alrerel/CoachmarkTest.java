/*
 * Checks the coachmark overlays that HomeActivity shows after a player's first and second played
 * games. Each test creates a player and finishes welcome matches through server calls. It then
 * launches Home, finds on-screen text by walking the visible view tree, taps the overlay's buttons
 * and checks that the overlay has gone. The second test launches Home again to check that the
 * two-step coachmarks, once closed, do not come back.
 */
package io.alrerel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.alrerel.Activity.HomeActivity;
import io.alrerel.Models.Match;

import org.junit.Test;

public class CoachmarkTest extends AppTestCase {

    /**
     * Starts at the window's decor view rather than the content layout, so views added above the
     * layout are searched too.
     */
    private static View shown(HomeActivity home, String text) {
        return find(home.getWindow().getDecorView(), text);
    }

    /**
     * Searches depth-first and returns the first match in child order. A view that is INVISIBLE or
     * GONE cuts off its whole subtree, so a hidden overlay counts as absent; the assertNull checks
     * depend on this.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares characters against any CharSequence, so styled text still matches
        // when its characters are the same.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A welcome match counts as played once the opponent's score is set, here to 10. Calling this
     * twice gives the player two played games.
     */
    private static void playWelcomeMatch() throws Exception {
        Match match = call("createWelcomeMatch");
        call("setScoreForOpponent", "match", match.getObjectId(), "point", 10);
    }

    @Test
    public void firstGamePlayedShowsTheFirstCoachmark() throws Exception {
        newPlayer("CORA", "it");
        playWelcomeMatch();
        HomeActivity home = launch(HomeActivity.class, new Intent());
        assertNotNull(shown(home, "Your first duel is waiting: tap PLAY to answer it!"));
        shown(home, "GOT IT").performClick();
        assertNull(shown(home, "GOT IT"));
    }

    @Test
    public void secondGamePlayedStepsThroughTwoCoachmarksOnce() throws Exception {
        newPlayer("DORA", "fr");
        playWelcomeMatch();
        playWelcomeMatch();
        HomeActivity home = launch(HomeActivity.class, new Intent());
        // The second-game coachmarks are checked only once a duel row showing REMATCH is on
        // screen.
        waitFor("the duel list", () -> shown(home, "REMATCH") != null);
        assertNotNull(shown(home, "This is you: tap your picture to see your profile and best scores."));
        shown(home, "NEXT").performClick();
        assertNotNull(shown(home, "Tap a player's picture to see their profile."));
        shown(home, "CLOSE").performClick();
        assertNull(shown(home, "CLOSE"));
        assertNull(shown(home, "NEXT"));

        // A fresh Home after CLOSE must not start the sequence again.
        HomeActivity again = launch(HomeActivity.class, new Intent());
        assertNull(shown(again, "NEXT"));
    }
}
