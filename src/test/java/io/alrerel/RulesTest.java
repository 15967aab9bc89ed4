/*
 * Checks three small rules of the app. Duel.getState maps the server's stored state word to a
 * Duel.State. The Settings blacklist saves, reads back and resets a map of duel ids to states. Two
 * formatters split a remaining time into days, hours and minutes; the private one in
 * GlobalRankingActivity is reached by reflection.
 */
package io.alrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.parse.ParseObject;

import io.alrerel.Activity.GlobalRankingActivity;
import io.alrerel.Adapter.HomeRecyclerViewAdapter;
import io.alrerel.Models.Duel;
import io.alrerel.Preference.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashMap;

public class RulesTest extends AppTestCase {

    /**
     * Builds an unsaved Duel and stores the raw word under "state". A null argument skips the put,
     * so the missing-key case is covered too.
     */
    private static Duel.State state(String stored) {
        Duel duel = ParseObject.create(Duel.class);
        if (stored != null) {
            duel.put("state", stored);
        }
        return duel.getState();
    }

    @Test
    public void duelStatesAreReadFromTheServerWords() {
        assertEquals(Duel.State.WaitStart, state("WAIT_START"));
        assertEquals(Duel.State.WaitAccept, state("WAIT_ACCEPT"));
        assertEquals(Duel.State.ViewResult, state("VIEW_RESULT"));
        assertEquals(Duel.State.Start, state("START"));
        // Unknown words and a missing value both fall back to None.
        assertEquals(Duel.State.None, state("SOMETHING_ELSE"));
        assertEquals(Duel.State.None, state(null));
    }

    @Test
    public void blacklistSurvivesARoundTripAndAReset() {
        Context context = RuntimeEnvironment.getApplication();
        // The blacklist must be empty before anything is saved, and it must be empty again after
        // reset_blacklist.
        assertTrue(Settings.get_blacklist(context).isEmpty());
        HashMap<String, Duel.State> blacklist = new HashMap<>();
        blacklist.put("d1", Duel.State.Accept);
        blacklist.put("d2", Duel.State.ViewResult);
        assertTrue(Settings.save_blacklist(context, blacklist));
        assertEquals(blacklist, Settings.get_blacklist(context));
        assertTrue(Settings.reset_blacklist(context, blacklist));
        assertTrue(Settings.get_blacklist(context).isEmpty());
    }

    @Test
    public void timesLeftAreSplitIntoDaysHoursAndMinutes() throws Exception {
        HomeRecyclerViewAdapter adapter = new HomeRecyclerViewAdapter(Robolectric.buildActivity(android.app.Activity.class).get());
        // 93,784,000 ms is 1 day (86,400,000), leaving 7,384,000, which is 2 hours (7,200,000),
        // leaving 184,000, which is 3 minutes (180,000). The last 4 seconds are dropped.
        assertEquals("1d 2h 3m", adapter.getDifference(93_784_000L));
        assertEquals("2d 0h 0m", adapter.getDifference(2 * 86_400_000L));

        Method weekLeft = GlobalRankingActivity.class.getDeclaredMethod("getTimeLeft", int.class, int.class, int.class);
        weekLeft.setAccessible(true);
        GlobalRankingActivity ranking = new GlobalRankingActivity();
        // The hours and minutes are what is left of the day: 24:00 less 10:20 is 13h 40m, and
        // 24:00 less 23:59 is 1m. Day 4 gives 4 whole days and day 1 gives 0. The result ends with
        // a space.
        assertEquals("4d 13h 40m ", weekLeft.invoke(ranking, 4, 10, 20));
        assertEquals("0d 0h 1m ", weekLeft.invoke(ranking, 1, 23, 59));
    }
}
