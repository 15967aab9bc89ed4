package io.alrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.parse.ParseUser;

import io.alrerel.Activity.OpponentActivity;
import io.alrerel.Activity.ViewResult;
import io.alrerel.Activity.WebviewActivity;
import io.alrerel.Models.Duel;
import io.alrerel.Models.Match;
import io.alrerel.Models.User;
import io.alrerel.Preference.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.xwalk.core.XWalkView;

import java.lang.reflect.Method;

/**
 * Plays duels through WebviewActivity, which loads a game page in a Crosswalk view and receives
 * the score through a JavaScript interface. gameOver stands in for the page by invoking that
 * interface from its own thread. play chains the launch, the page load, the score and the
 * ViewResult that the game starts. The tests switch the logged-in user between two players to play
 * both sides of one match, and also cover the opponent screen, a retry after scoring zero, pausing
 * on an incoming call, and training mode.
 */
public class GameTest extends AppTestCase {

    /**
     * Builds the extras a game screen reads: game label, match id, challenger flag and endpoint
     * URL. challenger is true for the player who opens the match.
     */
    private static Intent game(Match match, boolean challenger) {
        return new Intent().putExtra("gameLabel", match.getGame().getLabel()).putExtra("matchId", match.getObjectId())
                .putExtra("challenger", challenger).putExtra("endpoint", match.getGame().getEndpoint());
    }

    /**
     * What the game page does: calls gameOver, from the page's own thread, on the object the
     * activity gave its web view.
     */
    private static void gameOver(WebviewActivity activity, String score) throws Exception {
        XWalkView view = activity.findViewById(R.id.activity_crosswalk);
        // The activity registers its bridge under the name "alreRel"; null means it was never
        // added.
        Object alreRel = shadowOf(view).getJavascriptInterface("alreRel");
        assertNotNull(alreRel);
        Method gameOver = alreRel.getClass().getMethod("gameOver", String.class);
        // Crosswalk exposes a method to the page only when it carries this annotation, so a
        // missing annotation would make the call unreachable from the game.
        assertNotNull(gameOver.getAnnotation(org.xwalk.core.JavascriptInterface.class));
        // The one-slot array lets the lambda hand back what it caught; join makes the write
        // visible to this thread.
        Throwable[] failure = new Throwable[1];
        // A separate thread mirrors calls from the page, which do not arrive on the main thread,
        // so the activity must post its UI work itself.
        Thread page = new Thread(() -> {
            try {
                gameOver.invoke(alreRel, score);
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        page.start();
        page.join();
        // Errors thrown inside gameOver reach the catch wrapped in InvocationTargetException;
        // rethrowing them fails the test instead of losing them.
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
        // Runs whatever gameOver posted to the main looper, such as the dialog or the next
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ViewResult play(Match match, boolean challenger, String score) throws Exception {
        WebviewActivity game = launch(WebviewActivity.class, game(match, challenger).putExtra("invitation", challenger));
        // The score is sent only after the endpoint has been loaded, as a real page would do.
        waitFor("the game page", () -> match.getGame().getEndpoint().equals(shadowOf((XWalkView) game.findViewById(R.id.activity_crosswalk)).getLastLoadedUrl()));
        gameOver(game, score);
        return launch(ViewResult.class, waitForStarted(game, ViewResult.class));
    }

    @Test
    public void opponentScreenShowsBothPlayersAndStartsTheGame() throws Exception {
        User other = otherPlayer("OSCAR", "gb");
        newPlayer("PAULA", "it");
        Match match = call("createMatch", "opponent", other.getObjectId());
        OpponentActivity screen = launch(OpponentActivity.class, new Intent().putExtra("match", match.getObjectId())
                .putExtra("opponent", other.getObjectId()).putExtra("matchType", "new"));

        waitFor("the opponent", () -> text(screen, R.id.yourName).equals("OSCAR"));
        assertEquals(match.getGame().getName().toUpperCase(), text(screen, R.id.gameName));
        // "n/a" stands for a score this player has not yet set in the match.
        assertEquals("n/a", text(screen, R.id.your_game_score));
        screen.findViewById(R.id.start_challenge).performClick();
        Intent game = waitForStarted(screen, WebviewActivity.class);
        // Starting from the opponent screen plays the match as challenger.
        assertTrue(game.getBooleanExtra("challenger", false));
        assertEquals(match.getGame().getEndpoint(), game.getStringExtra("endpoint"));
    }

    @Test
    public void bothPlayersScoreAndTheBetterScoreWins() throws Exception {
        User other = otherPlayer("QUINN", "us");
        User me = newPlayer("RITA", "fr");
        Match match = call("createMatch", "opponent", other.getObjectId());

        // The challenger scores 40 first, so the result waits on the opponent: THEIR TURN,
        // "waiting" and a share chooser.
        ViewResult waiting = play(match, true, "40");
        waitFor("the waiting result", () -> text(waiting, R.id.gameover_title).equals("THEIR TURN"));
        assertEquals("waiting", text(waiting, R.id.opponentGameScore));
        assertEquals("40", text(waiting, R.id.yourGameScore));
        Intent share = waitForStarted(waiting, Intent.ACTION_CHOOSER);
        // The chooser wraps the share Intent in EXTRA_INTENT; its text carries the name and score,
        // "RITA Scored 40".
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains("RITA Scored 40"));
        assertTrue(waiting.findViewById(R.id.buttonOverHome).isEnabled());

        // Other players log in with "0000", so the opponent can now play the same match.
        ParseUser.logIn(other.getUsername(), "0000");
        ViewResult won = play(match, false, "40");
        // An equal 40 shows YOU WON for the opponent, and YOU LOST for the challenger below.
        waitFor("the opponent's result", () -> text(won, R.id.gameover_title).equals("YOU WON"));
        assertEquals("40", text(won, R.id.opponentGameScore));

        // Switches back to the challenger using the password kept in Settings.
        ParseUser.logIn(me.getUsername(), Settings.getPassword(RuntimeEnvironment.getApplication()));
        ViewResult lost = launch(ViewResult.class, new Intent().putExtra("matchId", match.getObjectId()));
        waitFor("the challenger's result", () -> text(lost, R.id.gameover_title).equals("YOU LOST"));
        // Marking the result as viewed completes asynchronously, so the duel is polled until its
        // state is None and its lost count is 1.
        waitFor("the result to be marked viewed", () -> {
            try {
                Duel duel = call("getDuelBetweenUsers", "opponent", other.getObjectId());
                return duel.getState() == Duel.State.None && duel.getLost() == 1;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void scoreZeroOffersARetry() throws Exception {
        newPlayer("SAM", "es");
        Match match = call("createWelcomeMatch");
        WebviewActivity game = launch(WebviewActivity.class, game(match, false));
        // A score of 0 brings up a dialog; its positive button loads the game again and keeps the
        // screen open.
        gameOver(game, "0");
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the game to load again", () -> shadowOf((XWalkView) game.findViewById(R.id.activity_crosswalk)).getLastLoadedUrl() != null);
        assertFalse(game.isFinishing());
    }

    @Test
    public void anIncomingCallPausesTheGameUntilResumed() throws Exception {
        newPlayer("TOM", "de");
        Match match = call("createWelcomeMatch");
        WebviewActivity game = launch(WebviewActivity.class, game(match, false));
        View pause = game.findViewById(R.id.gamePauseLayout);
        assertEquals(View.GONE, pause.getVisibility());

        // A ringing phone-state broadcast shows the pause layout; the pause button hides it again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        waitFor("the pause screen", () -> pause.getVisibility() == View.VISIBLE);
        game.findViewById(R.id.gamePauseButton).performClick();
        assertEquals(View.GONE, pause.getVisibility());
    }

    @Test
    public void trainingEndsWithoutAScore() throws Exception {
        newPlayer("UMA", "it");
        Match match = call("createWelcomeMatch");
        WebviewActivity game = launch(WebviewActivity.class, game(match, false).putExtra("training", true));
        // In training mode, back shows the pause layout; after resuming, a score of 12 just closes
        // the game and starts no result screen.
        game.onBackPressed();
        assertEquals(View.VISIBLE, game.findViewById(R.id.gamePauseLayout).getVisibility());
        game.findViewById(R.id.gamePauseButton).performClick();
        gameOver(game, "12");
        assertTrue(game.isFinishing());
        assertEquals(null, shadowOf(game).getNextStartedActivity());
    }
}
