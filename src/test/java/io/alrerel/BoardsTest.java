/*
 * Tests the leaderboard, game matrix and game zoom screens. Players are signed up and given scores
 * through cloud calls, then each screen is launched and polled until it shows what the backend
 * reports. Expected positions come from the backend's own boards, so other players' data cannot
 * shift them. One test also records uncaught exceptions on any thread.
 */
package io.alrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import io.alrerel.Activity.GameMatrix;
import io.alrerel.Activity.GameZoom;
import io.alrerel.Activity.GlobalRankingActivity;
import io.alrerel.Activity.HomeActivity;
import io.alrerel.Adapter.GameRankingGridAdapter;
import io.alrerel.Adapter.GameZoomAdapter;
import io.alrerel.Models.GameScore;
import io.alrerel.Models.Match;
import io.alrerel.Models.User;

import com.parse.ParseFile;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BoardsTest extends AppTestCase {

    /**
     * 1-based position of the player in the list, matched by object id, or -1 when the player is
     * absent; e.g. a player third in the list gives 3.
     */
    private static int rankOf(List<User> users, User player) {
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getObjectId().equals(player.getObjectId())) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * The name and score on top of each page's board.
     */
    private static List<String> leaders(ViewPager pager) {
        List<String> leaders = new java.util.ArrayList<>();
        // Only pages the pager has created are its children, and a page whose list has no rows yet
        // is skipped.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = pager.getChildAt(i).findViewById(R.id.list_zoom);
            if (list.getChildCount() > 0) {
                // The first row drawn, which is the top entry while the list is not scrolled; its
                // rank text and score are joined with a space.
                View top = list.getChildAt(0);
                leaders.add(((android.widget.TextView) top.findViewById(R.id.rankingTextView)).getText() + " "
                        + ((android.widget.TextView) top.findViewById(R.id.score)).getText());
            }
        }
        return leaders;
    }

    @Test
    public void weeklyLeaderboardShowsThePlayersPosition() throws Exception {
        // a better player of another country, so the global and the country position differ
        otherPlayer("ZARA", "fr");
        // ZARA scores 2000 in her welcome match; newPlayer then makes WALT the current user for
        // the rest of the test.
        call("setScoreForOpponent", "match", ((Match) call("createWelcomeMatch")).getObjectId(), "point", 2000);
        User player = newPlayer("WALT", "gb");
        Match match = call("createWelcomeMatch");
        call("setScoreForOpponent", "match", match.getObjectId(), "point", 1000);

        GlobalRankingActivity board = launch(GlobalRankingActivity.class, new Intent());
        // The expected position is read from the backend's current-week board (weekDelta 0) for
        // the same player.
        int global = rankOf(call("getWeekLeaderboard", "weekDelta", 0), player);
        waitFor("the global position", () -> text(board, R.id.leaderboard_header_text).equals("YOUR POSITION : " + global));
        assertTrue(((ListView) board.findViewById(android.R.id.list)).getCount() >= global);

        board.findViewById(R.id.tab_country).performClick();
        int country = rankOf(call("getWeekLeaderboard", "weekDelta", 0, "country", "gb"), player);
        waitFor("the country position", () -> text(board, R.id.leaderboard_header_text).equals("YOUR POSITION : " + country));
        // pull to refresh reloads the board of the tab shown
        SwipeRefreshLayout swipe = board.findViewById(R.id.swiperefresh);
        // SwipeRefreshLayout has no getter for its listener, so reflection reads the private field
        // and calls the listener as a pull would.
        Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pulled.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(swipe)).onRefresh();
        waitFor("the reloaded board", () -> ((ListView) board.findViewById(android.R.id.list)).getCount() > 0);
        // After the reload the header still shows the country position, so refreshing keeps the
        // selected tab.
        assertEquals("YOUR POSITION : " + country, text(board, R.id.leaderboard_header_text));

        board.findViewById(R.id.button_previous_week).performClick();
        // A new player has no rank for the previous week, so the header shows a dash instead of a
        // number.
        waitFor("last week", () -> text(board, R.id.leaderboard_header_text).equals("YOUR POSITION : -"));
        assertEquals("LAST WEEK", text(board, R.id.current_week_text));
    }

    @Test
    public void gameMatrixDimsLockedGamesAndOpensTheZoom() throws Exception {
        newPlayer("XENA", "it");
        GameMatrix matrix = launch(GameMatrix.class, new Intent());
        GridView grid = matrix.findViewById(R.id.matrix_grid);
        waitFor("the games", () -> grid.getChildCount() == 3);

        View open = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            // Locked items must show a level requirement. The unlocked branch asserts that open is
            // still null, and the lines after the loop need open, so exactly one item must be
            // unlocked.
            if (item.findViewById(R.id.matrix_lock).getVisibility() == View.VISIBLE) {
                assertTrue(((android.widget.TextView) item.findViewById(R.id.achievement_text)).getText().toString().startsWith("LEVEL"));
            } else {
                assertEquals(null, open);
                open = item;
            }
        }
        assertEquals("TAP TAP", ((android.widget.Button) open.findViewById(R.id.matrix_title)).getText().toString());

        open.findViewById(R.id.matrix_title).performClick();
        Intent zoom = waitForStarted(matrix, GameZoom.class);
        // The intent carries the mixed-case name that the tile shows in capitals.
        assertEquals("Tap Tap", zoom.getStringExtra("gameName"));
        assertTrue(zoom.getBooleanExtra("isUnlocked", false));
    }

    @Test
    public void rowsOfAPlayerWithAnUndecodableAvatarAndNoCountryAreShown() throws Exception {
        // A thread-safe list, as the handler may be called from background threads while the test
        // thread reads it.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Routes any exception that escapes a thread into the list instead of to the previous
        // handler, which the finally block puts back.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            User boris = otherPlayer("BORIS", "ru");
            // Bytes that are not an image, plus a missing country, are the inputs the rows must
            // survive.
            boris.setAvatar(new ParseFile("avatar.png", "not an image".getBytes()));
            boris.remove("country");
            boris.save();
            Match match = call("createWelcomeMatch");
            // Scoring with the epoch seconds puts BORIS high on boards that keep growing across
            // runs.
            call("setScoreForOpponent", "match", match.getObjectId(), "point", (int) (System.currentTimeMillis() / 1000));
            newPlayer("CLEO", "it");
            // CLEO, now the current user, challenges BORIS so the home list has a duel row with
            // him.
            call("createMatch", "opponent", boris.getObjectId());

            HomeActivity home = launch(HomeActivity.class, new Intent());
            waitFor("the duel with BORIS", () -> ((RecyclerView) home.findViewById(R.id.recycler_view)).getChildCount() > 0);
            GlobalRankingActivity board = launch(GlobalRankingActivity.class, new Intent());
            ListView list = board.findViewById(android.R.id.list);
            waitFor("the weekly board", () -> list.getChildCount() > 0);

            // the rows of the game's boards
            List<GameScore> scores = call("getGameScore", "gameId", match.getGame().getObjectId(), "allTime", true);
            for (int i = 0; i < scores.size(); i++) {
                if (scores.get(i).getUser().getObjectId().equals(boris.getObjectId())) {
                    // Rows are built straight from both adapters for each of BORIS's scores; the
                    // zoom row is only checked for not crashing.
                    new GameZoomAdapter(board, scores).getView(i, null, list);
                    View row = new GameRankingGridAdapter(board, scores, new ArrayList<>()).getView(i, null, list);
                    // Even with no country and a broken avatar, the row still offers a new
                    // challenge.
                    assertEquals("NEW CHALLENGE", ((Button) row.findViewById(R.id.buttonHomeItem)).getText().toString());
                }
            }
            // Gives work started by the rows two seconds of real time to finish or fail, then runs
            // queued main-thread work before checking that no thread crashed.
            Thread.sleep(2000);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void lockedGameCannotBeTrained() throws Exception {
        newPlayer("YVES", "fr");
        GameZoom zoom = launch(GameZoom.class, new Intent().putExtra("gameName", "Memory")
                .putExtra("gameLabel", "memory").putExtra("isUnlocked", false));
        // Checked both before and after the pages load, so a button enabled when the data arrives
        // would also be caught.
        assertFalse(zoom.findViewById(R.id.training_button).isClickable());
        ViewPager pager = zoom.findViewById(R.id.viewPager);
        waitFor("a page per game", () -> pager.getAdapter().getCount() == 3);
        assertFalse(zoom.findViewById(R.id.training_button).isClickable());
    }

    @Test
    public void gameZoomListsTheBestScoresOfTheGame() throws Exception {
        // The suffix makes the name differ between runs, e.g. YURI417, so the leader row found
        // belongs to this run.
        String name = "YURI" + System.nanoTime() % 1000;
        newPlayer(name, "es");
        Match match = call("createWelcomeMatch");
        // later runs score higher, so this player leads the board of a shared backend
        int best = (int) (System.currentTimeMillis() / 1000);
        call("setScoreForOpponent", "match", match.getObjectId(), "point", best);
        // The extras are taken from the match's game, so the title, boards and training endpoint
        // can be checked against it.
        Intent intent = new Intent().putExtra("gameId", match.getGame().getObjectId())
                .putExtra("gameName", match.getGame().getName()).putExtra("gameLabel", match.getGame().getLabel())
                .putExtra("endpoint", match.getGame().getEndpoint()).putExtra("isUnlocked", true);

        GameZoom zoom = launch(GameZoom.class, intent);
        ViewPager pager = zoom.findViewById(R.id.viewPager);
        waitFor("a page per game", () -> pager.getAdapter().getCount() == 3);
        assertEquals(match.getGame().getName().toUpperCase(), text(zoom, R.id.game_zoom_title));
        String leader = name + " " + best;
        waitFor("the all-time board", () -> leaders(pager).contains(leader));

        // The month tab is clicked on every created page, since each page has its own tabs.
        for (int i = 0; i < pager.getChildCount(); i++) {
            pager.getChildAt(i).findViewById(R.id.tab_month).performClick();
        }
        waitFor("this month's board", () -> leaders(pager).contains(leader));

        zoom.findViewById(R.id.training_button).performClick();
        Intent training = waitForStarted(zoom, io.alrerel.Activity.WebviewActivity.class);
        assertTrue(training.getBooleanExtra("training", false));
        assertEquals(match.getGame().getEndpoint(), training.getStringExtra("endpoint"));
    }
}
