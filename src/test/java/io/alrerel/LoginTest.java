/*
 * Checks returning-player login. With a stored username, LoginActivity logs the player back in and
 * starts Home with "from" set to "LOGIN", whether or not the player has any duels. The first test
 * also waits for the installation to subscribe to the player's push channel.
 */
package io.alrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.parse.ParseInstallation;
import com.parse.ParseUser;

import io.alrerel.Activity.HomeActivity;
import io.alrerel.Activity.LoginActivity;
import io.alrerel.Models.User;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class LoginTest extends AppTestCase {

    @Test
    public void storedUsernameLogsInAndOpensHome() throws Exception {
        User player = newPlayer("ALICE", "it");
        call("createWelcomeMatch");
        // Logging out means the session must come from LoginActivity itself.
        ParseUser.logOut();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent home = waitForStarted(login, HomeActivity.class);

        assertEquals("LOGIN", home.getStringExtra("from"));
        assertEquals(player.getObjectId(), ParseUser.getCurrentUser().getObjectId());
        // The channel name is "user_" followed by the player's object id; it is polled because the
        // installation is saved asynchronously.
        waitFor("the push channel", () -> {
            List<String> channels = ParseInstallation.getCurrentInstallation().getList("channels");
            return channels != null && channels.contains("user_" + player.getObjectId());
        });
        // LoginActivity closes once Home has been started.
        assertTrue(login.isFinishing());
    }

    @Test
    public void storedUsernameWithNoDuelsStillOpensHome() throws Exception {
        // No welcome match is created, so this player has no duels.
        newPlayer("ALAN", "gb");
        ParseUser.logOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitForStarted(login, HomeActivity.class);
    }
}
