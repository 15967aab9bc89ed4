/*
 * Mutable Parse "GameScore" row linking a user to a Game with a score and a count; setters only
 * stage values with put, so nothing reaches the server until the object is saved.
 */
package io.alrerel.Models;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("GameScore")
public class GameScore extends ParseObject{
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

    public void setScore(int score){
        put("score", score);
    }

    public void setCount(int count){
        put("count", count);
    }

    public void setGame(Game game){
        put("game", game);
    }

    public void setUser(ParseUser user){
        put("user", user);
    }

}
