/*
 * Subclass of the Parse user class "_User" adding typed accessors for profile columns (name, pin
 * code, avatar, country, phone flag) and progression columns (score, level, xp, level_ref
 * pointer).
 */
package io.alrerel.Models;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseUser;

@ParseClassName("_User")
public class User extends ParseUser {
	
	public String getPinCode(){
		return getString("pinCode");
	}
	
	public void setPinCode(String new_pincode){
		put("pinCode", new_pincode);
	}

    public String getName(){
        // Falls back to the login username when "name" is null or empty; a name of "" with
        // username "player1" gives "player1".
        return (getString("name") != null && getString("name").length() > 0) ? getString("name") : getUsername();
    }

    public void setName(String new_name){
        put("name", new_name);
    }

    public int getScore(){
        return getInt("score");
    }

    public ParseFile getAvatar(){
        return getParseFile("avatar");
    }

    public static User getCurrentUser(){
        // The cast holds only if Parse built the current user as this subclass; returns null when
        // nobody is logged in.
        return (User) ParseUser.getCurrentUser();
    }

    public void setAvatar(ParseFile file){
        put("avatar", file);
    }

    public boolean getPhoneVerified(){
        return getBoolean("phoneVerified");
    }

    public void setPhoneVerified(boolean val){
        put("phoneVerified", val);
    }

    public void setCountry(String country){
        put("country", country);
    }

    public String getCountry(){
        return getString("country");
    }

	/**
	 * The int "level" column is separate from the "level_ref" pointer read by getLevelPointer.
	 */
	public int getLevel(){
		return getInt("level");
	}
	
	public int getXP(){
		return getInt("xp");
	}
	
	public Level getLevelPointer(){
		return (Level)getParseObject("level_ref");
	}

	public boolean isRobot(){
		return getBoolean("isRobot");
	}
}
