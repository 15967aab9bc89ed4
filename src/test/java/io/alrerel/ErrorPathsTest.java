/*
 * Drives screens into failure cases and checks that each one reports the problem or stays usable.
 * The cases are an empty nickname, a login the server rejects, a stored username with no account,
 * players with no country, and ids that match no player, level or match. Depending on the case,
 * the screen shows a toast starting "Connection error:", clears its loading overlay, or finishes
 * rather than crashing. Players and matches are set up through the shared helpers, and
 * asynchronous results are awaited with waitFor.
 */
package io.alrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.deltadna.android.sdk.DDNA;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.alrerel.Activity.GlobalRankingActivity;
import io.alrerel.Activity.LoginActivity;
import io.alrerel.Activity.OnBoarding;
import io.alrerel.Activity.OpponentActivity;
import io.alrerel.Activity.ProfileActivity;
import io.alrerel.Activity.ProfileWizard;
import io.alrerel.Activity.ViewResult;
import io.alrerel.Models.Level;
import io.alrerel.Models.Match;
import io.alrerel.Models.User;
import io.alrerel.Preference.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ErrorPathsTest extends AppTestCase {

    @Test
    public void emptyNicknameIsRefused() {
        OnBoarding onBoarding = launch(OnBoarding.class, new Intent());
        // With the name field left empty, the toast appears at once, no account is created and the
        // loading overlay is not shown.
        onBoarding.findViewById(R.id.play).performClick();
        assertEquals("Insert a nickname", ShadowToast.getTextOfLatestToast());
        assertNull(ParseUser.getCurrentUser());
        assertFalse(loading(onBoarding));
    }

    @Test
    public void failedOnboardingLoginTellsTheUserAndFreesTheScreen() throws Exception {
        // this install's id is taken by an account with another password
        signUp(DDNA.instance().getUserId(), "another password", "ZED", "it");
        // Logging out makes OnBoarding log in by itself with the install id, which fails because
        // the account has a different password.
        ParseUser.logOut();
        OnBoarding onBoarding = launch(OnBoarding.class, new Intent());
        ((EditText) onBoarding.findViewById(R.id.editName)).setText("zoe");
        onBoarding.findViewById(R.id.play).performClick();
        // The login answer arrives asynchronously, so the toast is read only after the overlay has
        // been cleared.
        waitFor("the overlay to go", () -> !loading(onBoarding));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Connection error:"));
    }

    @Test
    public void storedUsernameWithoutAnAccountStartsTheWizard() throws Exception {
        // The nanoTime suffix gives a username that no account holds.
        Settings.setUsername(RuntimeEnvironment.getApplication(), "nobody-" + System.nanoTime());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitForStarted(login, ProfileWizard.class);
        // LoginActivity finishes itself after handing over to the wizard.
        assertTrue(login.isFinishing());
        // nothing goes on to load duels or open another screen
        Thread.sleep(1000);
        // The sleep gives background work time to post results; idle then runs anything posted to
        // the main looper before the checks for no toast and no started activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void playersWithoutACountryAreShown() throws Exception {
        User other = otherPlayer("VERA", "it");
        // Both players lose their country field and are saved, so the opponent, ranking and result
        // screens all meet players without one.
        other.remove("country");
        other.save();
        User me = newPlayer("WALT", "de");
        me.remove("country");
        me.save();
        Match match = call("createMatch", "opponent", other.getObjectId());
        OpponentActivity opponent = launch(OpponentActivity.class, new Intent().putExtra("match", match.getObjectId())
                .putExtra("opponent", other.getObjectId()));
        waitFor("the opponent", () -> text(opponent, R.id.yourName).equals("VERA"));

        // Only the launch of the ranking is checked here, with both players lacking a country.
        launch(GlobalRankingActivity.class, new Intent());
        // Only the challenger has scored (12), so the result screen shows THEIR TURN.
        call("setScoreForChallenger", "match", match.getObjectId(), "point", 12);
        ViewResult result = launch(ViewResult.class, new Intent().putExtra("matchId", match.getObjectId()));
        waitFor("the result", () -> text(result, R.id.gameover_title).equals("THEIR TURN"));
    }

    @Test
    public void unfetchedPlayerOrLevelLeavesNoCrash() throws Exception {
        newPlayer("XAVI", "es");
        // An opponent id with no account must leave the profile screen open.
        ProfileActivity nobody = launch(ProfileActivity.class, new Intent().putExtra("opponent", "nosuchplayer"));
        assertFalse(nobody.isFinishing());

        Match match = call("createWelcomeMatch");
        // The user now points at a Level id that has no record; the change is not saved, so only
        // the in-memory user carries it.
        User.getCurrentUser().put("level_ref", ParseObject.createWithoutData(Level.class, "nosuchlevel"));
        launch(ProfileActivity.class, new Intent());
        // The match exists, yet with the unresolved level the result screen finishes and shows a
        // connection error toast.
        ViewResult result = launch(ViewResult.class, new Intent().putExtra("matchId", match.getObjectId()));
        assertTrue(result.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Connection error:"));
    }

    @Test
    public void missingMatchClosesItsScreens() throws Exception {
        User player = newPlayer("GINA", "it");
        // A match id with no record makes the opponent screen finish with a connection error; the
        // result screen given the same id also closes.
        OpponentActivity opponent = launch(OpponentActivity.class, new Intent().putExtra("match", "nosuchmatch")
                .putExtra("opponent", player.getObjectId()));
        waitFor("the opponent screen to close", opponent::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Connection error:"));

        ViewResult result = launch(ViewResult.class, new Intent().putExtra("matchId", "nosuchmatch"));
        waitFor("the result screen to close", result::isFinishing);
    }
}
