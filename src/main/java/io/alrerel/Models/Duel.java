/*
 * Parse-backed record pairing two User pointers with a Match, won and lost counters, and a state
 * string that getState turns into the State enum.
 */
package io.alrerel.Models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import org.apache.commons.lang3.text.WordUtils;

@ParseClassName("Duel")
public class Duel extends ParseObject{
	public User getObject() {
		return (User)getParseObject("object");
	}

    public User getSubject() {
        return (User)getParseObject("subject");
    }

    public Match getMatch() {
        return (Match)getParseObject("match");
    }


    public State getState() {
        // None is the fallback: a missing state column throws on toLowerCase and a name with no
        // matching constant throws in valueOf, and both are swallowed below; "ACCEPT" becomes
        // "accept", then "Accept".
        State result = State.None;
        try {
            // e.g. "WAIT_START" -> "WaitStart"
            result = State.valueOf(WordUtils.capitalize(this.getString("state").toLowerCase().replace("_", " ")).replace(" ", ""));
        }catch (Exception ex){
        }
        return result;
    }

    public int getWon() {
        return this.getInt("won");
    }

    public int getLost() {
        return this.getInt("lost");
    }

    public  enum State {
        ViewResult,
        Start,
        Accept,
        None,
        WaitStart,
        WaitAccept;
    }


}
