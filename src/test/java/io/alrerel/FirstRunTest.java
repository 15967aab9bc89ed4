/*
 * Walks a fresh install through the first-run flow: the intro button on LoginActivity, an avatar
 * in ProfileWizard, a nickname in OnBoarding, then Home and the welcome match's opponent screen.
 * Each step launches the Intent that the previous activity started, taken from waitForStarted, so
 * the chain follows the app's own navigation. It checks that the account takes the upper-cased
 * nickname and the analytics user id as its username, with a password of its own. It also checks
 * that later Home refreshes do not open the opponent screen again.
 */
package io.alrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.deltadna.android.sdk.DDNA;
import com.parse.ParseException;
import com.parse.ParseUser;

import io.alrerel.Activity.HomeActivity;
import io.alrerel.Activity.LoginActivity;
import io.alrerel.Activity.OnBoarding;
import io.alrerel.Activity.OpponentActivity;
import io.alrerel.Activity.ProfileWizard;
import io.alrerel.Models.User;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.CountDownLatch;

public class FirstRunTest extends AppTestCase {

    @Test
    public void firstRunSignsUpAndOpensTheWelcomeMatch() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.intro_button).performClick();
        ProfileWizard wizard = launch(ProfileWizard.class, waitForStarted(login, ProfileWizard.class));
        ViewPager pager = wizard.findViewById(R.id.avatar_pager);
        // Child 0 is the first avatar page the pager has laid out; tapping its avatar moves on to
        // OnBoarding.
        pager.getChildAt(0).findViewById(R.id.avatar).performClick();
        OnBoarding onBoarding = launch(OnBoarding.class, waitForStarted(wizard, OnBoarding.class));
        ((EditText) onBoarding.findViewById(R.id.editName)).setText("tester");
        onBoarding.findViewById(R.id.play).performClick();
        Intent home = waitForStarted(onBoarding, HomeActivity.class);
        // "LOGIN_CHALLENGE" marks a Home opened right after sign-up; LoginTest expects "LOGIN" for
        // a returning player.
        assertEquals("LOGIN_CHALLENGE", home.getStringExtra("from"));
        // The typed "tester" is stored upper-cased.
        assertEquals("TESTER", ((User) ParseUser.getCurrentUser()).getName());
        assertEquals(DDNA.instance().getUserId(), ParseUser.getCurrentUser().getUsername());
        // the account has a password of its own
        assertThrows(ParseException.class, () -> ParseUser.logIn(DDNA.instance().getUserId(), "0000"));
        // Home opens the opponent screen for the welcome match without any tap.
        HomeActivity homeActivity = launch(HomeActivity.class, home);
        OpponentActivity opponent = launch(OpponentActivity.class, waitForStarted(homeActivity, OpponentActivity.class));
        waitFor("opponent name", () -> ((android.widget.TextView) opponent.findViewById(R.id.yourName)).getText().length() > 0);

        // later refreshes of Home do not open the opponent screen again
        homeActivity.refreshHome();
        CountDownLatch refreshed = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in submission order. Once this latch task
        // has run, any task queued there before it has also finished.
        AsyncTask.SERIAL_EXECUTOR.execute(refreshed::countDown);
        waitFor("the refreshes", () -> refreshed.getCount() == 0);
        assertNull(shadowOf(homeActivity).getNextStartedActivity());
    }
}
