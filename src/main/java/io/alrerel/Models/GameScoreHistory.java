/*
 * Read-only counterpart of GameScore with the same user, game, score and count columns; missing
 * numbers read as 0 through getInt.
 */
package io.alrerel.Models;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("GameScoreHistory")
public class GameScoreHistory extends ParseObject {
    public ParseUser getUser() {
        return getParseUser("user");
    }

    public int getCount() {
        return getInt("count");
    }

    public Game getGame(){
        return (Game)getParseObject("game");
    }

    public int getScore() {
        return getInt("score");
    }

}
