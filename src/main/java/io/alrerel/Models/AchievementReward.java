/*
 * Typed read-only view of a Parse "AchievementReward" row: each getter reads one column by key and
 * returns null when that column is unset.
 */
package io.alrerel.Models;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

@ParseClassName("AchievementReward")
public class AchievementReward extends ParseObject {

    public String getTitle() {
        return getString("title");
    }

    public String getCategory() {
        return getString("category");
    }

    public ParseFile getThumbnail() {
        return getParseFile("thumbnail");
    }
}
