/*
 * Join row tying a user to a Game and an Achievement pointer, with an unlocked flag that reads
 * false when the column is missing.
 */
package io.alrerel.Models;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("UserGame")
public class UserGame extends ParseObject{
	public ParseUser getUser() {
		return getParseUser("user");
	}

    public Achievement getAchievement(){
        return (Achievement)getParseObject("achievement");
    }

    public Game getGame(){
        return (Game)getParseObject("game");
    }


    public boolean isUnlocked(){
        return getBoolean("unlocked");
    }

}
