package io.alrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.parse.ParseUser;

import io.alrerel.Activity.LoginActivity;
import io.alrerel.Activity.OnBoarding;
import io.alrerel.Activity.OpponentActivity;
import io.alrerel.Activity.ProfileWizard;
import io.alrerel.Activity.ViewResult;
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
        onBoarding.findViewById(R.id.play).performClick();
        assertEquals("Insert a nickname", ShadowToast.getTextOfLatestToast());
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void storedUsernameWithoutAnAccountStartsTheWizard() {
        Settings.setUsername(RuntimeEnvironment.getApplication(), "nobody-" + System.nanoTime());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitForStarted(login, ProfileWizard.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void missingMatchClosesItsScreens() throws Exception {
        User player = newPlayer("GINA", "it");
        OpponentActivity opponent = launch(OpponentActivity.class, new Intent().putExtra("match", "nosuchmatch")
                .putExtra("opponent", player.getObjectId()));
        waitFor("the opponent screen to close", opponent::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Connection error:"));

        ViewResult result = launch(ViewResult.class, new Intent().putExtra("matchId", "nosuchmatch"));
        waitFor("the result screen to close", result::isFinishing);
    }
}
