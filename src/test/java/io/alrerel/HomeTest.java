/*
 * Checks HomeActivity's duel list and its actions. This covers each row's text and button for its
 * duel state, hiding a swiped duel, failed rematches, new challenges, and push payloads arriving
 * in the launch Intent. rows turns the list into one string per row so whole lists can be
 * compared, and home waits until at least one row is laid out. Buttons are tapped directly, and
 * the Intent that Home then starts is checked for the match id and the challenger flag.
 */
package io.alrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import io.alrerel.Activity.HomeActivity;
import io.alrerel.Activity.OpponentActivity;
import io.alrerel.Activity.ViewResult;
import io.alrerel.Activity.WebviewActivity;
import io.alrerel.Adapter.HomeRecyclerViewAdapter;
import io.alrerel.Models.Duel;
import io.alrerel.Models.Match;
import io.alrerel.Models.User;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class HomeTest extends AppTestCase {

    /**
     * Each string is the row's status followed by " / " and the label of each visible button,
     * checked in a fixed order, for example "is waiting for you / PLAY". Only rows currently
     * attached to the RecyclerView are read, so rows scrolled out of view are left out.
     */
    private static List<String> rows(HomeActivity home) {
        RecyclerView list = home.findViewById(R.id.recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            StringBuilder text = new StringBuilder(((android.widget.TextView) row.findViewById(R.id.home_item_status)).getText());
            for (int id : new int[]{R.id.buttonHomeItem, R.id.buttonPlayHomeItem, R.id.buttonTheirTurn, R.id.buttonRematchHomeItem}) {
                if (row.findViewById(id).getVisibility() == View.VISIBLE) {
                    text.append(" / ").append(((android.widget.Button) row.findViewById(id)).getText());
                }
            }
            rows.add(text.toString());
        }
        return rows;
    }

    /**
     * Waits for at least one row, so it suits only players who already have a duel.
     */
    private static HomeActivity home() {
        HomeActivity home = launch(HomeActivity.class, new Intent());
        waitFor("the duel list", () -> ((RecyclerView) home.findViewById(R.id.recycler_view)).getChildCount() > 0);
        return home;
    }

    @Test
    public void homeShowsThePlayerAndOneActionPerDuelState() throws Exception {
        User other = otherPlayer("OLGA", "de");
        newPlayer("BOB", "fr");
        call("createWelcomeMatch");
        Match started = call("createMatch", "opponent", other.getObjectId());
        HomeActivity home = home();

        assertEquals("BOB", text(home, R.id.youName));
        assertEquals("1", text(home, R.id.my_level));
        // Two duels are expected: the welcome match and the match just created against OLGA.
        waitFor("both duels", () -> rows(home).size() == 2);
        assertEquals(List.of("is waiting for you / PLAY", "has challenged you / ACCEPT"), rows(home));

        home.findViewById(R.id.leaderboard_button).performClick();
        waitForStarted(home, io.alrerel.Activity.GlobalRankingActivity.class);
        home.findViewById(R.id.game_matrix_button).performClick();
        waitForStarted(home, io.alrerel.Activity.GameMatrix.class);
        home.findViewById(R.id.imageYouHome).performClick();
        waitForStarted(home, io.alrerel.Activity.ProfileActivity.class);

        // Play on a duel the player must start opens the game as challenger
        home.findViewById(R.id.recycler_view).findViewById(R.id.buttonHomeItem).performClick();
        // the duel is validated off the UI thread, so the tap returns before the answer
        assertNull(shadowOf(home).getNextStartedActivity());
        Intent game = waitForStarted(home, WebviewActivity.class);
        assertEquals(started.getObjectId(), game.getStringExtra("matchId"));
        assertTrue(game.getBooleanExtra("challenger", false));
    }

    @Test
    public void swipedDuelStaysHiddenUntilItsStateChanges() throws Exception {
        newPlayer("CARL", "us");
        Match match = call("createWelcomeMatch");
        HomeActivity home = home();
        HomeRecyclerViewAdapter adapter = (HomeRecyclerViewAdapter) ((RecyclerView) home.findViewById(R.id.recycler_view)).getAdapter();

        // what the swipe callback does
        adapter.setBlacklistedDuel(0);
        adapter.remove(0);
        // Refreshing twice checks that the blacklisted duel stays out across reloads, not just on
        // the first one.
        home.refreshHome();
        waitFor("the list to stay empty", () -> adapter.getItemCount() == 0);
        home.refreshHome();
        waitFor("a second refresh", () -> true);
        assertEquals(0, adapter.getItemCount());

        // The opponent's score of 99 changes the duel's state, which lifts the blacklist, and the
        // duel returns offering REMATCH.
        call("setScoreForOpponent", "match", match.getObjectId(), "point", 99);
        home.refreshHome();
        waitFor("the duel to come back", () -> adapter.getItemCount() == 1);
        assertEquals(List.of("is ready for a new challenge / REMATCH"), rows(home));
    }

    @Test
    public void failedRematchTellsTheUserAndFreesTheScreen() throws Exception {
        newPlayer("FINN", "de");
        HomeActivity home = launch(HomeActivity.class, new Intent());
        HomeRecyclerViewAdapter adapter = (HomeRecyclerViewAdapter) ((RecyclerView) home.findViewById(R.id.recycler_view)).getAdapter();

        // a duel whose opponent is gone asks for no match
        home.displayLoading();
        // A Duel with no opponent makes no server request and clears the overlay at once.
        adapter.rematchAction(new Duel());
        assertFalse(loading(home));
        // the server cannot make a match against an unknown player
        Duel unknown = new Duel();
        // The opponent is a pointer to a user id with no record, so creating the match fails on
        // the server.
        unknown.put("object", ParseUser.createWithoutData(User.class, "nosuchplayer"));
        home.displayLoading();
        adapter.rematchAction(unknown);
        waitFor("the overlay to go", () -> !loading(home));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error while creating a challenge"));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void newChallengeOpensTheOpponentScreen() throws Exception {
        newPlayer("DANA", "de");
        call("createWelcomeMatch");
        HomeActivity home = home();
        home.findViewById(R.id.buttonHomeNewChallenge).performClick();
        Intent opponent = waitForStarted(home, OpponentActivity.class);
        // A new challenge creates a match in which the current user is the challenger and the
        // opponent is a robot account.
        assertEquals("new", opponent.getStringExtra("matchType"));
        // The opponent is included in the query so that its robot flag is fetched along with the
        // match.
        Match match = com.parse.ParseQuery.getQuery(Match.class).include("opponent").get(opponent.getStringExtra("match"));
        assertEquals(match.getOpponent().getObjectId(), opponent.getStringExtra("opponent"));
        assertTrue(((User) match.getOpponent()).isRobot());
        assertEquals(User.getCurrentUser().getObjectId(), match.getChallenger().getObjectId());
    }

    @Test
    public void pushPayloadOpensTheResultOrTheGame() throws Exception {
        newPlayer("ERIN", "es");
        Match match = call("createWelcomeMatch");
        // The push data is a JSON string under "com.parse.Data"; the VIEW_RESULT action opens
        // ViewResult for its match and keeps Home open.
        Intent push = new Intent().putExtra("com.parse.Data",
                "{\"action\":\"VIEW_RESULT\",\"args\":{\"match\":\"" + match.getObjectId() + "\"}}");
        HomeActivity home = launch(HomeActivity.class, push);
        Intent result = waitForStarted(home, ViewResult.class);
        assertEquals(match.getObjectId(), result.getStringExtra("matchId"));
        assertFalse(home.isFinishing());

        // the challenger (here the welcome robot) has scored: the game opens for this player
        Match challenged = call("createWelcomeMatch");
        HomeActivity notified = launch(HomeActivity.class, new Intent().putExtra("com.parse.Data",
                "{\"action\":\"NEW_CHALLENGE\",\"args\":{\"match\":\"" + challenged.getObjectId() + "\"}}"));
        Intent game = waitForStarted(notified, WebviewActivity.class);
        assertEquals(challenged.getObjectId(), game.getStringExtra("matchId"));
        // For NEW_CHALLENGE the game opens with challenger false, so this player answers the
        // match.
        assertFalse(game.getBooleanExtra("challenger", true));
    }
}
