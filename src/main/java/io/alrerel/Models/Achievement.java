/*
 * Parse model of the Achievement class, with typed getters over its name, type, title and list of
 * AchievementReward objects; each returns null when its field is absent.
 */
package io.alrerel.Models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.List;

@ParseClassName("Achievement")
public class Achievement extends ParseObject {

    public String getName() {
        return getString("name");
    }

    /**
     * Level achievements have types such as "level_2".
     */
    public String getType() {
        return getString("type");
    }

    public String getTitle() {
        return getString("title");
    }

    public List<AchievementReward> getRewards() {
        return getList("rewards");
    }
}
