/*
 * Parse "Match" row between a challenger and an opponent in one Game, each side with a point value
 * and a note; challenger, opponent, points and game have setters that stage changes with put,
 * while the notes are read-only.
 */
package io.alrerel.Models;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("Match")
public class Match extends ParseObject {
	public ParseUser getChallenger(){
		return getParseUser("challenger");
	}

    public void setChallenger(ParseUser user){
        put("challenger" , user);
    }

    /**
     * Returns Number rather than int, so an unset point comes back as null instead of 0.
     */
    public Number getChallengerPoint(){
        return getNumber("challengerPoint");
    }

    public void setChallengerPoint(Number point){
        put("challengerPoint" , point);
    }

    public ParseUser getOpponent(){
        return getParseUser("opponent");
    }

    public void setOpponent(ParseUser opponent){
        put("opponent" , opponent);
    }

    public Number getOpponentPoint(){
        return getNumber("opponentPoint");
    }
    public void setOpponentPoint(Number point){
        put("opponentPoint" , point);
    }

    public Game getGame(){
        return (Game)getParseObject("game");
    }

    public void setGame(Game game){
            put("game" , game);
        }

    public String getChallengerNote(){
        return getString("challengerNote");
    }


    public String getOpponentNote(){
        return getString("opponentNote");
    }

}
