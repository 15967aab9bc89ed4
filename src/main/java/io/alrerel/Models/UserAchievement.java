/*
 * Read-only join row linking a User to an Achievement with a seen flag; getSeenFlag boxes
 * getBoolean, so it yields false, never null, when unset.
 */
package io.alrerel.Models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("UserAchievement")
public class UserAchievement extends ParseObject {
	public User getUser() {
		return (User)getParseObject("user");
	}

    public Achievement getAchievement(){
        return (Achievement)getParseObject("achievement");
    }

    public Boolean getSeenFlag(){
        return getBoolean("seen");
    }

}
