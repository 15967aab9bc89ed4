/*
 * Loads the user's duels from the Parse cloud function getDuels, sorts them by state and keeps
 * them in a static list that later calls reuse. The caller's Mode decides whether an already
 * cached list may be returned.
 */
package io.alrerel.Controllers;

import com.parse.ParseCloud;

import io.alrerel.Models.Duel;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class HomeControllerSingleton {
    private static List<Duel> duels = null;
    private static int timeStamp = 0;
    public static final int ROW_LIMITS = 1000;


    private HomeControllerSingleton() {
    }

    public static List<Duel> getDuels(Mode mode) throws Exception {
        List<Duel> tmpDuels;
        // The condition reduces to fetching when nothing is cached yet or when the caller passed
        // FORCE_NO_CACHE; with CACHE and a filled cache, the stored list is returned without a
        // network call.
        if (HomeControllerSingleton.duels == null || HomeControllerSingleton.duels != null && mode == Mode.FORCE_NO_CACHE) {

            HashMap<String, Object> params = new HashMap<String, Object>();
            tmpDuels = ParseCloud.callFunction("getDuels", params);
            // create a comparator using the anonymous operator
            Comparator<Duel> statusDesc = new Comparator<Duel>() {
                @Override public int compare(Duel o1, Duel o2) {
                    final Duel.State state1 = o1.getState();
                    final Duel.State state2 = o2.getState();
                    final int pos1 = state1.ordinal();
                    final int pos2 = state2.ordinal();
                    // Orders by the ordinal of Duel.State, ascending, so duels whose state is
                    // declared earlier in that enum come first; Collections.sort is stable, so
                    // duels with equal states keep their fetched order.
                    return (pos1 == pos2) ? 0 : (pos1 < pos2) ? -1 : 1;
                }
            };

            // apply the comparator to sort the array
            Collections.sort(tmpDuels, statusDesc);

            HomeControllerSingleton.duels = tmpDuels;
            HomeControllerSingleton.timeStamp = (int) (System.currentTimeMillis() / 1000);
        }

        return HomeControllerSingleton.duels;
    }

    public static enum Mode {
        CACHE,
        FORCE_NO_CACHE
    }
}
